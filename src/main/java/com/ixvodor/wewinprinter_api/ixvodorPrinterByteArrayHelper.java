/*
 * Holds one block of dot data with its size and position on the label. Every field starts at 0 or
 * null and is set through plain accessors that do no checks.
 */
package com.ixvodor.wewinprinter_api;

//一块点阵数据及其在标签上的位置
public class ixvodorPrinterByteArrayHelper {
    //宽度（像素）
    private int width = 0;
    //行数
    private int height = 0;
    //左边距（像素）
    private int left = 0;
    //上边距（行）
    private int top = 0;
    //点阵数据（可为压缩后的数据或XML文本）
    private byte[] byteArray = null;

    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }
    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }
    public int getLeft() { return left; }
    public void setLeft(int left) { this.left = left; }
    public int getTop() { return top; }
    public void setTop(int top) { this.top = top; }
    /**
     * The stored array itself is returned, so changes made by the caller show through.
     */
    public byte[] getByteArray() { return byteArray; }
    public void setByteArray(byte[] byteArray) { this.byteArray = byteArray; }
}
