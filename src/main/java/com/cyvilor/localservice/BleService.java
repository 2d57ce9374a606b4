/*
 * Keeps a BLE link to one peripheral whose MAC address is set from outside, and relays its
 * notifications and signal strength to LocalService as strings. While the web server's bleScanning
 * flag is set, each LE scan result is pushed to the web server; a result matching macAddress calls
 * connect. connect opens an auto-connecting GATT client whose callbacks run in order: connection,
 * MTU change, service discovery, enabling notifications on one characteristic, and writing
 * "get_info". BleReceiver reacts to adapter and link broadcasts. device, gatt, characteristic and
 * connected are shared between those callbacks and the public methods, and sendCommand works only
 * after discovery has stored the characteristic.
 */
package com.cyvilor.localservice;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;

public class BleService {

    /**
     * Peripheral of the current GATT client. connect compares against it so repeated scan results
     * for the same device do not reopen the link. stop and restart reset it to null, so the next
     * matching result reconnects.
     */
    BluetoothDevice device = null;

    LocalService context;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    /**
     * Upper-cased target address. While it is empty, scan results are only reported and never
     * connected.
     */
    String macAddress = "";

    /**
     * Set from the GATT callback thread and read by collectInfo.
     */
    public boolean connected = false;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            // Without BLUETOOTH_CONNECT the result is dropped entirely, since deviceFound and
            // connect read the device name.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                return;
            deviceFound(device, result.getRssi());
            if (macAddress.isEmpty())
                return;
            // startScan passes no ScanSettings, and the default callback type is all matches, so
            // every result reaches this test. The comparison is case-sensitive, which is why
            // setMacAddress upper-cases the target to match the upper-case addresses Android
            // reports. Each matching result also pushes its RSSI as "rssi:<n>".
            if (callbackType == ScanSettings.CALLBACK_TYPE_ALL_MATCHES && result.getDevice().getAddress().equals(macAddress)) {
                context.updateValue("rssi:" + result.getRssi());
                System.out.println("rssi " + result.getRssi());
                connect(result.getDevice());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            System.out.println("Scan error " + errorCode);
        }
    };

    private BluetoothGatt gatt = null;
    private BluetoothGattCharacteristic characteristic = null;

    public boolean running = false;

    private boolean registered = false;

    boolean serial = false;

    /**
     * Handles adapter state and ACL link broadcasts; start registers it at most once per
     * BleService.
     */
    class BleReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Nothing to do when discovery finishes
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                // Turning Bluetooth on brings up MainActivity and calls start. Because the
                // receiver is already registered, start only sets running; scanning is not
                // restarted here.
                if (state == BluetoothAdapter.STATE_ON) {
                    BleService.this.context.showWarning("Bluetooth ligado");
                    BleService.this.gotoMain();
                    BleService.this.start();
                }
                else if (state == BluetoothAdapter.STATE_OFF) {
                    BleService.this.context.showWarning("Bluetooth desligado");
                    BleService.this.stop();
                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                @SuppressLint("MissingPermission") BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Results from classic discovery are forwarded only for the target address, with
                // RSSI 0 because the broadcast's signal strength is not read.
                if (device != null && !macAddress.isEmpty() && macAddress.equals(device.getAddress())) {
                    deviceFound(device, 0);
                }
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                // Any ACL connection, to any device, is answered by removing every bond.
                BleService.this.context.showWarning("Favor não parear o dispositivo!");
                BleService.this.unbondAllDevices();
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                BleService.this.context.showWarning("Dispositivo desconectado");
            }
        }
    }

    BleService(LocalService context) {
        this.context = context;
        bluetoothManager = context.getSystemService(BluetoothManager.class);
        adapter = bluetoothManager.getAdapter();
        scanner = adapter.getBluetoothLeScanner();
    }

    @SuppressLint("MissingPermission")
    private void deviceFound(BluetoothDevice device, int rssi) {
        // Nothing is pushed unless the web server has BLE scanning on. The name is quoted with
        // JSONObject.quote, so quotes in a device name cannot break the JSON, and String.valueOf
        // turns a null name into the text "null". For example, RSSI -60 and no name give
        // "name":"null","rssi":-60.
        if (!context.getWebServer().bleScanning)
            return;
        context.getWebServer().pushData("{\"mac\":\"" + device.getAddress() + "\",\"name\":" + JSONObject.quote(String.valueOf(device.getName())) + ",\"rssi\":" + rssi + "}", "ble");
    }

    @SuppressLint("MissingPermission")
    private void connect(BluetoothDevice device) {
        // Only a different device triggers a new connection. Any previous client is closed first,
        // so at most one GATT client stays open. autoConnect is true, so the stack keeps trying to
        // connect until the peripheral is in range.
        if (!device.equals(this.device)) {
            this.device = device;
            Toast.makeText(context, "Dispositivo conectado: " + this.device.getName() + " (" + device.getAddress() + ")", Toast.LENGTH_SHORT).show();
            if (gatt != null)
                gatt.close();
            gatt = device.connectGatt(context, true, new BluetoothGattCallback() {
                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
                    super.onCharacteristicChanged(gatt, characteristic, value);
                    context.updateValue(new String(value, StandardCharsets.UTF_8));
                }

                @Override
                public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                    super.onReadRemoteRssi(gatt, rssi, status);
                    context.updateValue("rssi:" + rssi);
                }

                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    // On connect, high priority and a 512-byte MTU are requested. Service
                    // discovery waits for onMtuChanged so that it runs after the MTU exchange. On
                    // disconnect, gatt.connect() asks the stack to reconnect to the same device.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                        gatt.requestMtu(512);
                        connected = true;
                        gatt.readRemoteRssi();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        connected = false;
                        context.log("Gatt server disconnected");
                        gatt.connect();
                    }
                }

                @Override
                public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                    super.onMtuChanged(gatt, mtu, status);
                    gatt.discoverServices();
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // If the service or characteristic is missing, nothing is stored and the
                        // field keeps its previous value, so sendCommand has no fresh
                        // characteristic.
                        UUID serviceUuid = UUID.fromString("87662001-eb31-46c5-9d79-19473bbdca60");
                        BluetoothGattService service = gatt.getService(serviceUuid);
                        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(UUID.fromString("87662002-eb31-46c5-9d79-19473bbdca60"));
                        if (characteristic == null)
                            return;
                        BleService.this.characteristic = characteristic;
                        context.log("Service discovered " + service.getUuid() + " - " + BleService.this.characteristic.getUuid());
                        gatt.setCharacteristicNotification(characteristic, true);
                        // Writing ENABLE_NOTIFICATION_VALUE to this descriptor makes the
                        // peripheral send notifications, which arrive in onCharacteristicChanged.
                        // The three-argument write calls and the byte[] callback are the API 33
                        // forms.
                        gatt.writeDescriptor(characteristic.getDescriptor(
                                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")),
                                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        // The first command asks the peripheral for its info; getBytes uses the
                        // platform default charset.
                        gatt.writeCharacteristic(characteristic, "get_info".getBytes(), BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    }
                }
            });
        }
    }

    @SuppressLint("MissingPermission")
    public void start() {
        running = true;
        // Iniciar escuta de mensagens bluetooth
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        if (!registered) {
            registered = true;
            context.registerReceiver(new BleReceiver(), filter);
        }
    }

    @SuppressLint("MissingPermission")
    public void stop() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        device = null;
        running = false;
        stopScan();
    }

    /**
     * Upper-cases the address so it matches the form scan results report, and always returns true.
     * A null argument throws NullPointerException.
     */
    boolean setMacAddress(String mac) {
        System.out.println("mac address " + mac);
        mac = mac.toUpperCase();
        if (!mac.equals(macAddress)) {
            System.out.println("mac ok ");
            macAddress = mac;
        }
        return true;
    }

    @SuppressLint("MissingPermission")
    boolean sendCommand(String command) {
        gatt.writeCharacteristic(characteristic, command.getBytes(), BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        return true;
    }

    @SuppressLint("MissingPermission")
    public void startScan() {
        // The scanner is fetched again each time because getBluetoothLeScanner returns null while
        // the adapter is off. Starting a scan also removes all existing bonds.
        scanner = adapter.getBluetoothLeScanner();
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED || scanner == null) {
            return;
        }
        scanner.startScan(scanCallback);
        unbondAllDevices();
    }

    @SuppressLint("MissingPermission")
    public void stopScan() {
        scanner = adapter.getBluetoothLeScanner();
        if (scanner != null)
            scanner.stopScan(scanCallback);
    }

    public void gotoMain() {
        // NEW_TASK is needed because the context here is a service, not an Activity.
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @SuppressLint("MissingPermission")
    public void unbondAllDevices() {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
            return;
        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();

        for (BluetoothDevice device : pairedDevices) {
            try {
                // removeBond is a hidden API, so it is called via reflection
                Method method = device.getClass().getMethod("removeBond");
                method.invoke(device);
                Log.i("BluetoothUtils", "Unbonded device: " + device.getName() + " (" + device.getAddress() + ")");
            } catch (Exception e) {
                Log.e("BluetoothUtils", "Failed to unbond device: " + device.getName() + " (" + device.getAddress() + ")", e);
            }
        }
    }

    @SuppressLint("MissingPermission")
    public HashMap<?, ?> collectInfo() {
        // Reports the link state, the target MAC, and the device name, which is null when no
        // device is set.
        HashMap r = new HashMap();
        r.put("connected", connected);
        r.put("mac", context.getBle().macAddress);
        if (device == null)
            r.put("name", null);
        else
            r.put("name", device.getName());
        return r;
    }

    @SuppressLint("MissingPermission")
    public void restart() {
        // Clearing device makes the next matching scan result call connect again, which opens a
        // new client. gatt must already be set, or this throws NullPointerException.
        synchronized (this) {
            device = null;
            gatt.close();
            gatt.disconnect();
        }
    }

    @SuppressLint("MissingPermission")
    public void checkRssi() {
        if (gatt != null)
            gatt.readRemoteRssi();
    }

    public void setSerial(boolean b) {
        serial = b;
    }
}
