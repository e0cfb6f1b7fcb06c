/*
 * Collects a message body as a list of byte pieces through the write methods, then buildFrame lays
 * them out as one packet with the command code, a new sequence number and a checksum. The static
 * sequenceId is shared with the receive side, which accepts a frame as the reply only when its
 * sequence byte is sequenceId + 1. So each buildFrame call changes which reply is accepted.
 */
package com.dorvafen.comm;

import com.mf.mpos.util.MFUtils;
import com.mf.mpos.util.Misc;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MessageSend {
    private final String tag = "MessageSend";
    public int commandCode;

    public MessageSend(int cmd) {
        this.commandCode = cmd;
    }

    List<byte[]> buffers = new ArrayList<>();

    public void writeString(String str) {
        appendBytes(MFUtils.getBytes(str));
    }

    /**
     * Little-endian: 0x01020304 is stored as 04 03 02 01, unlike writeShort, which is big-endian
     * (0x0102 as 01 02).
     */
    public void writeInt(int value) {
        byte[] buff = new byte[4];
        buff[3] = (byte) (value >> 24);
        buff[2] = (byte) ((value >> 16) & 0xFF);
        buff[1] = (byte) ((value >> 8) & 0xFF);
        buff[0] = (byte) (value & 0xFF);
        appendBytes(buff);
    }

    public void writeShort(short value) {
        byte[] buff = new byte[2];
        buff[0] = (byte) ((value >> 8) & 0xFF);
        buff[1] = (byte) (value & 0xFF);
        appendBytes(buff);
    }

    public void writeLLString(String data) {
        appendBytes(Misc.Str2LLxx(data));
    }

    public void writeStringPair(String data1, String data2) {
        appendBytes(Misc.Str2LLxx(data1, data2));
    }

    /**
     * A null array is still written, as a field of length zero.
     */
    public void writeBytes(byte[] data) {
        if (data != null)
            writeBytesLen(data, data.length);
        else
            writeBytesLen(data, 0);
    }

    public void writeBytesLen(byte[] data, int length) {
        appendBytes(Misc.byte2LLxx(data, length));
    }

    public void writeByte(byte data) {
        byte[] buff = new byte[1];
        buff[0] = data;
        appendBytes(buff);
    }

    /**
     * Null is skipped. The array is kept by reference, unlike appendCopy, which copies the first
     * length bytes.
     */
    public void appendBytes(byte[] data) {
        if (data != null)
            buffers.add(data);
    }

    public void appendCopy(byte[] data, int length) {
        byte[] buffer = new byte[length];
        Misc.memcpy(buffer, data, length);
        buffers.add(buffer);
    }


    public void writeInt2(int value) {
        byte[] buff = new byte[2];
        Misc.Int2ToByte(value, buff, 0, 2);
        appendBytes(buff);
    }


    /**
     * Starts at -1. The first nextSequence call seeds it from a random value in 0..127, and after
     * that it always lies in 1..127, wrapping from 127 to 1.
     */
    static public int sequenceId = -1;
    static public void nextSequence() {
        if (sequenceId == -1) {
            Random random = new Random();
            sequenceId = (random.nextInt() & 127);
        }
        if (sequenceId == 127) {
            sequenceId = 1;
        } else {
            sequenceId = sequenceId + 1;
        }
    }

    /**
     * Returns the frame length, which is the body length + 10; data must have room for it, and the
     * callers shown pass 4096 bytes.
     */
    public int buildFrame(byte[] data)
    {
        int bufferlen;
        int n = 0;
        byte[] buff = MFUtils.streamCopy(buffers);

        bufferlen = buff.length;
        data[n++] = 'M';
        data[n++] = 'F';
        // The BCD length counts the body plus '/', the two command bytes and the sequence byte: a
        // 30-byte body gives 34, sent as the BCD of 00 and of 34.
        data[n++] = PacketUtil.toBcd((bufferlen + 4) / 100 & 0xff);
        data[n++] = PacketUtil.toBcd((bufferlen + 4) % 100 & 0xff);
        data[n++] = '/';

        data[n++] = (byte) ((commandCode / 256) & 0xff);
        data[n++] = (byte) ((commandCode % 256) & 0xff);
        nextSequence();

        data[n++] = (byte)sequenceId;
        if (buff != null) {
            for (int i = 0; i < bufferlen; i++) {
                data[n++] = buff[i];
            }
        }
        data[n++] = (byte) 0x02;

        //计算校验位,从长度字段开始计算校验
        int bcclen = n - 2;
        byte[] bccbuf = new byte[bcclen];
        int i = 0;
        for (int m = 2; m < n; m++) {
            bccbuf[i++] = data[m];
        }


        byte check = PacketUtil.calcChecksum(bccbuf,i);

        data[n++] = check;
        return  n;
    }

}
