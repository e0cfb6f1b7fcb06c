package com.mf.mpos.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;

import java.util.Arrays;
import java.util.Map;

public class CreateQRcodeTest {
    static final String LONG = "https://pay.example.com/order?id=20261216000123&amount=000000001234&merchant=898100012340001";

    /** Reads the packed picture back: rows padded to whole bytes, set bits white. */
    static String decode(createQRcode.QrData qr) throws Exception {
        int w = qr.width, rowBytes = (w + 7) / 8, pad = 8, side = w + 2 * pad;
        assertEquals(rowBytes * w, qr.buffer.length);
        int[] pixels = new int[side * side];
        Arrays.fill(pixels, 0xFFFFFFFF);
        for (int y = 0; y < w; y++) {
            for (int x = 0; x < w; x++) {
                if ((qr.buffer[y * rowBytes + x / 8] >> (7 - x % 8) & 1) == 0) {
                    pixels[(y + pad) * side + x + pad] = 0xFF000000;
                }
            }
        }
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(side, side, pixels)));
        return new QRCodeReader().decode(bitmap, Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    @Test
    public void createQrPacksTheCodeOfEachText() throws Exception {
        assertEquals("hello", decode(createQRcode.createQR("hello")));
        assertEquals(LONG, decode(createQRcode.createQR(LONG)));
        assertNull(createQRcode.createQR(null));
        assertNull(createQRcode.createQR(""));
    }

    @Test
    public void nativeQrRetriesSmallCodesAtTheLargerLevel() throws Exception {
        createQRcode.QrData small = createQRcode.createQRcodejni("hello");
        assertEquals(42, small.width);
        assertEquals("hello", decode(small));
        createQRcode.QrData large = createQRcode.createQRcodejni(LONG);
        assertTrue(large.width >= 32 && large.width < 64);
        assertEquals(LONG, decode(large));
        createQRcode.QrData empty = createQRcode.createQRcodejni("");
        assertEquals(0, empty.width);
        assertNull(empty.buffer);
    }
}
