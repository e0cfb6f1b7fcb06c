/*
 * Holds the layout for showing one bitmap with two text lines. It stores a display timeout, the
 * bitmap's size, top and left position and raw data, plus a top and left position and raw bytes
 * for each text line. All sizes, offsets and the timeout are signed bytes, so values above 127
 * must be cast in and read back as negative numbers. The defaults are a 48×48 bitmap at offset
 * 0,0, both texts at 0,0, and a timeout of 30.
 */
package com.mf.mpos.pub.param;

public class ShowBitmapParam {

    //显示超时时间
    private byte timeOut = 30;

    //图片显示位图宽度
    private byte bmpWidth = 48;
    //图片显示位图高度
    private byte bmpHeight = 48;
    //图片显示位图top位置
    private byte bmpTopOffset = 0;
    //图片显示位图Left位置
    private byte bmpLeftOffset = 0;
    //图片显示位图传入数据
    private byte[] bmpData;

    //图片显示文字1top位置
    private byte text1TopOffset = 0;
    //图片显示文字1Left位置
    private byte text1LeftOffset = 0;
    //图片显示文字1传入数据
    private byte[] text1Content;

    //图片显示文字2top位置
    private byte text2TopOffset = 0;
    //图片显示文字2Left位置
    private byte text2LeftOffset = 0;
    //图片显示文字2传入数据
    private byte[] text2Content;

    public byte getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(byte timeOut) {
        this.timeOut = timeOut;
    }

    public byte getBmpWidth() {
        return bmpWidth;
    }

    /**
     * Changing the width or height does not resize or re-check bmpData; the caller keeps the two
     * consistent.
     */
    public void setBmpWidth(byte bmpWidth) {
        this.bmpWidth = bmpWidth;
    }

    public byte getBmpHeight() {
        return bmpHeight;
    }

    public void setBmpHeight(byte bmpHeight) {
        this.bmpHeight = bmpHeight;
    }

    public byte[] getBmpData() {
        return bmpData;
    }

    /**
     * Stores the array reference without copying, so later changes by the caller show through; its
     * length is not checked against bmpWidth and bmpHeight.
     */
    public void setBmpData(byte[] bmpData) {
        this.bmpData = bmpData;
    }

    public byte getText1LeftOffset() {
        return text1LeftOffset;
    }

    public void setText1LeftOffset(byte text1LeftOffset) {
        this.text1LeftOffset = text1LeftOffset;
    }

    public byte[] getText1Content() {
        return text1Content;
    }

    /**
     * Text is taken as raw bytes, so the caller chooses the encoding; null is accepted and kept.
     */
    public void setText1Content(byte[] text1Content) {
        this.text1Content = text1Content;
    }

    public byte getText2LeftOffset() {
        return text2LeftOffset;
    }

    public void setText2LeftOffset(byte text2LeftOffset) {
        this.text2LeftOffset = text2LeftOffset;
    }

    public byte[] getText2Content() {
        return text2Content;
    }

    /**
     * Same rules as the first text line: raw bytes, stored by reference, null kept.
     */
    public void setText2Content(byte[] text2Content) {
        this.text2Content = text2Content;
    }

    public byte getBmpTopOffset() {
        return bmpTopOffset;
    }

    public void setBmpTopOffset(byte bmpTopOffset) {
        this.bmpTopOffset = bmpTopOffset;
    }

    public byte getBmpLeftOffset() {
        return bmpLeftOffset;
    }

    /**
     * Offsets are signed bytes like the sizes; a left offset above 127 must be passed as a cast
     * value.
     */
    public void setBmpLeftOffset(byte bmpLeftOffset) {
        this.bmpLeftOffset = bmpLeftOffset;
    }

    public byte getText1TopOffset() {
        return text1TopOffset;
    }

    public void setText1TopOffset(byte text1TopOffset) {
        this.text1TopOffset = text1TopOffset;
    }

    public byte getText2TopOffset() {
        return text2TopOffset;
    }

    public void setText2TopOffset(byte text2TopOffset) {
        this.text2TopOffset = text2TopOffset;
    }
}
