/*
 * Links the SDK to the terminal over BLE GATT. connect() opens the GATT client and polls flags
 * that the callback sets as the chain of connection, service discovery and notification enabling
 * advances. Notified bytes go into a queue that read() and available() drain from the caller's
 * thread. write2() sends one piece at a time and waits for each write confirmation through a
 * blocking queue. init() must come first, because connect() passes the stored context to
 * connectGatt.
 */
package com.mf.mpos.message.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.mf.mpos.pub.ModelConnectInfo;
import com.mf.mpos.util.Misc;
import com.dorvafen.comm.CommChannel;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The terminal's serial service over BLE: the phone writes to one characteristic, the terminal
 * answers by notifying on another. Notified bytes are queued; read() and available() never block.
 */
public class BleComm implements CommLink {
	private final String logTag = "CommBle";

	/**
	 * onServicesDiscovered looks this service up, and a device without it ends the connect attempt
	 * through the failed flag.
	 */
	static final UUID SERIAL_SERVICE = UUID.fromString("b210901b-041e-4fc1-b642-68e3e7062c45");
	/** The phone writes here. */
	static final UUID SERIAL_WRITE = UUID.fromString("badc1f7c-cda4-4821-b28d-9b34e297f06f");
	/** The terminal notifies here. */
	static final UUID SERIAL_NOTIFY = UUID.fromString("47e8336f-1dca-4be5-a74f-551b49a726fc");
	/**
	 * The descriptor on the notify characteristic that is written with ENABLE_NOTIFICATION_VALUE.
	 * Only a successful write of it sets connected.
	 */
	static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/** The payload of one write with the default ATT MTU of 23. */
	private static final int PIECE_SIZE = 20;

	/**
	 * Stays null until init(); connect() uses it to open the GATT client.
	 */
	private Context context;
	/**
	 * Read by caller threads and cleared by disconnect(). write2() and disconnect() copy it to a
	 * local first, so a concurrent disconnect cannot null it between the check and the use.
	 */
	private volatile BluetoothGatt gatt = null;
	private volatile BluetoothGattCharacteristic writeCharacteristic = null;
	// set once notifications are enabled, cleared when the link goes down
	private volatile boolean connected = false;
	// set when connecting can no longer succeed
	private volatile boolean failed = false;
	/**
	 * Receives one status per onCharacteristicWrite. write2() clears it before each piece, so a
	 * late status from an earlier piece is not mistaken for the current one.
	 */
	private final LinkedBlockingQueue<Integer> writeStatus = new LinkedBlockingQueue<Integer>();
	/**
	 * Holds the notified bytes one by one. The GATT callback thread adds to it and read() polls
	 * it, which is why it is a concurrent queue.
	 */
	private final ConcurrentLinkedQueue<Byte> queue = new ConcurrentLinkedQueue<Byte>();

	/**
	 * Callbacks run in order on one thread: connected, services discovered (notifications are
	 * then enabled), client configuration written.
	 */
	private final BluetoothGattCallback callback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			Log.d(logTag, "onConnectionStateChange status=" + status + " state=" + newState);
			// Discovery starts only once the link is up. A refused start ends the wait in
			// connect() at once instead of after the full timeout.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				if (!g.discoverServices()) {
					Log.w(logTag, "discoverServices failed");
					failed = true;
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Losing the link clears connected, so isConnected() and write2() report the loss.
				// It also sets failed, so a connect() still waiting stops early.
				connected = false;
				failed = true;
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			BluetoothGattService service = g.getService(SERIAL_SERVICE);
			// Both a failed discovery and a device that lacks the service end the attempt here.
			if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
				Log.w(logTag, "serial service not found, status=" + status);
				failed = true;
				return;
			}
			BluetoothGattCharacteristic notify = service.getCharacteristic(SERIAL_NOTIFY);
			writeCharacteristic = service.getCharacteristic(SERIAL_WRITE);
			BluetoothGattDescriptor config = notify == null ? null : notify.getDescriptor(CLIENT_CONFIG);
			// setCharacteristicNotification only turns on local delivery. The terminal sends
			// nothing until the descriptor write below succeeds, so all three must hold before
			// going on.
			if (writeCharacteristic == null || config == null || !g.setCharacteristicNotification(notify, true)) {
				Log.w(logTag, "serial characteristics not usable");
				failed = true;
				return;
			}
			config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			if (!g.writeDescriptor(config)) {
				Log.w(logTag, "writeDescriptor failed");
				failed = true;
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			Log.d(logTag, "onDescriptorWrite status=" + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// The only place connected becomes true, so connect() succeeds only once
				// notifications are actually on.
				connected = true;
			} else {
				failed = true;
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			// Hands the status to the write2() call that is waiting in poll().
			writeStatus.offer(status);
		}

		// The framework sets the characteristic's value before this call on every API level.
		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
			byte[] value = characteristic.getValue();
			// Each value is queued in arrival order, so read() sees the terminal's bytes as one
			// stream regardless of how they were split across notifications.
			for (byte b : value) {
				queue.add(b);
			}
			Log.i(logTag, "notified bytes: " + value.length);
		}
	};

	@Override
	public void init(Context context) {
		Log.w(logTag, "init CommBle");
		this.context = context;
	}

	@Override
	public void destroy() {
		disconnect();
	}

	/**
	 * Waits up to about 10 s, polling every 100 ms, for the link, the serial service and its
	 * notifications; CommChannel.cancelled ends the wait.
	 */
	@Override
	public boolean connect(String connect) {
		Log.d(logTag, "connect:" + connect);
		// Closes any earlier GATT client, so at most one is open and its callbacks cannot set
		// flags for this attempt.
		disconnect();

		BluetoothDevice device;
		try {
			String mac = ModelConnectInfo.connectparse(connect).get("mac");
			device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		} catch (Exception e) {
			// no "mac" field, or not a MAC address
			Log.w(logTag, "bad connect string: " + e.getMessage());
			return false;
		}

		// Clears the failure and the bytes left over from the previous link before the new
		// callbacks start.
		this.failed = false;
		this.queue.clear();
		// LE transport, so that a dual-mode terminal is not reached over BR/EDR
		this.gatt = device.connectGatt(this.context, false, this.callback, BluetoothDevice.TRANSPORT_LE);
		if (this.gatt == null)
			return false;

		int timeout = 100;
		// Whichever comes first ends the wait: notifications enabled, a callback reporting
		// failure, 100 polls, or a cancel.
		while (!this.connected && !this.failed && timeout > 0 && !CommChannel.cancelled) {
			Misc.Sleep(100);
			timeout--;
		}

		// Timeout, failure and cancel all arrive here. Closing the half-open client keeps a late
		// callback from marking this object connected.
		if (!this.connected) {
			Log.w(logTag, "connect failed");
			disconnect();
			return false;
		}
		Log.d(logTag, "connected " + device.getAddress());
		return true;
	}

	@Override
	public void disconnect() {
		this.connected = false;
		BluetoothGatt g = this.gatt;
		if (g != null) {
			// disconnect() drops the link and close() releases the client. After close no more
			// callbacks come, so connected stays false.
			g.disconnect();
			g.close();
			this.gatt = null;
			Log.w(logTag, "gatt closed");
		}
	}

	@Override
	public boolean isConnected() {
		// Both must hold: a client can exist before notifications are enabled, and connected can
		// be stale after disconnect() clears gatt.
		return this.gatt != null && this.connected;
	}

	@Override
	public int available() {
		// ConcurrentLinkedQueue.size() walks the queue, so its cost grows with the number of
		// pending bytes.
		return this.queue.size();
	}

	/**
	 * Returns at once with only what is queued, which may be 0 and may be fewer than byteCount.
	 */
	@Override
	public int read(byte[] data, int offset, int byteCount) {
		int cnt = 0;
		while (cnt < byteCount) {
			// poll() returns null once the queue is empty, which ends the copy without a separate
			// size check that could race with the callback thread.
			Byte b = this.queue.poll();
			if (b == null)
				break;
			data[offset + cnt] = b;
			cnt++;
		}
		return cnt;
	}

	/**
	 * Writes in pieces of at most 20 bytes, each once the previous one is confirmed (up to 2 s
	 * each). Returns byteCount, or 0 when a piece is not written.
	 */
	@Override
	public int write2(byte[] data, int offset, int byteCount) {
		Log.w(this.logTag, "send data len=" + byteCount);

		BluetoothGatt g = this.gatt;
		BluetoothGattCharacteristic c = this.writeCharacteristic;
		if (g == null || !this.connected)
			return 0;

		// For example, 45 bytes go out as pieces [0,20), [20,40) and [40,45).
		for (int pos = 0; pos < byteCount; pos += PIECE_SIZE) {
			int end = Math.min(byteCount, pos + PIECE_SIZE);
			this.writeStatus.clear();
			c.setValue(Arrays.copyOfRange(data, offset + pos, offset + end));
			Integer status = null;
			try {
				// A refused write leaves status null, which is then treated like a timeout.
				if (g.writeCharacteristic(c))
					status = this.writeStatus.poll(2000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag. The null status then makes the write fail.
				Thread.currentThread().interrupt();
			}
			// Any failed piece returns 0, even when earlier pieces have already reached the
			// terminal.
			if (status == null || status != BluetoothGatt.GATT_SUCCESS) {
				Log.w(this.logTag, "write failed at " + pos + ", status " + status);
				return 0;
			}
		}
		return byteCount;
	}

	@Override
	public void clearBuffer() {
		this.queue.clear();
	}
}
