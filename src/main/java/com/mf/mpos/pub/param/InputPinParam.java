/*
 * Carries PIN-entry settings (length limits, timeout, card number and up to four prompt lines) and
 * turns the prompt lines into a TLV byte block. makeTlvTip keys the lines as "0a" to "0d", drops
 * null or empty ones, and converts the TLV string back to bytes through Misc.
 */
package com.mf.mpos.pub.param;

import android.util.Log;

import com.mf.mpos.util.Misc;
import com.mf.mpos.util.TlvUtil;

import java.util.HashMap;
import java.util.Map;

public class InputPinParam {

    private byte pinMaxLen;

    private byte pinMinLen;
    private byte timeout;
    private String pan;

    private String line1Tip;

    private String line2Tip;

    private String line3Tip;

    private String line4Tip;

    /**
     * Prompt lines are not set here; they stay null, and so are left out of makeTlvTip, until
     * their setters are called.
     */
    public InputPinParam(byte pinMaxLen, byte pinMinLen, byte timeout, String pan) {
        this.pinMaxLen = pinMaxLen;
        this.pinMinLen = pinMinLen;
        this.timeout = timeout;
        this.pan = pan;
    }

    /**
     * 密码最大长度
     */
    public byte getPinMaxLen() {
        return pinMaxLen;
    }

    public void setPinMaxLen(byte pinMaxLen) {
        this.pinMaxLen = pinMaxLen;
    }

    public byte getTimeout() {
        return timeout;
    }

    public void setTimeout(byte timeout) {
        this.timeout = timeout;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    /**
     * 密码最小长度
     */
    public byte getPinMinLen() {
        return pinMinLen;
    }

    public void setPinMinLen(byte pinMinLen) {
        this.pinMinLen = pinMinLen;
    }

    public String getLine1Tip() {
        return line1Tip;
    }

    public void setLine1Tip(String line1Tip) {
        this.line1Tip = line1Tip;
    }

    public String getLine2Tip() {
        return line2Tip;
    }

    public void setLine2Tip(String line2Tip) {
        this.line2Tip = line2Tip;
    }

    public String getLine3Tip() {
        return line3Tip;
    }

    public void setLine3Tip(String line3Tip) {
        this.line3Tip = line3Tip;
    }

    public String getLine4Tip() {
        return line4Tip;
    }

    public void setLine4Tip(String line4Tip) {
        this.line4Tip = line4Tip;
    }

    /**
     * Each line's default-charset bytes go through Misc.hex2asc before TlvUtil.mapToTlv, and the
     * resulting TLV string is turned into bytes by Misc.asc2hex; "%02x" yields lower-case keys
     * such as "0a".
     */
    public byte[] makeTlvTip() {
        Map<String, String> map = new HashMap<>();
        addMap(map, String.format("%02x", 0x0A), getLine1Tip());
        addMap(map, String.format("%02x", 0x0B), getLine2Tip());
        addMap(map, String.format("%02x", 0x0C), getLine3Tip());
        addMap(map, String.format("%02x", 0x0D), getLine4Tip());
        String tlvMap = TlvUtil.mapToTlv(map);
        // Logs the whole TLV string, prompt text included, at debug level.
        Log.d("InputPinParam", "tlv:" + tlvMap);

        return Misc.asc2hex(tlvMap);
    }

    private void addMap(Map<String, String> map,String key,String value){
        // Skips the entry on a null map, a null or empty value, or a null key, so an absent line
        // is left out rather than sent empty.
        if (map != null && value != null) {
            if (value.isEmpty()) {
                return;
            }

            if (key == null) {
                return;
            }

            map.put(key, Misc.hex2asc(value.getBytes()));
        }
    }
}
