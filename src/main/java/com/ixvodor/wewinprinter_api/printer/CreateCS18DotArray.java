/*
 * Renders a label template (an optional background plus text, line, outline and image blocks) into
 * one bitmap turned to the print direction, then turns that bitmap into LZO-compressed 1-bit
 * strips for the printer. Each block is drawn on its own bitmap with the horizontal and vertical
 * scales, then rotated by its own angle. The block is clipped to the label through
 * getNewBlockRect, rotated by the label direction and pasted at a corner that depends on that
 * direction. The finished label is centred on a canvas as wide as the print head
 * (printerOneLineBytes × 8 dots) and cut into strips of at most 4096 packed bytes. The static
 * verticalScale is overwritten by every call. The template's background bitmap is recycled and
 * cleared from labelParam at the end.
 */
package com.ixvodor.wewinprinter_api.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

import com.ixvodor.wewinprinter_api.ixvodorPrinterBlockParamHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterLabelParamHelper;

import java.util.ArrayList;

import org.zenlavex.common.LZOUtil;

/**
 * 将模板内容绘制成位图，并生成CS18使用的LZO压缩点阵块
 */
public class CreateCS18DotArray {

    /**
     * Volatile together with the double check inside the lock makes other threads see a fully
     * built instance, and lets later calls skip the lock.
     */
    private static volatile CreateCS18DotArray instance;
    public static CreateCS18DotArray getInstance() {//getInstance单例
        if (instance == null) {
            synchronized (CreateCS18DotArray.class) {
                if (instance == null) {
                    instance = new CreateCS18DotArray();
                }
            }
        }
        return instance;
    }
    //纵向缩放比例，默认1.4778326，每次生成点阵时更新为传入值
    public static float verticalScale=1.4778326f;

    /**
     * 生成点阵，不含二次排版（不考虑打印速度和打印纸长度）
     * @param labelParam 模板列表
     * @param labelWidth 模板宽（不超过纸张宽）
     * @param labelHeight 模板高（不超过纸张高）
     * @param labelDirect 打印方向，位图旋转labelDirect×90度
     * @param horizontalScale 横向缩放比例
     * @param verticalScale 纵向缩放比例
     * @param printerOneLineBytes 打印机每行字节数
     * @return 压缩后的点阵块列表，异常时返回null
     */
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromPixelsForCS18(
            ixvodorPrinterLabelParamHelper labelParam,int labelWidth,int labelHeight,int labelDirect,
            float horizontalScale,float verticalScale, int printerOneLineBytes){
        try {
            // Inside this method the parameter shadows the field, so every later use reads the
            // parameter; this line only stores the value in the static field.
            CreateCS18DotArray.verticalScale = verticalScale;
            ArrayList<ixvodorPrinterByteArrayHelper> printGetBack=new ArrayList<ixvodorPrinterByteArrayHelper>();
            // Only one bitmap, the finished page, is ever added, so the slicing loop below runs
            // once.
            ArrayList<Bitmap> imgList=new ArrayList<Bitmap>();//存储要打印的图片
            //最大值
            int printerMaxWidth = printerOneLineBytes * 8;
            //模板宽高按方向缩放，并将打印方向上的宽度补齐为8的倍数
            int printerMaxHeight;
            // Directions 1 and 3 turn the label by 90 or 270 degrees, so the template width lies
            // along the paper feed and is scaled vertically, while the template height becomes the
            // printed row and is scaled horizontally.
            if (labelDirect == 1 || labelDirect == 3) {
                //横向与纵向交换
                labelWidth = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * verticalScale);
                labelHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * horizontalScale);
                // This rounds the printed row width up to a multiple of 8. A value that is already
                // a multiple of 8 stays as it is: 96 stays 96 and 100 becomes 104.
                labelHeight += (8 - labelHeight % 8) % 8;
                //最大值
                printerMaxHeight = labelWidth;
            } else {
                // Upright directions 0 and 2 keep the axes, and the row width is padded to whole
                // bytes, for example 203 becomes 208.
                labelWidth = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * horizontalScale);
                labelHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * verticalScale);
                labelWidth += (8 - labelWidth % 8) % 8;
                //最大值
                printerMaxHeight = labelHeight;
            }
            // Holds each block after it is clipped and turned to the print direction, just before
            // it is pasted onto the label.
            Bitmap print_bitmap;
            //如果有模板背景，取背景图并根据方向调整
            PaintFlagsDrawFilter pfdFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
            Bitmap labelBitmap;
            if (labelParam.getBackground() != null) {
                // The background is stretched to the scaled label size without keeping its aspect
                // ratio.
                labelBitmap = Bitmap.createScaledBitmap(labelParam.getBackground(), labelWidth, labelHeight, true);
            } else {
                labelBitmap = Bitmap.createBitmap(labelWidth, labelHeight, Bitmap.Config.ARGB_8888);
            }
            //根据打印方向调整位图
            Matrix labelMatrix = new Matrix();
            // Rotating about the centre by 90 or 270 degrees swaps the bitmap's width and height,
            // so labelBitmap ends up in printer orientation, with the padded multiple-of-8 side as
            // its width.
            labelMatrix.setRotate(labelDirect * 90, labelBitmap.getWidth() / 2, labelBitmap.getHeight() / 2);
            labelBitmap = Bitmap.createBitmap(labelBitmap, 0, 0, labelBitmap.getWidth(), labelBitmap.getHeight(), labelMatrix, true);
            Canvas labelCanvas = new Canvas(labelBitmap);
            // Without a background the label is filled opaque white; drawColor with TRANSPARENT
            // blends over the background and leaves its pixels as they are.
            if (labelParam.getBackground() == null) {
                labelCanvas.drawColor(Color.WHITE);
            } else {
                labelCanvas.drawColor(Color.TRANSPARENT);
            }
            labelCanvas.setDrawFilter(pfdFilter);
            // Each block is rendered in template coordinates, scaled and clipped, then pasted into
            // the already rotated labelBitmap.
            for (int i = 0; i < labelParam.getBlockParamList().size(); i++) {
                ixvodorPrinterBlockParamHelper blockParam = labelParam.getBlockParamList().get(i);
                //基础控件创建
                Paint mPaint = blockParam.getPaint();
                // Normalises the rotation into 0 to 359, for example -90 becomes 270 and 450
                // becomes 90.
                float degree = (blockParam.getRotation() % 360 + 360) % 360;
                float width = blockParam.getWidth();
                float height = blockParam.getHeight();
                float left = blockParam.getLeft();
                float top = blockParam.getTop();
                //计算文本按设置的父控件宽展开后是否比父控件大（可能旋转了），若是，则获取最大范围宽
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    // A text block with no lines is skipped. Otherwise its width grows to the
                    // widest measured line, so no line is cut off when the block bitmap is
                    // created.
                    String[] tempStringList = blockParam.getBlockTextParamList();
                    if (tempStringList == null) {
                        continue;
                    }
                    for (String tempText : tempStringList) {
                        width = Math.max(width, ixvodorPrinterManager.getPaintMeasureTextSize(tempText, blockParam.isVerticalText(), mPaint)[0]);
                    }
                }
                //转int
                int blockWidth = ixvodorPrinterManager.getInstance().MathFloat(width);
                int blockHeight = ixvodorPrinterManager.getInstance().MathFloat(height);
                // The unscaled sizes are kept because the block canvas is scaled later, so drawing
                // code works in template units.
                int blockInitialWidth = blockWidth;
                int blockInitialHeight = blockHeight;
                int blockLeft = ixvodorPrinterManager.getInstance().MathFloat(left);
                int blockTop = ixvodorPrinterManager.getInstance().MathFloat(top);
                int point_x, point_y;//线条临时变量
                //按打印方向缩放块位置
                if (labelDirect == 1 || labelDirect == 3) {
                    blockLeft = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * verticalScale);
                    blockTop = ixvodorPrinterManager.getInstance().MathFloat(blockTop * horizontalScale);
                } else {
                    blockLeft = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * horizontalScale);
                    blockTop = ixvodorPrinterManager.getInstance().MathFloat(blockTop * verticalScale);
                }
                //转依附计算后的实际大小，供绘制大小
                if ((labelDirect * 90 + degree) % 360 == 90 || (labelDirect * 90 + degree) % 360 == 270) {
                    blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * verticalScale);
                    blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * horizontalScale);
                } else {
                    blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * horizontalScale);
                    blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * verticalScale);
                }
                // Blocks with zero or negative scaled size are skipped completely.
                if (blockWidth > 0 && blockHeight > 0) {
                    Bitmap temp_print_bitmap = Bitmap.createBitmap(blockWidth, blockHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(temp_print_bitmap);
                    canvas.drawColor(Color.TRANSPARENT);
                    //总旋转角为90、270度时，横纵缩放比例互换
                    if ((labelDirect * 90 + degree) % 360 == 90 || (labelDirect * 90 + degree) % 360 == 270) {
                        // This scale makes drawing in unscaled block units fill the scaled bitmap
                        // exactly.
                        canvas.scale(verticalScale, horizontalScale);
                    } else {
                        canvas.scale(horizontalScale, verticalScale);
                    }
                    // Text gets no filter and, below, no anti-aliasing or dither, so glyph edges
                    // stay hard for the 1-bit conversion.
                    if (blockParam.getViewType() != ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                        canvas.setDrawFilter(pfdFilter);
                    }

                    if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                        try {
                            if (blockParam.getBlockTextParamList() == null) {
                                continue;
                            }
                            mPaint.setAntiAlias(false);//无抗锯齿
                            mPaint.setDither(false);//无抖动
                            Paint.FontMetrics fm = mPaint.getFontMetrics();
                            // The line count is the block height divided by the measured height of
                            // the first line, rounded, then clamped to between 1 and the number of
                            // lines. Height 60 with 20 per line gives 3, which drops to 2 if only
                            // two lines exist.
                            int totalLine = Math.round(blockInitialHeight / ixvodorPrinterManager.getPaintMeasureTextSize(blockParam.getBlockTextParamList()[0],
                                    blockParam.isVerticalText(), mPaint)[1]);
                            if (totalLine < 1) {//行数最低为1
                                totalLine = 1;
                            }
                            if (totalLine > blockParam.getBlockTextParamList().length) {
                                totalLine = blockParam.getBlockTextParamList().length;
                            }
                            // Each line gets an equal slot. The baseline centres the glyphs in it:
                            // slot 20, ascent -15 and descent 4 give 10 + 5.5 = 15.5. The halving
                            // of the slot height uses integer division.
                            Rect targetRect = new Rect(0, 0, blockInitialWidth, blockInitialHeight / totalLine);
                            float baseline = targetRect.height() / 2 - (fm.ascent + fm.descent) / 2;
                            float contentLeft = 0;
                            float contentTop = 0;
                            // contentTop moves down by one slot after every line, including lines
                            // that are null and skipped.
                            for (int x = 0; x < totalLine; x++) {
                                String tempText = blockParam.getBlockTextParamList()[x];
                                if (tempText == null) {
                                    continue;
                                }
                                //绘制文字，垂直文本逐字旋转绘制
                                if (blockParam.isVerticalText()) {//需要垂直绘制
                                    // For vertical text, a non-left alignment is emulated. The
                                    // paint is set to LEFT and the text is shifted by dy: block
                                    // width 100 and text 60 give dy 20 when centred and 40 when
                                    // right-aligned.
                                    float dy = 0;
                                    Paint.Align tempTextAlign = blockParam.getPaintTextAlign();//记录原对齐模式
                                    if (tempTextAlign != Paint.Align.LEFT) {
                                        mPaint.setTextAlign(Paint.Align.LEFT);
                                        if (tempTextAlign == Paint.Align.CENTER) {
                                            dy = (blockInitialWidth - ixvodorPrinterManager.getPaintMeasureTextSize(tempText, blockParam.isVerticalText(), mPaint)[0]) / 2;
                                        } else {
                                            dy = blockInitialWidth - ixvodorPrinterManager.getPaintMeasureTextSize(tempText, blockParam.isVerticalText(), mPaint)[0];
                                        }
                                    }
                                    // The canvas is rotated -90 degrees and shifted back by one
                                    // slot. Each character is then drawn on its own and advanced
                                    // by its measured size, so the characters run along the
                                    // rotated axis.
                                    canvas.save();
                                    canvas.rotate(-90, contentLeft, contentTop);
                                    canvas.translate(-targetRect.height(), dy);
                                    float letterWidth = 0;
                                    for (int ii = 0; ii < tempText.length(); ii++) {
                                        char letterChar = tempText.charAt(ii);
                                        float[] fontSize = ixvodorPrinterManager.getPaintMeasureFontSize(letterChar, blockParam.isVerticalText(), mPaint);
                                        // The baseline is recomputed from each character's own
                                        // measured size, so every glyph is centred in its own
                                        // cell.
                                        baseline = fontSize[0] / 2 - (fm.ascent + fm.descent) / 2;
                                        String letterStr = String.valueOf(letterChar);
                                        canvas.drawText(letterStr, contentLeft, contentTop + letterWidth + baseline, mPaint);
                                        letterWidth += fontSize[0];
                                    }
                                    canvas.restore();
                                    // The paint comes from the block and is reused, so its
                                    // original alignment is restored after the vertical drawing.
                                    mPaint.setTextAlign(tempTextAlign);
                                } else {
                                    // Slanted text leans by the slot height times the tangent of
                                    // the skew. Slot 20 and skew -0.25 give about 5.1 px, which is
                                    // subtracted from right-aligned and half-subtracted from
                                    // centred positions.
                                    float italicOffset = 0;
                                    if (mPaint.getTextSkewX() != 0) {
                                        italicOffset = targetRect.height() * (float)Math.tan(Math.abs(mPaint.getTextSkewX()));
                                    }
                                    //斜体字按倾斜偏移修正对齐位置
                                    switch (blockParam.getPaintTextAlign()) {
                                        case LEFT:
                                            break;
                                        case RIGHT:
                                            // With RIGHT or CENTER alignment the paint aligns on
                                            // x, so x is the right edge or the middle of the
                                            // block; LEFT keeps x at 0.
                                            contentLeft = blockInitialWidth - italicOffset;
                                            break;
                                        case CENTER:
                                            contentLeft = (blockInitialWidth / 2) - italicOffset / 2;
                                            break;
                                        default:
                                            break;
                                    }
                                    canvas.drawText(tempText, contentLeft, contentTop + baseline, mPaint);
                                }
                                contentTop += targetRect.height();
                            }
                        } catch (Exception ex) {
                            // If text drawing fails, the block is still rotated and pasted with
                            // whatever was drawn before the exception.
                            System.out.println("重写文本至图片异常，原因：" + ex.toString());
                        }
                    }
                    // Any block type whose enum name ends in "line" is handled here.
                    // rectangle_line gets a closed outline and every other such type gets one
                    // horizontal line.
                    if (blockParam.getViewType().toString().endsWith("line")) {
                        try {
                            Paint linePaint = new Paint();
                            linePaint.setStrokeWidth(blockParam.getLineWidth());
                            linePaint.setAntiAlias(true);
                            linePaint.setStyle(Paint.Style.STROKE);
                            // A stroke is centred on its path, so moving the path down by half the
                            // stroke width keeps the whole stroke inside the bitmap. A width of 4
                            // puts the path at y 2 and covers rows 0 to 4.
                            float offsetLength = blockParam.getLineWidth() / 2f;
                            float contentLeft = 0, contentTop = offsetLength;
                            Path mPath = new Path();
                            if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line) {
                                // With width 100, height 50 and line width 4, the outline runs
                                // through about (0,2), (98,2), (98,48), (2,48) and back to (2,2).
                                point_x = ixvodorPrinterManager.getInstance().MathFloat(contentLeft + width - offsetLength);
                                point_y = ixvodorPrinterManager.getInstance().MathFloat(contentTop + height - offsetLength * 2);
                                mPath.moveTo(contentLeft, contentTop);
                                mPath.lineTo(point_x, contentTop);
                                mPath.lineTo(point_x, point_y);
                                mPath.lineTo(contentLeft + offsetLength, point_y);
                                mPath.lineTo(contentLeft + offsetLength, contentTop);
                            } else {
                                mPath.moveTo(contentLeft, contentTop);
                                // A plain line runs along the top of the block across its full
                                // unscaled width.
                                mPath.lineTo(contentLeft + blockInitialWidth, contentTop);
                            }
                            canvas.drawPath(mPath, linePaint);
                        } catch (Exception ex) {
                            System.out.println("重绘线、线框至图片异常，原因：" + ex.toString());
                        }
                    }
                    // The image is copied to a mutable ARGB bitmap, shrunk by
                    // getImageScaleMultiple and centred. A 300×150 image with multiple 3 in a
                    // 100×80 block is drawn at 100×50 with offsets 0 and 15.
                    if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image) {
                        Paint imgPaint = new Paint();
                        imgPaint.setStrokeWidth(1);
                        imgPaint.setAntiAlias(true);
                        imgPaint.setStyle(Paint.Style.FILL);
                        if (blockParam.getBitmap() == null) {
                            continue;
                        }
                        Bitmap show_Img;
                        show_Img = blockParam.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                        if (show_Img == null) {
                            continue;
                        }
                        boolean drawImageSuccess = true;
                        try {
                            Matrix matrix = new Matrix();
                            matrix.postScale(1f / blockParam.getImageScaleMultiple(), 1f / blockParam.getImageScaleMultiple());
                            float bitmapMoveX = (blockInitialWidth - show_Img.getWidth() / blockParam.getImageScaleMultiple()) / 2f;
                            float bitmapMoveY = (blockInitialHeight - show_Img.getHeight() / blockParam.getImageScaleMultiple()) / 2f;
                            matrix.postTranslate(bitmapMoveX, bitmapMoveY);
                            //缩放后居中绘制
                            canvas.drawBitmap(show_Img, matrix, imgPaint);
                            matrix.postTranslate(-bitmapMoveX, -bitmapMoveY);
                        } catch (Exception ex) {
                            System.out.println("重写图像至图片异常，原因：" + ex.toString());
                            drawImageSuccess = false;
                        } finally {
                            // Only the copy is recycled; the block's own bitmap is left untouched.
                            // If drawing failed the block is skipped and not pasted.
                            if (!show_Img.isRecycled()) {
                                show_Img.recycle();
                            }
                            show_Img = null;
                        }
                        if (!drawImageSuccess) {
                            continue;
                        }
                    }

                    //旋转块位图
                    Matrix m1 = new Matrix();
                    // Rotating by an angle that is not a multiple of 90 gives a larger bitmap that
                    // bounds the turned content.
                    m1.setRotate(degree, temp_print_bitmap.getWidth() / 2, temp_print_bitmap.getHeight() / 2);
                    temp_print_bitmap = Bitmap.createBitmap(temp_print_bitmap, 0, 0, temp_print_bitmap.getWidth(),
                            temp_print_bitmap.getHeight(), m1, true);
                    // The block is clipped against the scaled label rectangle in template
                    // coordinates. A block at (350,200)-(450,260) on a 400×240 label keeps
                    // (350,200)-(400,240).
                    Rect newBlockRect = getNewBlockRect(new Rect(0, 0, labelWidth, labelHeight), new Rect(blockLeft, blockTop,
                            blockLeft + temp_print_bitmap.getWidth(), blockTop + temp_print_bitmap.getHeight()));
                    //重绘到标签上
                    if (newBlockRect.isEmpty()) {
                        // Blocks that lie entirely outside the label are discarded.
                        if (!temp_print_bitmap.isRecycled()) {
                            temp_print_bitmap.recycle();
                        }
                        temp_print_bitmap = null;
                    } else {
                        // The crop starts where the visible part begins, so a block at left -10
                        // keeps its pixels from column 10 onward.
                        print_bitmap = Bitmap.createBitmap(temp_print_bitmap, newBlockRect.left - blockLeft,
                                newBlockRect.top - blockTop, newBlockRect.width(), newBlockRect.height(), null, true);
                        if (temp_print_bitmap != null && !temp_print_bitmap.isRecycled()) {
                            temp_print_bitmap.recycle();
                            temp_print_bitmap = null;
                        }
                        Matrix m2 = new Matrix();
                        // Each visible part is turned by the same label rotation as labelBitmap,
                        // so both share one orientation.
                        m2.setRotate(90 * labelDirect, print_bitmap.getWidth() / 2, print_bitmap.getHeight() / 2);
                        print_bitmap = Bitmap.createBitmap(print_bitmap, 0, 0, print_bitmap.getWidth(), print_bitmap.getHeight(), m2, true);
                        //图片块在4种打印方向下的左上角定位值
                        int[] xy1 = new int[]{blockLeft < 0 ? 0 : blockLeft, blockTop < 0 ? 0 : blockTop};
                        int[] xy2 = new int[]{blockTop < 0 ? 0 : blockTop, labelWidth - (blockLeft < 0 ? 0 : blockLeft) - newBlockRect.width()};
                        int[] xy3 = new int[]{labelWidth - (blockLeft < 0 ? 0 : blockLeft) - newBlockRect.width(), labelHeight -
                                (blockTop < 0 ? 0 : blockTop) - newBlockRect.height()};
                        int[] xy4 = new int[]{labelHeight - (blockTop < 0 ? 0 : blockTop) - newBlockRect.height(),
                                blockLeft < 0 ? 0 : blockLeft};
                        Point point = new Point(0, 0);
                        // Direction 1 maps (x, y) to (labelHeight - top - height, left), which is
                        // the corner a clockwise quarter turn gives in Android's y-down
                        // coordinates.
                        switch (labelDirect) {
                            case 1:
                                point.x = xy4[0];
                                point.y = xy4[1];
                                break;
                            case 2:
                                point.x = xy3[0];
                                point.y = xy3[1];
                                break;
                            case 3:
                                point.x = xy2[0];
                                point.y = xy2[1];
                                break;
                            default:
                                point.x = xy1[0];
                                point.y = xy1[1];
                                break;
                        }
                        if (point.x < 0) {
                            point.x = 0;
                        }
                        if (point.y < 0) {
                            point.y = 0;
                        }
                        labelCanvas.drawBitmap(print_bitmap, point.x, point.y, null);
                        // Each pasted block is passed to saveDebugImage with a 1-based name such
                        // as block_1.
                        ixvodorPrinterManager.getInstance().saveDebugImage(print_bitmap, "block_" + (i + 1));
                        if (!print_bitmap.isRecycled()) {
                            print_bitmap.recycle();
                            print_bitmap = null;
                        }
                    }
                }
            }
            //位图在模板上完成，再居中绘制到打印纸宽度上（超出时裁掉两侧）
            Bitmap printLabelBitmap = Bitmap.createBitmap(printerMaxWidth, labelBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas printCanvas = new Canvas(printLabelBitmap);
            printCanvas.drawColor(Color.TRANSPARENT);
            printCanvas.setDrawFilter(pfdFilter);
            int padding = (printLabelBitmap.getWidth() - labelBitmap.getWidth()) / 2;
            if (padding >= 0) {
                printCanvas.drawBitmap(labelBitmap, padding, 0, null);
            } else {
                int xInt = Math.abs(padding);
                printCanvas.drawBitmap(labelBitmap, new Rect(xInt, 0, labelBitmap.getWidth() - xInt, printLabelBitmap.getHeight()),
                        new Rect(0, 0, printLabelBitmap.getWidth(), printLabelBitmap.getHeight()), null);
            }
            // labelBitmap is no longer needed once it has been copied onto the page.
            if (labelBitmap != null && !labelBitmap.isRecycled()) {
                labelBitmap.recycle();
                labelBitmap = null;
            }
            //完整map添加进list
            imgList.add(printLabelBitmap);

            //打印imgList中的图片
            int currPrintBlocks = 0;//临时计算当前打印图片分块数
            for (int ii = 0; ii < imgList.size(); ii++) {
                Bitmap image = imgList.get(ii);
                ixvodorPrinterManager.getInstance().saveDebugImage(image,"label_" + (ii + 1));
                //打印之前，先计算要打印的图片大小
                int tempImageWidth = image.getWidth() > printerMaxWidth ? printerMaxWidth : image.getWidth();
                int tempImageHeight = image.getHeight() > printerMaxHeight ? printerMaxHeight : image.getHeight();
                int maxSendWidth = 8;//以8bit为单位长度分割
                // Bytes per row round up, so 384 dots give 48 bytes and 100 dots give 13.
                int currLineByte = tempImageWidth / maxSendWidth;
                if (tempImageWidth % maxSendWidth > 0) {
                    currLineByte++;//向上取整（字节数）
                }
                // Rows per strip keep each uncompressed strip within 4096 bytes. With 48 bytes per
                // row that is 85 rows, so a height of 200 gives three strips of 85, 85 and 30
                // rows.
                int maxSendHeight = 4096 / currLineByte;//每块内容最多4096字节
                currPrintBlocks = tempImageHeight / maxSendHeight;
                if (tempImageHeight % maxSendHeight > 0) {
                    currPrintBlocks++;//向上取整（图块张数）
                }
                int currSendNum = 0;
                int currSendHeight;
                Bitmap tempImage;
                //将图片切割成多块
                while (currSendNum < currPrintBlocks) {
                    currSendHeight = maxSendHeight;
                    // The last strip takes only the rows that remain.
                    if (currSendNum == currPrintBlocks - 1) {
                        currSendHeight = tempImageHeight - currSendNum * maxSendHeight;
                    }
                    //切割图片
                    tempImage = Bitmap.createBitmap(image, 0, currSendNum * maxSendHeight, tempImageWidth, currSendHeight);
                    // Every strip starts at column 0, and its top is the strip index times the
                    // rows per strip, for example 170 for the third strip.
                    int blockLeft = 0;
                    int blockTop = currSendNum * maxSendHeight;
                    byte[] tempByte = new byte[currLineByte * currSendHeight];
                    int[] pixels = new int[tempImageWidth * currSendHeight];
                    tempImage.getPixels(pixels, 0, tempImageWidth, 0, 0, tempImageWidth, tempImage.getHeight());

                    //将bitmap像素点转换成二进制
                    //每位表示黑（1）白（0），行末补0
                    int alpha = 0xFF << 24;
                    // Each colour channel is thresholded at 128 to 0 or 255, while alpha is kept
                    // as it is.
                    int tmp = 0x80;
                    for (int i = 0; i < currSendHeight; i++) {
                        StringBuilder tempIntStr = new StringBuilder();
                        for (int k = 0; k < tempImageWidth; k++) {
                            int pixelsIndex = i * tempImageWidth + k;
                            if (pixelsIndex > pixels.length) {
                                break;
                            }
                            int tempPixel = pixels[pixelsIndex];
                            // The arithmetic shift sign-extends large alpha values, and shifting
                            // left by 24 below puts back the same top byte, so the original alpha
                            // survives.
                            alpha = (tempPixel & 0xFF000000) >> 24;
                            int red = (tempPixel & 0x00FF0000) >> 16;
                            int green = (tempPixel & 0x0000FF00) >> 8;
                            int blue = (tempPixel & 0x000000FF);
                            //二值化，然后非透明部分再转黑白
                            if (red >= tmp) {
                                red = 0xFF;
                            } else {
                                red = 0x00;
                            }
                            if (blue >= tmp) {
                                blue = 0xFF;
                            } else {
                                blue = 0x00;
                            }
                            if (green >= tmp) {
                                green = 0xFF;
                            } else {
                                green = 0x00;
                            }
                            tempPixel = alpha << 24 | red << 16 | green << 8 | blue;
                            // A pixel prints white (bit 0) only when it is fully transparent black
                            // or is opaque white after thresholding. Opaque 0xFFC0C0C0 becomes
                            // white, while 0xFF7F7F7F becomes 0xFF000000 and prints black.
                            if ((tempPixel == 0) || (tempPixel == 0xFFFFFFFF)) {
                                tempIntStr.append("0");// 记2进制中的0
                            } else {
                                tempIntStr.append("1");// 记2进制中的1
                            }
                            //行末不足8位时补0
                            if (k == tempImageWidth - 1 && tempIntStr.length() < 8) {
                                int offsetLength = 8 - tempIntStr.length();
                                for (int z = 0; z < offsetLength; z++) {
                                    tempIntStr.append("0");
                                }
                            }
                            if (tempIntStr.length() == 8) {
                                // The bits are read most-significant first, so the leftmost pixel
                                // of each group becomes bit 7.
                                int tempInt = Integer.parseInt(tempIntStr.toString(), 2);
                                // The byte index comes from the column that completes the byte. k
                                // = 7 gives index 0, k = 15 gives 1, and a padded end at k = 99
                                // gives 12, each plus the row offset.
                                int tempK = (k + 7) / 8 * 8;
                                int byteArrayNum = tempK / 8 - 1 + currLineByte * i;
                                tempByte[byteArrayNum] = (byte) (tempInt & 0xFF);
                                // Pairs of bytes are swapped, so they go out as 1,0,3,2,… The
                                // pairing uses the index within the whole strip. With an odd
                                // number of bytes per row, a pair spans the end of one row and the
                                // start of the next.
                                if ((byteArrayNum + 1) % 2 == 0) {// 相邻两字节交换顺序
                                    byte saveByte = tempByte[byteArrayNum - 1];
                                    tempByte[byteArrayNum - 1] = tempByte[byteArrayNum];
                                    tempByte[byteArrayNum] = saveByte;
                                }
                                tempIntStr = new StringBuilder();
                            }
                        }
                    }
                    // Each entry records the strip's pixel width, row count and position on the
                    // page, along with the compressed bytes.
                    ixvodorPrinterByteArrayHelper getBackBlockParam = new ixvodorPrinterByteArrayHelper();
                    getBackBlockParam.setWidth(tempImageWidth);
                    getBackBlockParam.setHeight(currSendHeight);
                    getBackBlockParam.setLeft(blockLeft);
                    getBackBlockParam.setTop(blockTop);
                    //LZO压缩
                    byte[] compressOut = LZOUtil.lzo1xCompress(tempByte);
                    getBackBlockParam.setByteArray(compressOut);
                    compressOut = null;
                    //输出结果
                    printGetBack.add(getBackBlockParam);
                    currSendNum++;

                    // The strip bitmap is freed as soon as its bits have been packed.
                    if (tempImage != null && !tempImage.isRecycled()) {
                        tempImage.recycle();
                        tempImage = null;
                    }
                }
                // The page bitmap is freed once all its strips are built.
                if (image != null && !image.isRecycled()) {
                    image.recycle();
                    image = null;
                }
            }
            if (imgList != null) {
                imgList.clear();
                imgList = null;
            }
            // The caller's background bitmap is recycled and removed from the template, so a later
            // call on this template draws no background.
            if (labelParam.getBackground() != null) {
                if (!labelParam.getBackground().isRecycled()) {
                    labelParam.getBackground().recycle();
                    labelParam.setBackground(null);
                }
            }
            if (printLabelBitmap != null) {
                if (!printLabelBitmap.isRecycled()) {
                    printLabelBitmap.recycle();
                    printLabelBitmap = null;
                }
            }
            return printGetBack;
        }catch (Exception ex){
            System.out.println("生成块点阵内容异常，原因：" + ex.toString());
            return null;
        }
    }

    /**
     * 获取绘制后的块在标签中的重叠区域
     * @param labelRect 编辑区
     * @param blockRect 绘制控件
     * @return 两区域的交集，任一区域为空时返回空区域
     */
    private Rect getNewBlockRect(Rect labelRect,Rect blockRect){
        // When either rectangle is empty, or setIntersect finds no overlap and leaves the
        // rectangle unchanged, the result stays (0,0,0,0), which the caller treats as nothing to
        // draw.
        Rect newRect=new Rect(0,0,0,0);
        try {
            if(labelRect.isEmpty()||blockRect.isEmpty()){
                return newRect;
            }
            newRect.setIntersect(labelRect,blockRect);
        }catch (Exception ex){
            System.out.println("获取块在模板中的区域异常，原因：" + ex.getMessage());
        }
        return newRect;
    }
}
