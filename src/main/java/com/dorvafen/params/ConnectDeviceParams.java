/*
 * Pairs the link mode that openDevice passes to CommChannel.init with the string it passes to
 * CommChannel.connect.
 */
package com.dorvafen.params;

import com.mf.mpos.pub.CommEnum;

/**
 * How to reach the terminal: the link and its connect string (see ModelConnectInfo), for example
 * BLUETOOTH with "mac=00:11:22:33:44:55".
 */
public class ConnectDeviceParams {
    private CommEnum.CONNECTMODE connectMode;
    /**
     * Passed unchanged to CommChannel.connect; AudioComm ignores it.
     */
    private String connectInfo;

    public ConnectDeviceParams(CommEnum.CONNECTMODE connectMode, String connectInfo) {
        this.connectMode = connectMode;
        this.connectInfo = connectInfo;
    }

    public CommEnum.CONNECTMODE getConnectMode() {
        return connectMode;
    }

    public String getConnectInfo() {
        return connectInfo;
    }
}
