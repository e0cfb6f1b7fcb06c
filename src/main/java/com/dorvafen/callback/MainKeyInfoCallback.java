/*
 * Answer to querryMainKeyInfo: the results after Misc.hex2asc, or onFail with a code.
 */
package com.dorvafen.callback;

public interface MainKeyInfoCallback {
    void onSuccess(String info);

    void onFail(int code, String message);
}
