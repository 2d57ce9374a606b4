/*
 * Tests the BLE side through the web API, with a simulated peripheral at a fixed MAC. startInRange
 * waits until the app has registered a scan callback, so that advertise() reaches it. The tests
 * cover listing advertisements only while /scan is on, connecting to a chosen MAC, echoing
 * commands, and reacting to adapter-state and pairing broadcasts.
 */
package com.cyvilor.localservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Set;

public class BleServiceTest extends AppTest {
    private BlePeripheral device;

    private void startInRange() throws Exception {
        start();
        device = new BlePeripheral(app, "AA:BB:CC:DD:EE:01", "AgroMobi BLE");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Scanning may start after start() returns; advertising earlier would reach no callback.
        waitFor(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void devicesAreListedOnlyWhileListingIsOn() throws Exception {
        startInRange();
        device.advertise(-60);
        // The advertisement sent before /scan?enabled=true is not queued, so the list is empty.
        // The one sent after it is queued, and reading it empties the queue.
        assertEquals("[]", get("/data?type=ble"));
        get("/scan?enabled=true");
        device.advertise(-61);
        assertEquals("[{\"mac\":\"AA:BB:CC:DD:EE:01\",\"name\":\"AgroMobi BLE\",\"rssi\":-61}]", get("/data?type=ble"));
        assertEquals("[]", get("/data?type=ble"));
    }

    @Test
    public void chosenDeviceIsConnectedAndAnswersCommands() throws Exception {
        startInRange();
        get("/mac?mac=aa:bb:cc:dd:ee:01");
        device.advertise(-55);
        assertEquals("rssi:-55", get("/value"));
        JSONObject info = new JSONObject(get("/info"));
        assertTrue(info.getBoolean("connected"));
        assertEquals("AA:BB:CC:DD:EE:01", info.getString("mac"));
        assertEquals("AgroMobi BLE", info.getString("name"));
        // The echo of the app's get_info write is posted to the main looper, so it becomes the
        // value only after idle.
        idle();
        assertEquals("get_info", get("/value"));
        get("/command?command=ligar bomba".replace(" ", "%20"));
        idle();
        assertEquals("ligar bomba", get("/value"));

        device.drop();
        assertTrue(ShadowLog.getLogsForTag("AgroMobi").stream().anyMatch(log -> log.msg.equals("Gatt server disconnected")));
        // After the drop, running the looper shows get_info written and echoed again.
        idle();
        assertEquals("get_info", get("/value"));
        get("/rssi");
        assertEquals("rssi:-55", get("/value"));
        get("/serial?enabled=true");
        assertTrue(service.getBle().serial);
        BluetoothGatt gatt = shadowOf(device.device).getBluetoothGatts().get(0);
        get("/restart");
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(new JSONObject(get("/info")).isNull("name"));
    }

    @Test
    public void bluetoothBroadcastsAreHandled() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        start();
        // The test sends the adapter broadcasts itself. STATE_OFF stops the service's BLE side
        // with a warning, and STATE_ON runs it again and starts MainActivity.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertEquals("warning:Bluetooth desligado", get("/value"));
        assertFalse(service.getBle().running);
        shadowOf(adapter).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertEquals("warning:Bluetooth ligado", get("/value"));
        assertTrue(service.getBle().running);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        device = new BlePeripheral(app, "AA:BB:CC:DD:EE:01", "AgroMobi BLE");

        shadowOf(device.device).setCreatedBond(true);
        shadowOf(device.device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Set.of(device.device));
        // A bonded device that connects triggers a warning and loses its bond, as the BOND_NONE
        // check after it shows.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device.device));
        idle();
        assertEquals("warning:Favor não parear o dispositivo!", get("/value"));
        assertEquals(BluetoothDevice.BOND_NONE, device.device.getBondState());
    }
}
