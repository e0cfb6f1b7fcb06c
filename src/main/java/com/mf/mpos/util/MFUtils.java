/*
 * Byte helpers for the terminal's text encoding and for joining byte arrays.
 */
package com.mf.mpos.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.List;

public class MFUtils {

    /**
     * The GBK bytes the terminal expects for text.
     */
    public static byte[] getBytes(String str) {
        return str.getBytes(Charset.forName("GBK"));
    }

    /**
     * The parts joined in order.
     */
    public static byte[] streamCopy(List<byte[]> parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            // Parts are written in list order; an empty list gives an empty array.
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
