package com.mf.audio.decode;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the vendor's native library (libNativeAudioDecode), which cannot be had: only the
 * QR encoder that createQRcode calls, handed on to zxing.
 */
public class NativeAudioDecode {

    /**
     * Encodes len bytes of data as a QR code into out, one bit per pixel, rows padded to whole
     * bytes, set bits white, each module level pixels wide. Returns the width in pixels, 0 when the
     * code cannot be made or does not fit in out. The two ints after level are unused here.
     */
    public static int genqrcode(byte[] data, int len, int level, int unused1, int unused2, byte[] out) {
        if (data == null || len <= 0 || level <= 0) {
            return 0;
        }
        ByteMatrix matrix;
        try {
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, StandardCharsets.ISO_8859_1.name());
            matrix = Encoder.encode(new String(data, 0, len, StandardCharsets.ISO_8859_1),
                    ErrorCorrectionLevel.M, hints).getMatrix();
        } catch (WriterException e) {
            return 0;
        }
        int width = matrix.getWidth() * level;
        int rowBytes = (width + 7) / 8;
        if (rowBytes * width > out.length) {
            return 0;
        }
        for (int y = 0; y < width; y++) {
            for (int x = 0; x < width; x++) {
                int bit = 1 << (7 - (x % 8));
                if (matrix.get(x / level, y / level) == 1) {
                    out[y * rowBytes + x / 8] &= ~bit;
                } else {
                    out[y * rowBytes + x / 8] |= bit;
                }
            }
        }
        return width;
    }
}
