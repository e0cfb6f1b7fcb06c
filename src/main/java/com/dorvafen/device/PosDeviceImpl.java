/*
 * Turns each PosDevice call into one framed request. A MessageSend is built with a CommandCode and
 * its fields, then call starts a worker thread whose exchange waits on CommChannel and splits the
 * reply's result byte from its results. CommChannel and Controler are static, so the connection,
 * the cancel flag, the search callback and the step listener are shared by every instance.
 * getInstance must run first, because it keeps the Context that openDevice passes to
 * CommChannel.init. Answers from call, openDevice and updateFirmware arrive on worker threads.
 */
package com.dorvafen.device;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.dorvafen.callback.AddAidCallback;
import com.dorvafen.callback.AddPubKeyCallback;
import com.dorvafen.callback.BatchSerialAndSnCallback;
import com.dorvafen.callback.CalculateMacCallback;
import com.dorvafen.callback.CancelCmdCallback;
import com.dorvafen.callback.ClearAidsCallback;
import com.dorvafen.callback.ClearPubKeyCallback;
import com.dorvafen.callback.DateTimeCallback;
import com.dorvafen.callback.DeviceElectricityCallback;
import com.dorvafen.callback.DeviceInfoCallback;
import com.dorvafen.callback.EnterFirmwareUpdateModeCallback;
import com.dorvafen.callback.InputPinCallback;
import com.dorvafen.callback.LoadMainKeyCallback;
import com.dorvafen.callback.LoadWorkKeyCallback;
import com.dorvafen.callback.MainKeyInfoCallback;
import com.dorvafen.callback.OpenDeviceCallback;
import com.dorvafen.callback.SearchDeviceCallback;
import com.dorvafen.callback.SetBatchNoAndSerialNoCallback;
import com.dorvafen.callback.StopPbocCallback;
import com.dorvafen.callback.UpdateFirmwareCallback;
import com.dorvafen.callback.WaitingCardCallback;
import com.dorvafen.comm.CommChannel;
import com.dorvafen.comm.CommandCode;
import com.dorvafen.comm.MessageRecv;
import com.dorvafen.comm.MessageSend;
import com.dorvafen.log.SwitchLogParams;
import com.dorvafen.params.BatchNoAndSerialNoParams;
import com.dorvafen.params.ConnectDeviceParams;
import com.dorvafen.params.WorkKeyParams;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.param.InputPinParam;
import com.mf.mpos.pub.param.ReadCardParam;
import com.mf.mpos.util.Misc;
import com.mf.mpos.util.TlvUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * The PosDevice an app creates. Each terminal call runs on a thread of its own, sends one request
 * through CommChannel and answers through its callback: onSuccess with what the terminal
 * returned, or onFail with the terminal's result code (1-255) or, for a link failure, the negated
 * COMMRET ordinal (TIMEOUT -1, CANCEL -2, CONNFAIL -3, CONNDISCONNECT -4, OTHERERR -5).
 */
public class PosDeviceImpl implements PosDevice {
    private static final String TAG = "PosDevice";
    private static final String LIB_VERSION = "1.0.0";
    /**
     * Text replies (date and time, device info, batch and serial numbers) are decoded with this
     * charset.
     */
    private static final Charset GBK = Charset.forName("GBK");
    /** Added to the time the terminal waits for a person. */
    private static final int WAIT_MARGIN = 5000;
    /** Firmware bytes per FIRMWARE_BLOCK frame. */
    private static final int FIRMWARE_BLOCK_SIZE = 1024;

    /**
     * Set only by getInstance; openDevice passes it to CommChannel.init, so getInstance must come
     * first.
     */
    private Context context;

    /** What the terminal answered after the result byte. */
    private interface Results {
        /**
         * Runs on the worker thread, and only when the reply's result byte was RESULT_OK; results
         * may be empty.
         */
        void onResults(byte[] results);
    }

    /**
     * Has the same shape as every callback's onFail, so callback::onFail fits; it gets either a
     * terminal code from 1 to 255 or a negated COMMRET ordinal.
     */
    private interface Failure {
        void onFail(int code, String message);
    }

    @Override
    public PosDevice getInstance(@NonNull Context mContext) {
        // Keeps the application context rather than the one passed, so no Activity is held.
        context = mContext.getApplicationContext();
        // Bluetooth is the default link until openDevice initializes the mode its params name.
        CommChannel.init(context, CommEnum.CONNECTMODE.BLUETOOTH);
        return this;
    }

    @Override
    public void startSearchDevice(@NonNull SearchDeviceCallback callback, @NonNull long duration) {
        // Held in the static Controler.searchDev, so one search callback is live for all
        // instances; stopSearchDevice clears it.
        Controler.searchDev = callback;
        BluetoothAdapter.getDefaultAdapter().startDiscovery();
        // The stop is posted on the main looper after duration milliseconds and is not removed by
        // an earlier stopSearchDevice.
        new Handler(Looper.getMainLooper()).postDelayed(this::stopSearchDevice, duration);
    }

    @Override
    public void stopSearchDevice() {
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        Controler.searchDev = null;
    }

    @Override
    public void openDevice(@NonNull ConnectDeviceParams connectDeviceParams, @NonNull OpenDeviceCallback callback) {
        // Connecting blocks, so it runs on a thread of its own; the callback fires on that thread,
        // not the caller's.
        new Thread(() -> {
            CommChannel.init(context, connectDeviceParams.getConnectMode());
            if (CommChannel.connect(connectDeviceParams.getConnectInfo())) {
                callback.onSuccess();
            } else {
                // Every connect failure is reported as CONNFAIL, code -3, whatever the cause.
                fail(callback::onFail, CommEnum.COMMRET.CONNFAIL);
            }
        }).start();
    }

    @Override
    public void closeDevice() {
        // Disconnects on the caller's thread, with no callback.
        CommChannel.disconnect();
    }

    @Override
    public boolean isConnectToDevice() {
        return CommChannel.isConnected();
    }

    @Override
    public void getDateTime(@NonNull DateTimeCallback callback) {
        // The results are the date and time text exactly as the terminal sends it, with no parsing
        // here.
        call(new MessageSend(CommandCode.GET_DATETIME), callback::onFail,
                r -> callback.onSuccess(new String(r, GBK)));
    }

    @Override
    public void switchLog(@NonNull SwitchLogParams switchLogParams) {
        // The flag is static, so it applies to every instance.
        Controler.openlog = switchLogParams.isOpen();
    }

    @Override
    public void getDeviceElectricity(@NonNull DeviceElectricityCallback callback) {
        // The first result byte is read unsigned, so 0x64 gives 100.
        call(new MessageSend(CommandCode.GET_ELECTRICITY), callback::onFail, r -> callback.onSuccess(r[0] & 0xFF));
    }

    @Override
    public void getDeviceInfo(@NonNull DeviceInfoCallback callback) {
        // TlvUtil.tlv2Map turns the GBK text into a map from tag to value, with tags such as
        // CommandCode.INFO_MODEL.
        call(new MessageSend(CommandCode.GET_DEVICE_INFO), callback::onFail,
                r -> callback.onSuccess(TlvUtil.tlv2Map(new String(r, GBK))));
    }

    @Override
    public void getBatchSerialAndSn(@NonNull BatchSerialAndSnCallback callback) {
        call(new MessageSend(CommandCode.GET_BATCH_SERIAL), callback::onFail, r -> {
            String numbers = new String(r, GBK);
            // Fixed widths: "000007000123" gives batch "000007" and serial "000123", and anything
            // past 12 characters is ignored.
            callback.onSuccess(numbers.substring(0, 6), numbers.substring(6, 12));
        });
    }

    @Override
    public void setBatchNoAndSerialNo(@NonNull BatchNoAndSerialNoParams params, @NonNull SetBatchNoAndSerialNoCallback callback) {
        MessageSend message = new MessageSend(CommandCode.SET_BATCH_SERIAL);
        // Batch first, then serial, the same order in which getBatchSerialAndSn reads them back.
        message.writeStringPair(params.getBatchNo(), params.getSerialNo());
        call(message, callback::onFail, r -> callback.onSuccess());
    }

    @Override
    public void cancelCMD(@NonNull CancelCmdCallback callback) {
        // Only sets CommChannel's static cancel flag and answers at once on the caller's thread;
        // success means the flag is set, not that a command has stopped.
        CommChannel.setCancelled(true);
        callback.onSuccess();
    }

    @Override
    public String getLibVersion() {
        // The version of this library, not of the terminal's firmware.
        return LIB_VERSION;
    }

    @Override
    public void querryMainKeyInfo(@NonNull MainKeyInfoCallback callback) {
        // The results go through Misc.hex2asc before onSuccess, as they do for calculateMac and
        // inputPin.
        call(new MessageSend(CommandCode.QUERY_MAIN_KEY), callback::onFail,
                r -> callback.onSuccess(Misc.hex2asc(r)));
    }

    @Override
    public void loadMainKey(@NonNull String mainKeyParamData, @NonNull LoadMainKeyCallback callback) {
        MessageSend message = new MessageSend(CommandCode.LOAD_MAIN_KEY);
        // The key data goes as one LL string, as in addPubKey, addAid and calculateMac.
        message.writeLLString(mainKeyParamData);
        call(message, callback::onFail, r -> callback.onSuccess());
    }

    @Override
    public void loadWorkKeyMacKey(@NonNull WorkKeyParams params, @NonNull LoadWorkKeyCallback callback) {
        MessageSend message = new MessageSend(CommandCode.LOAD_WORK_KEY);
        // PIN key first, then MAC key.
        message.writeStringPair(params.getPinKey(), params.getMacKey());
        call(message, callback::onFail, r -> callback.onSuccess());
    }

    @Override
    public void inputPin(@NonNull InputPinParam params, @NonNull InputPinCallback callback) {
        MessageSend message = new MessageSend(CommandCode.INPUT_PIN);
        // Body order: minimum PIN length, maximum PIN length, timeout in seconds, the PAN as an LL
        // string, then the tip TLV.
        message.writeByte(params.getPinMinLen());
        message.writeByte(params.getPinMaxLen());
        message.writeByte(params.getTimeout());
        message.writeLLString(params.getPan());
        message.writeBytes(params.makeTlvTip());
        // The link waits for the terminal's own timeout plus WAIT_MARGIN: a 30-second PIN entry
        // waits 30 * 1000 + 5000 = 35000 ms.
        call(message, params.getTimeout() * 1000 + WAIT_MARGIN, callback::onFail,
                r -> callback.onSuccess(Misc.hex2asc(r)));
    }

    @Override
    public void waitingCard(@NonNull ReadCardParam param, @NonNull WaitingCardCallback callback) {
        // The step listener goes into the static Controler.onstep before the request is sent; a
        // later waitingCard replaces it for all instances.
        Controler.onstep = param.getOnSteplistener();
        MessageSend message = new MessageSend(CommandCode.READ_CARD);
        // ReadCardParam writes its own fields into the request body.
        param.setMessageSend(message);
        call(message, param.getCardTimeout() * 1000 + WAIT_MARGIN, callback::onFail,
                r -> callback.onSuccess(TlvUtil.tlvToMap(r)));
    }

    @Override
    public void addPubKey(@NonNull String data, @NonNull AddPubKeyCallback callback) {
        MessageSend message = new MessageSend(CommandCode.ADD_PUBKEY);
        message.writeLLString(data);
        call(message, callback::onFail, r -> callback.onSuccess());
    }

    @Override
    public void calculateMac(@NonNull String macData, @NonNull CalculateMacCallback callback) {
        MessageSend message = new MessageSend(CommandCode.CALC_MAC);
        message.writeLLString(macData);
        call(message, callback::onFail, r -> callback.onSuccess(Misc.hex2asc(r)));
    }

    @Override
    public void stopPBOC(@NonNull StopPbocCallback callback) {
        call(new MessageSend(CommandCode.STOP_PBOC), callback::onFail, r -> callback.onSuccess());
    }

    @Override
    public void clearPubKey(@NonNull ClearPubKeyCallback callback) {
        call(new MessageSend(CommandCode.CLEAR_PUBKEY), callback::onFail, r -> callback.onSuccess());
    }

    @Override
    public void clearAids(@NonNull ClearAidsCallback callback) {
        call(new MessageSend(CommandCode.CLEAR_AIDS), callback::onFail, r -> callback.onSuccess());
    }

    @Override
    public void addAid(@NonNull String data, @NonNull AddAidCallback callback) {
        MessageSend message = new MessageSend(CommandCode.ADD_AID);
        message.writeLLString(data);
        call(message, callback::onFail, r -> callback.onSuccess());
    }

    @Override
    public void enterFirmwareUpdateMode(@NonNull EnterFirmwareUpdateModeCallback callback) {
        call(new MessageSend(CommandCode.ENTER_UPDATE_MODE), callback::onFail, r -> callback.onSuccess());
    }

    /**
     * status names the firmware file. It goes in FIRMWARE_BLOCK frames (offset, then the block),
     * then a FIRMWARE_END frame with the total length and the CRC-32 of the image.
     */
    @Override
    public void updateFirmware(@NonNull String status, @NonNull UpdateFirmwareCallback callback) {
        new Thread(() -> {
            byte[] image;
            try {
                // The whole image is read into memory before anything is sent.
                image = Files.readAllBytes(Paths.get(status));
            } catch (IOException e) {
                Log.w(TAG, "firmware file: " + e.getMessage());
                // A missing or unreadable file gives OTHERERR, code -5, and no frame is sent.
                fail(callback::onFail, CommEnum.COMMRET.OTHERERR);
                return;
            }
            // Offsets step by FIRMWARE_BLOCK_SIZE: a 2500-byte image goes as blocks at 0, 1024 and
            // 2048, the last one 452 bytes long; an empty image sends no block, only FIRMWARE_END
            // with length 0.
            for (int offset = 0; offset < image.length; offset += FIRMWARE_BLOCK_SIZE) {
                MessageSend block = new MessageSend(CommandCode.FIRMWARE_BLOCK);
                block.writeInt(offset);
                block.writeBytes(Arrays.copyOfRange(image, offset, Math.min(image.length, offset + FIRMWARE_BLOCK_SIZE)));
                // Each block waits up to 5000 ms; after the first failure, which has already
                // reached onFail, neither the rest of the image nor FIRMWARE_END is sent.
                if (exchange(block, 5000, callback::onFail) == null) {
                    return;
                }
            }
            CRC32 crc = new CRC32();
            crc.update(image);
            MessageSend end = new MessageSend(CommandCode.FIRMWARE_END);
            end.writeInt(image.length);
            // CRC32.getValue holds an unsigned 32-bit value in a long; the cast keeps the same 32
            // bits, so 0xFFFFFFFF goes as -1.
            end.writeInt((int) crc.getValue());
            if (exchange(end, 5000, callback::onFail) != null) {
                // Success comes only after the terminal accepts FIRMWARE_END.
                callback.onSuccess();
            }
        }).start();
    }

    private void call(MessageSend message, Failure failure, Results results) {
        // Default link timeout of 5000 ms for commands that do not wait for a person.
        call(message, 5000, failure, results);
    }

    private void call(MessageSend message, int timeout, Failure failure, Results results) {
        // Each call gets a new thread; nothing here orders two calls made at once, and the example
        // waits for each answer before making the next call.
        new Thread(() -> {
            byte[] r = exchange(message, timeout, failure);
            // null means exchange has already called failure, so exactly one of the two is told.
            if (r != null) {
                results.onResults(r);
            }
        }).start();
    }

    /**
     * One request and its reply: the results after the result byte, or null once failure has
     * been told why.
     */
    private static byte[] exchange(MessageSend message, int timeout, Failure failure) {
        // Blocks this worker thread until a reply arrives or the timeout passes.
        MessageRecv recv = CommChannel.exchangeWithTimeout(message, timeout);
        if (recv.getCommRet() != CommEnum.COMMRET.SUCCESS) {
            // Link errors such as TIMEOUT come out as negated ordinals.
            fail(failure, recv.getCommRet());
            return null;
        }
        byte[] body = recv.getBody();
        // A reply with no result byte counts as OTHERERR, code -5.
        if (body.length == 0) {
            fail(failure, CommEnum.COMMRET.OTHERERR);
            return null;
        }
        if (body[0] != CommandCode.RESULT_OK) {
            // The result byte is read unsigned: 0x8A gives onFail(138, "terminal error 8A").
            failure.onFail(body[0] & 0xFF, String.format("terminal error %02X", body[0] & 0xFF));
            return null;
        }
        // Drops the result byte; a command with no results yields an empty array.
        return Arrays.copyOfRange(body, 1, body.length);
    }

    private static void fail(Failure failure, CommEnum.COMMRET ret) {
        // The COMMRET name becomes the message, so TIMEOUT gives onFail(-1, "TIMEOUT").
        failure.onFail(-ret.ordinal(), ret.name());
    }
}
