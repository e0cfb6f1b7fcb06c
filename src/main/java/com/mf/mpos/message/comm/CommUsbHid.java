/*
 * Links to the terminal as a USB HID device. connect() finds the device by vendor and product id,
 * claims its HID interface, and starts a thread that waits on the interrupt IN endpoint and queues
 * each report's payload. read() and available() drain that queue, and write2() cuts outgoing data
 * into reports on the OUT endpoint. The static reports() and payload() helpers hold the
 * one-byte-length framing that both directions share.
 */
package com.mf.mpos.message.comm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import com.mf.mpos.pub.ModelConnectInfo;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * USB host link to a terminal that shows itself as a HID device. Each report is the endpoint's
 * packet size: the first byte holds the count of payload bytes that follow, the rest is zero.
 */
public class CommUsbHid implements CommLink {
	private final String logTag = "CommUsbHid";
	/**
	 * The action of the permission intent. With setPackage the broadcast is delivered only inside
	 * this app.
	 */
	private static final String ACTION_USB_PERMISSION = "com.mf.mpos.USB_PERMISSION";

	private Context context;
	private UsbManager usbManager;
	private UsbDeviceConnection connection = null;
	private UsbInterface hidInterface = null;
	private UsbEndpoint endpointOut = null;
	private ReadThread readThread = null;
	/**
	 * Starts true. connect() clears it, and disconnect() or a read failure in ReadThread sets it
	 * again.
	 */
	private volatile boolean disconnected = true;
	private final ConcurrentLinkedQueue<Byte> queue = new ConcurrentLinkedQueue<Byte>();

	/**
	 * Cuts data into reports of size bytes, at most size - 1 payload bytes each.
	 */
	public static List<byte[]> reports(byte[] data, int offset, int count, int size) {
		List<byte[]> list = new ArrayList<byte[]>();
		// The step is size - 1 because byte 0 holds the count. With size 64 and 130 bytes, the
		// reports carry 63, 63 and 4 bytes, and a count of 0 gives an empty list.
		for (int pos = 0; pos < count; pos += size - 1) {
			int n = Math.min(count - pos, size - 1);
			byte[] report = new byte[size];
			// The count is stored in one byte, which payload() reads back unsigned, so it is exact
			// only while size - 1 is at most 255.
			report[0] = (byte) n;
			System.arraycopy(data, offset + pos, report, 1, n);
			list.add(report);
		}
		return list;
	}

	/**
	 * The payload bytes of one report.
	 */
	public static byte[] payload(byte[] report) {
		// Capping at length - 1 keeps a header larger than the report from reading past its end.
		int n = Math.min(report[0] & 0xFF, report.length - 1);
		byte[] data = new byte[n];
		System.arraycopy(report, 1, data, 0, n);
		return data;
	}

	@Override
	public void init(Context context) {
		Log.w(logTag, "init CommUsbHid");
		this.context = context;
		this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	@Override
	public void destroy() {
		disconnect();
	}

	/**
	 * connect is "vid=...;pid=..." in decimal. Without permission the user is asked for it and
	 * false is returned; a later connect succeeds once it is granted.
	 */
	@Override
	public boolean connect(String connect) {
		Log.d(logTag, "connect:" + connect);
		disconnect();

		UsbDevice device = null;
		try {
			Map<String, String> param = ModelConnectInfo.connectparse(connect);
			int vid = Integer.parseInt(param.get("vid"));
			int pid = Integer.parseInt(param.get("pid"));
			// If several devices match, the last one listed is used.
			for (UsbDevice d : usbManager.getDeviceList().values()) {
				if (d.getVendorId() == vid && d.getProductId() == pid) {
					device = d;
				}
			}
		} catch (Exception e) {
			// A missing vid or pid, or non-decimal text, fails here.
			e.printStackTrace();
			return false;
		}
		if (device == null) {
			Log.w(logTag, "device not found " + connect);
			return false;
		}
		// The request shows the system dialog and returns at once, so this attempt fails and a
		// later connect() must be made after the user grants permission.
		if (!usbManager.hasPermission(device)) {
			Log.w(logTag, "no permission, requesting it");
			Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
			usbManager.requestPermission(device,
					PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
			return false;
		}

		UsbInterface intf = null;
		UsbEndpoint in = null;
		UsbEndpoint out = null;
		// Stops at the first HID interface that has both interrupt directions.
		for (int i = 0; i < device.getInterfaceCount() && intf == null; i++) {
			UsbInterface candidate = device.getInterface(i);
			if (candidate.getInterfaceClass() != UsbConstants.USB_CLASS_HID)
				continue;
			in = null;
			out = null;
			for (int j = 0; j < candidate.getEndpointCount(); j++) {
				UsbEndpoint ep = candidate.getEndpoint(j);
				if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_INT)
					continue;
				if (ep.getDirection() == UsbConstants.USB_DIR_IN)
					in = ep;
				else
					out = ep;
			}
			if (in != null && out != null)
				intf = candidate;
		}
		if (intf == null) {
			Log.w(logTag, "no HID interface with interrupt IN and OUT");
			return false;
		}

		UsbDeviceConnection conn = usbManager.openDevice(device);
		if (conn == null) {
			Log.w(logTag, "openDevice failed");
			return false;
		}
		// Passing true detaches any kernel driver holding the interface.
		if (!conn.claimInterface(intf, true)) {
			Log.w(logTag, "claimInterface failed");
			conn.close();
			return false;
		}
		UsbRequest request = new UsbRequest();
		// The request is bound to the IN endpoint and becomes ReadThread's only way to receive.
		if (!request.initialize(conn, in)) {
			Log.w(logTag, "UsbRequest initialize failed");
			conn.releaseInterface(intf);
			conn.close();
			return false;
		}

		// Fields are set only after every step has succeeded, so a failure above leaves the object
		// disconnected with nothing open.
		this.connection = conn;
		this.hidInterface = intf;
		this.endpointOut = out;
		this.disconnected = false;
		this.queue.clear();
		// Reads use the IN endpoint's packet size, so each wait receives one whole report.
		this.readThread = new ReadThread(conn, request, in.getMaxPacketSize());
		this.readThread.start();
		Log.d(logTag, "connected");
		return true;
	}

	@Override
	public void disconnect() {
		// The thread is stopped before the connection closes, so its pending request is cancelled
		// rather than failing on a closed device.
		if (this.readThread != null) {
			this.readThread.stop();
			this.readThread = null;
		}
		if (this.connection != null) {
			this.connection.releaseInterface(this.hidInterface);
			this.connection.close();
			this.connection = null;
			Log.w(logTag, "disconnect: device closed");
		}
		this.disconnected = true;
	}

	/**
	 * Receives IN reports and queues their payload for read().
	 */
	class ReadThread implements Runnable {
		private final UsbDeviceConnection conn;
		private final UsbRequest request;
		private final int size;
		private final Thread thread;
		private volatile boolean running = true;

		ReadThread(UsbDeviceConnection conn, UsbRequest request, int size) {
			this.conn = conn;
			this.request = request;
			this.size = size;
			this.thread = new Thread(this, "CommUsbHid");
		}

		void start() {
			this.thread.start();
		}

		/**
		 * Cancelling and closing the request end the wait for the next report.
		 */
		void stop() {
			// running is cleared before the request is cancelled, so run() treats the failure that
			// follows as a stop rather than a lost connection.
			this.running = false;
			this.request.cancel();
			this.request.close();
		}

		@Override
		public void run() {
			Log.d(logTag, "BEGIN ReadThread");
			ByteBuffer buffer = ByteBuffer.allocate(this.size);
			while (this.running) {
				try {
					buffer.clear();
					// queue() submits the buffer and requestWait() blocks until a request
					// completes. Either failing is treated as losing the device.
					if (!this.request.queue(buffer) || this.conn.requestWait() == null)
						throw new IllegalStateException("IN request failed");
					// The backing array is the whole report; payload() takes only the counted
					// bytes from it.
					byte[] data = payload(buffer.array());
					for (byte b : data) {
						queue.add(b);
					}
					Log.i(logTag, "[ReadThread] report bytes: " + data.length);
				} catch (RuntimeException e) {
					// a failure after stop() is the closed request
					if (this.running) {
						Log.w(logTag, "[ReadThread] connection lost", e);
						// Makes isConnected() false while connection stays set until disconnect()
						// is called.
						disconnected = true;
					}
					break;
				}
			}
			Log.d(logTag, "END ReadThread");
		}
	}

	@Override
	public boolean isConnected() {
		return this.connection != null && !this.disconnected;
	}

	@Override
	public int available() {
		return this.queue.size();
	}

	/**
	 * Returns at once with only what is queued, which may be 0 and may be fewer than byteCount.
	 */
	@Override
	public int read(byte[] data, int offset, int byteCount) {
		int cnt = 0;
		// Only this thread polls, so a queue found non-empty still has a byte when poll() runs.
		while (cnt < byteCount && !this.queue.isEmpty()) {
			data[offset + cnt] = this.queue.poll();
			cnt++;
		}
		return cnt;
	}

	/**
	 * Sends data as reports on the OUT endpoint; returns the payload bytes sent before any
	 * failed transfer.
	 */
	@Override
	public int write2(byte[] data, int offset, int byteCount) {
		Log.w(logTag, "send data len=" + byteCount);
		UsbDeviceConnection conn = this.connection;
		if (conn == null)
			return 0;
		int written = 0;
		// Reports use the OUT endpoint's packet size, which can differ from the IN size used by
		// ReadThread.
		for (byte[] report : reports(data, offset, byteCount, this.endpointOut.getMaxPacketSize())) {
			// Each transfer waits up to 1000 ms. A short count stops sending, leaving the rest of
			// the data unsent.
			if (conn.bulkTransfer(this.endpointOut, report, report.length, 1000) != report.length) {
				Log.w(logTag, "bulkTransfer failed");
				break;
			}
			// Counts only the payload bytes from the header, so the result can be compared with
			// byteCount.
			written += report[0] & 0xFF;
		}
		return written;
	}

	@Override
	public void clearBuffer() {
		this.queue.clear();
	}
}
