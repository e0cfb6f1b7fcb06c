/*
 * Tests the audio-jack transport of CommChannel with an AudioPeer playing the terminal. Connecting
 * depends on the shadow AudioManager reporting a wired headset, and unplugging it afterwards makes
 * the channel report a disconnect. setUp initialises the static channel in AUDIO mode and tearDown
 * disconnects and destroys it, so each test starts from a fresh channel.
 */
package com.mf.mpos.message.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.dorvafen.comm.CommChannel;
import com.dorvafen.comm.CommandCode;
import com.dorvafen.comm.MessageRecv;
import com.dorvafen.comm.MessageSend;
import com.dorvafen.stub.AudioPeer;
import com.dorvafen.stub.TerminalStub;
import com.mf.mpos.audio.AudioBpsUtil;
import com.mf.mpos.pub.CommEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCommTest {
    AudioManager audioManager;
    AudioPeer peer;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        peer = new AudioPeer(new TerminalStub("SN0001", "MP-46", "1.0.0", 80));
        CommChannel.init(app, CommEnum.CONNECTMODE.AUDIO);
    }

    @After
    public void tearDown() {
        peer.close();
        CommChannel.disconnect();
        CommChannel.destroy();
    }

    static MessageRecv dateTime() {
        // One GET_DATETIME round trip, shared by the tests.
        return CommChannel.exchange(new MessageSend(CommandCode.GET_DATETIME));
    }

    @Test
    public void exchangesOverTheHeadsetJack() {
        audioManager.setWiredHeadsetOn(true);
        // Cleared so the check at the end shows the value was set during this exchange.
        AudioBpsUtil.recvHeaderData = 0;
        // The audio link takes no address, so an empty string is passed.
        assertTrue(CommChannel.connect(""));
        assertTrue(CommChannel.isConnected());
        MessageRecv recv = dateTime();
        assertEquals(CommEnum.COMMRET.SUCCESS, recv.getCommRet());
        assertEquals(CommandCode.GET_DATETIME, recv.getCommandCode());
        assertEquals(CommandCode.RESULT_OK, recv.readByte());
        // Fifteen bytes: the result byte read above plus fourteen, the length of a yyyyMMddHHmmss
        // stamp.
        assertEquals(15, recv.getBody().length);
        // After the exchange the receiver holds the peer's samples per bit taken from the incoming
        // frame.
        assertEquals(AudioPeer.SAMPLES_PER_BIT, AudioBpsUtil.recvHeaderData);
    }

    @Test
    public void noHeadsetDoesNotConnect() {
        audioManager.setWiredHeadsetOn(false);
        assertFalse(CommChannel.connect(""));
        assertFalse(CommChannel.isConnected());
    }

    @Test
    public void unpluggedHeadsetGivesDisconnect() {
        audioManager.setWiredHeadsetOn(true);
        assertTrue(CommChannel.connect(""));
        // Unplugging after a successful connect is enough for isConnected to turn false and for
        // the next exchange to report CONNDISCONNECT.
        audioManager.setWiredHeadsetOn(false);
        assertFalse(CommChannel.isConnected());
        assertEquals(CommEnum.COMMRET.CONNDISCONNECT, dateTime().getCommRet());
    }
}
