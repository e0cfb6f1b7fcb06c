/*
 * Converts bytes to and from audio for the headset link. encode builds one whole burst of 16-bit
 * PCM for a buffer, and Decoder recovers bytes from recorded PCM that arrives in arbitrary chunks.
 * Decoder keeps the current burst's sample signs between feed calls and decodes a burst only once
 * GAP quiet samples follow it, so encode's trailing silence is what lets the far end finish a
 * burst. The bit length is learned from each burst's preamble rather than fixed.
 */
package com.mf.mpos.audio;

import java.io.ByteArrayOutputStream;

/**
 * Audio modem helpers: Manchester coding of square-wave PCM, 16-bit little-endian mono.
 * <p>
 * A burst is a preamble of 16 bits 1,0,1,0..., then each byte as a start bit 0, eight data bits
 * (least significant first) and a stop bit 1, then silence. A 1 is high then low, a 0 low then
 * high. The receiver measures the bit length on the preamble, so each side may use its own.
 */
public class AudioBpsUtil {
    /**
     * Set by the audio receiver from the header of the last burst it decoded.
     */
    public static int recvHeaderData = 0;

    /**
     * Sixteen alternating bits give the decoder sixteen mid-bit transitions to time.
     */
    private static final int PREAMBLE_BITS = 16;
    /**
     * The peak of each sample, within the signed 16-bit limit of 32767.
     */
    private static final int AMPLITUDE = 16000;
    /** Samples below this magnitude are silence. */
    private static final int THRESHOLD = AMPLITUDE / 2;
    /** Silent samples that end a burst. */
    private static final int GAP = 64;

    /**
     * One burst of PCM for len bytes, each bit samplesPerBit samples long, followed by enough
     * silence to end it.
     */
    public static byte[] encode(byte[] data, int offset, int len, int samplesPerBit) {
        // The output is 2 bytes per sample: one byte at 16 samples per bit takes (16 + 10) * 16 =
        // 416 samples plus 64 silent ones, 960 bytes in all.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < PREAMBLE_BITS; i++) {
            // Even bits are 1, so the preamble starts with a 1 and ends with a 0.
            putBit(out, i % 2 == 0, samplesPerBit);
        }
        for (int i = 0; i < len; i++) {
            int b = data[offset + i] & 0xFF;
            putBit(out, false, samplesPerBit);
            for (int k = 0; k < 8; k++) {
                putBit(out, ((b >> k) & 1) == 1, samplesPerBit);
            }
            putBit(out, true, samplesPerBit);
        }
        for (int i = 0; i < GAP; i++) {
            putSample(out, 0);
        }
        return out.toByteArray();
    }

    private static void putBit(ByteArrayOutputStream out, boolean one, int samplesPerBit) {
        // With an odd samplesPerBit the first half is the shorter one: 15 gives 7 samples, then 8.
        int half = samplesPerBit / 2;
        for (int i = 0; i < samplesPerBit; i++) {
            // For a 1 the first half is high; for a 0 the comparison flips and the first half is
            // low.
            boolean high = (i < half) == one;
            putSample(out, high ? AMPLITUDE : -AMPLITUDE);
        }
    }

    private static void putSample(ByteArrayOutputStream out, int s) {
        // Little-endian, low byte first; & 0xFF keeps the two's complement bytes of negative
        // samples, so -16000 goes as 0x80 0xC1.
        out.write(s & 0xFF);
        out.write((s >> 8) & 0xFF);
    }

    /**
     * Turns a stream of PCM, fed in pieces of whole samples, back into bytes, one burst at a time.
     */
    public static class Decoder {
        /** Samples per bit measured on the preamble of the last burst decoded. */
        public int bitLength = 0;

        /** Signs of the current burst's samples: 1 high, 0 low. */
        private final ByteArrayOutputStream levels = new ByteArrayOutputStream();
        /**
         * Counts quiet samples in a row since the last loud one, and only once a burst has begun.
         */
        private int silent = 0;

        /** Returns the bytes of the bursts that ended in this piece, often none. */
        public byte[] feed(byte[] pcm, int offset, int len) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Steps by two bytes, so an odd last byte in a piece is skipped.
            for (int i = offset; i + 1 < offset + len; i += 2) {
                // Reassembles the little-endian sample; the short cast restores its sign, so 0x80
                // 0xC1 reads as -16000.
                int s = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
                // Loud samples record their sign and reset the quiet count; quiet samples before a
                // burst are ignored, because levels is still empty and the && skips the count.
                if (Math.abs(s) >= THRESHOLD) {
                    levels.write(s > 0 ? 1 : 0);
                    silent = 0;
                } else if (levels.size() > 0 && ++silent >= GAP) {
                    // After 64 quiet samples in a row the burst is decoded and the level buffer is
                    // cleared for the next one.
                    decodeBurst(levels.toByteArray(), out);
                    levels.reset();
                    silent = 0;
                }
            }
            return out.toByteArray();
        }

        private void decodeBurst(byte[] lv, ByteArrayOutputStream out) {
            // The preamble has one transition in the middle of each bit and none between bits.
            int[] edges = new int[PREAMBLE_BITS];
            int n = 0;
            // Stops at the sixteenth transition, so transitions after the preamble are not read
            // here.
            for (int i = 1; i < lv.length && n < PREAMBLE_BITS; i++) {
                if (lv[i] != lv[i - 1]) {
                    edges[n++] = i;
                }
            }
            if (n < PREAMBLE_BITS) {
                // A burst with fewer than 16 transitions gives no bytes and leaves bitLength as it
                // was.
                return;
            }
            // The mean spacing of the transitions: at 16 samples per bit they fall at 8, 24, ...,
            // 248, giving (248 - 8) / 15 = 16.
            double bit = (edges[PREAMBLE_BITS - 1] - edges[0]) / (double) (PREAMBLE_BITS - 1);
            // The first transition lies half a bit in, so start is where the first bit began: 8 -
            // 8 = 0 in that example.
            double start = edges[0] - bit / 2;
            bitLength = (int) Math.round(bit);

            // Each bit is read in the middle of its first half.
            int index = PREAMBLE_BITS;
            while (true) {
                int value = 0;
                for (int k = 0; k < 10; k++) {
                    // In that example bit 16, the first start bit, is read at 0 + 16 * 16 + 4 =
                    // 260, a quarter of a bit in.
                    int pos = (int) Math.round(start + (index + k) * bit + bit / 4);
                    if (pos >= lv.length) {
                        // Running past the samples ends the burst and keeps the bytes already
                        // written; this is how a burst normally ends, since the trailing silence
                        // is not stored in levels.
                        return;
                    }
                    int b = lv[pos];
                    if ((k == 0 && b != 0) || (k == 9 && b != 1)) {
                        // A start bit that is not low, or a stop bit that is not high, ends
                        // decoding of this burst.
                        return;
                    }
                    if (k >= 1 && k <= 8) {
                        // Least significant bit first, matching encode.
                        value |= b << (k - 1);
                    }
                }
                out.write(value);
                index += 10;
            }
        }
    }
}
