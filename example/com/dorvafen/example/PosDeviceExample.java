/*
 * Drives a PosDeviceImpl through one session against a TerminalStub reached over Robolectric's
 * Bluetooth: open, read the device info, date and time and battery, set then read back the batch
 * and serial numbers, and close. Each PosDevice call answers on a worker thread. The test thread
 * therefore waits in await until the callback has called done, and keeps the main looper running
 * while it waits. The calls must go one at a time, since pending holds a single latch that each
 * await replaces.
 */
package com.dorvafen.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.dorvafen.callback.BatchSerialAndSnCallback;
import com.dorvafen.callback.DateTimeCallback;
import com.dorvafen.callback.DeviceElectricityCallback;
import com.dorvafen.callback.DeviceInfoCallback;
import com.dorvafen.callback.OpenDeviceCallback;
import com.dorvafen.callback.SetBatchNoAndSerialNoCallback;
import com.dorvafen.device.PosDevice;
import com.dorvafen.device.PosDeviceImpl;
import com.dorvafen.params.BatchNoAndSerialNoParams;
import com.dorvafen.params.ConnectDeviceParams;
import com.dorvafen.stub.BluetoothPeer;
import com.dorvafen.stub.TerminalStub;
import com.mf.mpos.pub.CommEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The README's example: an app's part, with Robolectric as the Android host and the stand-in
 * terminal on the far end of the Bluetooth link. Run with
 * mvn test -Dtest=PosDeviceExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class PosDeviceExample {
    /**
     * Latch of count 1 for the call in flight; it is set before the first call and replaced after
     * each wait.
     */
    private CountDownLatch pending;

    /**
     * Every callback, on success or failure, ends here, so no branch leaves the test waiting on a
     * latch that never counts down.
     */
    private void done(String line) {
        System.out.println(line);
        pending.countDown();
    }

    private void await() throws InterruptedException {
        // Polls every 10 ms and idles the paused main looper between polls, so work posted there
        // runs while the worker thread answers; there is no upper bound, so a call that never
        // answers keeps the test waiting.
        while (!pending.await(10, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A fresh latch lets the next call's done count it down; the old one is already at zero
        // and would not block.
        pending = new CountDownLatch(1);
    }

    @Test
    public void run() throws Exception {
        // Bluetooth must be on before openDevice connects.
        BluetoothAdapter.getDefaultAdapter().enable();
        // The peer gets the same MAC that the connect string passed to openDevice below uses.
        BluetoothPeer peer = new BluetoothPeer(new TerminalStub("SN20261216", "MP-46", "2.1.0", 76),
                "00:11:22:33:44:55", "MP-46");
        // getInstance keeps the application context, sets CommChannel up for Bluetooth and returns
        // the same object.
        PosDevice pos = new PosDeviceImpl().getInstance(RuntimeEnvironment.getApplication());
        // Runs anything setup has posted to the main looper before the first call.
        shadowOf(Looper.getMainLooper()).idle();
        pending = new CountDownLatch(1);

        // The connect string is "mac=" followed by the address.
        pos.openDevice(new ConnectDeviceParams(CommEnum.CONNECTMODE.BLUETOOTH, "mac=00:11:22:33:44:55"),
                new OpenDeviceCallback() {
                    public void onSuccess() { done("opened, lib " + pos.getLibVersion()); }
                    public void onFail(int code, String message) { done("open failed: " + code + " " + message); }
                });
        await();
        pos.getDeviceInfo(new DeviceInfoCallback() {
            public void onSuccess(Map<String, String> info) { done("device info: " + info); }
            public void onFail(int code, String message) { done("device info failed: " + code + " " + message); }
        });
        await();
        pos.getDateTime(new DateTimeCallback() {
            public void onSuccess(String dateTime) { done("date and time: " + dateTime); }
            public void onFail(int code, String message) { done("date and time failed: " + code + " " + message); }
        });
        await();
        pos.getDeviceElectricity(new DeviceElectricityCallback() {
            public void onSuccess(int percent) { done("battery: " + percent + "%"); }
            public void onFail(int code, String message) { done("battery failed: " + code + " " + message); }
        });
        await();
        pos.setBatchNoAndSerialNo(new BatchNoAndSerialNoParams("000007", "000123"), new SetBatchNoAndSerialNoCallback() {
            public void onSuccess() { done("batch and serial numbers set"); }
            public void onFail(int code, String message) { done("set failed: " + code + " " + message); }
        });
        await();
        pos.getBatchSerialAndSn(new BatchSerialAndSnCallback() {
            public void onSuccess(String batchNo, String serialNo) { done("batch " + batchNo + ", serial " + serialNo); }
            public void onFail(int code, String message) { done("read failed: " + code + " " + message); }
        });
        await();
        // CommChannel is disconnected before the peer goes away; the printed flag is
        // CommChannel.isConnected after that.
        pos.closeDevice();
        peer.close();
        System.out.println("closed: connected=" + pos.isConnectToDevice());
    }
}
