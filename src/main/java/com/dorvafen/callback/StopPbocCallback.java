/*
 * Answer to stopPBOC: onSuccess on acceptance, otherwise onFail with a code.
 */
package com.dorvafen.callback;

public interface StopPbocCallback {
    void onSuccess();

    void onFail(int code, String message);
}
