/*
 * Keeps a main key loaded in clear and decrypts the PIN and MAC work keys under it with two-key
 * triple DES, so work keys can only be loaded after a main key. The key check value is the first
 * four bytes of eight zero bytes encrypted under the main key. A PIN entry never reads a keypad:
 * it polls typedPin every 50 ms until a test sets it, a reset frame arrives or the timeout in
 * seconds runs out, and it refuses PINs longer than 12 digits whatever maxLen allows.
 */
package com.dorvafen.stub;

import com.dorvafen.comm.CommandCode;

import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the terminal's key store and PIN pad: it keeps the main key and the PIN and MAC
 * work keys it is sent, and makes check values, PIN blocks and MACs with them.
 */
public class PinPad {
    /** The key the request needs has not been loaded. */
    public static final int ERR_NO_KEY = 0x02;
    /** The PIN typed is shorter or longer than the request allows. */
    public static final int ERR_PIN_LENGTH = 0x03;
    /** No PIN was typed before the timeout or a reset. */
    public static final int ERR_NO_PIN = 0x04;

    private final TerminalStub terminal;
    private byte[] mainKey;
    private byte[] pinKey;
    private byte[] macKey;

    /** The PIN "typed on the keypad"; an entry takes it and clears it. */
    public volatile String typedPin;

    PinPad(TerminalStub terminal) {
        this.terminal = terminal;
    }

    byte[] handle(int cmd, TerminalStub.Body req) {
        switch (cmd) {
            case CommandCode.LOAD_MAIN_KEY:
                byte[] key = key(req.llString());
                if (key == null) {
                    return TerminalStub.error(TerminalStub.ERR_FORMAT);
                }
                mainKey = key;
                return TerminalStub.ok();
            case CommandCode.QUERY_MAIN_KEY:
                if (mainKey == null) {
                    return TerminalStub.error(ERR_NO_KEY);
                }
                return TerminalStub.ok(Arrays.copyOf(ecb("DESede", Cipher.ENCRYPT_MODE, mainKey, new byte[8]), 4));
            case CommandCode.LOAD_WORK_KEY: {
                byte[] pin = key(req.llString());
                byte[] mac = key(req.llString());
                if (mainKey == null) {
                    return TerminalStub.error(ERR_NO_KEY);
                }
                if (pin == null || mac == null) {
                    return TerminalStub.error(TerminalStub.ERR_FORMAT);
                }
                pinKey = ecb("DESede", Cipher.DECRYPT_MODE, mainKey, pin);
                macKey = ecb("DESede", Cipher.DECRYPT_MODE, mainKey, mac);
                return TerminalStub.ok();
            }
            case CommandCode.INPUT_PIN:
                return inputPin(req.u8(), req.u8(), req.u8(), req.llString());
            case CommandCode.CALC_MAC:
                if (macKey == null) {
                    return TerminalStub.error(ERR_NO_KEY);
                }
                return TerminalStub.ok(retailMac(HexFormat.of().parseHex(req.llString())));
            default:
                return TerminalStub.error(TerminalStub.ERR_UNKNOWN_COMMAND);
        }
    }

    /** Waits for a typed PIN and answers its ISO 9564 format 0 block under the PIN key. */
    private byte[] inputPin(int minLen, int maxLen, int timeout, String pan) {
        if (pinKey == null) {
            return TerminalStub.error(ERR_NO_KEY);
        }
        if (!pan.matches("\\d{2,19}")) {
            return TerminalStub.error(TerminalStub.ERR_FORMAT);
        }
        long end = System.currentTimeMillis() + timeout * 1000L;
        while (typedPin == null && !terminal.aborted() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return null;
            }
        }
        String pin = typedPin;
        typedPin = null;
        if (pin == null) {
            return TerminalStub.error(ERR_NO_PIN);
        }
        if (pin.length() < minLen || pin.length() > maxLen || pin.length() > 12) {
            return TerminalStub.error(ERR_PIN_LENGTH);
        }
        byte[] pinField = HexFormat.of().parseHex(String.format("%02X%-14s", pin.length(), pin).replace(' ', 'F'));
        // the 12 rightmost digits of the PAN without its check digit
        String digits = "000000000000" + pan.substring(0, pan.length() - 1);
        byte[] panField = HexFormat.of().parseHex("0000" + digits.substring(digits.length() - 12));
        for (int i = 0; i < 8; i++) {
            pinField[i] ^= panField[i];
        }
        return TerminalStub.ok(ecb("DESede", Cipher.ENCRYPT_MODE, pinKey, pinField));
    }

    /** ANSI X9.19: DES-CBC under the left half, then the last block through right and left. */
    private byte[] retailMac(byte[] data) {
        byte[] padded = Arrays.copyOf(data, Math.max(8, (data.length + 7) / 8 * 8));
        byte[] left = Arrays.copyOf(macKey, 8);
        byte[] right = Arrays.copyOfRange(macKey, 8, 16);
        byte[] last;
        try {
            Cipher cbc = Cipher.getInstance("DES/CBC/NoPadding");
            cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(left, "DES"), new IvParameterSpec(new byte[8]));
            byte[] chain = cbc.doFinal(padded);
            last = Arrays.copyOfRange(chain, chain.length - 8, chain.length);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return ecb("DES", Cipher.ENCRYPT_MODE, left, ecb("DES", Cipher.DECRYPT_MODE, right, last));
    }

    /** A double-length key from 32 hex digits, or null. */
    private static byte[] key(String hex) {
        return hex.matches("[0-9A-Fa-f]{32}") ? HexFormat.of().parseHex(hex) : null;
    }

    /** DES or DESede ECB without padding; a 16-byte DESede key is used as K1 K2 K1. */
    private static byte[] ecb(String algorithm, int mode, byte[] key, byte[] data) {
        if (key.length == 16) {
            key = Arrays.copyOf(key, 24);
            System.arraycopy(key, 0, key, 16, 8);
        }
        try {
            Cipher cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, algorithm));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
