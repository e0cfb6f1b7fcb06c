/*
 * Encodes the BCD length and the XOR checksum fields of an outgoing frame.
 */
package com.dorvafen.comm;

/**
 * Frame field helpers for MessageSend.buildFrame.
 */
public class PacketUtil {

    /**
     * 0-99 as one BCD byte, for example 14 gives 0x14.
     */
    public static byte toBcd(int value) {
        // Tens go in the high nibble and units in the low: 99 gives 0x99, while 100 gives 0xA0,
        // which is not BCD.
        return (byte) (((value / 10) << 4) | (value % 10));
    }

    /**
     * Block check character: the XOR of the first len bytes.
     */
    public static byte calcChecksum(byte[] data, int len) {
        // Zero bytes give 0, and appending the result to the bytes makes their XOR 0.
        byte check = 0;
        for (int i = 0; i < len; i++) {
            check ^= data[i];
        }
        return check;
    }
}
