/*
 * Helpers ported from C-style code: copying and filling arrays, big-endian integers,
 * length-prefixed fields, hex packing and padding, and a sleep that keeps the interrupt flag. The
 * LLxx builders chain through Int2ToByte and MFUtils.getBytes, and asc2hex and hex2asc go through
 * TlvUtil.
 */
package com.mf.mpos.util;

import android.util.Log;

/**
 * Byte, string and timing helpers shared by the SDK.
 */
public class Misc {

    /**
     * Arguments come in C order, destination first, and copying always starts at index 0 of both
     * arrays.
     */
    public static void memcpy(byte[] dest, byte[] src, int len) {
        System.arraycopy(src, 0, dest, 0, len);
    }

    /**
     * value is cut to its low byte, so 0x1FF writes 0xFF.
     */
    public static void memset(byte[] dest, int value, int len) {
        for (int i = 0; i < len; i++) {
            dest[i] = (byte) value;
        }
    }

    public static byte[] getByteArray(byte[] src, int offset, int len) {
        byte[] out = new byte[len];
        System.arraycopy(src, offset, out, 0, len);
        return out;
    }

    /**
     * Restores the interrupt flag instead of throwing, so a polling loop such as BleComm.connect
     * simply goes on to its next check.
     */
    public static void Sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Logs len bytes of data as hex after the prefix.
     */
    public static void traceHex(String tag, String prefix, byte[] data, int len) {
        Log.d(tag, prefix + hex2asc(getByteArray(data, 0, len)));
    }

    /**
     * Writes value big-endian into len bytes of buff from offset; 0x0102 with len 2 gives 01 02.
     */
    public static void Int2ToByte(int value, byte[] buff, int offset, int len) {
        // Higher bytes that do not fit are dropped: 0x10203 with len 2 gives 02 03.
        for (int i = len - 1; i >= 0; i--) {
            buff[offset + i] = (byte) (value & 0xFF);
            value >>= 8;
        }
    }

    /**
     * The GBK bytes of data with their length before them, as byte2LLxx writes it.
     */
    public static byte[] Str2LLxx(String data) {
        byte[] bytes = MFUtils.getBytes(data);
        return byte2LLxx(bytes, bytes.length);
    }

    /**
     * Two length-prefixed fields back to back: "ab" and "c" give 00 02 61 62 00 01 63.
     */
    public static byte[] Str2LLxx(String data1, String data2) {
        byte[] first = Str2LLxx(data1);
        byte[] second = Str2LLxx(data2);
        byte[] out = new byte[first.length + second.length];
        System.arraycopy(first, 0, out, 0, first.length);
        System.arraycopy(second, 0, out, first.length, second.length);
        return out;
    }

    /**
     * Two length bytes, big-endian, then the first len bytes of data; a null data gives 00 00.
     */
    public static byte[] byte2LLxx(byte[] data, int len) {
        // The prefix holds only 16 bits, so a len above 65535 records just its low two bytes.
        byte[] out = new byte[2 + len];
        Int2ToByte(len, out, 0, 2);
        // With len 0 nothing is copied, so data is never read and may be null.
        if (len > 0) {
            System.arraycopy(data, 0, out, 2, len);
        }
        return out;
    }

    /**
     * Packs hex text into bytes: "000000001234" gives 00 00 00 00 12 34.
     */
    public static byte[] asc2hex(String asc) {
        return TlvUtil.hexStringToByte(asc);
    }

    /**
     * Packs len characters of asc from offset. An odd count is completed with a '0' before the
     * digits when fillType is 0, after them otherwise.
     */
    public static byte[] asc2hex(String asc, int offset, int len, int fillType) {
        String digits = asc.substring(offset, offset + len);
        // For example, "123" becomes "0123", giving 01 23, with fillType 0, and "1230", giving 12
        // 30, otherwise.
        if (len % 2 != 0) {
            digits = fillType == 0 ? "0" + digits : digits + "0";
        }
        return asc2hex(digits);
    }

    public static String hex2asc(byte[] data) {
        return TlvUtil.bcd2str(data);
    }

    /**
     * Pads str with fill to len characters, on the left when type is 0, on the right otherwise:
     * fillstr("1234", "0", 12, 0) gives "000000001234". A longer str is returned whole.
     */
    public static String fillstr(String str, String fill, int len, int type) {
        StringBuilder sb = new StringBuilder(str);
        // fill is added whole each time, so a fill longer than one character can overshoot:
        // fillstr("1", "ab", 4, 0) gives "abab1".
        while (sb.length() < len) {
            if (type == 0) {
                sb.insert(0, fill);
            } else {
                sb.append(fill);
            }
        }
        return sb.toString();
    }
}
