/*
 * Answer to setBatchNoAndSerialNo: onSuccess on acceptance, otherwise onFail with a code.
 */
package com.dorvafen.callback;

public interface SetBatchNoAndSerialNoCallback {
    void onSuccess();

    void onFail(int code, String message);
}
