package com.mf.mpos.message.comm;

import android.content.Context;

// SKELETON: to be written
public class BleComm implements CommLink {
    @Override public void init(Context context) { }
    @Override public void destroy() { }
    @Override public boolean connect(String connect) { return false; }
    @Override public void disconnect() { }
    @Override public boolean isConnected() { return false; }
    @Override public int available() { return 0; }
    @Override public int read(byte[] data, int offset, int byteCount) { return 0; }
    @Override public int write2(byte[] data, int offset, int byteCount) { return 0; }
    @Override public void clearBuffer() { }
}
