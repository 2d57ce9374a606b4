/*
 * Shows the compose App, starts the local service in the foreground and requests runtime
 * permissions in two batches: first Bluetooth and location, then nearby Wi-Fi, notifications and
 * background location once the first result arrives. It also opens the overlay settings screen
 * when drawing over other apps is not allowed. hasPermissions records each missing permission and
 * sets _delayedClose. onStart reads that flag to finish the activity either at once or after two
 * minutes.
 */
package com.cyvilor.localservice

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import kotlin.concurrent.thread

class MainActivity : ComponentActivity() {
    private var ble: BleService? = null
    private val permissions = arrayOf(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.BLUETOOTH_CONNECT
    )

    private val laterPermissions = arrayOf(
        Manifest.permission.NEARBY_WIFI_DEVICES,
        Manifest.permission.POST_NOTIFICATIONS,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION
    )

    private val _deniedPermissions = mutableListOf<String>()
    /**
     * Set by hasPermissions and never reset, so once any check finds a missing permission, every
     * later call returns false.
     */
    private var _delayedClose = false

    private val requestPermissionsLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { results ->

            for (result in results) {
                // Only the first denied permission in the results gets a toast; the break skips
                // the rest.
                if (!result.value) {
                    Toast.makeText(
                        this,
                        "Atenção! Permissão não encontrada: ${result.key}",
                        Toast.LENGTH_LONG
                    ).show()
                    break
                }
            }
            // one request at a time
            if (Manifest.permission.BLUETOOTH_SCAN in results && !hasPermissions(laterPermissions)) {
                // Runs only for the first batch, recognised by BLUETOOTH_SCAN in the results, so
                // the second batch's own result never triggers another request.
                requestPermissionsLauncher.launch(laterPermissions)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        android.util.Log.i("AgroMobi", "starting")
        setContent {
            App()
        }

        val intent = Intent(this, LocalService::class.java)
        startForegroundService(intent)

        // The second batch is launched here only when the first is already granted; otherwise the
        // launcher callback requests it after the first result.
        if (!hasPermissions(permissions)) {
            requestPermissionsLauncher.launch(permissions)
        } else if (!hasPermissions(laterPermissions)) {
            requestPermissionsLauncher.launch(laterPermissions)
        }

        if (!Settings.canDrawOverlays(applicationContext)) {
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")
            )
            startActivity(intent)
        }

    }

    override fun onStart() {
        super.onStart()

        // Give the user time to grant missing permissions before closing
        if (_delayedClose) {
            // The two-minute wait runs on a worker thread so onStart returns at once; finish is
            // then called from that thread.
            thread(start = true) {
                Thread.sleep(120_000)
                _close()
            }
        } else {
            _close()
        }
    }

    private fun _close() {
        finish()
    }

    private fun hasPermissions(perms: Array<String>): Boolean {
        for (perm in perms) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    perm
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                _delayedClose = true
                _deniedPermissions.add(perm)
            }
        }
        // Returns the shared flag rather than a result for this call alone, so a missing
        // permission found by an earlier call also makes this return false.
        return !_delayedClose
    }

}
