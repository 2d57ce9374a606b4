/*
 * Reads text from the first bulk IN endpoint of a USB device and passes each packet to the service
 * as the current value. start() registers for attach, detach and permission results, then tries
 * each device already present. open() either requests permission, whose granted result calls
 * open() again, or claims the interface and starts a reader thread. open() and close() are
 * synchronized and both test the connection field, so one device is held at a time.
 */
package com.cyvilor.localservice;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class UsbService {
    private static final String ACTION_USB_PERMISSION = "com.cyvilor.localservice.USB_PERMISSION";

    LocalService context;
    private final UsbManager usbManager;
    private UsbDevice device = null;
    private UsbDeviceConnection connection = null;
    private UsbRequest request = null;

    class UsbReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The device extra may be null; open() ignores a null device, and a null device skips
            // the detach branch.
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                open(device);
            } else if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                    open(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action) && device != null && device.equals(UsbService.this.device)) {
                close();
            }
        }
    }

    UsbService(LocalService context) {
        this.context = context;
        usbManager = context.getSystemService(UsbManager.class);
    }

    public void start() {
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        context.registerReceiver(new UsbReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
        for (UsbDevice device : usbManager.getDeviceList().values())
            open(device);
    }

    private synchronized void open(UsbDevice device) {
        if (device == null || connection != null)
            return;
        if (!usbManager.hasPermission(device)) {
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            // FLAG_MUTABLE lets the system fill in the device and the granted flag that
            // UsbReceiver reads.
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
            return;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                // The first bulk IN endpoint, in interface then endpoint order, wins. A device
                // with none stays unopened, with no message.
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    UsbDeviceConnection connection = usbManager.openDevice(device);
                    // A failed open or claim ends the attempt without trying later endpoints;
                    // force true detaches a kernel driver from the interface.
                    if (connection == null || !connection.claimInterface(usbInterface, true))
                        return;
                    UsbRequest request = new UsbRequest();
                    request.initialize(connection, endpoint);
                    this.device = device;
                    this.connection = connection;
                    this.request = request;
                    new Thread(() -> read(connection, request, endpoint.getMaxPacketSize())).start();
                    return;
                }
            }
        }
    }

    // Each bulk read's text becomes the value, as BLE notifications do
    private void read(UsbDeviceConnection connection, UsbRequest request, int packetSize) {
        ByteBuffer buffer = ByteBuffer.allocate(packetSize);
        // requestWait() blocks until a queued request completes, and the loop ends when queue()
        // fails or another request returns. The buffer's position then counts the bytes received:
        // 'temp:21.5\n' gives position 10, which is decoded and trimmed to 'temp:21.5'.
        while (request.queue(buffer) && connection.requestWait() == request) {
            context.updateValue(new String(buffer.array(), 0, buffer.position(), StandardCharsets.UTF_8).trim());
            buffer.clear();
        }
    }

    synchronized void close() {
        // Before any open, or on a second call, close() just returns.
        if (connection == null)
            return;
        request.close();
        connection.close();
        connection = null;
        device = null;
        context.log("USB desconectado");
    }
}
