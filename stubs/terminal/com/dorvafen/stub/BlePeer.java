package com.dorvafen.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.Arrays;
import java.util.UUID;

/**
 * The BLE side of the stand-in terminal under Robolectric: a remote device that accepts the
 * phone's GATT connection and offers the terminal's serial service. Each piece the phone writes
 * goes to the terminal before the write is confirmed; the terminal's frames go back as
 * notifications of at most 20 bytes, once the phone has enabled them.
 */
public class BlePeer {
    // the terminal's own copy of the serial service's UUIDs (BleComm holds the same)
    private static final UUID SERVICE = UUID.fromString("b210901b-041e-4fc1-b642-68e3e7062c45");
    private static final UUID WRITE = UUID.fromString("badc1f7c-cda4-4821-b28d-9b34e297f06f");
    private static final UUID NOTIFY = UUID.fromString("47e8336f-1dca-4be5-a74f-551b49a726fc");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int PIECE_SIZE = 20;
    /** Status of a link lost to the supervision timeout. */
    private static final int LINK_LOST = 0x08;

    public final BluetoothDevice device;
    private final TerminalStub terminal;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback phone;
    private volatile BluetoothGattCharacteristic notify;
    private volatile boolean notifying;

    public BlePeer(TerminalStub terminal, String address) {
        this.terminal = terminal;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        terminal.setLink(this::notifyPhone);
    }

    /** The phone's connectGatt: offer the service, listen to the gatt, and connect. */
    private void accept(BluetoothGatt g) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic written = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notified = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notified.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(written);
        service.addCharacteristic(notified);
        shadowOf(g).addDiscoverableService(service);
        shadowOf(g).allowCharacteristicNotification(notified);
        notify = notified;
        notifying = false;
        phone = shadowOf(g).getGattCallback();
        shadowOf(g).setGattCallback(new Radio());
        gatt = g;
        phone.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    /** The terminal's bytes, as notifications delivered the way the framework does. */
    private void notifyPhone(byte[] bytes) {
        for (int pos = 0; pos < bytes.length; pos += PIECE_SIZE) {
            BluetoothGatt g = gatt;
            if (g == null || !notifying) {
                return;
            }
            byte[] piece = Arrays.copyOfRange(bytes, pos, Math.min(bytes.length, pos + PIECE_SIZE));
            notify.setValue(piece);
            phone.onCharacteristicChanged(g, notify, piece);
        }
    }

    /** What goes over the air: the terminal sees writes and descriptor writes, then the phone hears back. */
    private class Radio extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            phone.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            phone.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (descriptor.getUuid().equals(CLIENT_CONFIG)) {
                notifying = Arrays.equals(shadowOf(g).getLatestWrittenBytes(),
                        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            phone.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (characteristic.getUuid().equals(WRITE)) {
                byte[] piece = shadowOf(g).getLatestWrittenBytes();
                terminal.receive(piece, 0, piece.length);
            }
            phone.onCharacteristicWrite(g, characteristic, status);
        }
    }

    /** The link is lost: the terminal stops and the phone hears of the disconnection. */
    public void drop() {
        terminal.stop();
        BluetoothGatt g = gatt;
        gatt = null;
        if (g != null) {
            phone.onConnectionStateChange(g, LINK_LOST, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    /** Ends the peer. */
    public void close() {
        gatt = null;
        terminal.stop();
    }
}
