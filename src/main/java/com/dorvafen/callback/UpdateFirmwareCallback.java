/*
 * Answer to updateFirmware: onSuccess only after FIRMWARE_END is accepted.
 */
package com.dorvafen.callback;

public interface UpdateFirmwareCallback {
    void onSuccess();

    void onFail(int code, String message);
}
