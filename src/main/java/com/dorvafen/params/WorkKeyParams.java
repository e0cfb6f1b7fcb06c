/*
 * Holds the two keys that loadWorkKeyMacKey writes as one string pair, PIN key first; their format
 * is not checked here.
 */
package com.dorvafen.params;

/**
 * PIN key and MAC key as hex, each encrypted under the main key.
 */
public class WorkKeyParams {
    private String pinKey;
    private String macKey;

    public WorkKeyParams(String pinKey, String macKey) {
        this.pinKey = pinKey;
        this.macKey = macKey;
    }

    public String getPinKey() {
        return pinKey;
    }

    public String getMacKey() {
        return macKey;
    }
}
