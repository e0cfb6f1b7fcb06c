/*
 * Gives each device test a PosDeviceImpl already connected over Bluetooth to a TerminalStub
 * through a BluetoothPeer at a fixed address, and tears the link and the static Controler hooks
 * down afterwards. Requests are asynchronous: a test passes a Result as the callback and calls
 * await, which keeps idling the main looper until onSuccess or onFail counts down its latch.
 * Result implements every callback interface the tests use, recording either the success values or
 * the fail code.
 */
package com.dorvafen.device;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.dorvafen.callback.*;
import com.dorvafen.comm.CommChannel;
import com.dorvafen.params.ConnectDeviceParams;
import com.dorvafen.stub.BluetoothPeer;
import com.dorvafen.stub.TerminalStub;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A PosDeviceImpl opened by Bluetooth on the stand-in terminal.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PosDeviceTestBase {
    /**
     * The address the peer answers on; openDevice passes it as mac= followed by this value.
     */
    static final String MAC = "00:11:22:33:44:55";
    TerminalStub terminal;
    BluetoothPeer peer;
    PosDevice pos;

    @Before
    public void open() throws Exception {
        // Turns the shadow Bluetooth adapter on before the peer is registered and the device
        // opened.
        BluetoothAdapter.getDefaultAdapter().enable();
        terminal = new TerminalStub("SN0001", "MP-46", "1.0.0", 80);
        peer = new BluetoothPeer(terminal, MAC, "MP-46");
        pos = new PosDeviceImpl().getInstance(RuntimeEnvironment.getApplication());
        // Runs whatever getInstance posted to the main looper before the first request is made.
        shadowOf(Looper.getMainLooper()).idle();
        Result opened = new Result();
        pos.openDevice(new ConnectDeviceParams(CommEnum.CONNECTMODE.BLUETOOTH, "mac=" + MAC), opened);
        opened.await().assertOk();
    }

    @After
    public void close() {
        peer.close();
        pos.closeDevice();
        // Controler and CommChannel state is static, so it is cleared here or the next test would
        // inherit hooks, tracing or the channel.
        CommChannel.destroy();
        Controler.openlog = false;
        Controler.onstep = null;
        Controler.waitEvnet = null;
        Controler.listener = null;
    }

    /** What a callback was told: onSuccess's values, or onFail's code. */
    static class Result implements OpenDeviceCallback, SetBatchNoAndSerialNoCallback, LoadMainKeyCallback,
            LoadWorkKeyCallback, AddPubKeyCallback, ClearPubKeyCallback, AddAidCallback, ClearAidsCallback,
            StopPbocCallback, EnterFirmwareUpdateModeCallback, UpdateFirmwareCallback, DateTimeCallback,
            DeviceElectricityCallback, DeviceInfoCallback, BatchSerialAndSnCallback, MainKeyInfoCallback,
            InputPinCallback, WaitingCardCallback, CalculateMacCallback, CancelCmdCallback {
        /**
         * Counted down by the first callback; later callbacks may overwrite values or failCode but
         * wake nobody.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * volatile because callbacks may run on a thread other than the one waiting in await.
         */
        volatile Object[] values;
        volatile Integer failCode;

        Result await() throws InterruptedException {
            // Up to 3000 rounds of 10 ms, about 30 s; each round idles the main looper since
            // callbacks may be posted there.
            for (int i = 0; i < 3000 && done.getCount() > 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                done.await(10, TimeUnit.MILLISECONDS);
            }
            assertTrue("no callback", done.getCount() == 0);
            return this;
        }

        Result assertOk() {
            assertTrue("failed with " + failCode, failCode == null);
            return this;
        }

        /**
         * Fails the test on a fail code, otherwise returns the first success value.
         */
        Object value() {
            assertOk();
            return values[0];
        }

        private void ok(Object... v) {
            values = v;
            done.countDown();
        }

        @Override
        public void onFail(int code, String message) {
            failCode = code;
            done.countDown();
        }

        @Override
        public void onSuccess() {
            ok();
        }

        @Override
        public void onSuccess(String s) {
            ok(s);
        }

        @Override
        public void onSuccess(int percent) {
            ok(percent);
        }

        @Override
        public void onSuccess(Map<String, String> map) {
            ok(map);
        }

        @Override
        public void onSuccess(String batchNo, String serialNo) {
            ok(batchNo, serialNo);
        }
    }
}
