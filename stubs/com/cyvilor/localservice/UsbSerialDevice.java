/*
 * Builds one device whose single CDC data interface holds a bulk IN endpoint, and announces attach
 * and detach by broadcast. send writes into the connection kept in the static field, so the app
 * must first open the device through the Host shadow.
 */
package com.cyvilor.localservice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for a USB serial device (not the app's code), on Robolectric's USB shadows: attached with
 * permission, it sends each text as one zero-padded PACKET on its bulk IN endpoint (Robolectric's UsbRequest
 * completes only on a full buffer).
 */
public class UsbSerialDevice {
    static final int PACKET = 64;
    private static UsbDeviceConnection opened;

    final UsbDevice device;
    private final Context context;

    /** Keeps the connection that the app opened. */
    @Implements(UsbManager.class)
    public static class Host extends ShadowUsbManager {
        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            opened = super.openDevice(device);
            return opened;
        }
    }

    public UsbSerialDevice(Context context) {
        this.context = context;
        UsbInterface serial = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        serial.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{serial});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1a86, 0x7523, 0, 0, 0, "AgroMobi", "Serial", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    public void attach() {
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public void detach() {
        shadowOf(context.getSystemService(UsbManager.class)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public void send(String text) {
        shadowOf(opened).writeIncomingData(Arrays.copyOf(text.getBytes(StandardCharsets.UTF_8), PACKET));
    }
}
