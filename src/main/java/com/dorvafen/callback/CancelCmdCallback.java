/*
 * Answer to cancelCMD, which only ever calls onSuccess, at once.
 */
package com.dorvafen.callback;

public interface CancelCmdCallback {
    void onSuccess();
}
