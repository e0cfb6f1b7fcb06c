/*
 * Answer to PosDeviceImpl.addPubKey: onSuccess on acceptance, otherwise onFail with a code.
 */
package com.dorvafen.callback;

public interface AddPubKeyCallback {
    void onSuccess();

    void onFail(int code, String message);
}
