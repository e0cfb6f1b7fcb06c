/*
 * Collects the settings for one card-read transaction and writes them into a MessageSend in a
 * fixed field order. The settings cover card modes, timeouts, amounts, EMV tags and options,
 * PIN-pad values, a serial number and custom prompt text. Several getters fill in defaults when
 * read rather than in the fields: getTransName derives a localized name from transType,
 * getAuthAmount falls back to amount, and getTags asks Controler for the tags of the transaction
 * type. setMessageSend reads through these getters, so a setter only affects the message if it is
 * called before serialization. The trailing TLV block uses keys 01 to 05 for reading prompts and
 * 0a to 0d for PIN prompts, the same PIN keys as InputPinParam.
 */
package com.mf.mpos.pub.param;

import android.util.Log;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.UpayPub;
import com.mf.mpos.util.Misc;
import com.mf.mpos.util.TlvUtil;
import com.dorvafen.comm.MessageSend;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ReadCardParam {

    /*
     * 读卡超时时间
     */
    private byte cardTimeout = 60;

    /**
     *  自定义交易名称
     */
    private String transName = null;

    /*
     * 读卡模式
     */
    private byte cardmode = 1 | 2 | 4;

    /*
     * 交易金额
     */
    private long amount = 0;

    /*
     * 授权金额，-1 表示与交易金额相同
     */
    private long authAmount = -1;

    /*
     * 其他金额
     */
    private long otherAmount = 0;

    /*
     *EMV所需要的TLV格式 数据
     */
    private List<byte[]> tags = null;

    /*
     * 交易类型
     */
    private CommEnum.TRANSTYPE transType = CommEnum.TRANSTYPE.FUNC_BALANCE;

    /*
     * IC卡交易类型
     */
    private CommEnum.EMVEXECTYPE emvexectype = CommEnum.EMVEXECTYPE.FULL;

    /*
     * 电子现金交易的执行模式
     */
    private CommEnum.ECASHPERMIT ecashpermit = CommEnum.ECASHPERMIT.FORBIT;

    /*
     * 设置PBOC执行强制联机
     */
    boolean forceonline = true;

    //设置密码键盘是否打开0:不打开,1:打开
    private byte pinInput = 1;

    //设置密码最大输入长度
    private byte pinMaxLen = 12;

    //设置密码输入超时时间
    private byte pinTimeout = 60;

    //流水号，发送时补足6位
    private String lsh = "";

    //增加返回卡号格式：0|不返回卡号、1|返回卡号明文、2|返回卡号密文(其他类型值暂时返回卡号密文)
    private byte requiretype = 0;

    //定制第四行显示：第四行显示文字是0|交易名称、1|交易金额 ，其他类型默认显示0
    private String orderid = "";

    //设置交易等待超时时间
    private int amountTimeout = 60;

    //免密金额
    private long pinPassAmt = 0;

    //emv交易类型，-1 表示按交易类型取值
    private byte emvTransactionType = -1;

    //磁条卡是否对密文解密，00-解密，01-不解密
    private byte trackEncryptType = 0;

    //第一行刷卡提示文字
    private String swipeCardTip;

    //第一行插卡提示文字
    private String insertCardTip;

    //第一行插卡或接触文字
    private String insertTapCardTip;

    //第一行文字，同时支持刷卡、插卡或接触提示
    private String swipeInsertTapCardTip;

    //输入密码提示第一行文字
    private String inputPinLine1Tip;

    //输入密码提示第二行文字
    private String inputPinLine2Tip;

    //输入密码提示第三行文字
    private String inputPinLine3Tip;

    //输入密码提示第四行文字
    private String inputPinLine4Tip;

    //读卡提示符
    private String readCardLine2Tip;

    public byte getTrackEncryptType() {
        return trackEncryptType;
    }

    public void setTrackEncryptType(byte trackEncryptType) {
        this.trackEncryptType = trackEncryptType;
    }

    public byte getEmvTransactionType() {
        return emvTransactionType;
    }

    /**
     * -1 is the sentinel that makes setMessageSend derive the EMV type from transType; because
     * (byte) 0xFF is also -1, the value 0xFF cannot be sent explicitly.
     */
    public void setEmvTransactionType(byte emvTransactionType) {
        this.emvTransactionType = emvTransactionType;
    }

    public byte getRequiretype() {
        return requiretype;
    }

    /**
     * Writes the same field as setRequireReturnCardNo, so whichever is called last wins.
     */
    public void setRequiretype(byte requiretype) {
        this.requiretype = requiretype;
    }

    public int getAmountTimeout() {
        return amountTimeout;
    }

    public void setAmountTimeout(int amountTimeout) {
        this.amountTimeout = amountTimeout;
    }

    public long getPinPassAmt() {
        return pinPassAmt;
    }

    public void setPinPassAmt(long pinPassAmt) {
        this.pinPassAmt = pinPassAmt;
    }

    private onStepListener onSteplistener;

    public onStepListener getOnSteplistener() {
        return onSteplistener;
    }

    public void setOnSteplistener(onStepListener onSteplistener) {
        this.onSteplistener = onSteplistener;
    }

    /**
     * step 回调
     */
    public interface onStepListener {
        void onStep(byte data);
    }

    public String getLsh() {
        return lsh;
    }

    public void setLsh(String lsh) {
        this.lsh = lsh;
    }

    public String getOrderid() {
        return orderid;
    }

    /**
     * Shares the orderid field with setMposFourthLineContent; the value is sent through
     * writeLLString after the serial number.
     */
    public void setOrderid(String orderid) {
        this.orderid = orderid;
    }

    public boolean isForceonline() {
        return forceonline;
    }

    public void setForceonline(boolean forceonline) {
        this.forceonline = forceonline;
    }

    /**
     * Sent as the raw byte 0x01 or 0x00, unlike forceonline, which is sent as an ASCII digit.
     */
    private boolean allowfallback = true;

    public byte getCardTimeout() {
        return cardTimeout;
    }

    public void setCardTimeout(byte cardTimeout) {
        // The field is a signed byte, so timeouts above 127 only fit through a cast; the same raw
        // byte is sent.
        this.cardTimeout = cardTimeout;
    }

    public String getTransName() {
        // The locale test is a substring match on "zh_CN": en_US with FUNC_REFUND returns
        // "FUNC_REFUND", zh_CN with FUNC_REFUND returns 退货, and zh_TW takes the English branch,
        // where only sale and balance have names.
        if (transName == null) {
            if (!Controler.locale.toString().contains(Locale.CHINA.toString())) {
                switch (transType) {
                    case FUNC_SALE:
                        return "Sale";
                    case FUNC_BALANCE:
                        return "Balance";
                }
            } else {
                switch (transType) {
                    case FUNC_SALE:
                        return "消费";
                    case FUNC_BALANCE:
                        return "余额查询";
                    case FUNC_VOID_SALE:
                        return "消费撤销";
                    case FUNC_REFUND:
                        return "退货";
                }
            }
            return transType.name();
        }
        return transName;
    }

    public void setTransName(String transName) {
        this.transName = transName;
    }

    public byte getCardmode() {
        return cardmode;
    }

    public void setCardmode(byte cardmode) {
        // The default 1 | 2 | 4 = 7 sets three mode flags; the byte is sent unchanged as the first
        // field.
        this.cardmode = cardmode;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public long getAuthAmount() {
        // Returns amount only while authAmount holds the -1 sentinel; an explicit 0 is kept, so a
        // zero authorization amount can be sent.
        if (authAmount == -1)
            return amount;
        return authAmount;
    }

    public void setAuthAmount(long authAmount) {
        this.authAmount = authAmount;
    }

    public long getOtherAmount() {
        return otherAmount;
    }

    public void setOtherAmount(long otherAmount) {
        this.otherAmount = otherAmount;
    }

    public List<byte[]> getTags() {
        // Null means the tags for the current transType come from Controler.GetTags, so changing
        // transType also changes the default tags; an explicitly set list is returned as is.
        if (tags == null) {
            return Controler.GetTags(transType);
        }
        return tags;
    }

    public void setTags(List<byte[]> tags) {
        this.tags = tags;
    }

    public CommEnum.TRANSTYPE getTransType() {
        return transType;
    }

    public void setTransType(CommEnum.TRANSTYPE transType) {
        // The transaction type feeds the default name, the default tags and the derived EMV type,
        // so setting it changes all three unless they were set explicitly.
        this.transType = transType;
    }

    public CommEnum.EMVEXECTYPE getEmvexectype() {
        return emvexectype;
    }

    public void setEmvexectype(CommEnum.EMVEXECTYPE emvexectype) {
        this.emvexectype = emvexectype;
    }

    public CommEnum.ECASHPERMIT getEcashpermit() {
        return ecashpermit;
    }

    public void setEcashpermit(CommEnum.ECASHPERMIT ecashpermit) {
        this.ecashpermit = ecashpermit;
    }

    public byte isPinInput() {
        return pinInput;
    }

    public void setPinInput(byte pinInput) {
        this.pinInput = pinInput;
    }

    public byte getPinMaxLen() {
        return pinMaxLen;
    }

    public void setPinMaxLen(byte pinMaxLen) {
        this.pinMaxLen = pinMaxLen;
    }

    public byte getPinTimeout() {
        return pinTimeout;
    }

    public void setPinTimeout(byte pinTimeout) {
        this.pinTimeout = pinTimeout;
    }

    public boolean isAllowfallback() {
        return allowfallback;
    }

    public void setAllowfallback(boolean allowfallback) {
        this.allowfallback = allowfallback;
    }

    public void setMessageSend(MessageSend messageSend) {
        // The write order is the message layout; inserting, removing or reordering any write
        // shifts every later field for the receiver.
        messageSend.writeByte(cardmode);
        messageSend.writeByte(cardTimeout);
        // Fixed byte between the card timeout and the transaction name.
        messageSend.writeByte((byte) 0x01);
        messageSend.writeLLString(getTransName());//自定义交易名称
        // A zero amount is sent as an empty string rather than "0".
        messageSend.writeLLString(amount == 0 ? "" : String.valueOf(amount));
        messageSend.writeInt(Controler.s_nManufacturerID);
        // The authorization amount and the other amount are each padded with "0" to 12 characters,
        // converted by Misc.asc2hex, and then 6 bytes of the result are appended.
        messageSend.appendCopy(Misc.asc2hex(Misc.fillstr(String.valueOf(getAuthAmount()), "0", 12, 0), 0, 12, 0), 6);
        messageSend.appendCopy(Misc.asc2hex(Misc.fillstr(String.valueOf(otherAmount), "0", 12, 0), 0, 12, 0), 6);
        byte trans = -1;
        if (getEmvTransactionType() != -1) {
            trans = getEmvTransactionType();
        } else {
            // With no explicit EMV type set, the type is looked up from transType.
            trans = UpayPub.get_emv_trans_type(transType);
        }
        messageSend.writeByte(trans);
        int total = 0;
        // Two passes over getTags(): the first sums the lengths to size the array, and the second
        // copies each tag end to end in list order, with nothing between them.
        for (byte[] tag : getTags()) {
            total += tag.length;
        }
        byte[] data = new byte[total];
        int index = 0;
        for (byte[] tag : getTags()) {
            System.arraycopy(tag, 0, data, index, tag.length);
            index += tag.length;
        }
        messageSend.writeBytes(data);
        messageSend.writeByte(emvexectype.toByte());
        messageSend.writeByte(ecashpermit.toByte());
        // Sent as the ASCII character '1' or '0', not as a 0/1 byte value.
        messageSend.writeByte(forceonline ? (byte) '1' : (byte) '0');
        messageSend.writeByte(pinInput);
        messageSend.writeByte(pinMaxLen);
        messageSend.writeByte(pinTimeout);
        messageSend.writeByte(allowfallback ? (byte) 0x01 : (byte) 0x00);
        // %-6s pads on the right with spaces to at least six characters, so "123" becomes "123
        // "; a longer value is sent whole, not cut.
        messageSend.writeString(String.format("%-6s", lsh));

        messageSend.writeLLString(orderid);
        messageSend.writeByte(requiretype);
        messageSend.writeByte(getTrackEncryptType());
        // The prompt TLV block is written last, after the return-card-number and track-encryption
        // bytes.
        messageSend.writeBytes(makeTlvTip());
    }

    /**
     * 第四行显示：第四行显示文字是0|交易名称、1|交易金额 ，其他类型默认显示0
     *
     * @param content 第四行显示内容
     */
    public void setMposFourthLineContent(String content) {
        // Writes orderid, the same field that setOrderid sets.
        this.orderid = content;
    }

    /**
     * 是否返回卡号
     * @param params 增加返回卡号格式：0|不返回卡号、1|返回卡号明文、2|返回卡号密文(其他类型值暂时返回卡号密文)
     */
    public void setRequireReturnCardNo(byte params) {
        // Writes requiretype, the same field that setRequiretype sets.
        this.requiretype = params;
    }

    /**
     * 刷卡-读卡提示文字
     */
    public String getSwipeCardTip() {
        return swipeCardTip;
    }

    public void setSwipeCardTip(String swipeCardTip) {
        this.swipeCardTip = swipeCardTip;
    }

    /**
     * 插卡-读卡提示文字
     */
    public String getInsertCardTip() {
        return insertCardTip;
    }

    public void setInsertCardTip(String insertCardTip) {
        this.insertCardTip = insertCardTip;
    }

    /**
     * 插卡或非接-读卡提示文字
     */
    public String getInsertTapCardTip() {
        return insertTapCardTip;
    }

    public void setInsertTapCardTip(String insertTapCardTip) {
        this.insertTapCardTip = insertTapCardTip;
    }

    /**
     * 刷卡或插卡或非接-读卡提示文字
     */
    public String getSwipeInsertTapCardTip() {
        return swipeInsertTapCardTip;
    }

    public void setSwipeInsertTapCardTip(String swipeInsertTapCardTip) {
        this.swipeInsertTapCardTip = swipeInsertTapCardTip;
    }

    /**
     * 输入密码-提示文字，第一行
     */
    public String getInputPinLine1Tip() {
        return inputPinLine1Tip;
    }

    public void setInputPinLine1Tip(String inputPinLine1Tip) {
        this.inputPinLine1Tip = inputPinLine1Tip;
    }

    /**
     * 输入密码-提示文字，第二行
     */
    public String getInputPinLine2Tip() {
        return inputPinLine2Tip;
    }

    public void setInputPinLine2Tip(String inputPinLine2Tip) {
        this.inputPinLine2Tip = inputPinLine2Tip;
    }

    /**
     * 输入密码-提示文字，第三行
     */
    public String getInputPinLine3Tip() {
        return inputPinLine3Tip;
    }

    public void setInputPinLine3Tip(String inputPinLine3Tip) {
        this.inputPinLine3Tip = inputPinLine3Tip;
    }

    /**
     * 输入密码-提示文字，第四行
     */
    public String getInputPinLine4Tip() {
        return inputPinLine4Tip;
    }

    public void setInputPinLine4Tip(String inputPinLine4Tip) {
        this.inputPinLine4Tip = inputPinLine4Tip;
    }

    public String getReadCardLine2Tip() {
        return readCardLine2Tip;
    }

    public void setReadCardLine2Tip(String readCardLine2Tip) {
        this.readCardLine2Tip = readCardLine2Tip;
    }

    /**
     * Keys 01 to 05 carry the reading prompts and 0a to 0d the PIN prompts; unset or empty prompts
     * are skipped, and with none set the block is whatever TlvUtil.mapToTlv returns for an empty
     * map.
     */
    private byte[] makeTlvTip(){
        Map<String, String> map = new HashMap<>();
        addMap(map, String.format("%02x", 0x01), getSwipeInsertTapCardTip());
        addMap(map, String.format("%02x", 0x02), getSwipeCardTip());
        addMap(map, String.format("%02x", 0x03), getInsertCardTip());
        addMap(map, String.format("%02x", 0x04), getInsertTapCardTip());
        addMap(map, String.format("%02x", 0x05), getReadCardLine2Tip());
        addMap(map, String.format("%02x", 0x0A), getInputPinLine1Tip());
        addMap(map, String.format("%02x", 0x0B), getInputPinLine2Tip());
        addMap(map, String.format("%02x", 0x0C), getInputPinLine3Tip());
        addMap(map, String.format("%02x", 0x0D), getInputPinLine4Tip());
        String tlvMap = TlvUtil.mapToTlv(map);
        // Logs the full TLV string, prompt text included, at debug level.
        Log.d("ReadCardParam", "tlv:" + tlvMap);
        return Misc.asc2hex(tlvMap);
    }

    private void addMap(Map<String, String> map,String key,String value){
        // Same skip rules as in InputPinParam: a null map, a null or empty value, or a null key
        // adds nothing.
        if (map != null  && value != null) {
            if (value.isEmpty()) {
                return;
            }

            if (key == null) {
                return;
            }

            map.put(key, Misc.hex2asc(value.getBytes()));
        }
    }
}
