/*
 * Wraps one received frame or a link error code and reads its fields at fixed offsets: the command
 * at 5 and 6, the body from 8 up to two bytes before the end.
 */
package com.dorvafen.comm;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.util.Misc;

/**
 * One received frame as the receive thread stores it ('M' 'F', BCD length, '/', command, sequence
 * byte, body, 0x02, checksum), or a negative CommError code in place of the length.
 */
public class MessageRecv {
    /**
     * May be null when length carries an error code.
     */
    private final byte[] data;
    /**
     * Frame length in bytes, or a negative CommError code.
     */
    private final int length;
    /**
     * Position within the body for readByte; it advances on each read and is never reset.
     */
    private int readIndex = 0;

    public MessageRecv(byte[] data, int len) {
        this.data = data;
        this.length = len;
    }

    public CommEnum.COMMRET getCommRet() {
        if (length < 0) {
            // Negative lengths map through CommChannel.toCommRet; zero or more counts as success.
            return CommChannel.toCommRet(length);
        }
        return CommEnum.COMMRET.SUCCESS;
    }

    /**
     * The two command bytes, or -1 when there is no frame.
     */
    public int getCommandCode() {
        if (data == null || length < 8) {
            return -1;
        }
        // Big-endian: the bytes 0x1D and 0x02 give 0x1D02, which is GET_DATETIME.
        return ((data[5] & 0xFF) << 8) | (data[6] & 0xFF);
    }

    /**
     * The bytes after the sequence byte up to the 0x02 marker; empty when there is no frame.
     */
    public byte[] getBody() {
        if (data == null || length < 10) {
            return new byte[0];
        }
        // The last two bytes, 0x02 and the checksum, are left out: a 14-byte frame gives the 4
        // bytes at 8 to 11.
        return Misc.getByteArray(data, 8, length - 10);
    }

    /**
     * The next body byte, in order.
     */
    public byte readByte() {
        // Starts at data[8], the body's first byte.
        return data[8 + readIndex++];
    }
}
