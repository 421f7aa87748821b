/*
 * Renders a label template into compressed 1-bit print data. It composes a background and the
 * text, line, rectangle and image blocks onto one bitmap sized in printer dots and turned by the
 * label direction. It then centres or crops that bitmap to the printer's line width and thresholds
 * every pixel to one bit. The rows are packed into bytes, cut into horizontal strips of at most
 * 16384 bytes, and each strip is LZO-compressed into a result entry with its size and offset. Each
 * block is drawn on its own bitmap, turned by its own rotation, clipped to the label, turned by
 * the label direction and then placed. The class is a lazily created singleton, and each call
 * overwrites a shared static scale.
 */
package com.ixvodor.wewinprinter_api.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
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
 * 将组建生成为打印的点阵数组 For WD
 */
public class CreateWDDotArray {

    /**
     * The field is volatile so that double-checked locking publishes a fully constructed instance
     * to threads that read it without taking the lock.
     */
    private static volatile CreateWDDotArray instance = null;

    /**
     * The lock is taken only while no instance exists yet. Later calls return the cached field
     * without synchronizing.
     */
    public static CreateWDDotArray getInstance() {
        if (instance == null) {
            synchronized (CreateWDDotArray.class) {
                // This second check inside the lock stops two threads that both saw null from each
                // creating an instance.
                if (instance == null) {
                    instance = new CreateWDDotArray();
                }
            }
        }
        return instance;
    }

    /**
     * This static field is shared by every caller, and each call to getDotArrayFromPixelsForWD
     * replaces it with that call's argument. Inside that method the parameter of the same name
     * hides this field, so the drawing code reads the parameter and not this field.
     */
    public static float verticalScale = 1.4778326F;

    /**
     * 通过打印机标签参数，获取点阵数组
     * 
     * @param labelParam
     *            打印机模板参数集合
     * @param labelWidth
     *            打印标签的宽度
     * @param labelHeight
     *            打印标签的高度
     * @param labelDirect
     *            旋转方向 0无旋转 1旋转90 2旋转180 3旋转270
     * @param horizontalScale
     *            打印机横向缩放比例
     * @param verticalScale
     *            打印机竖向缩放比例
     * @param printerOneLineBytes
     *            打印机一行数据的长度
     * @return 返回字节数组集合对象
     */
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromPixelsForWD(ixvodorPrinterLabelParamHelper labelParam,
            int labelWidth, int labelHeight, int labelDirect, float horizontalScale, float verticalScale,
            int printerOneLineBytes) {
        // Any exception in the pipeline is caught at the end, logged and turned into a null
        // return, so callers must tell null apart from an empty list.
        try {
            // The qualified name is needed here because the parameter hides the static field.
            // Every later use of verticalScale in this method reads the parameter.
            CreateWDDotArray.verticalScale = verticalScale;
            // 定义返回的字节数组集合
            ArrayList<ixvodorPrinterByteArrayHelper> printGetBack = new ArrayList<>();

            // This list is filled below with the composed, width-adjusted label, and the
            // conversion loop then turns each entry into byte strips.
            ArrayList<Bitmap> imgList = new ArrayList<Bitmap>();
            // 打印机单行最大点数
            int maxSend_Width = printerOneLineBytes * 8;

            // This is the row limit for the conversion stage. It is set to whichever scaled label
            // dimension runs along the feed direction after rotation.
            int maxSend_Height = 0;

            // 根据打印方向得到缩放后的打印标签图片的宽高
            if (labelDirect != 1 && labelDirect != 3) {
                // Sizes are scaled into printer dots. The axis that will become the print width
                // after rotation is padded up to a multiple of 8. A value already divisible by 8
                // stays as it is: 203 becomes 208, and 200 stays 200.
                labelWidth = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * horizontalScale);
                labelHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * verticalScale);
                // 缩放后，补齐宽到8的整数位
                labelWidth += (8 - (labelWidth % 8)) % 8;
                // For directions 0 and 2 the label is not turned sideways, so its scaled height is
                // the number of printed rows.
                maxSend_Height = labelHeight;
            } else {
                // For directions 1 and 3 the label is turned a quarter turn later, so its width
                // runs along the feed. That is why the width takes the vertical scale and the
                // height takes the horizontal one.
                labelWidth = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * verticalScale);
                labelHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * horizontalScale);
                // 缩放后，补齐高到8的整数位
                labelHeight += (8 - (labelHeight % 8)) % 8;
                // After a quarter turn the scaled width becomes the row count.
                maxSend_Height = labelWidth;
            }
            // 抗锯齿与位图过滤
            PaintFlagsDrawFilter pfdFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            // A background is stretched to the scaled, unrotated label size. Without one, a blank
            // ARGB bitmap of that size is created.
            Bitmap labelBitmap = null;
            if (labelParam.getBackground() != null) {
                labelBitmap = Bitmap.createScaledBitmap(labelParam.getBackground(), labelWidth, labelHeight,
                        true);
            } else {
                labelBitmap = Bitmap.createBitmap(labelWidth, labelHeight, Bitmap.Config.ARGB_8888);
            }
            // For directions 1 and 3 the rotated bitmap has its width and height swapped relative
            // to labelWidth and labelHeight. Block placement below maps unrotated coordinates into
            // this rotated space.
            Matrix labelMatrix = new Matrix();
            // 生成位图图像的旋转
            labelMatrix.setRotate(90 * labelDirect, labelBitmap.getWidth() / 2, labelBitmap.getHeight() / 2);
            labelBitmap = Bitmap.createBitmap(labelBitmap, 0, 0, labelBitmap.getWidth(), labelBitmap.getHeight(),
                    labelMatrix, true);

            // Blocks are drawn onto this canvas in rotated label coordinates.
            Canvas labelCanvas = new Canvas(labelBitmap);
            // 如果有背景图片，则使用背景图片作为底图，无则填充白色做为底图
            if (labelParam.getBackground() == null) {
                // 填充背景色为白色
                labelCanvas.drawColor(Color.WHITE);
            } else {
                // 填充背景色为透明色
                labelCanvas.drawColor(android.graphics.Color.TRANSPARENT);
            }
            // This draw filter turns on anti-aliasing and bitmap filtering for blocks composited
            // onto the label.
            labelCanvas.setDrawFilter(pfdFilter);

            // 遍历标签参数列表
            for (int i = 0; i < labelParam.getBlockParamList().size(); i++) {

                // Blocks are composited in list order, so a later block paints over an earlier one
                // where they overlap.
                ixvodorPrinterBlockParamHelper blockParam = labelParam.getBlockParamList().get(i);
                // The text path below changes this paint's anti-aliasing, dither and alignment
                // settings.
                Paint mPaint = blockParam.getPaint();

                // The rotation is brought into 0 to 360, so a rotation of -90 combined with
                // direction 0 gives 270 below and takes the swapped-scale branch.
                float blockRotation = (blockParam.getRotation() % 360 + 360) % 360;
                float blockViewWidth = blockParam.getWidth();
                float blockViewHeight = blockParam.getHeight();
                float blockViewLeft = blockParam.getLeft();
                float blockViewTop = blockParam.getTop();

                // The width of a text block is raised to its widest line, measured with the
                // block's paint (index 0 of the measurement is the width), so that long lines are
                // not cut off.
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    String[] tempStringList = blockParam.getBlockTextParamList();
                    // A text block with no line list is skipped before any bitmap is created.
                    if (tempStringList == null) {
                        continue;
                    }

                    for (String tempText : tempStringList) {
                        blockViewWidth = Math.max(blockViewWidth, ixvodorPrinterManager.getPaintMeasureTextSize(
                                tempText, blockParam.isVerticalText(), mPaint)[0]);
                    }

                }
                // 宽高取整
                int blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockViewWidth);
                int blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockViewHeight);
                // The unscaled sizes are kept because drawing on the block canvas uses template
                // units, and the canvas scale maps them to dots.
                int blockInitialWidth = blockWidth;
                int blockInitialHeight = blockHeight;

                // Offsets are converted to whole template units before scaling.
                int blockLeft = ixvodorPrinterManager.getInstance().MathFloat(blockViewLeft);
                int blockTop = ixvodorPrinterManager.getInstance().MathFloat(blockViewTop);

                // 根据打印模式得到最终实际缩小后的X轴位移与Y轴位移，实现与模板文件中的一致
                if (labelDirect == 1 || labelDirect == 3) {
                    // In quarter-turn label directions the template's X axis runs along the feed,
                    // so the scales for the offsets are swapped.
                    blockLeft = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * verticalScale);
                    blockTop = ixvodorPrinterManager.getInstance().MathFloat(blockTop * horizontalScale);

                } else {
                    blockLeft = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * horizontalScale);
                    blockTop = ixvodorPrinterManager.getInstance().MathFloat(blockTop * verticalScale);

                }

                // 根据打印模式及最终角度得到实际缩小后的宽高，实现与模板文件中的一致
                if ((blockRotation + (90 * labelDirect)) % 360 == 90
                        || (blockRotation + (90 * labelDirect)) % 360 == 270) {
                    // When block rotation plus label direction totals a quarter turn, the block's
                    // width ends up along the feed and takes the vertical scale. For example,
                    // rotation 180 with direction 1 gives 450 % 360 = 90, and rotation 90 with
                    // direction 0 gives 90.
                    blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * verticalScale);
                    blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * horizontalScale);

                } else {
                    blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * horizontalScale);
                    blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * verticalScale);

                }

                // Bitmap.createBitmap rejects non-positive sizes, so blocks that scale to nothing
                // are skipped.
                if (blockWidth <= 0 || blockHeight <= 0) {
                    continue;
                }
                // 创建一个空位图版，长宽为组件的宽高
                Bitmap temp_print_bitmap = Bitmap.createBitmap(blockWidth, blockHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(temp_print_bitmap);
                // 填充背景色为透明色
                canvas.drawColor(android.graphics.Color.TRANSPARENT);
                if ((blockRotation + (90 * labelDirect)) % 360 == 90
                        || (blockRotation + (90 * labelDirect)) % 360 == 270) {
                    // The canvas is scaled with the same axis pairing used for the block size, so
                    // template-unit drawing fills the dot-sized bitmap exactly.
                    canvas.scale(verticalScale, horizontalScale);
                } else {
                    canvas.scale(horizontalScale, verticalScale);
                }

                // Text is left without the filter so that glyph pixels stay unblended for the
                // threshold step. Other block types are drawn with anti-aliasing and filtering.
                if (blockParam.getViewType() != ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    canvas.setDrawFilter(pfdFilter);
                }

                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {

                    // 文本区域
                    try {
                        // This check repeats the earlier null-list check, and continue skips the
                        // rest of this block.
                        if (blockParam.getBlockTextParamList() == null) {
                            continue;
                        }
                        // 关闭抗锯齿与抖动
                        mPaint.setAntiAlias(false);
                        mPaint.setDither(false);

                        // 计算文字高度
                        Paint.FontMetrics fm = mPaint.getFontMetrics();

                        // 依据模板文件高度及文本行高计算要绘制的行数
                        int totalLine = Math.round(blockInitialHeight
                                / ixvodorPrinterManager.getPaintMeasureTextSize(blockParam.getBlockTextParamList()[0],
                                        blockParam.isVerticalText(), mPaint)[1]);
                        // The number of lines is the template height divided by the measured
                        // height of the first line (index 1), rounded. For example, 60 / 20 gives
                        // 3 lines. It is clamped to at least 1 and to at most the number of
                        // strings.
                        if (totalLine < 1) {
                            totalLine = 1;
                        }

                        /* 行数不超过文本列表的行数 */
                        if (totalLine > blockParam.getBlockTextParamList().length) {
                            totalLine = blockParam.getBlockTextParamList().length;
                        }

                        // Each line gets an equal horizontal slice of the unscaled block height.
                        // For example, 60 / 3 gives 20 units per line.
                        Rect targetRect = new Rect(0, 0, blockInitialWidth, blockInitialHeight / totalLine);

                        // 求出文本的基准线的位置。
                        float baseline = (targetRect.height()) / 2 - (fm.ascent + fm.descent) / 2;
                        // X轴位移 文本重绘的一块TXT起始位置
                        float drawText_X_Offset = 0;
                        // Y轴累计 文本重绘的一块TXT起始位置累计
                        float drawText_Y_Offset = 0;
                        // 绘制出每一行数据（文本）
                        for (int x = 0; x < totalLine; x++) {
                            // 文本内容
                            String tempText = blockParam.getBlockTextParamList()[x];
                            // A null line is skipped before the Y offset advances, so the next
                            // line is drawn in its slot.
                            if (tempText == null) {
                                continue;
                            }

                            // Vertical text is drawn one character at a time on a canvas turned a
                            // quarter turn counter-clockwise. Each character advances by its own
                            // measured size.
                            if (blockParam.isVerticalText()) {
                                // 竖向文本
                                float text_x_temp = 0;
                                // The original alignment is saved here and restored on the paint
                                // after the vertical text is drawn.
                                Align textAlign = blockParam.getPaintTextAlign();
                                // 计算左右居中的情况 针对文本
                                if (textAlign != Align.LEFT) {
                                    // 由于是进行的画布旋转，设置左对齐，下面根据中右对齐的思路进行偏移
                                    mPaint.setTextAlign(Align.LEFT);

                                    // Centring shifts the text by half of the free width. For
                                    // example, a block width of 100 and text of 40 give a shift of
                                    // 30. Right alignment shifts it by the full free width, which
                                    // gives 60.
                                    if (textAlign == Align.CENTER) {
                                        // 调整位置，实现竖向文字的居中对齐
                                        text_x_temp = (blockInitialWidth
                                                - ixvodorPrinterManager.getPaintMeasureTextSize(tempText,
                                                        blockParam.isVerticalText(), mPaint)[0]) / 2;
                                    } else {
                                        text_x_temp = blockInitialWidth
                                                - ixvodorPrinterManager.getPaintMeasureTextSize(tempText,
                                                        blockParam.isVerticalText(), mPaint)[0];
                                    }
                                }

                                // 保存当前画布状态
                                canvas.save();

                                // 逆时针旋转画布
                                canvas.rotate(-90, drawText_X_Offset, drawText_Y_Offset);

                                // 旋转后X、Y轴都发生了变化，再进行平移
                                canvas.translate(-targetRect.height(), text_x_temp);
                                // 记录文本累计的宽（各文字单个累计）
                                float textTempNum = 0;

                                // 根据字符单个绘制
                                for (int ii = 0; ii < tempText.length(); ii++) {
                                    // 获取当前绘制的字符
                                    char texts = tempText.charAt(ii);
                                    // 获取字符的宽高
                                    float[] tempFontSize = ixvodorPrinterManager.getPaintMeasureFontSize(texts,
                                            blockParam.isVerticalText(), mPaint);

                                    // 因为旋转，X轴Y轴发生了变化，基准线需按单个字符重新计算
                                    baseline = tempFontSize[0] / 2 - (fm.ascent + fm.descent) / 2;

                                    // Each character is drawn as its own string so that it can
                                    // have its own baseline.
                                    String temp_1 = String.valueOf(texts);

                                    // On the rotated canvas the Y coordinate runs along the text,
                                    // so the running total textTempNum moves each character past
                                    // the previous one.
                                    canvas.drawText(temp_1, drawText_X_Offset,
                                            drawText_Y_Offset + textTempNum + baseline, mPaint);
                                    // 累计已绘制的文本宽度至竖向
                                    textTempNum += tempFontSize[0];
                                }

                                // 取出之前保存的画布状态，并恢复
                                canvas.restore();
                                // 文本需要恢复成之前的原始样式
                                mPaint.setTextAlign(textAlign);
                            } else {
                                // 斜体字的横向补偿
                                float text_x_temp = 0;
                                // Italic text leans sideways by the slice height times
                                // tan(|skew|). For example, a skew of 0.25 with a 20-unit slice
                                // adds about 5 units, which CENTER and RIGHT subtract from the
                                // anchor.
                                if (mPaint.getTextSkewX() != 0) {
                                    text_x_temp = (float) targetRect.height()
                                            * (float) Math.tan(Math.abs(mPaint.getTextSkewX()));
                                }

                                // 计算左右居中的情况 针对文本
                                switch (blockParam.getPaintTextAlign()) {
                                // X is the anchor that the paint's own alignment is applied to.
                                // The value persists into later lines, and for LEFT it stays 0.
                                case CENTER:
                                    drawText_X_Offset = blockInitialWidth / 2 - text_x_temp / 2;
                                    break;

                                // The anchor sits at the right edge, moved in by the skew lean.
                                case RIGHT:
                                    drawText_X_Offset = blockInitialWidth - text_x_temp;
                                    break;
                                default:
                                    break;
                                }

                                // Each line is drawn at its slice's top plus the baseline that
                                // centres the font's ascent and descent in the slice.
                                canvas.drawText(tempText, drawText_X_Offset, drawText_Y_Offset + baseline, mPaint);

                            }
                            // 重绘几行后，更替画布的Y轴偏移累计
                            drawText_Y_Offset += targetRect.height();

                        }
                    } catch (Exception ex) {
                        // A text failure is only logged. The block is still rotated and placed
                        // with whatever was drawn before the failure.
                        System.out.println("重写文本至图片异常，原因：" + ex.toString());
                    }

                }

                // Matching on the enum name suffix covers both the straight line type and
                // rectangle_line.
                if (blockParam.getViewType().toString().endsWith("line")) {

                    try {
                        Paint linePaint = new Paint();
                        // The stroke is centred on the path, so the corners below are moved in by
                        // half of the line width to keep the stroke inside the bitmap.
                        linePaint.setStrokeWidth(blockParam.getLineWidth());
                        linePaint.setAntiAlias(true);
                        linePaint.setStyle(Paint.Style.STROKE);

                        float newCanvasBitmapWidth = 0, newCanvasBitmapHeight = 0;
                        // 线的中点位置位于边沿，偏移半个线宽
                        float tempNum = 0 + blockParam.getLineWidth() / 2;
                        // The top edge sits at half the line width. For example, a width of 4 puts
                        // it at y = 2.
                        newCanvasBitmapHeight += tempNum;

                        Path mPath = new Path();
                        // 矩形
                        if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line) {
                            // For a 100 × 50 block with a line width of 4, the corners are (0,2),
                            // (98,2), (98,48), (2,48) and (2,2). These are template units that the
                            // scaled canvas maps to dots.
                            int point_x = ixvodorPrinterManager.getInstance()
                                    .MathFloat(newCanvasBitmapWidth + blockViewWidth - tempNum);
                            int point_y = ixvodorPrinterManager.getInstance()
                                    .MathFloat(newCanvasBitmapHeight + blockViewHeight - (tempNum * 2));

                            mPath.moveTo(newCanvasBitmapWidth, newCanvasBitmapHeight);// 此点为多边形的起点

                            mPath.lineTo(point_x, newCanvasBitmapHeight);
                            mPath.lineTo(point_x, point_y);

                            mPath.lineTo(newCanvasBitmapWidth + tempNum, point_y);

                            mPath.lineTo(newCanvasBitmapWidth + tempNum, newCanvasBitmapHeight);

                        } else {
                            // 横式直线
                            mPath.moveTo(newCanvasBitmapWidth, newCanvasBitmapHeight);
                            // A straight line spans the unscaled block width at half the line
                            // width from the top.
                            mPath.lineTo(newCanvasBitmapWidth + blockInitialWidth, newCanvasBitmapHeight);
                        }

                        canvas.drawPath(mPath, linePaint);
                    } catch (Exception ex) {
                        System.out.println("重绘线、线框至图片异常，原因：" + ex.toString());
                    }

                }

                // Image blocks are drawn from a mutable ARGB copy. The copy is recycled in the
                // finally block whether or not drawing succeeds.
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image) {

                    Paint image_Paint = new Paint();
                    image_Paint.setStrokeWidth(1);
                    image_Paint.setAntiAlias(true);
                    image_Paint.setStyle(Paint.Style.FILL);

                    if (blockParam.getBitmap() == null) {
                        continue;
                    }
                    Bitmap show_Img = blockParam.getBitmap().copy(Bitmap.Config.ARGB_8888, true);

                    // Bitmap.copy can return null, and in that case the block is skipped.
                    if (show_Img == null) {
                        continue;
                    }

                    boolean drawImageSuccess = true;
                    try {
                        Matrix matrix = new Matrix();
                        // 计算缩放比例
                        matrix.postScale(1.0F / blockParam.getImageScaleMultiple(),
                                1.0F / blockParam.getImageScaleMultiple());

                        // The scaled image is centred in the block. For example, a 150-pixel image
                        // with a multiple of 3 is 50 units wide, so in a 100-unit block it is
                        // offset by 25.
                        float movePicture_X = ((blockInitialWidth)
                                - (show_Img.getWidth() / blockParam.getImageScaleMultiple())) / 2.0F;
                        float movePicture_Y = ((blockInitialHeight)
                                - (show_Img.getHeight() / blockParam.getImageScaleMultiple())) / 2.0F;
                        matrix.postTranslate(movePicture_X, movePicture_Y);

                        // 绘制缩小后的图片
                        canvas.drawBitmap(show_Img, matrix, image_Paint);
                        // 平移回来
                        matrix.postTranslate(-movePicture_X, -movePicture_Y);
                    } catch (Exception ex) {
                        drawImageSuccess = false;
                        System.out.println("重写图像至图片异常，原因：" + ex.toString());
                    } finally {
                        if (!show_Img.isRecycled()) {
                            show_Img.recycle();
                        }
                        show_Img = null;
                    }
                    // A failed image draw skips the block entirely, so nothing of it is placed on
                    // the label.
                    if (!drawImageSuccess) {
                        // 重绘图片失败
                        continue;
                    }
                }

                // The block bitmap is turned about its centre by its own rotation. For angles that
                // are not a multiple of 90, createBitmap grows the bounds to hold the turned
                // content.
                Matrix m1 = new Matrix();
                // 生成位图图像的旋转
                m1.setRotate(blockRotation, temp_print_bitmap.getWidth() / 2, temp_print_bitmap.getHeight() / 2);
                // 纯旋转
                temp_print_bitmap = Bitmap.createBitmap(temp_print_bitmap, 0, 0, temp_print_bitmap.getWidth(),
                        temp_print_bitmap.getHeight(), m1, true);

                // 模板矩形
                Rect labelRect = new Rect(0, 0, labelWidth, labelHeight);
                // 旋转后块的区域
                Rect blockRect = new Rect(blockLeft, blockTop, blockLeft + temp_print_bitmap.getWidth(),
                        blockTop + temp_print_bitmap.getHeight());

                // 获取块在模板中的区域
                Rect newBlockRect = getNewBlockRect(labelRect, blockRect);

                // A block lying fully outside the label is freed and skipped. Rect.createBitmap
                // would reject a zero-size crop.
                if (newBlockRect.isEmpty()) {
                    if (!temp_print_bitmap.isRecycled()) {
                        temp_print_bitmap.recycle();
                    }
                    temp_print_bitmap = null;
                    continue;
                }

                // 截取块在模板内的部分
                Bitmap print_bitmap = Bitmap.createBitmap(temp_print_bitmap, newBlockRect.left - blockLeft,
                        newBlockRect.top - blockTop, newBlockRect.width(), newBlockRect.height(), null, true);

                // Once the crop exists, the rotated block bitmap is no longer needed, so it is
                // freed.
                if (temp_print_bitmap != null && !temp_print_bitmap.isRecycled()) {
                    temp_print_bitmap.recycle();
                }
                temp_print_bitmap = null;

                // The clipped block is turned by the label direction so that its orientation
                // matches the rotated label bitmap.
                Matrix m2 = new Matrix();
                // 生成位图图像的旋转
                m2.setRotate(90 * labelDirect, print_bitmap.getWidth() / 2, print_bitmap.getHeight() / 2);
                // 纯旋转
                print_bitmap = Bitmap.createBitmap(print_bitmap, 0, 0, print_bitmap.getWidth(), print_bitmap.getHeight(),
                        m2, true);

                // 按标签旋转方向计算块在合成标签中的位置
                int[] xy1 = new int[] { blockLeft < 0 ? 0 : blockLeft, blockTop < 0 ? 0 : blockTop };
                // xy1 to xy4 map the clipped, unrotated position into the rotated label for
                // directions 0, 3, 2 and 1. For example, take a 400 × 200 label and a block at
                // (50,30) clipped to 100 × 40. Direction 1 gives (200-30-40, 50) = (130,50),
                // direction 2 gives (250,130), and direction 3 gives (30,250).
                int[] xy2 = new int[] { blockTop < 0 ? 0 : blockTop,
                        labelWidth - (blockLeft < 0 ? 0 : blockLeft) - newBlockRect.width() };
                int[] xy3 = new int[] { labelWidth - (blockLeft < 0 ? 0 : blockLeft) - newBlockRect.width(),
                        labelHeight - (blockTop < 0 ? 0 : blockTop) - newBlockRect.height() };
                int[] xy4 = new int[] { labelHeight - (blockTop < 0 ? 0 : blockTop) - newBlockRect.height(),
                        blockLeft < 0 ? 0 : blockLeft };
                // 在画布上画图
                Point point = new Point(0, 0);
                // Direction values outside 1 to 3 fall back to the unrotated position.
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

                // A negative position is clamped to 0 so that the block starts inside the canvas.
                if (point.x < 0) {
                    point.x = 0;
                }
                if (point.y < 0) {
                    point.y = 0;
                }
                labelCanvas.drawBitmap(print_bitmap, point.x, point.y, null);

                // Each placed block is handed to the manager's debug-image hook before its bitmap
                // is freed.
                ixvodorPrinterManager.getInstance().saveDebugImage(print_bitmap, "block_" + (i + 1));
                if (!print_bitmap.isRecycled()) {
                    print_bitmap.recycle();
                }
                print_bitmap = null;
            }

            // The output is exactly as wide as the printer line and as tall as the rotated label.
            Bitmap printLabelBitmap = Bitmap.createBitmap(maxSend_Width, labelBitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas printLabelCanvas = new Canvas(printLabelBitmap);
            printLabelCanvas.drawColor(android.graphics.Color.TRANSPARENT);
            printLabelCanvas.setDrawFilter(pfdFilter);

            // 标签与打印宽度差值的一半
            int alteredNum = (printLabelBitmap.getWidth() - labelBitmap.getWidth()) / 2;
            // 绘制
            if (alteredNum >= 0) {
                // 居中绘制
                printLabelCanvas.drawBitmap(labelBitmap, alteredNum, 0, null);
            } else {
                // 切割
                alteredNum = Math.abs(alteredNum);
                // A label wider than the printer is cropped equally on both sides. For example, a
                // 400-dot label on a 384-dot line loses 8 dots per side, and source 8–392 maps
                // onto 0–384.
                printLabelCanvas.drawBitmap(labelBitmap,
                        new Rect(alteredNum, 0, labelBitmap.getWidth() - alteredNum, printLabelBitmap.getHeight()),
                        new Rect(0, 0, printLabelBitmap.getWidth(), printLabelBitmap.getHeight()), null);
            }

            // After it has been copied into the printer-width bitmap, the label bitmap is freed.
            if (labelBitmap != null && !labelBitmap.isRecycled()) {
                labelBitmap.recycle();
            }
            labelBitmap = null;
            // The composed, width-adjusted label is queued for conversion to bytes.
            imgList.add(printLabelBitmap);

            int currPrintBlocks = 0;

            for (int ii = 0; ii < imgList.size(); ii++) {

                Bitmap image = imgList.get(ii);
                // 调试保存图片。
                ixvodorPrinterManager.getInstance().saveDebugImage(image, "label_" + (ii + 1));

                // 确保绘制的宽高，不超出打印机可打范围
                int tempImageWidth = image.getWidth() > maxSend_Width ? maxSend_Width : image.getWidth();
                // Rows are capped at the label's feed-direction size, and columns are capped at
                // the printer width.
                int tempImageHeight = image.getHeight() > maxSend_Height ? maxSend_Height : image.getHeight();

                // 单行字节数
                int currLineByte = tempImageWidth / 8;
                // 补齐
                if (tempImageWidth % 8 > 0) {
                    // A partial byte at the end of a row still takes a whole byte.
                    currLineByte = currLineByte + 1;
                }

                // 防止超字节，根据单行字节数与最大字节数判断每块可输出的高度
                int currSendHeight = ixvodorPrinterManager.getInstance().MathFloat((1024 * 16) / (float) currLineByte);
                // 计算待输出的模板图片分包数量
                currPrintBlocks = tempImageHeight / currSendHeight;
                // Each strip holds as many rows as fit in 16384 bytes. For example, 48 bytes per
                // row allow about 341 rows, so an 800-row label needs 3 strips.
                if (tempImageHeight % currSendHeight > 0) {
                    // 补齐
                    currPrintBlocks = currPrintBlocks + 1;
                }

                // 进行截取小块的操作，超出高度时分包
                for (int currSendNum = 0; currSendNum < currPrintBlocks; currSendNum++) {
                    int tempTotalHeight = 0;
                    // The last strip takes the remaining rows. In the example above, that is 800 −
                    // 2 × 341 = 118.
                    if (currSendNum == currPrintBlocks - 1) {
                        tempTotalHeight = tempImageHeight - (currSendNum * currSendHeight);
                    } else {
                        tempTotalHeight = currSendHeight;
                    }

                    // This takes the strip's rows out of the full label at the strip's row offset.
                    Bitmap newImage = Bitmap.createBitmap(image, 0, currSendNum * currSendHeight, tempImageWidth,
                            tempTotalHeight);

                    // Each strip records where it sits in the label: it is always flush left, and
                    // its top is the strip index times the strip height.
                    int blockLeft = 0;
                    int blockTop = currSendNum * currSendHeight;

                    // The buffer holds one byte per eight dots per row. Bits are set MSB-first,
                    // left to right.
                    byte[] tempByte = new byte[(currLineByte * tempTotalHeight)];

                    int[] pixels = new int[tempImageWidth * tempTotalHeight];

                    // 得到图片的像素点
                    newImage.getPixels(pixels, 0, tempImageWidth, 0, 0, tempImageWidth, newImage.getHeight());

                    // Each RGB channel is cut at 128 to 0 or 255, and alpha is kept. After that,
                    // only fully transparent pixels and opaque white pixels count as blank. For
                    // example, opaque (200,200,200) becomes white and gives 0, while (100,200,200)
                    // becomes (0,255,255) and gives 1.
                    int A = 0xff000000;
                    // 阈值，大于等于时分量置为255，否则置为0
                    int tempValue = 128;
                    for (int i = 0; i < tempTotalHeight; i++) {

                        // 拼接每个字节的二进制位
                        StringBuilder tempIntStr = new StringBuilder();

                        // Bits are collected as a binary string and flushed into a byte every
                        // eight pixels.
                        for (int k = 0; k < tempImageWidth; k++) {

                            int pixelsIndex = i * tempImageWidth + k;
                            // 判断数组内像素循环次数，是否超出
                            if (pixelsIndex > pixels.length) {
                                break;
                            }

                            int pixel = pixels[pixelsIndex];

                            A = (pixel & 0xff000000) >> 24;
                            int R = (pixel & 0xff0000) >> 16;
                            int G = (pixel & 0xff00) >> 8;
                            int B = pixel & 0xff;
                            R = R >= tempValue ? 0xff : 0;
                            B = B >= tempValue ? 0xff : 0;
                            G = G >= tempValue ? 0xff : 0;

                            // 阈值切割
                            pixel = A << 24 | R << 16 | G << 8 | B;

                            // 透明或白色记为0，其余记为1
                            if (pixel != Color.TRANSPARENT && pixel != Color.WHITE) {
                                tempIntStr.append("1");
                            } else {
                                tempIntStr.append("0");
                            }

                            // At the end of a row, a partial byte is padded with zero bits so that
                            // every row starts on a byte boundary.
                            if (k == tempImageWidth - 1 && tempIntStr.length() < 8) {
                                // 行最后一位，补零凑成一个字节
                                int offsetLength = 8 - tempIntStr.length();
                                for (int z = 0; z < offsetLength; z++) {
                                    tempIntStr.append("0");
                                }
                            }

                            // The eight collected characters are parsed in base 2. For example,
                            // "10000001" gives 129.
                            if (tempIntStr.length() == 8) {
                                // 按8个字符，组成一个字节
                                int tempInt = Integer.parseInt(tempIntStr.toString(), 2);

                                // tempK rounds k up to a multiple of 8, which turns it into the
                                // index of the byte within the row. For example, k = 7 gives 0 and
                                // k = 15 gives 1. With padding at k = 202, the result is byte 25
                                // of a 26-byte row.
                                int tempK = ((k + 7) / 8) * 8;
                                int byteArrayNun = (tempK + 1) / 8 - 1 + currLineByte * i;
                                tempByte[byteArrayNun] = (byte) (tempInt & 0xFF);
                                // 相邻两个字节交换顺序
                                if ((byteArrayNun + 1) % 2 == 0) {
                                    int tempByteNum = tempByte[byteArrayNun - 1];

                                    tempByte[byteArrayNun - 1] = tempByte[byteArrayNun];
                                    tempByte[byteArrayNun] = (byte) tempByteNum;
                                }

                                // A fresh builder starts the next byte.
                                tempIntStr = new StringBuilder();
                            }

                        }
                    }

                    // Each entry describes one strip: its size in dots, its offset within the
                    // label, and its compressed bytes.
                    ixvodorPrinterByteArrayHelper getBackBlockParam = new ixvodorPrinterByteArrayHelper();

                    getBackBlockParam.setWidth(tempImageWidth);
                    getBackBlockParam.setHeight(tempTotalHeight);
                    getBackBlockParam.setLeft(blockLeft);
                    getBackBlockParam.setTop(blockTop);

                    // 压缩字节流
                    byte[] compressOut = LZOUtil.lzo1xCompress(tempByte);
                    // The strip's packed bytes are LZO-compressed before they are stored.
                    getBackBlockParam.setByteArray(compressOut);
                    compressOut = null;
                    // Entries are added in strip order from the top of the label down.
                    printGetBack.add(getBackBlockParam);

                    if (newImage != null && !newImage.isRecycled()) {
                        newImage.recycle();
                        newImage = null;
                    }
                }
                // Each queued label bitmap is freed once all of its strips are converted.
                if (image != null && !image.isRecycled()) {
                    image.recycle();
                    image = null;
                }
            }

            if (imgList != null) {
                imgList.clear();
                imgList = null;
            }

            // After this call, the label param no longer holds its background, because it is
            // recycled and cleared here.
            if (labelParam.getBackground() != null && !labelParam.getBackground().isRecycled()) {
                labelParam.getBackground().recycle();
                labelParam.setBackground(null);
            }

            // The printer-width bitmap is queued and later freed inside the loop, so this check
            // only frees it if that has not happened yet.
            if (printLabelBitmap != null && !printLabelBitmap.isRecycled()) {
                printLabelBitmap.recycle();
                printLabelBitmap = null;
            }

            // The list has one entry per strip, ordered from top to bottom.
            return printGetBack;
        } catch (Exception ex) {
            // Failures anywhere in rendering or packing end up here and give null instead of
            // partial results.
            System.out.println("生成块点阵内容异常，原因：" + ex.toString());
            return null;
        }
    }

    /**
     * 获取块在打印模板区域内的相交区域
     *
     * @param labelRect
     *            打印机模板区域
     * @param blockRect
     *            块在模板中的区域
     * @return 相交区域，不相交时为空区域
     */
    private Rect getNewBlockRect(Rect labelRect, Rect blockRect) {
        // The result starts empty, so empty inputs and exceptions both return a zero-area rect,
        // which the caller treats as a block to skip.
        Rect newRect = new Rect(0, 0, 0, 0);

        try {
            // Empty rects cannot intersect, so the intersection work is skipped for them.
            if (labelRect.isEmpty() || blockRect.isEmpty()) {
                return newRect;
            }

            // Rect.setIntersect leaves newRect unchanged when the two rects do not overlap, so in
            // that case it stays empty.
            newRect.setIntersect(labelRect, blockRect);
        } catch (Exception ex) {
            System.out.println("获取块在模板中的区域异常，原因：" + ex.getMessage());
        }

        // The result is the part of the block inside the label, in label coordinates.
        return newRect;
    }

}
