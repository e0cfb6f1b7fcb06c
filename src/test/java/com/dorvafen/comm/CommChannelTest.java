/*
 * Runs CommChannel in Bluetooth mode under Robolectric against a stub terminal reached through a
 * stub peer device. Each test connects with a connect string and then checks an exchange, retry,
 * cancel, link loss or notice delivery. setUp enables the adapter and initializes the channel
 * before any test connects, and tearDown closes the peer, shuts the channel down and clears the
 * static listeners that tests set.
 */
package com.dorvafen.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.dorvafen.stub.BluetoothPeer;
import com.dorvafen.stub.TerminalStub;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class CommChannelTest {
    /**
     * The peer's address. Tests that connect by name put the peer's name in the mac field instead.
     */
    static final String MAC = "00:11:22:33:44:55";
    TerminalStub terminal;
    BluetoothPeer peer;

    @Before
    public void setUp() throws Exception {
        BluetoothAdapter.getDefaultAdapter().enable();
        terminal = new TerminalStub("SN0001", "MP-46", "1.0.0", 80);
        peer = new BluetoothPeer(terminal, MAC, "MP-46 TEST");
        CommChannel.init(RuntimeEnvironment.getApplication(), CommEnum.CONNECTMODE.BLUETOOTH);
        // Runs the work that init() posted to the main looper, so the channel is ready before the
        // test body starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // The peer is closed first, then the channel, and the static listeners are cleared so none
        // reaches the next test.
        peer.close();
        CommChannel.disconnect();
        CommChannel.destroy();
        Controler.onstep = null;
        Controler.waitEvnet = null;
    }

    static MessageRecv dateTime() {
        return CommChannel.exchange(new MessageSend(CommandCode.GET_DATETIME));
    }

    /**
     * A good GET_DATETIME reply: success, the same command code, RESULT_OK as the first body byte,
     * and a 15-byte body.
     */
    static void assertDateTimeReply(MessageRecv recv) {
        assertEquals(CommEnum.COMMRET.SUCCESS, recv.getCommRet());
        assertEquals(CommandCode.GET_DATETIME, recv.getCommandCode());
        assertEquals(CommandCode.RESULT_OK, recv.readByte());
        assertEquals(15, recv.getBody().length);
    }

    @Test
    public void connectsByMacAndExchanges() {
        assertTrue(CommChannel.connect("mac=" + MAC));
        assertTrue(CommChannel.isConnected());
        assertDateTimeReply(dateTime());
    }

    @Test
    public void connectsByBondedName() {
        peer.addToBonded();
        // Passes the bonded name in the mac field. Success shows CommChannel resolves it from the
        // bonded devices.
        assertTrue(CommChannel.connect("mac=MP-46 TEST"));
        assertDateTimeReply(dateTime());
    }

    @Test
    public void connectsByNameFoundInDiscovery() throws Exception {
        final AtomicBoolean done = new AtomicBoolean();
        final boolean[] result = new boolean[1];
        // connect() runs on its own thread because it waits for discovery, while this thread
        // delivers the ACTION_FOUND broadcasts it is waiting for.
        new Thread(new Runnable() {
            @Override
            public void run() {
                result[0] = CommChannel.connect("mac=MP-46 TEST");
                done.set(true);
            }
        }).start();
        // found again and again, as discovery reports it, until the look-up has seen it
        for (int i = 0; i < 100 && !done.get(); i++) {
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, peer.device));
            // Idling the main looper delivers the broadcast just sent.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(result[0]);
        assertDateTimeReply(dateTime());
    }

    @Test
    public void retriesAfterTimeoutWithNewSequence() {
        assertTrue(CommChannel.connect("mac=" + MAC));
        // The stub leaves the first request unanswered, so the 500 ms wait runs out once and the
        // second of the two tries succeeds. Two commands seen proves the retry was actually sent.
        terminal.dropRequests = 1;
        MessageRecv recv = CommChannel.exchangeWithRetry(new MessageSend(CommandCode.GET_DATETIME), 500, 2);
        assertDateTimeReply(recv);
        assertEquals(2, terminal.commandsSeen.size());
    }

    @Test
    public void cancelDuringWaitGivesCancelAndResetsTerminal() throws Exception {
        assertTrue(CommChannel.connect("mac=" + MAC));
        // With the first request unanswered, the exchange is still waiting when the cancel arrives
        // at about 300 ms, well before its 5000 ms limit.
        terminal.dropRequests = 1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    return;
                }
                CommChannel.setCancelled(true);
            }
        }).start();
        assertEquals(CommEnum.COMMRET.CANCEL, CommChannel.exchangeWithTimeout(
                new MessageSend(CommandCode.GET_DATETIME), 5000).getCommRet());
        // Polls up to about one second, because RESET may reach the stub after the exchange has
        // already returned CANCEL.
        for (int i = 0; i < 100 && !terminal.commandsSeen.contains(CommandCode.RESET); i++) {
            Thread.sleep(10);
        }
        assertTrue(terminal.commandsSeen.contains(CommandCode.RESET));
    }

    @Test
    public void droppedLinkGivesDisconnect() throws Exception {
        assertTrue(CommChannel.connect("mac=" + MAC));
        assertDateTimeReply(dateTime());
        peer.drop();
        // Waits up to about five seconds for the channel to notice the dropped link before the
        // exchange is tried.
        for (int i = 0; i < 500 && CommChannel.isConnected(); i++) {
            Thread.sleep(10);
        }
        assertFalse(CommChannel.isConnected());
        assertEquals(CommEnum.COMMRET.CONNDISCONNECT, dateTime().getCommRet());
    }

    @Test
    public void stepAndEventNoticesReachListeners() {
        final List<Integer> heard = new ArrayList<Integer>();
        Controler.onstep = step -> heard.add((int) step);
        Controler.waitEvnet = (mtype, ctype) -> {
            heard.add(mtype);
            heard.add(ctype);
        };
        assertTrue(CommChannel.connect("mac=" + MAC));
        // Notices are queued before the exchange, so they arrive ahead of its reply. The expected
        // list shows the first notice's byte reaching onstep, the second's two bytes reaching
        // waitEvnet in order, and the text notice adding nothing to heard.
        terminal.queueNotice(0x800A, new byte[]{5});
        terminal.queueNotice(0x9015, new byte[]{1, (byte) 0x82});
        terminal.queueNotice(0x1DAB, "请插卡".getBytes(TerminalStub.GBK));
        assertDateTimeReply(dateTime());
        assertArrayEquals(new Object[]{5, 1, 0x82}, heard.toArray());
    }
}
