/*
 * Opens a classic Bluetooth RFCOMM socket to a device's serial port profile service.
 */
package com.mf.mpos.message.comm;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

public class BluetoothSockets {
    /**
     * Serial port profile.
     */
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * An RFCOMM socket to the device's serial port, connected; throws when it cannot connect.
     */
    public static BluetoothSocket createSocket(BluetoothDevice device) throws IOException {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        // Blocks the calling thread until the link is up, or throws IOException.
        socket.connect();
        return socket;
    }
}
