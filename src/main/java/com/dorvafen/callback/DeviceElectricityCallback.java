package com.dorvafen.callback;

/**
 * Answer to getDeviceElectricity: the first result byte read unsigned, 0 to 255.
 */
public interface DeviceElectricityCallback {
    void onSuccess(int percent);

    void onFail(int code, String message);
}
