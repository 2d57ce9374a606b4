/*
 * Runs a sticky foreground service that, on its first start command, creates and starts a web
 * server on port 8011, a USB service and a BLE service, holds a partial wake lock, and launches a
 * background thread that cycles BLE scanning while the started flag is set. onStartCommand starts
 * these components before it posts the foreground notification. onDestroy clears the flag so the
 * scan loop ends, then stops the components and releases the wake lock. The log, showWarning and
 * success helpers forward tagged text through updateValue, so startService must have run before
 * they are called.
 */
package com.cyvilor.localservice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import android.widget.Toast
import androidx.core.app.NotificationCompat
import kotlin.concurrent.thread

class LocalService : Service() {
    /**
     * Volatile so the scan thread sees onDestroy clearing it; it also keeps repeated start
     * commands from starting the components twice.
     */
    @Volatile
    var started = false
    /**
     * Used both to create the notification channel and to build the notification, so the two
     * always match.
     */
    val CHANNEL_ID = "AgroMobiLocalService"

    var webServer: WebServer? = null
    var usbService: UsbService? = null
    var ble: BleService? = null
    var p2p: P2pService? = null

    /**
     * Acquired in startService with no timeout and held until onDestroy releases it.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    var bleThread: Thread? = null

    override fun onCreate() {
        super.onCreate()
    }

    override fun onBind(intent: Intent?): IBinder? {
        TODO("Not yet implemented")
    }

    /**
     * Every start command goes through startService, which returns at once after the first call,
     * and then posts the foreground notification again; START_STICKY asks the system to recreate
     * the service if it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        println("on start command")
        startService()
        createNotification()
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared first so the scan loop stops at its next check of the flag, which can be up to
        // 38 s later because the loop sleeps 30 s and then 8 s.
        started = false
        webServer?.stop()
        usbService?.close()
        ble?.stop()
        wakeLock?.release()
        Toast.makeText(this, "Service destroyed", Toast.LENGTH_SHORT).show()
    }

    private fun startService() {
        if (started) {
            return
        }
        println("Starting service")
        // Set before any component is created, so a later start command returns early instead of
        // building a second web server and wake lock.
        started = true

        webServer = WebServer(this, 8011).also { it.start() }
        usbService = UsbService(this).also { it.start() }

        Toast
            .makeText(
                this,
                "AgroMobi Local Service iniciado",
                Toast.LENGTH_SHORT
            )
            .show()

        val pm = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "AgroMobi:lock"
        )
        wakeLock?.acquire()

        ble = BleService(this).also { it.start() }
        // Alternate BLE scanning: 30 s on, 8 s off
        thread(start = true) {
            while (started) {
                ble!!.startScan()
                Thread.sleep(30_000)
                ble!!.stopScan()
                Thread.sleep(8_000)
            }
        }

        // Only constructed here; it is kept in p2p but not started.
        p2p = P2pService(this)
        ApkUpdater(this).checkForNewVersion()
    }

    private fun _startService() {
        if (started) {
            return
        }
        println("Starting service")
        started = true

        Toast
            .makeText(
                this,
                "AgroMobi Local Service iniciado",
                Toast.LENGTH_SHORT
            )
            .show()

        val pm = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "AgroMobi:lock"
        )
        wakeLock?.acquire()

        ble = BleService(this).also { it.start() }
        thread(start = true) {
            while (started) {
                ble!!.startScan()
                Thread.sleep(30_000)
                ble!!.stopScan()
                Thread.sleep(8_000)
            }
        }
    }

    /**
     * Requires webServer to have been set by startService; the helpers below pass their text with
     * a prefix such as log:, warning: or success:.
     */
    fun updateValue(value: String) {
        webServer!!.setValue(value)
    }

    /**
     * Creating a channel that already exists with this id adds no second channel, so this can run
     * on every start command; startForeground with id 1 is what the activity's
     * startForegroundService call requires of the service.
     */
    fun createNotification(): Notification {

        val channel = NotificationChannel(
            CHANNEL_ID,
            "AgroMobi Local Service",
            NotificationManager.IMPORTANCE_HIGH
        )

        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("AgroMobi Controller")
            .setContentText("Em execução")
            .setSmallIcon(R.mipmap.ic_launcher)
            .build()

        startForeground(1, notification)
        return notification
    }

    /**
     * Unlike showWarning and success, this shows no toast.
     */
    fun log(s: String) {
        updateValue("log:" + s)
        android.util.Log.i("AgroMobi", s)
    }

    fun showWarning(msg: String) {
        Toast.makeText(
            this,
            msg,
            Toast.LENGTH_SHORT
        ).show()
        android.util.Log.i("AgroMobi", msg)
        updateValue("warning:" + msg)
    }

    fun success(msg: String) {
        Toast.makeText(
            this,
            msg,
            Toast.LENGTH_SHORT
        ).show()
        android.util.Log.i("AgroMobi", msg)
        updateValue("success:" + msg)
    }

}
