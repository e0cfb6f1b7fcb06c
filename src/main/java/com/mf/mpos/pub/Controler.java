/*
 * Static settings and listeners shared by the whole SDK, plus shortcuts that act on CommChannel.
 * The listener fields are plain mutable statics, so whoever sets them affects every later
 * exchange; the tests clear onstep and waitEvnet after each run.
 */
package com.mf.mpos.pub;

import com.dorvafen.callback.SearchDeviceCallback;
import com.dorvafen.comm.CommChannel;
import com.dorvafen.comm.CommandCode;
import com.dorvafen.comm.MessageSend;
import com.mf.mpos.pub.param.ReadCardParam;
import com.mf.mpos.util.TlvUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Settings and listeners shared by the whole SDK.
 */
public class Controler {

    /**
     * 终端事件回调
     */
    public interface WaitEventListener {
        void onEvent(int mtype, int ctype);
    }

    /**
     * 设备插入/拔出回调
     */
    public interface DeviceListener {
        void device_Plugin(String address);

        void device_Plugout(String address);
    }

    /**
     * Turns the frame trace of CommChannel.sendAndRecv on and off.
     */
    public static boolean openlog = false;
    /**
     * The test expects a one-byte step notice from the terminal to reach this listener.
     */
    public static ReadCardParam.onStepListener onstep = null;
    /**
     * The test expects a two-value event notice to arrive here as mtype and ctype.
     */
    public static WaitEventListener waitEvnet = null;
    public static DeviceListener listener = null;
    public static SearchDeviceCallback searchDev = null;
    public static Locale locale = Locale.getDefault();
    public static int s_nManufacturerID = 0;

    /**
     * One fixed list. GetTags returns it whatever transType is passed.
     */
    private static final String[] EMV_TAGS = {"9F26", "9F27", "9F10", "9F37", "9F36", "95", "9A", "9C",
            "9F02", "5F2A", "82", "9F1A", "9F03", "9F33", "9F34", "9F35", "9F1E", "84", "9F09", "9F41"};

    /**
     * The EMV tags a read-card request asks for.
     */
    public static List<byte[]> GetTags(CommEnum.TRANSTYPE transType) {
        List<byte[]> tags = new ArrayList<byte[]>();
        for (String tag : EMV_TAGS) {
            // Each hex tag becomes its bytes, so "9F26" gives two bytes and "95" gives one. A new
            // list is built on every call, so callers may change it.
            tags.add(TlvUtil.hexStringToByte(tag));
        }
        return tags;
    }

    /**
     * Drops the link to the terminal.
     */
    public static void disconnectPos() {
        CommChannel.disconnect();
    }

    /**
     * Tells the terminal to abandon the flow in progress.
     */
    public static void ResetPos() {
        CommChannel.send(new MessageSend(CommandCode.RESET));
    }
}
