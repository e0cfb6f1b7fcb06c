/*
 * Answer to PosDeviceImpl.addAid: onSuccess on acceptance, otherwise onFail with a code.
 */
package com.dorvafen.callback;

public interface AddAidCallback {
    void onSuccess();

    void onFail(int code, String message);
}
