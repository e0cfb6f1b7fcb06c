/*
 * Answer to calculateMac: the results after Misc.hex2asc, or onFail with a code.
 */
package com.dorvafen.callback;

public interface CalculateMacCallback {
    void onSuccess(String mac);

    void onFail(int code, String message);
}
