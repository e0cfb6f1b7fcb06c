/*
 * Answer to openDevice: onSuccess once connected; every failure arrives as CONNFAIL, -3.
 */
package com.dorvafen.callback;

public interface OpenDeviceCallback {
    void onSuccess();

    void onFail(int code, String message);
}
