package com.dorvafen.callback;

/**
 * Answer to PosDeviceImpl.clearAids: onSuccess on acceptance, otherwise onFail with a code.
 */
public interface ClearAidsCallback {
    void onSuccess();

    void onFail(int code, String message);
}
