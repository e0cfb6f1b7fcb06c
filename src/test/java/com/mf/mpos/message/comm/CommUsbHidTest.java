package com.mf.mpos.message.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvafen.comm.CommChannel;
import com.dorvafen.comm.CommandCode;
import com.dorvafen.comm.MessageRecv;
import com.dorvafen.comm.MessageSend;
import com.dorvafen.stub.HidPeer;
import com.dorvafen.stub.RecordingUsbManager;
import com.dorvafen.stub.TerminalStub;
import com.mf.mpos.pub.CommEnum;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingUsbManager.class)
public class CommUsbHidTest {
    static final String CONNECT = "vid=1155;pid=22352";
    final TerminalStub terminal = new TerminalStub("SN0001", "MP-46", "1.0.0", 80);
    HidPeer peer;

    void attach(int productId, boolean permission) {
        peer = new HidPeer(terminal, 1155, productId, permission);
        CommChannel.init(RuntimeEnvironment.getApplication(), CommEnum.CONNECTMODE.HID);
    }

    @After
    public void tearDown() {
        peer.close();
        CommChannel.disconnect();
        CommChannel.destroy();
    }

    @Test
    public void exchangesFramesSpanningSeveralReports() {
        attach(22352, true);
        assertTrue(CommChannel.connect(CONNECT));
        assertTrue(CommChannel.isConnected());

        // 26-byte request: two 16-byte reports out
        MessageSend set = new MessageSend(CommandCode.SET_BATCH_SERIAL);
        set.writeStringPair("000123", "000456");
        MessageRecv recv = CommChannel.exchange(set);
        assertEquals(CommEnum.COMMRET.SUCCESS, recv.getCommRet());
        assertEquals(CommandCode.RESULT_OK, recv.readByte());

        // 23-byte reply: two reports in
        recv = CommChannel.exchange(new MessageSend(CommandCode.GET_BATCH_SERIAL));
        assertEquals(CommEnum.COMMRET.SUCCESS, recv.getCommRet());
        assertEquals(CommandCode.GET_BATCH_SERIAL, recv.getCommandCode());
        assertEquals("\u0000000123000456", new String(recv.getBody(), TerminalStub.GBK));
    }

    @Test
    public void withoutPermissionDoesNotConnect() {
        attach(22352, false);
        assertFalse(CommChannel.connect(CONNECT));
        assertFalse(CommChannel.isConnected());
    }

    @Test
    public void absentDeviceDoesNotConnect() {
        attach(22353, true);
        assertFalse(CommChannel.connect(CONNECT));
        assertFalse(CommChannel.isConnected());
    }
}
