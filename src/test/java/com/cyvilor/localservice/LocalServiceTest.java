/*
 * Tests the foreground service end to end through its HTTP API. It checks the notification and
 * wake lock, that one web server and one BLE instance persist across start commands, the prefixes
 * on served values, error answers, USB text and Wi-Fi Direct peers.
 */
package com.cyvilor.localservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

public class LocalServiceTest extends AppTest {
    @Test
    public void runsInForegroundOnceWithItsParts() throws Exception {
        start();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("AgroMobi Controller", shadowOf(notification).getContentTitle());
        assertEquals("Em execução", shadowOf(notification).getContentText());
        get("/value");
        assertEquals(200, status);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        WebServer server = service.getWebServer();
        BleService ble = service.getBle();
        // A second start command must keep the same server and BLE objects rather than create new
        // ones.
        service.onStartCommand(null, 0, 2);
        assertSame(server, service.getWebServer());
        assertSame(ble, service.getBle());
        service.onDestroy();
        assertFalse(server.isAlive());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void latestValueIsServedWithItsPrefix() throws Exception {
        start();
        service.log("pronto");
        assertEquals("log:pronto", get("/value"));
        service.showWarning("atenção");
        assertEquals("warning:atenção", get("/value"));
    }

    @Test
    public void failedCallAnswers500AndServerGoesOn() throws Exception {
        start();
        get("/command?command=ping");
        assertEquals(500, status);
        get("/nothing");
        assertEquals(404, status);
        get("/value");
        assertEquals(200, status);
    }

    @Test
    public void usbDeviceTextBecomesTheValueUntilDetached() throws Exception {
        start();
        UsbSerialDevice usb = new UsbSerialDevice(app);
        usb.attach();
        idle();
        for (String text : new String[]{"temp:21.5", "temp:22.0"}) {
            usb.send(text);
            // The USB reader runs on its own thread, so the value is polled until it shows the
            // sent text.
            waitFor(() -> get("/value").equals(text));
            assertEquals(text, get("/value"));
        }
        usb.detach();
        idle();
        // Detaching closes the link, and its log line replaces the last USB text.
        assertEquals("log:USB desconectado", get("/value"));
    }

    @Test
    public void wifiDirectPeersAreListed() throws Exception {
        start();
        idle();
        WifiDirect.place("02:00:00:00:00:01", "Trator");
        WifiDirect.place("02:00:00:00:00:02", "Plantadeira");
        idle();
        String peers = get("/data?type=p2p");
        // contains is used because each change broadcast pushes the whole list again, so peers can
        // repeat.
        assertTrue(peers, peers.contains("{\"mac\":\"02:00:00:00:00:01\",\"name\":\"Trator\"}"));
        assertTrue(peers, peers.contains("{\"mac\":\"02:00:00:00:00:02\",\"name\":\"Plantadeira\"}"));
    }
}
