/*
 * Answer to enterFirmwareUpdateMode: onSuccess on acceptance, otherwise onFail with a code.
 */
package com.dorvafen.callback;

public interface EnterFirmwareUpdateModeCallback {
    void onSuccess();

    void onFail(int code, String message);
}
