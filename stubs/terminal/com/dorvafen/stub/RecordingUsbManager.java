/*
 * openDevice returns what ShadowUsbManager gives and, unlike it, also keeps that connection for
 * lastOpened.
 */
package com.dorvafen.stub;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stands in for the phone's USB host service as Robolectric's does, and also keeps the
 * connections the app opens, which the terminal's HID side needs to see what the app sends.
 * Register it with @Config(shadows = RecordingUsbManager.class).
 */
@Implements(UsbManager.class)
public class RecordingUsbManager extends ShadowUsbManager {
    private volatile UsbDeviceConnection lastOpened;

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        UsbDeviceConnection connection = super.openDevice(device);
        lastOpened = connection;
        return connection;
    }

    /** The connection the app opened last, or null. */
    public UsbDeviceConnection lastOpened() {
        return lastOpened;
    }
}
