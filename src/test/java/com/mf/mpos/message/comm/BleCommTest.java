/*
 * Tests the BLE transport of CommChannel against a BlePeer wrapping a TerminalStub at a fixed
 * address. A frame too long for one piece must still arrive whole in both directions, a dropped
 * link turns later exchanges into CONNDISCONNECT, and a device lacking the serial service is
 * refused at connect. setUp and tearDown create and release the static channel around each test.
 */
package com.mf.mpos.message.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.dorvafen.comm.CommChannel;
import com.dorvafen.comm.CommandCode;
import com.dorvafen.comm.MessageRecv;
import com.dorvafen.comm.MessageSend;
import com.dorvafen.stub.BlePeer;
import com.dorvafen.stub.TerminalStub;
import com.mf.mpos.pub.CommEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleCommTest {
    /**
     * The stub's address; the last test uses a different one that has no peer.
     */
    static final String MAC = "00:11:22:33:44:66";
    BlePeer peer;

    @Before
    public void setUp() {
        peer = new BlePeer(new TerminalStub("SN0002", "MP-46", "1.0.0", 80), MAC);
        CommChannel.init(RuntimeEnvironment.getApplication(), CommEnum.CONNECTMODE.BLE);
    }

    @After
    public void tearDown() {
        peer.close();
        CommChannel.disconnect();
        CommChannel.destroy();
    }

    @Test
    public void exchangesFramesLongerThanOnePiece() {
        assertTrue(CommChannel.connect("mac=" + MAC));
        assertTrue(CommChannel.isConnected());
        MessageSend set = new MessageSend(CommandCode.SET_BATCH_SERIAL);
        // Two six-digit strings make the request longer than one BLE piece, so it must be split
        // and rejoined for the stub to store them.
        set.writeStringPair("000123", "000456");
        MessageRecv recv = CommChannel.exchange(set);
        assertEquals(CommEnum.COMMRET.SUCCESS, recv.getCommRet());
        assertEquals(CommandCode.RESULT_OK, recv.readByte());
        recv = CommChannel.exchange(new MessageSend(CommandCode.GET_BATCH_SERIAL));
        assertEquals(CommEnum.COMMRET.SUCCESS, recv.getCommRet());
        assertEquals(CommandCode.RESULT_OK, recv.readByte());
        byte[] body = recv.getBody();
        // Skips the result byte; the rest is the two numbers joined, decoded as GBK.
        assertEquals("000123000456", new String(body, 1, body.length - 1, TerminalStub.GBK));
    }

    @Test
    public void droppedLinkGivesDisconnect() {
        assertTrue(CommChannel.connect("mac=" + MAC));
        // A drop on the peer side is seen by isConnected without any request being sent.
        peer.drop();
        assertFalse(CommChannel.isConnected());
        assertEquals(CommEnum.COMMRET.CONNDISCONNECT,
                CommChannel.exchange(new MessageSend(CommandCode.GET_DATETIME)).getCommRet());
    }

    @Test
    public void deviceWithoutSerialServiceDoesNotConnect() {
        String other = "00:11:22:33:44:77";
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(other);
        // a device that connects and offers only a battery service
        shadowOf(device).setGattConnectionInterceptor(g -> {
            shadowOf(g).addDiscoverableService(new BluetoothGattService(
                    UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
            shadowOf(g).getGattCallback().onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS,
                    BluetoothProfile.STATE_CONNECTED);
        });
        // No serial service among those offered, so connect returns false and leaves the channel
        // disconnected.
        assertFalse(CommChannel.connect("mac=" + other));
        assertFalse(CommChannel.isConnected());
    }
}
