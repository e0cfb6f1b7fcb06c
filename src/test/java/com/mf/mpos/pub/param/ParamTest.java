package com.mf.mpos.pub.param;

import static org.junit.Assert.assertEquals;

import com.dorvafen.comm.MessageSend;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.util.TlvUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ParamTest {

    static String ll(ByteBuffer b) {
        byte[] s = new byte[b.getShort()];
        b.get(s);
        return new String(s, Charset.forName("GBK"));
    }

    static String hex(ByteBuffer b, int n) {
        byte[] s = new byte[n];
        b.get(s);
        return TlvUtil.bcd2str(s);
    }

    @Test
    public void readCardRequestReadsBackFieldByField() {
        Controler.locale = Locale.US;
        ReadCardParam param = new ReadCardParam();
        param.setTransType(CommEnum.TRANSTYPE.FUNC_SALE);
        param.setAmount(1234);
        param.setLsh("42");
        param.setSwipeCardTip("Swipe");
        MessageSend message = new MessageSend(0x1C01);
        param.setMessageSend(message);
        byte[] frame = new byte[4096];
        int len = message.buildFrame(frame);
        ByteBuffer b = ByteBuffer.wrap(frame, 8, len - 10);
        assertEquals("07 3C 01", hex(b, 1) + " " + hex(b, 1) + " " + hex(b, 1));
        assertEquals("Sale", ll(b));
        assertEquals("1234", ll(b));
        assertEquals(0, b.order(ByteOrder.LITTLE_ENDIAN).getInt());
        b.order(ByteOrder.BIG_ENDIAN);
        assertEquals("000000001234" + "000000000000" + "00", hex(b, 13));
        byte[] tags = new byte[b.getShort()];
        b.get(tags);
        assertEquals("9F269F279F109F379F3695" + "9A9C9F025F2A829F1A9F039F339F349F359F1E849F099F41", TlvUtil.bcd2str(tags));
        assertEquals("01003101" + "0C3C01", hex(b, 7));
        byte[] lsh = new byte[6];
        b.get(lsh);
        assertEquals("42    ", new String(lsh));
        assertEquals("", ll(b));
        assertEquals("0000", hex(b, 2));
        byte[] tip = new byte[b.getShort()];
        b.get(tip);
        assertEquals(Map.of("02", TlvUtil.bcd2str("Swipe".getBytes())), TlvUtil.tlvToMap(tip));
        assertEquals(0, b.remaining());
    }

    @Test
    public void pinTipsBecomeTlvByLine() {
        InputPinParam param = new InputPinParam((byte) 6, (byte) 4, (byte) 30, "6212345678901234");
        param.setLine1Tip("PIN");
        param.setLine2Tip("");
        param.setLine4Tip("Amount 12.34");
        assertEquals(Map.of("0A", TlvUtil.bcd2str("PIN".getBytes()), "0D", TlvUtil.bcd2str("Amount 12.34".getBytes())),
                TlvUtil.tlvToMap(param.makeTlvTip()));
    }
}
