/*
 * Command codes and the result byte that requests and replies share, grouped by their high byte,
 * plus the text tags of the device-info reply.
 */
package com.dorvafen.comm;

/**
 * Command codes of the frames the SDK sends. A reply carries the request's code; its body starts
 * with one result byte, RESULT_OK or the terminal's error code, and the results follow.
 */
public final class CommandCode {
    /**
     * exchange compares the first reply body byte with this; any other value reaches onFail as a
     * code from 1 to 255.
     */
    public static final byte RESULT_OK = 0x00;

    /**
     * The 0x1D codes cover device state and the batch and serial numbers.
     */
    public static final int RESET = 0x1D01;
    public static final int GET_DATETIME = 0x1D02;
    public static final int GET_ELECTRICITY = 0x1D03;
    public static final int GET_DEVICE_INFO = 0x1D04;
    public static final int GET_BATCH_SERIAL = 0x1D05;
    public static final int SET_BATCH_SERIAL = 0x1D06;

    /**
     * The 0x1A codes cover keys, PIN entry and MAC.
     */
    public static final int LOAD_MAIN_KEY = 0x1A01;
    public static final int QUERY_MAIN_KEY = 0x1A02;
    public static final int LOAD_WORK_KEY = 0x1A03;
    public static final int INPUT_PIN = 0x1A04;
    public static final int CALC_MAC = 0x1A05;

    /**
     * The 0x1C codes cover card reading, public keys and AIDs.
     */
    public static final int READ_CARD = 0x1C01;
    public static final int STOP_PBOC = 0x1C02;
    public static final int ADD_PUBKEY = 0x1C03;
    public static final int CLEAR_PUBKEY = 0x1C04;
    public static final int ADD_AID = 0x1C05;
    public static final int CLEAR_AIDS = 0x1C06;

    /**
     * updateFirmware sends FIRMWARE_BLOCK frames and then one FIRMWARE_END; ENTER_UPDATE_MODE has
     * a call of its own.
     */
    public static final int ENTER_UPDATE_MODE = 0x1E01;
    public static final int FIRMWARE_BLOCK = 0x1E02;
    public static final int FIRMWARE_END = 0x1E03;

    /** Text TLV tags of the GET_DEVICE_INFO reply (see TlvUtil.tlv2Map). */
    public static final String INFO_SERIAL_NUMBER = "0001";
    public static final String INFO_MODEL = "0002";
    public static final String INFO_FIRMWARE_VERSION = "0003";

    /**
     * Holds constants only and is never instantiated.
     */
    private CommandCode() {
    }
}
