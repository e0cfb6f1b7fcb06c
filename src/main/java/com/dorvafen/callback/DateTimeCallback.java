package com.dorvafen.callback;

/**
 * Answer to getDateTime: the GBK-decoded reply text, or onFail with a code.
 */
public interface DateTimeCallback {
    void onSuccess(String dateTime);

    void onFail(int code, String message);
}
