/*
 * The contract that each transport (BLE, USB HID) implements for CommChannel: set up once, connect
 * by a connect string, then exchange bytes.
 */
package com.mf.mpos.message.comm;

import android.content.Context;

/**
 * One link to the terminal under CommChannel. read never blocks: it returns what is queued,
 * which may be 0 bytes.
 */
public interface CommLink {
    void init(Context context);

    void destroy();

    /**
     * The string holds name=value fields in the form that ModelConnectInfo.connectparse reads;
     * each link picks the fields it needs.
     */
    boolean connect(String connect);

    void disconnect();

    boolean isConnected();

    int available();

    int read(byte[] data, int offset, int byteCount);

    /**
     * Returns the count of bytes written.
     */
    int write2(byte[] data, int offset, int byteCount);

    void clearBuffer();
}
