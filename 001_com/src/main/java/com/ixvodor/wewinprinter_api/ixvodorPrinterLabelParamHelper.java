/*
 * Carries one label's print settings: a font scale factor, an ordered list of block parameters and
 * an RFID string. The object is Serializable, so it can be passed whole, and setBlockParam appends
 * blocks to a list that starts empty.
 */
package com.ixvodor.wewinprinter_api;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 标签参数类
 * 功能：传递标签参数对象
 */
public class ixvodorPrinterLabelParamHelper implements Serializable {
    private static final long serialVersionUID = 1L;

    private float scaleMultiple = 1f;//字体缩放倍数

    public void setScaleMultiple(float scaleMultiple) {
        // Zero or negative factors are ignored, so the scale keeps its last positive value, which
        // starts at 1.
        if (scaleMultiple <= 0) {
            return;
        }
        this.scaleMultiple = scaleMultiple;
    }

    public float getScaleMultiple() {
        return scaleMultiple;
    }

    /**
     * 块列表参数对象，用于传递生成指令码
     */
    private ArrayList<ixvodorPrinterBlockParamHelper> blockParamList = new ArrayList<>();

    /**
     * 设置添加当前文本块参数
     *
     * @param blockParam 文本块参数对象
     */
    public void setBlockParam(ixvodorPrinterBlockParamHelper blockParam) {
        // Appends rather than replaces: each call adds one more block in call order, and ArrayList
        // keeps a null argument as an entry.
        blockParamList.add(blockParam);
    }

    /**
     * 获取文本块参数列表
     *
     * @return 已添加的文本块参数列表
     */
    public ArrayList<ixvodorPrinterBlockParamHelper> getBlockParamList() {
        return blockParamList;
    }

    /**
     * RFID写入标签内容字符串
     */
    private String rfidString = "";

    /**
     * 获取RFID写入打印标签字符串
     *
     * @return 标签RFID写入字符串
     */
    public String getRfidString() {
        return rfidString;
    }

    /**
     * 设置RFID写入标签的字符串
     *
     * @param _rfidString RFID写入字符串
     */
    public void setRfidString(String _rfidString) {
        rfidString = _rfidString;
    }
}
