/*
 * Produces QR codes as packed monochrome bitmaps inside a QrData holder. One path uses the native
 * NativeAudioDecode.genqrcode routine, which fills a fixed 4096-byte buffer. The other uses
 * ZXing's QRCodeWriter. Both paths size the result as ((width + 7) / 8) bytes per row times as
 * many rows as the width, so the bitmap is square.
 */
package com.mf.mpos.pub;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.mf.audio.decode.NativeAudioDecode;
import com.mf.mpos.util.Misc;

import java.util.Hashtable;

public class createQRcode {
    /**
     * Result shared by both generators: a side length and the packed rows that go with it.
     */
    public static class QrData {
        /**
         * Side length in modules; on the native path a non-positive value means no buffer was
         * copied.
         */
        public int width;
        /**
         * Stays null when generation fails.
         */
        public byte[] buffer;
    }

    public static QrData createQRcodejni(String s_data) {
        int level = 1;
        QrData qrData = new QrData();
        byte[] buffer = new byte[4096];
        // getBytes() uses the platform default charset; the returned value is taken as the code's
        // side length.
        qrData.width = NativeAudioDecode.genqrcode(s_data.getBytes(), s_data.getBytes().length, level, 0, 0,
                buffer);
        // too small a code: retry with the next level
        if (qrData.width > 0 && qrData.width < 32) {
            buffer = new byte[4096];
            level = 2;
            qrData.width = NativeAudioDecode.genqrcode(s_data.getBytes(), s_data.getBytes().length, level, 0,
                    0,
                    buffer);
        }
        if (qrData.width > 0) {
            // Copies only the used part of the 4096-byte buffer: width 33 gives (33 + 7) / 8 = 5
            // bytes per row, and 5 × 33 = 165 bytes.
            qrData.buffer = Misc.getByteArray(buffer, 0, ((qrData.width + 0x07) / 8) * qrData.width);
        }
        return qrData;
    }

    public static QrData createQR(String content) {
        QrData qrData = new QrData();
        try {
            // Null or empty content returns null, while a WriterException further down returns a
            // QrData with width 0 and a null buffer.
            if (content == null || "".equals(content)
                    || content.length() < 1) {
                return null;
            }
            int width = 64;
            int height = 64;
            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            // Highest error correction and a zero margin; the writer may still pad the 64×64
            // request, so the enclosing rectangle below crops to the dark modules.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hints.put(EncodeHintType.MARGIN, "0");
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix bitMatrix = writer.encode(content,
                    BarcodeFormat.QR_CODE, width, height, hints);
            // rec holds left, top, width and height of the set region; the variables named left
            // and top below are the exclusive right and bottom bounds.
            int[] rec = bitMatrix.getEnclosingRectangle();
            int resWidth = rec[2];
            int resHeight = rec[3];
            int left = rec[0] + resWidth;
            int top = rec[1] + resHeight;
            // 1 bit per module, rows padded to whole bytes; set bits are white
            byte[] pBmpData = new byte[((resWidth + 0x07) / 8) * resHeight];
            int pBmpData_ptr = 0;
            // k is the 1-based bit position in the current byte, counted from the most significant
            // bit, so k = 1 means mask 0x80.
            int k = 1;
            Misc.memset(pBmpData, 0xFF, pBmpData.length);
            for (int y = rec[1]; y < top; ++y) {
                for (int x = rec[0]; x < left; ++x) {
                    if (k > 8) {
                        k = 1;
                        pBmpData_ptr++;
                    }
                    if (bitMatrix.get(x, y)) {
                        // Clears the bit for a dark module. For a width of 25, pixels 1–8 fill
                        // byte 0, pixel 25 lands in byte 3 under mask 0x80, and that byte's other
                        // 7 bits stay 1 as padding.
                        pBmpData[pBmpData_ptr] ^= (1 << (8 - k));
                    }
                    k++;
                }
                // Moves to a fresh byte after every row, so each row starts on a byte boundary
                // even when it ended exactly on one, because the k > 8 check only runs before the
                // next pixel.
                k = 1;
                pBmpData_ptr++;
            }
            qrData.buffer = pBmpData;
            qrData.width = resWidth;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return qrData;
    }
}
