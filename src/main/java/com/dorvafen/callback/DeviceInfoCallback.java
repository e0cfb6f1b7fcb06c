package com.dorvafen.callback;

import java.util.Map;

public interface DeviceInfoCallback {
    void onSuccess(Map<String, String> info);

    void onFail(int code, String message);
}
