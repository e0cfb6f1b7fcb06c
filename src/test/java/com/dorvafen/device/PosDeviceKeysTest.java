/*
 * Exercises key loading, PIN entry and MAC calculation of PosDevice against the stub pin pad,
 * recomputing every expected value locally with the JDK's DES ciphers. loadKeys must run first: it
 * loads the main key, then the PIN and MAC work keys encrypted under it, and every other key call
 * fails with ERR_NO_KEY until then. The des and mac helpers compute the same values the terminal
 * must return, so any difference in its key handling shows up as a mismatch.
 */
package com.dorvafen.device;

import static javax.crypto.Cipher.DECRYPT_MODE;
import static javax.crypto.Cipher.ENCRYPT_MODE;
import static org.junit.Assert.assertEquals;

import com.dorvafen.params.WorkKeyParams;
import com.dorvafen.stub.PinPad;
import com.mf.mpos.pub.param.InputPinParam;

import org.junit.Test;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PosDeviceKeysTest extends PosDeviceTestBase {
    static final HexFormat HEX = HexFormat.of().withUpperCase();
    static final String MAIN = "0123456789ABCDEFFEDCBA9876543210";
    static final byte[] PIN_KEY = HEX.parseHex("1C2D3E4F5A6B7C8D8D7C6B5A4F3E2D1C");
    static final byte[] MAC_KEY = HEX.parseHex("A1B2C3D4E5F60718293A4B5C6D7E8F90");
    static final String PAN = "4000001234567899";

    @Test
    public void loadsKeysThenMakesPinBlocksAndMacs() throws Exception {
        loadKeys();
        // Check value: the main key encrypts eight zero bytes, and the terminal must report the
        // first four bytes in upper-case hex.
        byte[] check = des(ENCRYPT_MODE, HEX.parseHex(MAIN), new byte[8]);
        assertEquals(HEX.formatHex(check, 0, 4), call(pos::querryMainKeyInfo).value());

        terminal.pinPad.typedPin = "123456";
        String block = (String) call(r -> pos.inputPin(pin(4, 6), r)).value();
        // Decrypting with the clear PIN key matches only if the terminal decrypted the work key
        // with the main key.
        byte[] clear = des(DECRYPT_MODE, PIN_KEY, HEX.parseHex(block));
        // PAN field: drop the check digit of 4000001234567899, take the rightmost twelve digits
        // 000123456789, and prefix four zeros.
        byte[] panField = HEX.parseHex("0000000123456789");
        for (int i = 0; i < 8; i++) {
            clear[i] ^= panField[i];
        }
        // After the XOR the block holds length 06, the six digits, then F padding.
        assertEquals("06123456FFFFFFFF", HEX.formatHex(clear));

        for (String data : new String[]{"0102030405060708090A", "00112233445566778899AABBCCDDEEFF"}) {
            // Both an unaligned ten-byte input and an exact two-block input are compared with the
            // local MAC.
            assertEquals(HEX.formatHex(mac(HEX.parseHex(data))), call(r -> pos.calculateMac(data, r)).value());
        }
    }

    @Test
    public void keyCallsFailBeforeTheirKeysAndOnAWrongLengthPin() throws Exception {
        assertEquals(PinPad.ERR_NO_KEY, (int) call(pos::querryMainKeyInfo).failCode);
        WorkKeyParams work = new WorkKeyParams(HEX.formatHex(PIN_KEY), HEX.formatHex(MAC_KEY));
        assertEquals(PinPad.ERR_NO_KEY, (int) call(r -> pos.loadWorkKeyMacKey(work, r)).failCode);
        // A PIN of valid length, so the failure comes from the missing keys alone.
        terminal.pinPad.typedPin = "1234";
        assertEquals(PinPad.ERR_NO_KEY, (int) call(r -> pos.inputPin(pin(4, 6), r)).failCode);
        assertEquals(PinPad.ERR_NO_KEY, (int) call(r -> pos.calculateMac("0102", r)).failCode);

        loadKeys();
        // Three digits, one short of the minimum of 4.
        terminal.pinPad.typedPin = "123";
        assertEquals(PinPad.ERR_PIN_LENGTH, (int) call(r -> pos.inputPin(pin(4, 6), r)).failCode);
    }

    private void loadKeys() throws Exception {
        call(r -> pos.loadMainKey(MAIN, r)).assertOk();
        byte[] main = HEX.parseHex(MAIN);
        // The work keys are sent encrypted under the main key, so the terminal must decrypt them
        // with the loaded main key before use.
        WorkKeyParams work = new WorkKeyParams(HEX.formatHex(des(ENCRYPT_MODE, main, PIN_KEY)),
                HEX.formatHex(des(ENCRYPT_MODE, main, MAC_KEY)));
        call(r -> pos.loadWorkKeyMacKey(work, r)).assertOk();
    }

    /**
     * Runs one request with a fresh Result and blocks until its callback arrives.
     */
    private Result call(Consumer<Result> request) throws Exception {
        Result result = new Result();
        request.accept(result);
        return result.await();
    }

    private static InputPinParam pin(int min, int max) {
        // The constructor takes the maximum before the minimum, so pin(4, 6) passes 6 then 4.
        return new InputPinParam((byte) max, (byte) min, (byte) 10, PAN);
    }

    /** ECB, no padding: single DES for 8-byte keys, two-key triple DES for 16-byte keys. */
    private static byte[] des(int mode, byte[] key, byte[] data) throws Exception {
        // Any key not 8 bytes long is treated as triple DES.
        String algorithm = key.length == 8 ? "DES" : "DESede";
        byte[] k = key;
        if (key.length == 16) {
            // Expands two-key triple DES to K1 K2 K1 by copying the first eight bytes to the end
            // of a 24-byte key.
            k = Arrays.copyOf(key, 24);
            System.arraycopy(key, 0, k, 16, 8);
        }
        Cipher cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(k, algorithm));
        return cipher.doFinal(data);
    }

    /** ANSI X9.19 retail MAC, chained block by block. */
    private static byte[] mac(byte[] data) throws Exception {
        byte[] left = Arrays.copyOf(MAC_KEY, 8);
        byte[] x = new byte[8];
        for (int i = 0; i < data.length; i += 8) {
            // A short last block leaves the remaining bytes of x unchanged, the same as zero
            // padding; ten bytes give one full block and one block with two data bytes.
            for (int j = 0; j < 8 && i + j < data.length; j++) {
                x[j] ^= data[i + j];
            }
            x = des(ENCRYPT_MODE, left, x);
        }
        // Final step: decrypt with the right half of the key, then encrypt with the left.
        return des(ENCRYPT_MODE, left, des(DECRYPT_MODE, Arrays.copyOfRange(MAC_KEY, 8, 16), x));
    }
}
