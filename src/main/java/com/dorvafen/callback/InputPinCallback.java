/*
 * Answer to inputPin: the results after Misc.hex2asc, or onFail with a code.
 */
package com.dorvafen.callback;

public interface InputPinCallback {
    void onSuccess(String pinBlock);

    void onFail(int code, String message);
}
