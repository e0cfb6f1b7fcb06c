package com.dorvafen.stub;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.mf.mpos.audio.AudioBpsUtil;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * The audio-jack side of the stand-in terminal under Robolectric. It hears the PCM the phone plays
 * on its AudioTrack, decodes it with the SDK's modem (AudioBpsUtil) and hands the bytes to the
 * terminal. The terminal's frames, coded with the same modem at the terminal's own bit length, are
 * what the phone's AudioRecord reads, in real time at the record's sample rate, and silence when
 * the terminal has nothing to say.
 */
public class AudioPeer {
    /** The terminal's bit length in samples; the phone plays at its own and measures this one. */
    public static final int SAMPLES_PER_BIT = 12;

    private final TerminalStub terminal;
    private final AudioBpsUtil.Decoder decoder = new AudioBpsUtil.Decoder();
    private final ByteArrayOutputStream toPhone = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener hearing;

    public AudioPeer(TerminalStub terminal) {
        this.terminal = terminal;
        terminal.setLink(new TerminalStub.Link() {
            @Override
            public void write(byte[] bytes) {
                byte[] pcm = AudioBpsUtil.encode(bytes, 0, bytes.length, SAMPLES_PER_BIT);
                synchronized (toPhone) {
                    toPhone.write(pcm, 0, pcm.length);
                }
            }
        });
        hearing = new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(AudioTrack track, byte[] pcm, AudioFormat format) {
                byte[] got = decoder.feed(pcm, 0, pcm.length);
                if (got.length > 0) {
                    AudioPeer.this.terminal.receive(got, 0, got.length);
                }
            }
        };
        ShadowAudioTrack.addAudioDataListener(hearing);
        ShadowAudioRecord.setSourceProvider(record -> new Microphone(record.getSampleRate()));
    }

    /** What the phone records: the terminal's pending sound, then silence. */
    private class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final int sampleRate;

        Microphone(int sampleRate) {
            this.sampleRate = sampleRate;
        }

        @Override
        public int readInByteArray(byte[] buf, int offset, int len, boolean blocking) {
            int n;
            synchronized (toPhone) {
                byte[] pending = toPhone.toByteArray();
                n = Math.min(len, pending.length);
                System.arraycopy(pending, 0, buf, offset, n);
                toPhone.reset();
                toPhone.write(pending, n, pending.length - n);
            }
            Arrays.fill(buf, offset + n, offset + len, (byte) 0);
            // a microphone delivers its samples as they are spoken
            try {
                Thread.sleep(len / 2 * 1000L / sampleRate);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return len;
        }
    }

    /** The terminal stops and the phone's jack hears nothing more. */
    public void close() {
        terminal.stop();
        ShadowAudioTrack.removeAudioDataListener(hearing);
        ShadowAudioRecord.clearSource();
    }
}
