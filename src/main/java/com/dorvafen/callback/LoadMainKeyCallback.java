/*
 * Answer to loadMainKey: onSuccess on acceptance, otherwise onFail with a code.
 */
package com.dorvafen.callback;

public interface LoadMainKeyCallback {
    void onSuccess();

    void onFail(int code, String message);
}
