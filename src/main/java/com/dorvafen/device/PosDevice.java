/*
 * Declares the operations an app uses to drive a card payment terminal: searching for and
 * connecting to it, reading its clock, battery, info and batch/serial numbers, loading master and
 * work keys, taking a PIN, waiting for a card, computing a MAC, managing public keys and AIDs, and
 * updating firmware. Apart from getInstance, isConnectToDevice and getLibVersion, most methods
 * return void and take a callback object, so their results come back through that callback rather
 * than as a return value. As an interface it holds no state of its own.
 */
package com.dorvafen.device;

import android.content.Context;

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
import com.dorvafen.log.SwitchLogParams;
import com.dorvafen.params.BatchNoAndSerialNoParams;
import com.dorvafen.params.ConnectDeviceParams;
import com.dorvafen.params.WorkKeyParams;
import com.mf.mpos.pub.param.InputPinParam;
import com.mf.mpos.pub.param.ReadCardParam;

public interface PosDevice {
    /**
     * Declared as an instance method, so it can only be called on a PosDevice that already exists;
     * it takes an Android Context and returns a PosDevice, and nothing here requires that to be a
     * new object or the same one each time.
     */
    public PosDevice getInstance(@NonNull Context mContext);
    /**
     * 搜索pos设备
     * @param callback callback
     * @param duration 搜索时间
     */
    public void startSearchDevice(@NonNull SearchDeviceCallback callback, @NonNull long duration);
    /**
     * 取消搜索
     */
    public void stopSearchDevice();

    /**
     * 连接pos 设备
     * @param connectDeviceParams params
     * @param callback callback
     */
    public void openDevice(@NonNull ConnectDeviceParams connectDeviceParams, @NonNull OpenDeviceCallback callback);

    /**
     * 断开设备连接
     */
    public void closeDevice();

    /**
     * 判断当前是否已连接设备
     * @return true 已连接 false 未连接
     */
    public boolean isConnectToDevice();
    /**
     * 获取设备当前时间
     * */
    public void getDateTime(@NonNull DateTimeCallback callback);

    /**
     * 切换log开关
     * */
    public void switchLog(@NonNull SwitchLogParams switchLogParams);

    /**
     * 获取设备电池电量
     * */
    public void getDeviceElectricity(@NonNull DeviceElectricityCallback callback);

    /**
     * 获取设备信息
     * */
    public void getDeviceInfo(@NonNull DeviceInfoCallback callback);
    /**
     * 获取批次号/流水号
     * */
    public void getBatchSerialAndSn(@NonNull BatchSerialAndSnCallback callback);

    /**
     * 设置批次号流水号
     * */
    public void setBatchNoAndSerialNo(@NonNull BatchNoAndSerialNoParams params,@NonNull SetBatchNoAndSerialNoCallback callback);

    /**
     * 取消当前未完成的执行流程
     * */
    public void cancelCMD(@NonNull CancelCmdCallback callback);
    /**
     * 获取lib 版本号
     * */
    public String getLibVersion();
    /**
     * 查询主秘钥信息
     * */
    public void querryMainKeyInfo(@NonNull MainKeyInfoCallback callback);

    /**
     * 主秘钥灌装
     * */
    public void loadMainKey(@NonNull String mainKeyParamData,@NonNull LoadMainKeyCallback callback);

    /**
     * 工作秘钥灌装接口<br>
     * 灌装pin key & mac key
     */
    public void loadWorkKeyMacKey(@NonNull WorkKeyParams params,@NonNull LoadWorkKeyCallback callback);

    /**
     * 输入密码
     * */
    public void inputPin(@NonNull InputPinParam params,@NonNull InputPinCallback callback);

    /**
     *  等待卡片
     * */
    public void waitingCard(@NonNull ReadCardParam param, @NonNull WaitingCardCallback callback);

    /**
     * 添加公钥
     * */
    public void addPubKey(@NonNull String data,@NonNull AddPubKeyCallback callback);

    /**
     * mac运算
     */
    public void calculateMac(@NonNull String macData,@NonNull CalculateMacCallback callback);
    /**
     * ic卡交易复位
     * */
    public void stopPBOC(@NonNull StopPbocCallback callback);
    /**
     * 清除pubKey
     * */
    public void clearPubKey(@NonNull ClearPubKeyCallback callback);
    /**
     * 清除aid
     * */
    public void clearAids(@NonNull ClearAidsCallback callback);
    /**
     * 添加aid
     * */
    public void addAid(@NonNull String data,@NonNull AddAidCallback callback);

    /**
     * 进入固件更新模式
     * */
    public void enterFirmwareUpdateMode(@NonNull EnterFirmwareUpdateModeCallback callback);


    /***
     * 更新固件
     * */
    public void updateFirmware(@NonNull String status,@NonNull UpdateFirmwareCallback callback);
}
