/*
 * Holds the settings for one block drawn on a label: its kind (text, image, line or rectangle
 * outline), position, size, rotation, image scale, bitmap, text lines and font options. getPaint
 * turns the font options into an Android Paint on demand. Each setter stores its value as given,
 * except setImageScaleMultiple, which ignores values of zero or less. getPaint reads the fields at
 * the moment it is called, so later changes show up only in the next Paint it builds. The Bitmap
 * and Typeface fields are transient, so a deserialized copy has neither, and getPaint then falls
 * back to paintFontPath or the default typeface.
 */
package com.ixvodor.wewinprinter_api;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.File;
import java.io.Serializable;

/**
 * @Desc 图层参数传值中介
 */

public class ixvodorPrinterBlockParamHelper implements Serializable {

    /**
     * Fixed at 1, so stored instances stay readable only while field changes remain
     * serialization-compatible.
     */
    private static final long serialVersionUID = 1L;

    //块类型
    public enum ViewTypeEnum {
        text, image, line, rectangle_line
    }

    /**
     * A block whose type is never set is treated as text.
     */
    private ViewTypeEnum viewType = ViewTypeEnum.text;

    public ViewTypeEnum getViewType(){
        return viewType;
    }

    public void setViewType(ViewTypeEnum viewType) {
        this.viewType = viewType;
    }

    //基本参数：位置、大小、旋转角度、图片内容
    private float left = 0;

    public float getLeft() {
        return this.left;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    private float top = 0;

    public float getTop() {
        return this.top;
    }

    public void setTop(float top) {
        this.top = top;
    }

    private float width = 0;

    public float getWidth() {
        return this.width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    private float height = 0;

    public float getHeight() {
        return this.height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    /**
     * Starts at 1, and the setter rejects non-positive values, so this factor is always greater
     * than zero.
     */
    private float imageScaleMultiple = 1;

    public void setImageScaleMultiple(float imageScaleMultiple) {
        // For example, setImageScaleMultiple(0) or setImageScaleMultiple(-2) returns early and
        // keeps the previous factor instead of storing a zero or negative scale.
        if (imageScaleMultiple <= 0) {
            return;
        }
        this.imageScaleMultiple = imageScaleMultiple;
    }

    public float getImageScaleMultiple() {
        return this.imageScaleMultiple;
    }

    private float rotation = 0;

    public float getRotation() {
        return this.rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /**
     * Transient, so this field is null after deserialization; callers must set the bitmap again.
     */
    private transient Bitmap bitmap = null;

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    //画笔参数相关
    public Paint getPaint() {
        // A new Paint is built on every call, so callers can change the returned object without
        // affecting this block. The stroke width is always 1 and does not depend on lineWidth.
        Paint paint = new Paint();
        paint.setStrokeWidth(1);

        Typeface TextTypeface;
        try {
            // The typeface is chosen in this order: an explicitly set Typeface first, then the
            // font file at paintFontPath, then the platform default.
            if (getPaintTypeface() != null) {
                TextTypeface = getPaintTypeface();
            } else {
                // A path that names no existing file falls back to the default typeface instead of
                // reaching createFromFile.
                File tempFile = new File(getPaintFontPath());
                if (tempFile == null || !tempFile.exists()) {
                    TextTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                } else {
                    TextTypeface = Typeface.createFromFile(getPaintFontPath());
                }
            }
        } catch (Exception e) {
            // Any failure leads here and gives the default typeface. For example, a null path
            // makes new File throw NullPointerException, and an unreadable font file makes
            // createFromFile throw.
            TextTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        }
        paint.setTypeface(TextTypeface);
        // The metrics are read before setTextSize, at the Paint's default size, and are used only
        // to test for a zero descent.
        Paint.FontMetrics fm = paint.getFontMetrics();
        //防止有些字体不是标准字体，造成下标符号或其它非字符数字，不显示
        if (fm.descent == 0) {
            TextTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            paint.setTypeface(TextTypeface);
        }
        paint.setTypeface(TextTypeface);

        // The text size is 0 unless it has been set, so a block that never sets it gets a Paint
        // with zero text size.
        paint.setTextSize(getPaintTextSize());
        paint.setFakeBoldText(getPaintTextBold());
        paint.setUnderlineText(getPaintTextUnderLine());
        paint.setStrikeThruText(getPaintTextDeleteLine());
        if (getPaintTextItalic()) {
            // A negative skew slants glyphs to the right, which gives a synthetic italic.
            paint.setTextSkewX(-0.25f);//倾斜角度
        } else {
            paint.setTextSkewX(0);//倾斜角度
        }
        paint.setTextAlign(getPaintTextAlign());
        paint.setTextScaleX(getPaintTextScaleX());
        return paint;
    }

    /**
     * Defaults to 8. getPaint does not read it.
     */
    private float lineWidth = 8;

    public float getLineWidth() {
        return this.lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    /**
     * Read only when paintTypeface is null.
     */
    private String paintFontPath = "";

    public String getPaintFontPath() {
        return this.paintFontPath;
    }

    public void setPaintFontPath(String _paintFontPath) {
        this.paintFontPath = _paintFontPath;
    }

    /**
     * Transient, so it is lost on serialization; after that the font path or the default typeface
     * is used.
     */
    private transient Typeface paintTypeface = null;

    public Typeface getPaintTypeface() {
        return this.paintTypeface;
    }

    public void setPaintTypeface(Typeface typeface) {
        this.paintTypeface = typeface;
    }

    private float paintTextSize = 0;

    public float getPaintTextSize() {
        return this.paintTextSize;
    }

    public void setPaintTextSize(float paintTextSize) {
        this.paintTextSize = paintTextSize;
    }

    /**
     * A value of 1.0 leaves glyphs unstretched; 0.5 would draw them at half their normal width.
     */
    private float paintTextScaleX = 1.0f;

    public float getPaintTextScaleX() {
        return this.paintTextScaleX;
    }

    public void setPaintTextScaleX(float paintTextScaleX) {
        this.paintTextScaleX = paintTextScaleX;
    }

    private boolean paintTextBold = false;

    public boolean getPaintTextBold() {
        return this.paintTextBold;
    }

    public void setPaintTextBold(boolean paintTextBold) {
        this.paintTextBold = paintTextBold;
    }

    private boolean paintTextItalic = false;

    public boolean getPaintTextItalic() {
        return this.paintTextItalic;
    }

    public void setPaintTextItalic(boolean paintTextItalic) {
        this.paintTextItalic = paintTextItalic;
    }

    private boolean paintTextUnderLine = false;

    public boolean getPaintTextUnderLine() {
        return this.paintTextUnderLine;
    }

    public void setPaintTextUnderLine(boolean paintTextUnderLine) {
        this.paintTextUnderLine = paintTextUnderLine;
    }

    private boolean paintTextDeleteLine = false;

    public boolean getPaintTextDeleteLine() {
        return this.paintTextDeleteLine;
    }

    public void setPaintTextDeleteLine(boolean paintTextDeleteLine) {
        this.paintTextDeleteLine = paintTextDeleteLine;
    }

    private Paint.Align paintTextAlign = Paint.Align.LEFT;

    public Paint.Align getPaintTextAlign() {
        return this.paintTextAlign;
    }

    public void setPaintTextAlign(Paint.Align _paintTextAlign) {
        this.paintTextAlign = _paintTextAlign;
    }

    //文字相关内容
    private String[] blockTextParamList = null;

    /**
     * Null until it is set. The setter stores the array reference it is given, so later changes to
     * that array are visible here.
     */
    public String[] getBlockTextParamList() {
        return blockTextParamList;
    }

    public void setBlockTextParamList(String[] blockTextParamList) {
        this.blockTextParamList = blockTextParamList;
    }

    /**
     * Stored for callers to read; getPaint does not use it.
     */
    private boolean isVerticalText = false;

    public boolean isVerticalText() {
        return isVerticalText;
    }

    public void setVerticalText(boolean verticalText) {
        isVerticalText = verticalText;
    }

}
