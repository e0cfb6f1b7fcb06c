/*
 * Answer to getBatchSerialAndSn: the reply's first six characters, then the next six.
 */
package com.dorvafen.callback;

public interface BatchSerialAndSnCallback {
    void onSuccess(String batchNo, String serialNo);

    void onFail(int code, String message);
}
