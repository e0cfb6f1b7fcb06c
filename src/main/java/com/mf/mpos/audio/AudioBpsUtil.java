package com.mf.mpos.audio;

/**
 * Audio modem helpers.
 */
public class AudioBpsUtil {
    /**
     * Set by the audio receiver from the header of the last burst it decoded.
     */
    public static int recvHeaderData = 0;
}
