/*
 * Answer to loadWorkKeyMacKey: onSuccess on acceptance, otherwise onFail with a code.
 */
package com.dorvafen.callback;

public interface LoadWorkKeyCallback {
    void onSuccess();

    void onFail(int code, String message);
}
