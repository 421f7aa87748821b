/*
 * Describes one whole label for printing: horizontal and vertical resolution, width and height,
 * the ordered list of blocks to draw, RFID data with its storage bank and byte width, and an
 * optional background bitmap. setBlockParam appends blocks, and getBlockParamList returns the live
 * list, so editing that list changes this label. setBackground keeps its own mutable ARGB_8888
 * copy of the bitmap it is given and recycles the copy it held before. The background is transient
 * and is null after deserialization.
 */
package com.ixvodor.wewinprinter_api;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * @Desc 标签参数传值中介
 */

public class ixvodorPrinterLabelParamHelper implements Serializable {

    private static final long serialVersionUID = 1L;

    //横向与纵向dpi参考枚举：ixvodorPrinterOperateAPI.PrinterDPI
    private ixvodorPrinterOperateAPI.PrinterDPI horizontalDPI = ixvodorPrinterOperateAPI.PrinterDPI.DPI_203;//标签的横向分辨率

    public ixvodorPrinterOperateAPI.PrinterDPI getHorizontalDPI() {
        return horizontalDPI;
    }

    public void setHorizontalDPI(ixvodorPrinterOperateAPI.PrinterDPI horizontalDPI) {
        this.horizontalDPI = horizontalDPI;
    }

    private ixvodorPrinterOperateAPI.PrinterDPI verticalDPI = ixvodorPrinterOperateAPI.PrinterDPI.DPI_203;//标签的纵向分辨率

    public ixvodorPrinterOperateAPI.PrinterDPI getVerticalDPI() {
        return verticalDPI;
    }

    public void setVerticalDPI(ixvodorPrinterOperateAPI.PrinterDPI verticalDPI) {
        this.verticalDPI = verticalDPI;
    }

    /**
     * Starts at 0 and is stored as given with no range check; the height below works the same way.
     */
    private int labelWidth = 0;//标签的宽度

    public int getLabelWidth() {
        return labelWidth;
    }

    public void setLabelWidth(int labelWidth) {
        this.labelWidth = labelWidth;
    }

    private int labelHeight = 0;//标签的高度

    public int getLabelHeight() {
        return labelHeight;
    }

    public void setLabelHeight(int labelHeight) {
        this.labelHeight = labelHeight;
    }

    //标签的图层参数列表
    private ArrayList<ixvodorPrinterBlockParamHelper> blockParamList = new ArrayList<>();

    /**
     * Each call appends to the list and never replaces an entry. Passing the same block twice adds
     * it twice, and a null argument is stored as a null element.
     */
    public void setBlockParam(ixvodorPrinterBlockParamHelper blockParam) {
        blockParamList.add(blockParam);
    }

    /**
     * Returns the backing list itself, not a copy.
     */
    public ArrayList<ixvodorPrinterBlockParamHelper> getBlockParamList() {
        return blockParamList;
    }

    //RFID相关设置
    private String rfidString = "";

    /**
     * Empty unless it has been set.
     */
    public String getRfidString() {
        return rfidString;
    }

    public void setRfidString(String _rfidString) {
        this.rfidString = _rfidString;
    }

    /**
     * The default bank is epc, with single-byte storage set just below.
     */
    private ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation = ixvodorPrinterOperateAPI.RFIDStorageLocation.epc;

    public ixvodorPrinterOperateAPI.RFIDStorageLocation getRFIDStorageLocation() {
        return rfidStorageLocation;
    }

    public void setRFIDStorageLocation(ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation) {
        this.rfidStorageLocation = rfidStorageLocation;
    }

    private ixvodorPrinterOperateAPI.RFIDStorageByteType rfidStorageByteType = ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte;

    public ixvodorPrinterOperateAPI.RFIDStorageByteType getRFIDStorageByteType() {
        return rfidStorageByteType;
    }

    public void setRFIDStorageByteType(ixvodorPrinterOperateAPI.RFIDStorageByteType rfidStorageByteType) {
        this.rfidStorageByteType = rfidStorageByteType;
    }

    private transient Bitmap background = null;

    public Bitmap getBackground() {
        return background;
    }

    public void setBackground(Bitmap _background) {
        //回收现bitmap
        if (this.background != null && !this.background.isRecycled()) {
            // The stored background is always a copy made by this setter, or null, so recycling
            // frees only this object's bitmap. A Bitmap obtained earlier from getBackground
            // becomes unusable after this call. The new value is copied as a mutable ARGB_8888
            // bitmap, so the caller keeps ownership of the bitmap it passed in, and passing null
            // clears the background.
            this.background.recycle();
        }
        //重新配置bitmap
        this.background = _background == null ? null : _background.copy(Bitmap.Config.ARGB_8888, true);
    }

}
