/*
 * Test-side BLE peripheral on Robolectric's Bluetooth shadows. advertise() feeds a scan result to
 * every registered scan callback, then accepts each GATT object the app opened, once, with one
 * service and characteristic, reporting it connected.
 */
package com.cyvilor.localservice;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the AgroMobi BLE device (not the app's code), on Robolectric's Bluetooth shadows: it advertises,
 * accepts the app's GATT link, offers service 87662001-… with characteristic 87662002-… and echoes each write
 * as a notification (Echo, registered in robolectric.properties).
 */
public class BlePeripheral {
    static final UUID SERVICE = UUID.fromString("87662001-eb31-46c5-9d79-19473bbdca60");
    static final UUID CHARACTERISTIC = UUID.fromString("87662002-eb31-46c5-9d79-19473bbdca60");
    static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final BluetoothDevice device;
    private final BluetoothLeScanner scanner;
    private final Set<BluetoothGatt> accepted = new HashSet<>();
    private BluetoothGatt link;

    public BlePeripheral(Context context, String mac, String name) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        scanner = adapter.getBluetoothLeScanner();
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
    }

    /** Advertises once, then accepts the links that the app began. */
    public void advertise(int rssi) {
        ScanResult result = new ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks()))
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        for (BluetoothGatt gatt : new ArrayList<>(shadowOf(device).getBluetoothGatts())) {
            if (accepted.add(gatt)) {
                accept(gatt, rssi);
            }
        }
    }

    /** The link drops for a moment. */
    public void drop() {
        shadowOf(link).getGattCallback().onConnectionStateChange(link, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    private void accept(BluetoothGatt gatt, int rssi) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        shadow.setRssi(rssi);
        // only the new link is told
        link = gatt;
        shadow.getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    /** Each write comes back as a notification. */
    @Implements(BluetoothGatt.class)
    public static class Echo extends ShadowBluetoothGatt {
        @RealObject
        private BluetoothGatt gatt;

        @Implementation
        @Override
        protected int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
            // A real BluetoothGatt sends the write to the remote device and does not call
            // onCharacteristicChanged for it; here the same value comes back on the main looper
            // after the write returns.
            new Handler(Looper.getMainLooper()).post(() -> getGattCallback().onCharacteristicChanged(gatt, characteristic, value));
            return super.writeCharacteristic(characteristic, value, writeType);
        }
    }
}
