/*
 * Carries bytes over a Bluetooth socket to one remote device. connect parses a connection string
 * and resolves its "mac" entry to an address, looking a name up among bonded or discovered devices
 * when it is not an address. It then waits for the device to bond and opens a socket. A
 * ConnectedThread reads the socket on its own thread into a byte queue that read and available
 * drain, while write2 writes straight to the socket's output stream. A BtReceiver, registered on
 * the main looper by init and removed by destroy, fills discoveredDevices during discovery and
 * sets disconnected when the current device's link drops.
 */
package com.mf.mpos.message.comm;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.ModelConnectInfo;
import com.mf.mpos.util.Misc;
import com.dorvafen.comm.CommChannel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BluetoothComm implements CommLink {
	private final String logTag = "CommBlue";
	private BluetoothDevice remoteDevice = null;
	private BluetoothSocket socket = null;
	/**
	 * Time in milliseconds of the last teardown or failed socket creation; connect uses it to hold
	 * back a reconnect that comes too soon.
	 */
	private long lastDisconnectTime = 0;

	/**
	 * Looks the name up among bonded devices first, then starts discovery and polls
	 * discoveredDevices, which only BtReceiver fills, every 100 ms for up to 100 rounds, about 10
	 * s. It returns null on timeout or once CommChannel.cancelled is set. Names match exactly
	 * through equals, and among bonded devices sharing a name the first in the set's iteration
	 * order wins.
	 */
	private String bluenametoblueMac(String blueName) {
		Log.d(logTag, "bluenametoblueMac");

		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (!mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.enable();
		}
		// check bonded
		Set<BluetoothDevice> bts = mBluetoothAdapter.getBondedDevices();
		for (BluetoothDevice bluetoothDevice : bts) {
			if (blueName.equals(bluetoothDevice.getName())) {
				return bluetoothDevice.getAddress();
			}
		}

		mBluetoothAdapter.startDiscovery();

		// Drops names from earlier scans so that only devices reported during this discovery can
		// match.
		this.discoveredDevices.clear();

		int timeout = 100;

		// not bonded: wait for the receiver to report the device during discovery
		while (timeout > 0 && !CommChannel.cancelled) {
			try {
				if (this.discoveredDevices.containsKey(blueName)) {
					mBluetoothAdapter.cancelDiscovery();
					return this.discoveredDevices.get(blueName);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			timeout--;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Discovery is also stopped on timeout, since it would otherwise keep running alongside
		// the connection attempt.
		mBluetoothAdapter.cancelDiscovery();

		Log.v(logTag, "blueName to blueMac " + blueName);

		return null;
	}

	/**
	 * A string counts as an address when it is 17 characters long with ':' at indices 2, 5, 8 and
	 * 11; the other characters are not checked. Anything else is treated as a device name and
	 * resolved by discovery, so the result is null when no device of that name turns up.
	 */
	String resolveAddress(String address) {
		boolean addressOk = false;
		if (address.length() == 17) {
			if (address.charAt(2) == ':' && address.charAt(5) == ':'
					&& address.charAt(8) == ':' && address.charAt(11) == ':')
				addressOk = true;
		}

		if (!addressOk) {
			// not a MAC address, treat it as a device name
			String addressBlueDevice = bluenametoblueMac(address);

			if (addressBlueDevice == null) {
				Log.w(logTag, "bluename not found " + address);
				return null;

			}

			address = addressBlueDevice;
		}

		return address;
	}

	@Override
	public boolean connect(String connect) {
		Log.d(logTag, "connect:" + connect);

		// If the last disconnect was under 2000 ms ago, it sleeps a full 2000 ms rather than the
		// remainder: 500 ms ago still waits 2000. With lastDisconnectTime still 0 the difference
		// is huge, so a first connect never waits; the > 0 test skips a timestamp equal to or
		// later than now.
		long disconTime = System.currentTimeMillis() - this.lastDisconnectTime;
		if (disconTime < 2000 && disconTime > 0) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Closes any earlier socket and reader thread before the fields are reused for the new
		// device.
		disconnect();

		BluetoothAdapter mBluetooth = BluetoothAdapter.getDefaultAdapter();
		if (!mBluetooth.isEnabled()) {
			mBluetooth.enable();
		}
		mBluetooth.cancelDiscovery();
		Map<String, String> param = ModelConnectInfo.connectparse(connect);
		String addrs;
		// Cleared so that BtReceiver's address comparisons do not match the previous device while
		// the new address is resolved.
		this.remoteDevice = null;
		try {
			// A missing "mac" entry gives null, whose NullPointerException in resolveAddress is
			// caught and turned into false.
			addrs = param.get("mac");

			addrs = resolveAddress(addrs);

			if (addrs == null)
				return false;

			// getRemoteDevice rejects a malformed address with an exception, which the catch below
			// turns into false.
			this.remoteDevice = mBluetooth.getRemoteDevice(addrs);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		mBluetooth.cancelDiscovery();
		// pair before connecting: a device that does not bond is not connected
		if (!waitForBond(addrs))
			return false;
		// connect the bluetooth socket
		return connectSocket();
	}

	/**
	 * Reader for the current socket; null until connectSocket first succeeds, and read and
	 * available dereference it.
	 */
	ConnectedThread connectedThread = null;
	/**
	 * Loop condition of the reader thread: ConnectedThread.start sets it true and
	 * ConnectedThread.stop sets it false.
	 */
	volatile boolean connected;

	/**
	 * Returns true once a reader thread has started on the new socket. When
	 * BluetoothSockets.createSocket throws or yields null, it records lastDisconnectTime so the
	 * next connect waits, and returns false.
	 */
	boolean connectSocket() {
		try {
			Log.d(logTag, "connectBluetoothDevice");

			this.socket = BluetoothSockets.createSocket(this.remoteDevice);
		} catch (Exception e) {
			Log.d(logTag, "connectBluetoothDevice exception");

			e.printStackTrace();
			this.socket = null;
		}

		if (this.socket == null) {
			// create fail
			this.lastDisconnectTime = System.currentTimeMillis();
			return false;
		}

		Log.d(logTag, "socket !=null");

		// Cleared here because isConnected needs both a non-null socket and disconnected false.
		this.disconnected = false;

		// The old reader must be stopped before the new one starts: stop clears the shared
		// connected flag, which the new thread's start sets back to true.
		if (this.connectedThread != null) {
			this.connectedThread.stop();
			this.connectedThread = null;
		}

		// Start the thread to manage the connection and perform
		// transmissions

		this.connectedThread = new ConnectedThread(this.socket);
		this.connectedThread.start();
		Log.d(logTag, "ConnectedThread true");
		return true;
	}

	@Override
	public void disconnect() {
		if (this.socket != null) {
			try {

				// Closing the streams and socket makes a read blocked in the reader thread throw
				// IOException, so run reaches state 1 and ConnectedThread.stop can return early.
				InputStream input = socket.getInputStream();
				OutputStream output = socket.getOutputStream();

				if (input != null) {
					input.close();
					Log.w(this.logTag,
							"[disconnectSocket] Close the input stream");
				}
				if (output != null) {
					output.close();
					Log.w(this.logTag,
							"[disconnectSocket] Close the output stream");
				}
				if (this.socket != null) {

					this.socket.close();

					Log.w(this.logTag,
							"[disconnectSocket] Close bluetooth socket "
									+ this.socket.toString()
									+ " ; device name is "
									+ this.socket.getRemoteDevice().getName());
				}

				this.socket = null;

				if (this.connectedThread != null) {
					this.connectedThread.stop();
					this.connectedThread = null;

				}

			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			// Recorded only when a socket existed, so a disconnect with nothing open does not
			// delay the next connect.
			this.lastDisconnectTime = System.currentTimeMillis();
		}
	}

	/**
	 * The thread holds received bytes one at a time in a ConcurrentLinkedQueue, so the reader
	 * thread and callers of read and available share it without locks.
	 */
	public class ConnectedThread implements Runnable {

		protected BluetoothSocket socket;
		private InputStream inputStream;
		private Thread thread = null;
		ConcurrentLinkedQueue<Byte> queue = new ConcurrentLinkedQueue<Byte>();

		private ConnectedThread(BluetoothSocket mmSocket) {

			// The thread is named after the remote device's string form.
			this.thread = new Thread(this, mmSocket.getRemoteDevice()
					.toString());

			this.socket = mmSocket;

			InputStream tmpIn = null;

			// Get the BluetoothSocket input stream
			try {
				tmpIn = mmSocket.getInputStream();
				Log.i(logTag,
						"[ConnectedThread] Constructure: Set up bluetooth socket i/o stream");
			} catch (IOException e) {
				Log.e(logTag, "[ConnectedThread] temp sockets not created", e);
			}
			this.inputStream = tmpIn;

		}

		public void start() {
			// Set before the thread starts so that run's loop condition already holds on its first
			// check.
			BluetoothComm.this.connected = true;

			this.thread.start();
		}

		/**
		 * Clears the flag, then polls state until run sets it to 1, for at most 100 rounds. A
		 * reader blocked in read sees the flag only after read returns, so this finishes early
		 * only once the socket has been closed.
		 */
		public void stop() {
			connected = false;
			// wait up to 10 seconds for the reader loop to finish
			int wait = 100;
			while (state != 1 && wait > 0) {
				Misc.Sleep(100);
				wait--;
				Log.w(logTag, "ConnectedThread stop wait status " + state);

			}

		}

		/**
		 * 0 from construction and while run's loop is active, 1 once run has left the loop.
		 */
		volatile int state = 0;

		@Override
		public void run() {
			Log.d(logTag, "BEGIN ConnectedThread" + this);
			// Each read copies at most 4096 bytes into the queue.
			byte[] buffer = new byte[1024 * 4];
			int bytes;

			state = 0;

			this.clearQueue();

			// Keep listening to the InputStream while connected
			while (BluetoothComm.this.connected) {
				try {
					// Read from the InputStream
					Log.i(logTag, "read start");

					Log.i(logTag,
							"mmInStream.read queueData.size(): "
									+ (this.queue.size()));

					bytes = this.inputStream.read(buffer, 0, buffer.length);

					Log.i(logTag, "[ConnectedThread] mmInStream.read: "
							+ bytes);

					// queue the received bytes for read()
					if (bytes > 0) {

						for (int i = 0; i < bytes; i++) {
							this.queue.add(buffer[i]);
						}

						Log.i(logTag, "[ConnectedThread] queueData.add bytes: "
								+ bytes);

					}

					Log.i(logTag, "[ConnectedThread] read bytes: " + bytes);

				} catch (IOException e) {
					Log.w(logTag, "[ConnectedThread] connection lost", e);
					Log.w(logTag, "[ConnectedThread] disconnect the socket");
					// Marks the link lost so isConnected reports false after an I/O error.
					BluetoothComm.this.disconnected = true;
					break;
				}
			}

			state = 1;
		}

		/**
		 * Does not block: it copies up to len queued bytes into buf starting at offset and stops
		 * early when the queue empties. With 10 bytes queued and len 4 it returns 4 and leaves 6;
		 * with none queued it returns 0.
		 */
		public int read(byte[] buf, int offset, int len) {
			int cnt = 0;
			while (cnt < len) {
				if (this.queue.isEmpty())
					break;

				byte data = this.queue.poll();
				buf[cnt + offset] = data;
				cnt++;

			}

			return cnt;
		}

		public int available() {
			return this.queue.size();
		}

		public void clearQueue() {
			this.queue.clear();
		}

	}

	@Override
	public int read(byte[] data, int offset, int byteCount) {
		// Requires connectedThread to be non-null, which holds after the first successful
		// connectSocket.
		return this.connectedThread.read(data, offset, byteCount);
	}

	@Override
	public int write2(byte[] data, int offset, int byteCount) {

		Log.w(this.logTag, "send data len=" + byteCount);

		OutputStream outputStream;
		try {
			outputStream = this.socket.getOutputStream();
			outputStream.write(data, offset, byteCount);
			return byteCount;
		} catch (IOException e) {
			Log.w(this.logTag, e.getMessage());
			return 0;
		}
	}

	@Override
	public int available() {
		return this.connectedThread.available();
	}

	/**
	 * Set by BtReceiver when discovery reports the address of remoteDevice.
	 */
	boolean deviceFound = false;

	/**
	 * On ACTION_FOUND it records name to address, notifies Controler.listener when the address is
	 * remoteDevice's, and passes devices whose name starts with "MP-" to Controler.searchDev. On
	 * ACTION_ACL_DISCONNECTED for remoteDevice it sets disconnected and notifies device_Plugout.
	 * Exceptions are logged and swallowed.
	 */
	class BtReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
					Log.v(logTag, "### BT BluetoothDevice.ACTION_FOUND ##");
					BluetoothDevice btDev = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if (btDev != null) {

						Log.v(logTag, "Name : " + btDev.getName() + " Address: "
								+ btDev.getAddress());
						// A later device with the same name replaces the earlier address, and a
						// device with no name is stored under a null key.
						BluetoothComm.this.discoveredDevices.put(btDev
								.getName(), btDev.getAddress());

						// Empty when there is no remote device, so no discovered address can match
						// it.
						String addrs = "";
						if (BluetoothComm.this.remoteDevice != null) {
							addrs = BluetoothComm.this.remoteDevice
									.getAddress();
						}

						if (btDev.getAddress().equals(addrs)) {
							BluetoothComm.this.deviceFound = true;
							if (Controler.listener != null)
								Controler.listener.device_Plugin(btDev.getAddress());

						}

						if (Controler.searchDev != null
								&& btDev.getName() != null) {
							if (btDev.getName().startsWith("MP-")) {
								Controler.searchDev.onSearchDev(btDev);
							}
						}
					}

				} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED
						.equals(intent.getAction())) {
					Log.d(logTag, ">>>BluetoothDevice.ACTION_ACL_DISCONNECTED");
					BluetoothDevice btDev = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

					String addrs = "";
					if (BluetoothComm.this.remoteDevice != null) {
						addrs = BluetoothComm.this.remoteDevice.getAddress();

					}

					Log.d(logTag, "btDev.getAddress():" + btDev.getAddress());

					Log.d(logTag, "addrs:" + addrs);
					// Link drops of other devices are ignored.
					if (btDev.getAddress().equals(addrs)) {

						BluetoothComm.this.disconnected = true;

						if (Controler.listener != null)
							Controler.listener.device_Plugout(btDev.getAddress());
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts true so that isConnected is false before the first connection.
	 */
	volatile boolean disconnected = true;
	BtReceiver receiver;

	Context context;

	/**
	 * Unregistering a receiver the context does not hold throws; that is caught and only logged.
	 */
	void unregisterReceiver() {

		Log.w(logTag, "unregisterReceiver: ");
		if (this.receiver != null) {
			try {
				this.context.unregisterReceiver(this.receiver);
			} catch (Exception e) {
				Log.w(logTag, e.getMessage());
			}
		}
		this.receiver = null;
	}

	void registerReceiver() {
		try {
			Log.w(logTag, "registerReceiver: ");
			this.receiver = new BtReceiver();
			IntentFilter filter = new IntentFilter();

			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			this.context.registerReceiver(this.receiver, filter);
		} catch (Exception e) {
			Log.w(logTag, e.getMessage());
		}
	}

	/**
	 * Synchronized because BtReceiver writes it while bluenametoblueMac polls it from the
	 * connecting thread.
	 */
	private Map<String, String> discoveredDevices = Collections.synchronizedMap(new HashMap<String, String>());

	@Override
	public void init(Context context) {
		Log.w(logTag, "init CommBluetooth ");
		this.context = context;
		// Register for broadcasts when a device is discovered
		try {
			Log.w(logTag, "init CommBluetooth" + this.context.toString());
			Handler handler = new Handler(this.context.getMainLooper());
			Runnable r = new Runnable() {
				@Override
				public void run() {

					BluetoothComm.this.unregisterReceiver();
					BluetoothComm.this.registerReceiver();
				}
			};

			handler.post(r);
		} catch (Exception e) {
			Log.w(logTag, "init: " + e.getMessage());
		}

	}

	@Override
	public void destroy() {
		if (this.context != null) {
			try {
				Handler handler = new Handler(this.context.getMainLooper());
				Runnable r = new Runnable() {
					@Override
					public void run() {
						BluetoothComm.this.unregisterReceiver();
					}
				};
				handler.post(r);
			} catch (Exception e) {
				Log.w(logTag, "destory: " + e.getMessage());
			}
		}

	}

	@Override
	public boolean isConnected() {
		return !(this.socket == null || this.disconnected);
	}

	@Override
	public void clearBuffer() {
		try {
			if (this.connectedThread != null)
				this.connectedThread.clearQueue();
		} catch (Exception e) {

		}
	}

	/**
	 * Posted to the main looper by waitForBond; it calls BluetoothDevice.createBond through
	 * reflection and only logs failures.
	 */
	class BondTask implements Runnable {
		public BluetoothDevice btdev;

		public BondTask(BluetoothDevice device) {
			this.btdev = device;
		}

		@Override
		@SuppressLint("NewApi")
		public void run() {
			// createBond is invoked through reflection
			try {
				Method createBondMethod = BluetoothDevice.class.getMethod(
						"createBond");
				createBondMethod.invoke(this.btdev);
				Log.w(logTag,
						"createBond  \tcreateBondMethod.invoke(btDev); ");
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Calls cancelBondProcess reflectively and returns its Boolean result; a missing method or
	 * failed call propagates as an exception.
	 */
	public static boolean cancelBond(Class btClass, BluetoothDevice device)
			throws Exception {
		Method cancelBondMethod = btClass.getMethod("cancelBondProcess");
		Boolean returnValue = (Boolean) cancelBondMethod.invoke(device);
		return returnValue.booleanValue();
	}

	/**
	 * Polls the bond state about once a second for up to 30 rounds. The first BOND_NONE posts a
	 * BondTask, and a BOND_NONE after bonding has started returns false. Trace: none posts the
	 * bond, then bonding, then bonded returns true after Misc.Sleep(3000). A device already bonded
	 * in round one returns true with no sleep.
	 */
	boolean waitForBond(String addrs) {

		// check paired
		BluetoothAdapter mBluetooth = BluetoothAdapter.getDefaultAdapter();
		if (mBluetooth == null)
			return false;

		mBluetooth.cancelDiscovery();

		int timeout = 30;

		// if the device is not bonded, start bonding
		// and poll the bond status
		boolean ret = false;
		boolean bStart = true;
		while (!ret && timeout > 0 && !CommChannel.cancelled) {
			try {

				// Fetched every round so that the bond state read is current.
				BluetoothDevice btDev = mBluetooth.getRemoteDevice(addrs);

				Log.d(logTag, "getBondState:" + btDev.getBondState());

				if (btDev.getBondState() == BluetoothDevice.BOND_NONE) {
					Log.v(logTag, "BluetoothDevice.BOND_NONE " + addrs);

					if (bStart)
						bStart = false;
					else {
						// means failed
						return false;
					}
					// Needs context from init; without it the exception is caught and the round
					// just counts down.
					Handler handler = new Handler(this.context.getMainLooper());
					Runnable r = new BondTask(btDev);
					handler.post(r);

				} else if (btDev.getBondState() == BluetoothDevice.BOND_BONDED) {
					Log.d(logTag, "BluetoothDevice.BOND_BONDED " + addrs);
					ret = true;

					// pair succeeded, wait for bluetooth to be ready
					if (!bStart) {
						Log.v(logTag, "BluetoothDevice.BOND_BONDED Sleep");
						Misc.Sleep(3000);
					}

					break;

				} else if (btDev.getBondState() == BluetoothDevice.BOND_BONDING) {
					Log.d(logTag, "BluetoothDevice.BOND_BONDING " + addrs);
					bStart = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			timeout--;
			// No sleep once bonding has succeeded.
			if (!ret) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			Log.d(logTag, "createBond bond_nonecount:" + timeout);
		}

		Log.d(logTag, "createBond isBond:" + ret);

		return ret;

	}

}
