/*
 * Covers the device-level calls that need no keys or card: clock, battery, identity, batch and
 * serial numbers, a failed open, Bluetooth search and frame tracing. Each test starts with the
 * connection the base class opened to a stub built with serial SN0001, model MP-46, firmware 1.0.0
 * and battery 80, which are the values asserted here. Search runs on Robolectric's Bluetooth
 * shadows, where broadcasts are delivered only when the main looper is idled.
 */
package com.dorvafen.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.dorvafen.comm.CommandCode;
import com.dorvafen.log.SwitchLogParams;
import com.dorvafen.params.BatchNoAndSerialNoParams;
import com.dorvafen.params.ConnectDeviceParams;
import com.dorvafen.stub.TerminalStub;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class PosDeviceTest extends PosDeviceTestBase {

    @Test
    public void readsTheTerminalsClockBatteryAndIdentity() throws Exception {
        // Timestamps taken before and after the call bound the terminal clock; yyyyMMddHHmmss is
        // fixed width, so string comparison orders them by time.
        String before = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        Result clock = new Result();
        pos.getDateTime(clock);
        String dateTime = (String) clock.await().value();
        assertTrue(dateTime.compareTo(before) >= 0);
        assertTrue(dateTime.compareTo(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())) <= 0);

        Result battery = new Result();
        pos.getDeviceElectricity(battery);
        assertEquals(80, battery.await().value());

        Result info = new Result();
        pos.getDeviceInfo(info);
        Map<?, ?> map = (Map<?, ?>) info.await().value();
        assertEquals("SN0001", map.get(CommandCode.INFO_SERIAL_NUMBER));
        assertEquals("MP-46", map.get(CommandCode.INFO_MODEL));
        assertEquals("1.0.0", map.get(CommandCode.INFO_FIRMWARE_VERSION));
    }

    @Test
    public void setsBatchAndSerialNumbersAndReadsThemBack() throws Exception {
        Result set = new Result();
        pos.setBatchNoAndSerialNo(new BatchNoAndSerialNoParams("000123", "000456"), set);
        set.await().assertOk();
        Result read = new Result();
        pos.getBatchSerialAndSn(read);
        // values holds both strings from the two-argument onSuccess.
        assertArrayEquals(new Object[]{"000123", "000456"}, read.await().assertOk().values);

        Result refused = new Result();
        // The refused batch number leaves the previously stored 000123 in place.
        pos.setBatchNoAndSerialNo(new BatchNoAndSerialNoParams("12AB", "000456"), refused);
        assertEquals(TerminalStub.ERR_FORMAT, (int) refused.await().failCode);
        assertEquals("000123", terminal.batchNo);
    }

    @Test
    public void openingWhereNothingAnswersFails() throws Exception {
        // Closes the base class connection so nothing is connected when the open below runs.
        pos.closeDevice();
        assertFalse(pos.isConnectToDevice());
        Result opened = new Result();
        // No stub answers at this address, so the open fails with the negated CONNFAIL ordinal.
        pos.openDevice(new ConnectDeviceParams(CommEnum.CONNECTMODE.BLUETOOTH, "mac=AA:BB:CC:DD:EE:FF"), opened);
        assertEquals(-CommEnum.COMMRET.CONNFAIL.ordinal(), (int) opened.await().failCode);
        Result clock = new Result();
        pos.getDateTime(clock);
        // A request after the failed open reports the negated CONNDISCONNECT ordinal.
        assertEquals(-CommEnum.COMMRET.CONNDISCONNECT.ordinal(), (int) clock.await().failCode);
    }

    @Test
    public void searchReportsOnlyTerminals() {
        final List<String> found = new ArrayList<String>();
        // The plugin listener records into the same list as the search callback, so their relative
        // order is checked too.
        Controler.listener = new Controler.DeviceListener() {
            @Override
            public void device_Plugin(String address) {
                found.add("plugin " + address);
            }

            @Override
            public void device_Plugout(String address) {
            }
        };
        pos.startSearchDevice(device -> found.add(device.getName()), 5000);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // A second device named Headset is broadcast as found along with the terminal; the
        // assertion below shows it is dropped.
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:55:44:33:22:11");
        shadowOf(headset).setName("Headset");
        for (BluetoothDevice device : new BluetoothDevice[]{headset, peer.device}) {
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        // Broadcast receivers run only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Listener first with the connected MAC, then the search callback with the terminal's
        // name, and nothing for the headset.
        assertEquals(List.of("plugin " + MAC, "MP-46"), found);
        // Advancing the clock by the 5000 ms search time ends discovery.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        // With no listener set, the connected terminal still reaches the search callback.
        Controler.listener = null;
        found.clear();
        pos.startSearchDevice(device -> found.add(device.getName()), 5000);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, peer.device));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("MP-46"), found);
    }

    @Test
    public void switchLogTurnsTheFrameTraceOnAndOff() throws Exception {
        pos.switchLog(new SwitchLogParams(true));
        Result on = new Result();
        pos.getDeviceElectricity(on);
        on.await().assertOk();
        // One exchange with tracing on adds two MessageComm lines starting with MFM60.
        assertEquals(2, traced());
        pos.switchLog(new SwitchLogParams(false));
        Result off = new Result();
        pos.getDeviceElectricity(off);
        off.await().assertOk();
        // ShadowLog keeps the earlier lines, so an unchanged count means nothing was traced while
        // off.
        assertEquals(2, traced());
    }

    private static long traced() {
        // Counts log lines under tag MessageComm that begin with MFM60, across the whole test.
        return ShadowLog.getLogsForTag("MessageComm").stream().filter(l -> l.msg.startsWith("MFM60")).count();
    }
}
