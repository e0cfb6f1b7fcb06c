/*
 * Implements CommLink over the headset jack. connect opens an AudioTrack and an AudioRecord and
 * starts a reader thread that decodes recorded sound and queues the bytes; read takes them from
 * that queue without waiting. write2 turns each call's bytes into one burst and plays it, blocking
 * until the track has taken it all. init must run before connect, and disconnect stops the reader
 * and releases both audio objects so that connect can run again.
 */
package com.mf.mpos.message.comm;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.mf.mpos.audio.AudioBpsUtil;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A terminal in the headset jack: bytes go out as sound played on the AudioTrack and come back as
 * sound recorded on the AudioRecord, both coded by AudioBpsUtil.
 */
public class AudioComm implements CommLink {
    private final String logTag = "CommAudio";
    /**
     * At 16 samples per bit this gives about 2756 bits per second, or about 275 bytes per second
     * at 10 bits per byte.
     */
    private static final int SAMPLE_RATE = 44100;
    private static final int SAMPLES_PER_BIT = 16;

    private AudioManager audioManager = null;
    private AudioTrack track = null;
    private AudioRecord record = null;
    private Thread reader = null;
    /**
     * Written by the caller and by the reader thread; it is volatile so that the reader's loop
     * sees disconnect.
     */
    private volatile boolean running = false;
    /**
     * Filled by the reader thread and drained by read on another thread.
     */
    private final ConcurrentLinkedQueue<Byte> queue = new ConcurrentLinkedQueue<Byte>();

    @Override
    public void init(Context context) {
        Log.w(logTag, "init CommAudio");
        // Without this step, connect always fails.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void destroy() {
        disconnect();
    }

    /** The connect string is not used: the terminal is whatever is in the headset jack. */
    @Override
    public boolean connect(String connect) {
        Log.d(logTag, "connect:" + connect);
        // Drops any earlier session first, so connect can be called again.
        disconnect();
        // A wired headset must be present.
        if (audioManager == null || !audioManager.isWiredHeadsetOn()) {
            Log.w(logTag, "no headset");
            return false;
        }

        int outSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        int inSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        try {
            track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(outSize, 4096), AudioTrack.MODE_STREAM);
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(inSize, 4096));
            // These constructors can leave an object uninitialized without throwing, so the state
            // is checked.
            if (track.getState() != AudioTrack.STATE_INITIALIZED
                    || record.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.w(logTag, "audio init failed");
                // Releases whichever of the two objects was created.
                disconnect();
                return false;
            }
            track.play();
            record.startRecording();
        } catch (Exception e) {
            Log.w(logTag, "connect: " + e.getMessage());
            disconnect();
            return false;
        }

        // Bytes left from an earlier session are dropped.
        queue.clear();
        running = true;
        // The reader uses this reference rather than the field, which disconnect sets to null.
        final AudioRecord in = record;
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                // One decoder serves the whole session, so a burst split across reads is joined.
                AudioBpsUtil.Decoder decoder = new AudioBpsUtil.Decoder();
                // 2048 bytes is 1024 samples per read.
                byte[] pcm = new byte[2048];
                while (running) {
                    // Blocks until the record has data; a negative count is an error and ends the
                    // thread.
                    int n = in.read(pcm, 0, pcm.length);
                    if (n < 0) {
                        Log.w(logTag, "record read " + n);
                        break;
                    }
                    byte[] got = decoder.feed(pcm, 0, n);
                    if (got.length > 0) {
                        // Updated only when a read completed at least one byte.
                        AudioBpsUtil.recvHeaderData = decoder.bitLength;
                        for (byte b : got) {
                            queue.add(b);
                        }
                    }
                }
                // A failed read leaves running false, so isConnected then reports false.
                running = false;
            }
        }, "AudioComm");
        reader.start();
        return true;
    }

    @Override
    public void disconnect() {
        // The reader sees this after its current read returns; the join waits at most 2000 ms.
        running = false;
        if (reader != null) {
            try {
                reader.join(2000);
            } catch (InterruptedException e) {
                // Keeps the interrupt status for the caller.
                Thread.currentThread().interrupt();
            }
            reader = null;
        }
        if (track != null) {
            try {
                track.stop();
            } catch (IllegalStateException e) {
                // never played
            }
            track.release();
            // With the fields null, a second disconnect does nothing.
            track = null;
        }
        if (record != null) {
            try {
                record.stop();
            } catch (IllegalStateException e) {
                // never started
            }
            record.release();
            record = null;
        }
    }

    @Override
    public boolean isConnected() {
        // True only while the reader runs and a headset is still present.
        return running && audioManager != null && audioManager.isWiredHeadsetOn();
    }

    @Override
    public int available() {
        // The decoded bytes not yet read.
        return queue.size();
    }

    /** Returns at once with only what is queued, which may be 0 and may be fewer than byteCount. */
    @Override
    public int read(byte[] data, int offset, int byteCount) {
        int cnt = 0;
        while (cnt < byteCount) {
            Byte b = queue.poll();
            if (b == null)
                break;
            // Unboxes the queued Byte.
            data[offset + cnt] = b;
            cnt++;
        }
        return cnt;
    }

    @Override
    public int write2(byte[] data, int offset, int byteCount) {
        Log.w(logTag, "send data len=" + byteCount);
        // Reads the field once and uses that reference for both the check and the writes.
        AudioTrack out = track;
        if (out == null)
            return 0;
        // The whole call goes as one burst: one byte at 16 samples per bit becomes 960 bytes of
        // PCM.
        byte[] pcm = AudioBpsUtil.encode(data, offset, byteCount, SAMPLES_PER_BIT);
        int pos = 0;
        while (pos < pcm.length) {
            // In stream mode a write may take only part of the data, so the loop continues from
            // pos.
            int n = out.write(pcm, pos, pcm.length - pos);
            if (n <= 0) {
                Log.w(logTag, "track write " + n);
                // An error returns 0 even if part of the burst was already played.
                return 0;
            }
            pos += n;
        }
        // Counts input bytes, not PCM bytes.
        return byteCount;
    }

    @Override
    public void clearBuffer() {
        // Drops decoded bytes only; a burst the decoder is still collecting is kept.
        queue.clear();
    }
}
