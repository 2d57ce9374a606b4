package com.cyvilor.localservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

/**
 * The start: stand-in for the phone's Android system (launcher, permission grants, service start), not the
 * app's code. It launches MainActivity, grants what it asks for, starts LocalService and turns the main looper
 * for run.seconds, with the BLE stand-in in range, usb.text sent by the USB stand-in, and downloads completed.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    /** The person grants all, the overlay too. */
    static void grantAll() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Launches MainActivity and starts the service that it asks for. */
    static LocalService launch() {
        Application app = RuntimeEnvironment.getApplication();
        // public folders such as Download inside external storage, as on a phone
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // Robolectric does not start the service itself, so it is built from the intent that
        // MainActivity sent.
        return Robolectric.buildService(LocalService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        grantAll();
        LocalService service = launch();
        BlePeripheral ble = new BlePeripheral(app, "AA:BB:CC:DD:EE:01", "AgroMobi BLE");
        String usbText = System.getProperty("usb.text");
        UsbSerialDevice usb = new UsbSerialDevice(app);
        if (usbText != null)
            usb.attach();
        long downloads = 0, end = System.currentTimeMillis() + Long.getLong("run.seconds", 60) * 1000;
        System.out.println("AgroMobi Local Service up on http://localhost:8011 until " + new java.util.Date(end));
        for (int tick = 0; System.currentTimeMillis() < end; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (tick == 0 && usbText != null)
                usb.send(usbText);
            // About every 20 s, since each tick idles 100 ms and sleeps 100 ms.
            if (tick % 100 == 0)
                ble.advertise(-60);
            while (shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount() > downloads)
                DownloadSystem.complete(app, downloads++);
            Thread.sleep(100);
        }
        service.getWebServer().stop();
    }
}
