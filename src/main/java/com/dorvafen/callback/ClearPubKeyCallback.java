package com.dorvafen.callback;

/**
 * Answer to PosDeviceImpl.clearPubKey: onSuccess on acceptance, otherwise onFail with a code.
 */
public interface ClearPubKeyCallback {
    void onSuccess();

    void onFail(int code, String message);
}
