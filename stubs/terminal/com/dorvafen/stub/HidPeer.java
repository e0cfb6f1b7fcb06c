package com.dorvafen.stub;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.mf.mpos.message.comm.CommUsbHid;
import com.mf.mpos.util.Misc;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;

/**
 * The USB HID side of the stand-in terminal under Robolectric: an attached device with one HID
 * interface whose interrupt IN and OUT endpoints carry SIZE-byte reports in CommUsbHid's layout.
 * The reports the phone sends are read from the connection it opened last (the test registers
 * RecordingUsbManager), stripped and fed to the terminal; the terminal's frames go back as IN
 * reports.
 */
public class HidPeer {
    /** Report size; small, so that a frame spans several reports. */
    public static final int SIZE = 16;

    public final UsbDevice device;
    private final TerminalStub terminal;
    private final RecordingUsbManager usb;
    private volatile boolean running = true;

    public HidPeer(TerminalStub terminal, int vendorId, int productId, boolean permission) {
        this.terminal = terminal;
        UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        usb = Shadow.extract(manager);
        UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, SIZE, 1),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, SIZE, 1)});
        UsbConfiguration config = new UsbConfiguration(1, "HID", 0x80, 50);
        config.setInterfaces(new Parcelable[]{hid});
        final String serial = terminal.serialNumber;
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0,
                "Stand-in", terminal.model, "1.0", new UsbConfiguration[]{config}, serial,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        usb.addOrUpdateUsbDevice(device, permission);
        terminal.setLink(new TerminalStub.Link() {
            @Override
            public void write(byte[] bytes) {
                UsbDeviceConnection connection = usb.lastOpened();
                try {
                    for (byte[] report : CommUsbHid.reports(bytes, 0, bytes.length, SIZE)) {
                        shadowOf(connection).writeIncomingData(report);
                    }
                    // Robolectric's request reads a pipe that nobody flushes: its wait would
                    // last up to a second, where a device completes the request at once
                    Object listener = ReflectionHelpers.getField(shadowOf(connection), "dataListener");
                    Object request = ReflectionHelpers.getField(listener, "this$0");
                    ((PipedOutputStream) ReflectionHelpers.getField(request, "incomingDataPipedOutputStream")).flush();
                } catch (IOException | RuntimeException e) {
                    // the phone has no IN request open: the reports are lost
                }
            }
        });
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readReports();
            }
        }, "HidPeer");
        reader.setDaemon(true);
        reader.start();
    }

    private void readReports() {
        UsbDeviceConnection seen = null;
        InputStream fromPhone = null;
        byte[] report = new byte[SIZE];
        int filled = 0;
        while (running) {
            UsbDeviceConnection connection = usb.lastOpened();
            if (connection != seen) {
                seen = connection;
                fromPhone = null;
                filled = 0;
            }
            if (seen == null) {
                Misc.Sleep(10);
                continue;
            }
            try {
                if (fromPhone == null) {
                    fromPhone = shadowOf(seen).getOutgoingDataStream();
                }
                // polled: the phone's writes do not wake a blocked read at once
                if (fromPhone.available() == 0) {
                    Misc.Sleep(10);
                    continue;
                }
                filled += fromPhone.read(report, filled, SIZE - filled);
                if (filled == SIZE) {
                    filled = 0;
                    byte[] payload = CommUsbHid.payload(report);
                    terminal.receive(payload, 0, payload.length);
                }
            } catch (NullPointerException e) {
                // the interface is not claimed yet: the stream has no pipe behind it
                fromPhone = null;
                Misc.Sleep(10);
            } catch (IOException e) {
                // the phone's writing thread ended, or the interface was released
                Misc.Sleep(10);
            }
        }
    }

    /** Ends the peer and the terminal. */
    public void close() {
        running = false;
        terminal.stop();
    }
}
