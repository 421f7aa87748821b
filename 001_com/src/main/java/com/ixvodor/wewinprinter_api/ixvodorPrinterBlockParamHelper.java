/*
 * Holds the drawing settings for one block of a print template: its content kind, position, size,
 * scale, rotation, line width, text styling and text lines, plus an optional bitmap. getPaint
 * turns the text styling into a new Paint and chooses the typeface in this order: the stored
 * Typeface, then the font file path, then the platform default. The object is Serializable, but
 * the bitmap and typeface fields are transient and come back null after deserialization, so
 * getPaint then builds the typeface from the font path.
 */
package com.ixvodor.wewinprinter_api;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.File;
import java.io.Serializable;

 //打印模板块内容绘制信息帮助类
    public class ixvodorPrinterBlockParamHelper implements Serializable {
        // 序列化 ID
        private static final long serialVersionUID = 1L;

        //模板块显示内容类型枚举
        public enum ViewTypeEnum {
            text,    //文本
            image,   //图片
            line,    //横线
            rectangle_line,//矩形边框
        }

       //模板块显示内容类型
        private ViewTypeEnum viewType = ViewTypeEnum.text;
        public ViewTypeEnum getViewType() {
            return viewType;
        }

        public void setViewType(ViewTypeEnum viewType) {
            this.viewType = viewType;
        }

        //模板块显示内容X坐标
        private float left = 0;
        public float getLeft() {
            return left;
        }

        public void setLeft(float left) {
            this.left = left;
        }

        //模板块显示内容Y坐标
        private float top = 0;
        public float getTop() {
            return top;
        }

        public void setTop(float top) {
            this.top = top;
        }

        //模板块显示内容宽度
        private float width = 0;
        public float getWidth() {
            return width;
        }

        public void setWidth(float width) {
            this.width = width;
        }

        //模板块显示内容高度
        private float height = 0;
        public float getHeight() {
            return height;
        }

        public void setHeight(float height) {
            this.height = height;
        }

        //模板块显示内容宽度缩放值
        private float widthScale = 1;
        public float getWidthScale() {
            return widthScale;
        }

        /**
         * Stored as given: 1 means unscaled, and zero or negative values are not rejected.
         */
        public void setWidthScale(float _widthScale) {
            widthScale = _widthScale;
        }

        //模板块显示内容高度缩放值
        private float heightScale = 1;
        public float getHeightScale() {
            return heightScale;
        }

        public void setHeightScale(float _heightScale) {
            heightScale = _heightScale;
        }

        //模板块显示内容旋转角度
        private float rotation = 0;
        public float getRotation() {
            return rotation;
        }
        public void setRotation(float rotation) {
            this.rotation = rotation;
        }

        //模板块显示图片内容
        private transient Bitmap bitmap;
        /**
         * Transient, so a deserialized copy has no bitmap until one is set again.
         */
        public Bitmap getBitmap() {
            return bitmap;
        }
        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        //获取画笔实例
        public Paint getPaint() {
            // Builds a fresh Paint on each call, so changes to the returned paint do not affect
            // this object, and later setting changes need another call.
            Paint paint = new Paint();
            // Stroke width is fixed at 1 here; the lineWidth field is not applied.
            paint.setStrokeWidth(1);
            //设置字体样式
            Typeface TextTypeface;
            try {
                // An explicit typeface wins. Otherwise the file at paintFontPath is loaded if it
                // exists, and failing that the default normal face is used. With the default empty
                // path the file does not exist, so the default face is used.
                if (getPaintTypeface() != null)
                    TextTypeface = getPaintTypeface();
                else {
                    // A null font path makes the File constructor throw NullPointerException,
                    // which the catch below turns into the default face.
                    File tempFile = new File(getPaintFontPath());
                    if (tempFile != null && tempFile.exists())
                        TextTypeface = Typeface.createFromFile(getPaintFontPath());
                    else
                        TextTypeface = (Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                }
            } catch (Exception ex) {
                // Any failure to create a typeface from the file also falls back to the default
                // face.
                TextTypeface = (Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            }
            paint.setTypeface(TextTypeface);
            //获取字体度量接口
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Metrics are read at the paint's initial text size, before setTextSize runs. A chosen
            // face that reports zero descent is replaced by the default face.
            if (fm.descent == 0) {
                TextTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                paint.setTypeface(TextTypeface);
            }
            // Size, bold, underline, strike-through, italic and alignment are then copied from the
            // fields. Italic is drawn as a skew of -0.25, not as an italic face. Text size
            // defaults to 0, so text needs a size set before it can be seen.
            paint.setTypeface(TextTypeface);
            //文字大小
            paint.setTextSize(getPaintTextSize());
            //文字加粗设置
            paint.setFakeBoldText(getPaintTextBold());
            //文字加下划线
            paint.setUnderlineText(getPaintTextUnderLine());
            //文字设置删除线
            paint.setStrikeThruText(getPaintTextDeleteLine());
            //文字倾斜
            if (getPaintTextItalic() == true)
                paint.setTextSkewX(-0.25f);
            else
                paint.setTextSkewX(0);

            //文字对齐方式
            paint.setTextAlign(getPaintTextAlign());

            return paint;
        }

        //线宽
        private float lineWidth = 8;
        /**
         * Default 8; getPaint does not use it.
         */
        public float getLineWidth() {
            return lineWidth;
        }
        public void setLineWidth(float lineWidth) {
            this.lineWidth = lineWidth;
        }

        // 字体文件路径
        private String paintFontPath = "";
        /**
         * Empty by default. A null value sends getPaint to the default face through its catch.
         */
        public String getPaintFontPath() {
            return paintFontPath;
        }
        public void setPaintFontPath(String _paintFontPath) {
            paintFontPath = _paintFontPath;
        }

        //打印字体
        private transient Typeface paintTypeface = null;
        /**
         * Transient: after deserialization this is null and getPaint falls back to paintFontPath.
         */
        public Typeface getPaintTypeface() {
            return paintTypeface;
        }

        public void setPaintTypeface(Typeface typeface) {
            paintTypeface = typeface;
        }

        //打印文字大小
        private float paintTextSize = 0;
        public float getPaintTextSize() {
            return paintTextSize;
        }
        public void setPaintTextSize(float paintTextSize) {
            this.paintTextSize = paintTextSize;
        }

       // 是否需要加粗
        private boolean paintTextBold = false;
        public boolean getPaintTextBold() {
            return paintTextBold;
        }
        public void setPaintTextBold(boolean paintTextBold) {
            this.paintTextBold = paintTextBold;
        }

       // 是否需要倾斜
        private boolean paintTextItalic = false;
        public boolean getPaintTextItalic() {
            return paintTextItalic;
        }
        public void setPaintTextItalic(boolean paintTextItalic) {
            this.paintTextItalic = paintTextItalic;
        }

       // 是否需要增加下划线
        private boolean paintTextUnderLine = false;
        public boolean getPaintTextUnderLine() {
            return paintTextUnderLine;
        }
        public void setPaintTextUnderLine(boolean paintTextUnderLine) {
            this.paintTextUnderLine = paintTextUnderLine;
        }

        // 是否需要增加删除线
        private boolean paintTextDeleteLine = false;
        public boolean getPaintTextDeleteLine() {
            return paintTextDeleteLine;
        }
        public void setPaintTextDeleteLine(boolean paintTextDeleteLine) {
            this.paintTextDeleteLine = paintTextDeleteLine;
        }

        // 字体打印对齐方式
        private Paint.Align paintTextAlign = Paint.Align.LEFT;
        /**
         * LEFT by default. With CENTER or RIGHT, the x passed to Canvas.drawText marks the text's
         * center or right edge instead of its left edge.
         */
        public Paint.Align getPaintTextAlign() {
            return paintTextAlign;
        }
        public void setPaintTextAlign(Paint.Align _paintTextAlign) {
            paintTextAlign = _paintTextAlign;
        }

        //打印内容整体X坐标
        private float contentLeft = 0;
        /**
         * Stored separately from left and top; nothing in this class combines the two.
         */
        public float getContentLeft() {
            return contentLeft;
        }
        public void setContentLeft(float contentLeft) {
            this.contentLeft = contentLeft;
        }

        //打印内容整体Y坐标
        private float contentTop = 0;
        public float getContentTop() {
            return contentTop;
        }
        public void setContentTop(float contentTop) {
            this.contentTop = contentTop;
        }

       // 待打印内容原始文本
        private String[] blockTextParamList = null;
        /**
         * Null by default and returned as stored, not copied, so edits to the returned array
         * change this object.
         */
        public String[] getBlockTextParamList() {
            return blockTextParamList;
        }
        public void setBlockTextParamList(String[] blockTextParamList) {
            this.blockTextParamList = blockTextParamList;
        }
    }
