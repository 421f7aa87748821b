/*
 * Renders a label template into the printer's 1-bit dot format. It scales the template by separate
 * horizontal and vertical factors and rotates it by the paper feed direction. Each block (text,
 * line, rectangle or image) is drawn on its own bitmap, rotated, clipped to the label and placed
 * onto the label bitmap in list order. The finished label is centred or centre-cropped to the
 * printer's line width, thresholded into packed bytes per row, split into horizontal strips, and
 * each strip is LZO-compressed into a helper carrying its width, height and offsets. The static
 * verticalScale is overwritten on every call, so concurrent calls share it.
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
 * Keeps no per-instance state; one shared instance is handed out by getInstance, and the only
 * field rendering writes is the static verticalScale.
 */
public class CreateCP50DotArray {
    /**
     * Replaced with the caller's vertical factor at the start of every
     * getDotArrayFromPixelsForCP50 call, so the value seen from outside is whatever the most
     * recent call passed.
     */
    public static float verticalScale = 1.4778326f;
    /**
     * volatile together with the second null check inside the lock makes every thread see a fully
     * constructed instance, and only one is ever created.
     */
    private static volatile CreateCP50DotArray instance = null;
    public static CreateCP50DotArray getInstance() {
        if (instance == null) {
            synchronized (CreateCP50DotArray.class) {
                if (instance == null) {
                    instance = new CreateCP50DotArray();
                }
            }
        }
        return instance;
    }

    /**
     * 将界面生成的像素转换为打印点阵
     *
     * @param labelParam                 -- 标签打印模板参数
     * @param labelWidth                 -- 模板出纸宽度
     * @param labelHeight                -- 模板出纸高度
     * @param labelDirect                -- 标签出纸方向
     * @param horizontalScale            -- 水平方向的缩放比例
     * @param verticalScale              -- 垂直方向的缩放比例
     * @param printerOneLineBytes        -- 打印机单行最大打印宽度（字节数量）
     * @return 标签的一个块所生成的块点阵
     */
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromPixelsForCP50(ixvodorPrinterLabelParamHelper labelParam
            , int labelWidth, int labelHeight, int labelDirect, float horizontalScale, float verticalScale
            , int printerOneLineBytes) {
        // Any exception anywhere in the rendering is printed and the method returns null, so
        // callers must handle a null list as well as a normal one.
        try {
            // Only the static field is written here; the body below reads the parameter, which
            // shadows the field.
            CreateCP50DotArray.verticalScale = verticalScale;
            ArrayList<ixvodorPrinterByteArrayHelper> printGetBack = new ArrayList<>();

            ArrayList<Bitmap> imgList = new ArrayList<>();//标签图片
            // Each byte drives 8 dots, so for example 48 bytes per line gives a 384-dot printable
            // width.
            int printerMaxWidth = printerOneLineBytes * 8;//打印机单行最大权限宽度（字节数量乘以8等于像素点）
            // Directions 1 and 3 are quarter turns, so the template width runs along the feed and
            // takes the vertical factor while the height takes the horizontal one. The height is
            // padded to a multiple of 8 because the rotation below turns it into the bitmap width.
            // Example: height 203 gives (8 - 3) % 8 = 5, so 208; a height of 200 adds 0.
            int printerMaxHeight;if (labelDirect == 1 || labelDirect == 3) {
                labelWidth = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * verticalScale);
                labelHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * horizontalScale);
                int tempWidth = (8 - (labelHeight % 8)) % 8;
                labelHeight += tempWidth;
                // For quarter-turn directions the length along the feed is the scaled template
                // width, which becomes the rotated bitmap's height.
                printerMaxHeight = labelWidth;//打印机最大打印高度
            } else {
                // Directions 0, 2 and any other value keep the axes, so the width is padded to a
                // multiple of 8 instead.
                labelWidth = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * horizontalScale);
                labelHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * verticalScale);
                int tempWidth = (8 - (labelWidth % 8)) % 8;
                labelWidth += tempWidth;
                printerMaxHeight = labelHeight;
            }

            /**
             * ANTI_ALIAS_FLAG是设置抗锯齿，可以让图片的边缘清晰，
             * FILTER_BITMAP_FLAG是设置使位图过滤，使位图变得平滑，
             */
            PaintFlagsDrawFilter pfdFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            //打印机标签属性的位图（如果直接从本地设置标签背景底图时直接加载图片生成位图，而不是使用Canvas绘制）
            Bitmap labelBitmap;
            // A supplied background is stretched to the padded label size; otherwise an empty
            // ARGB_8888 bitmap of that size is created.
            if (labelParam.getBackground() != null) {
                labelBitmap = Bitmap.createScaledBitmap(labelParam.getBackground(), labelWidth, labelHeight, true);
            } else {
                labelBitmap = Bitmap.createBitmap(labelWidth, labelHeight, Bitmap.Config.ARGB_8888);
            }
            //传过来的图片先平面旋转，然后再调整为水平打印，这样生成的像素面才是水平打印的
            Matrix labelMatrix = new Matrix(); labelMatrix.setRotate(90 * labelDirect, labelBitmap.getWidth() / 2, labelBitmap.getHeight() / 2);
            // Rotating by 90 * labelDirect through createBitmap yields the rotated bounds, so for
            // directions 1 and 3 width and height swap and the padded side becomes the row width.
            labelBitmap = Bitmap.createBitmap(labelBitmap, 0, 0, labelBitmap.getWidth(), labelBitmap.getHeight(), labelMatrix, true);


            //将模板块内容绘制到bitmap中
            Canvas labelCanvas = new Canvas(labelBitmap);
            //标签背景设置
            if (labelParam.getBackground() == null) {
                // Without a background the label starts white; drawing transparent over a
                // background with the default blend leaves its pixels unchanged.
                labelCanvas.drawColor(Color.WHITE);
            } else {
                labelCanvas.drawColor(Color.TRANSPARENT);
            }
            //抗锯齿
            labelCanvas.setDrawFilter(pfdFilter);

            // Blocks are drawn in list order, so a later block covers an earlier one where they
            // overlap.
            for (int i = 0; i < labelParam.getBlockParamList().size(); i++) {
                ixvodorPrinterBlockParamHelper blockParam = (ixvodorPrinterBlockParamHelper) labelParam.getBlockParamList().get(i);
                //块的画笔
                Paint mPaint = blockParam.getPaint();
                // Normalises any rotation into [0, 360). Example: -90 gives (-90 + 360) % 360 =
                // 270, and 450 gives 90.
                float degree = (blockParam.getRotation() % 360 + 360) % 360;//块旋转角度
                float width = blockParam.getWidth();
                float height = blockParam.getHeight();
                float left = blockParam.getLeft();
                float top = blockParam.getTop();
                //文本块的宽度取各行文本宽度的最大值
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    // A text block with no text list is skipped completely, so nothing is drawn
                    // for it.
                    String[] tempStringList = blockParam.getBlockTextParamList();
                    if (tempStringList == null) continue;
                    for (String tempText : tempStringList) {
                        // Widens the block to its widest measured line, so text longer than the
                        // stored width is not cut off.
                        width = Math.max(width, ixvodorPrinterManager.getPaintMeasureTextSize(tempText, blockParam.isVerticalText(), mPaint)[0]);
                    }
                }

                int blockWidth = ixvodorPrinterManager.getInstance().MathFloat(width);
                int blockHeight = ixvodorPrinterManager.getInstance().MathFloat(height);

                // The unscaled sizes are kept because the block canvas is itself scaled below, so
                // drawing code works in template units.
                int blockInitialWidth = blockWidth;
                int blockInitialHeight = blockHeight;

                int blockLeft = ixvodorPrinterManager.getInstance().MathFloat(left);
                int blockTop = ixvodorPrinterManager.getInstance().MathFloat(top);
                // Position uses the same axis pairing as the label size, so a block keeps its
                // place relative to the label.
                if (labelDirect == 1 || labelDirect == 3) {
                    blockLeft = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * verticalScale);
                    blockTop = ixvodorPrinterManager.getInstance().MathFloat(blockTop * horizontalScale);
                } else {
                    blockLeft = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * horizontalScale);
                    blockTop = ixvodorPrinterManager.getInstance().MathFloat(blockTop * verticalScale);
                }

                // When block rotation plus the feed quarter turns is 90 or 270, the block's own
                // axes run across the paper, so the factors are swapped. Example: rotation 0 with
                // direction 1 gives 90 and swaps; rotation 90 with direction 1 gives 180 and does
                // not. Angles that are not multiples of 90 take the unswapped branch.
                if (((degree + labelDirect * 90) % 360 == 90) || ((degree + labelDirect * 90) % 360 == 270)) {
                    blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * verticalScale);
                    blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * horizontalScale);
                } else {
                    blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * horizontalScale);
                    blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * verticalScale);
                }

                // A block whose scaled width or height rounds to zero or less is not drawn or
                // placed.
                if (blockWidth > 0 && blockHeight > 0) {
                    Bitmap temp_print_bitmap;
                    temp_print_bitmap = Bitmap.createBitmap(blockWidth, blockHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(temp_print_bitmap);//创建画布
                    //背景默认透明色
                    canvas.drawColor(Color.TRANSPARENT);

                    //根据标签出纸方向及块旋转角度，进行坐标系的缩放转置
                    if (((degree + labelDirect * 90) % 360 == 90) || ((degree + labelDirect * 90) % 360 == 270)) {
                        // The canvas scale matches the pairing used to size the bitmap, so content
                        // drawn in template units fills it exactly.
                        canvas.scale(verticalScale, horizontalScale);
                    } else {
                        canvas.scale(horizontalScale, verticalScale);
                    }

                    //如果是文字块的话，不需要抗锯齿处理
                    if (blockParam.getViewType() != ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) canvas.setDrawFilter(pfdFilter);//抗锯齿

                    //判断块style是不是text
                    if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                        try {
                            // Skipping here leaves the block unplaced, since it jumps straight to
                            // the next block.
                            if (blockParam.getBlockTextParamList() == null) continue;

                            // 关闭抗锯齿
                            mPaint.setAntiAlias(false);
                            // 关闭防抖动
                            mPaint.setDither(false);

                            // Ascent and descent from these metrics set the baseline that centres
                            // each row of text.
                            Paint.FontMetrics fm = mPaint.getFontMetrics();
                            // The number of rows is the initial block height divided by the height
                            // of the first line, rounded, then clamped to between 1 and the number
                            // of lines. Example: height 60 with a line height of 20 gives 3 rows.
                            int totalLine = Math.round((float) blockInitialHeight / ixvodorPrinterManager.getPaintMeasureTextSize(blockParam.getBlockTextParamList()[0], blockParam.isVerticalText(), mPaint)[1]);//Round四舍五入
                            if (totalLine < 1) totalLine = 1;
                            if (totalLine > blockParam.getBlockTextParamList().length)
                                totalLine = blockParam.getBlockTextParamList().length;

                            // 确定文本绘制区域
                            Rect targetRect = new Rect(0, 0, blockInitialWidth, blockInitialHeight / totalLine);

                            float p_x = 0;
                            float p_y = 0;
                            // Ascent is negative, so this centres the glyphs in the row. Example:
                            // row height 20, ascent -15, descent 4 gives 10 + 5.5 = 15.5. The row
                            // height is halved with integer division.
                            float baseline = targetRect.height() / 2 - (fm.ascent + fm.descent) / 2;//垂直居中的基线

                            // Rows are drawn top to bottom, each one row height below the previous
                            // through p_y.
                            for (int x = 0; x < totalLine; x++) {
                                String tempText = blockParam.getBlockTextParamList()[x];
                                if (tempText == null) continue;
                                // Vertical text is drawn one character at a time on a rotated
                                // canvas, with its alignment offset computed by hand.
                                if (blockParam.isVerticalText()) {
                                    //靠左对齐时不偏移
                                    float dy = 0;
                                    // The paint is temporarily forced to LEFT because dy already
                                    // applies the alignment; CENTER shifts by half the unused
                                    // width and RIGHT by all of it.
                                    Paint.Align tempTextAlign = blockParam.getPaintTextAlign();//取得当前文本框中文字的对齐方式
                                    if (tempTextAlign != Paint.Align.LEFT) {
                                        mPaint.setTextAlign(Paint.Align.LEFT);
                                        if (tempTextAlign == Paint.Align.CENTER)
                                            dy = (blockInitialWidth - ixvodorPrinterManager.getPaintMeasureTextSize(tempText, blockParam.isVerticalText(), mPaint)[0]) / 2;
                                        else
                                            dy = blockInitialWidth - ixvodorPrinterManager.getPaintMeasureTextSize(tempText, blockParam.isVerticalText(), mPaint)[0];
                                    }

                                    // save and restore keep the rotation and translation to this
                                    // one row, so later rows and other drawing use the plain
                                    // scaled canvas.
                                    canvas.save();// 保存画布状态
                                    canvas.rotate(-90, p_x, p_y);// 以(p_x,p_y)为中心，逆时针旋转90度
                                    canvas.translate(-targetRect.height(), dy);
                                    float letterWidth = 0;
                                    // Each character advances by its own measured size, and the
                                    // baseline is recomputed per character to centre it within
                                    // that size.
                                    for (int ii = 0; ii < tempText.length(); ii++) {
                                        char letterChar = tempText.charAt(ii);
                                        float[] fontSize = ixvodorPrinterManager.getPaintMeasureFontSize(letterChar, blockParam.isVerticalText(), mPaint);
                                        baseline = fontSize[0] / 2 - (fm.ascent + fm.descent) / 2;//垂直居中的基线
                                        String letterStr = String.valueOf(letterChar);
                                        canvas.drawText(letterStr, p_x, p_y + letterWidth + baseline, mPaint);
                                        letterWidth += fontSize[0];
                                    }
                                    canvas.restore();// 恢复之前保存的状态
                                    // Puts the block's own alignment back on the paint, since the
                                    // same Paint object came from the block.
                                    mPaint.setTextAlign(tempTextAlign);
                                } else {
                                    // A skewed (italic) paint leans the glyphs, so the horizontal
                                    // extent grows by row height times tan(|skewX|). Example: row
                                    // height 20 and skew -0.25 give about 5.1.
                                    float italicOffset = 0;
                                    if (mPaint.getTextSkewX() != 0) {
                                        italicOffset = (float) targetRect.height() * (float) Math.tan(Math.abs(mPaint.getTextSkewX()));
                                    }

                                    // drawText anchors at p_x according to the paint's alignment,
                                    // so CENTER draws around the middle and RIGHT ends at the
                                    // right edge, less the italic lean.
                                    switch (blockParam.getPaintTextAlign()) {
                                        case LEFT:
                                            p_x = 0;
                                            break;
                                        case CENTER:
                                            p_x = blockInitialWidth / 2 - italicOffset / 2;
                                            break;
                                        case RIGHT:
                                            p_x = blockInitialWidth - italicOffset;
                                            break;
                                    }
                                    canvas.drawText(tempText, p_x, p_y + baseline, mPaint);
                                }
                                p_y += targetRect.height();
                            }
                        } catch (Exception e) {
                            System.out.println("重写文本至图片异常，原因：" + e.toString());
                        }
                    }

                    //判断块style是不是line
                    if (blockParam.getViewType().toString().endsWith("line")) {
                        try {
                            Paint linePaint = new Paint();
                            linePaint.setStrokeWidth(blockParam.getLineWidth());
                            linePaint.setAntiAlias(true);// 设置抗锯齿
                            linePaint.setStyle(Paint.Style.STROKE);

                            // Half the stroke width keeps a stroke centred on the path inside the
                            // block's top edge.
                            float offsetLength = blockParam.getLineWidth() / 2.0F;//线宽偏移量
                            float offsetStart = 0;

                            float drawLeft = offsetStart;
                            float drawTop = offsetLength;

                            Path mPath = new Path();
                            //移动起点
                            if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line) {
                                // Builds the outline from the template width and height. Example:
                                // width 100, height 50, line width 4 give offset 2 and the path
                                // (0,2), (98,2), (98,48), (2,48), (2,2).
                                float tempWidth = drawLeft + width - offsetLength;
                                float tempHeight = drawTop + height - offsetLength * 2;
                                int point_x = ixvodorPrinterManager.getInstance().MathFloat(tempWidth);
                                int point_y = ixvodorPrinterManager.getInstance().MathFloat(tempHeight);
                                mPath.moveTo(drawLeft, drawTop);//移动起点
                                mPath.lineTo(point_x, drawTop);
                                mPath.lineTo(point_x, point_y);
                                mPath.lineTo(drawLeft + offsetLength, point_y);
                                mPath.lineTo(drawLeft + offsetLength, drawTop);
                            } else {
                                // A plain line is one horizontal stroke along the top of the
                                // block, as long as the unscaled block width.
                                mPath.moveTo(drawLeft, drawTop);//移动起点
                                mPath.lineTo(drawLeft + blockInitialWidth, drawTop);
                            }
                            canvas.drawPath(mPath, linePaint);
                        } catch (Exception e) {
                            System.out.println("重绘线、线框至图片异常，原因：" + e.toString());
                        }
                    }

                    //判断块style是不是image
                    if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image) {
                        // Stays true unless drawing throws; a failed image block is then not
                        // placed on the label.
                        boolean drawImageSuccess = true;
                        Paint imgPaint = new Paint();
                        imgPaint.setStrokeWidth(1);
                        imgPaint.setAntiAlias(true);// 设置抗锯齿
                        imgPaint.setStyle(Paint.Style.FILL);
                        // An image block without a bitmap, or whose copy fails, is skipped and not
                        // placed.
                        if (blockParam.getBitmap() == null) continue;
                        // The drawing works on a mutable ARGB_8888 copy, which the finally block
                        // recycles.
                        Bitmap show_Img = blockParam.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                        if (show_Img == null) continue;
                        try {
                            Matrix matrix = new Matrix();
                            /**
                             * 思路：将图片等比缩放至容器中，然后居中显示，然后匹配原来的坐标
                             */
                            //根据缩放比例设置缩小倍数
                            matrix.postScale(1.0F / blockParam.getImageScaleMultiple(), 1.0F / blockParam.getImageScaleMultiple());
                            // 移动的距离为缩放后的居中距离
                            float bitmapMoveX = (blockInitialWidth - show_Img.getWidth() / blockParam.getImageScaleMultiple()) / 2.0F;
                            float bitmapMoveY = (blockInitialHeight - show_Img.getHeight() / blockParam.getImageScaleMultiple()) / 2.0F;
                            matrix.postTranslate(bitmapMoveX, bitmapMoveY);
                            canvas.drawBitmap(show_Img, matrix, imgPaint);
                            matrix.postTranslate(-bitmapMoveX, -bitmapMoveY);//参数为负数时，坐标系向左移动而不是向右移动
                        } catch (Exception e) {
                            System.out.println("重写图像至图片异常，原因：" + e.toString());
                            drawImageSuccess = false;
                        } finally {
                            // The copy is released whether or not drawing succeeded; the block's
                            // own bitmap is left untouched.
                            if (!show_Img.isRecycled()) {
                                show_Img.recycle();
                            }
                            show_Img = null;
                        }
                        if (!drawImageSuccess) continue;
                    }

                    //进行块的平面旋转
                    Matrix m1 = new Matrix();
                    // Rotating through createBitmap yields the rotated bounds, so 90 and 270 swap
                    // width and height and other angles enlarge the bitmap.
                    m1.setRotate(degree, temp_print_bitmap.getWidth() / 2, temp_print_bitmap.getHeight() / 2);
                    temp_print_bitmap = Bitmap.createBitmap(temp_print_bitmap, 0, 0, temp_print_bitmap.getWidth(), temp_print_bitmap.getHeight(), m1, true);

                    // Clips the rotated block, placed at its scaled position, to the label's
                    // unrotated padded area; no overlap gives an empty rectangle.
                    Rect newBlockRect = getNewBlockRect(new Rect(0, 0, labelWidth, labelHeight), new Rect(blockLeft, blockTop, blockLeft + temp_print_bitmap.getWidth(), blockTop + temp_print_bitmap.getHeight()));

                    if (newBlockRect.isEmpty()) {
                        //没有交集，不绘制
                        if (!temp_print_bitmap.isRecycled()) {
                            temp_print_bitmap.recycle();
                        }
                        temp_print_bitmap = null;
                    } else {
                        // The crop origin is the overlap measured from the block's own corner.
                        // Example: left -10, width 50 on a 200-wide label overlaps 0..40, so the
                        // crop starts at x 10 and is 40 wide.
                        Bitmap print_bitmap = Bitmap.createBitmap(temp_print_bitmap, newBlockRect.left - blockLeft, newBlockRect.top - blockTop, newBlockRect.width(), newBlockRect.height(), null, true);
                        if (temp_print_bitmap != null && !temp_print_bitmap.isRecycled()) {
                            temp_print_bitmap.recycle();
                            temp_print_bitmap = null;
                        }

                        //最后传递过来的图片先平面旋转，然后再调整为水平打印，这样生成的像素面才是水平打印的
                        Matrix m2 = new Matrix();
                        // Turns the cropped block the same way the label bitmap was turned, so
                        // both share one orientation.
                        m2.setRotate(90 * labelDirect, print_bitmap.getWidth() / 2, print_bitmap.getHeight() / 2);
                        print_bitmap = Bitmap.createBitmap(print_bitmap, 0, 0, print_bitmap.getWidth(), print_bitmap.getHeight(), m2, true);

                        //根据当前标签的出纸方向计算块的绘制坐标
                        int[] xy1 = {blockLeft < 0 ? 0 : blockLeft, blockTop < 0 ? 0 : blockTop};//绘制时第1页(方向1)
                        int[] xy2 = {blockTop < 0 ? 0 : blockTop, labelWidth - (blockLeft < 0 ? 0 : blockLeft) - newBlockRect.width()};//绘制时第1页(方向2)
                        int[] xy3 = {labelWidth - (blockLeft < 0 ? 0 : blockLeft) - newBlockRect.width(), labelHeight - (blockTop < 0 ? 0 : blockTop) - newBlockRect.height()};//绘制时第1页(方向3)
                        int[] xy4 = {labelHeight - (blockTop < 0 ? 0 : blockTop) - newBlockRect.height(), blockLeft < 0 ? 0 : blockLeft};//绘制时第1页(方向4)
                        //注意，此处的绘制坐标xy4的参数计算方式与其他方式不同
                        Point point = new Point(0, 0);//移动后的画布起始位置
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
                            case 0:
                            default:
                                point.x = xy1[0];
                                point.y = xy1[1];
                                break;
                        }
                        // Negative placement is clamped so the block is never drawn off the
                        // label's top or left edge.
                        if (point.x < 0) point.x = 0;
                        if (point.y < 0) point.y = 0;
                        labelCanvas.drawBitmap(print_bitmap, point.x, point.y, null);
                        // Each placed block is passed to saveDebugImage under a 1-based name
                        // before it is released.
                        ixvodorPrinterManager.getInstance().saveDebugImage(print_bitmap, "block_" + (i + 1));
                        if (!print_bitmap.isRecycled()) {
                            print_bitmap.recycle();
                            print_bitmap = null;
                        }
                    }
                }
            }

            //因为标签尺寸可以重新生成，而打印机的打印区域是固定大小的，因此只需要考虑裁剪或者留白，不用考虑缩放
            Bitmap printLabelBitmap = Bitmap.createBitmap(printerMaxWidth, labelBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas printCanvas = new Canvas(printLabelBitmap);
            printCanvas.drawColor(Color.TRANSPARENT);
            printCanvas.setDrawFilter(pfdFilter);//抗锯齿
            // Positive padding centres the label with blank margins. Example: 384 - 320 gives 32
            // on each side. Negative padding crops equally from both sides, so a 400-wide label
            // loses 8 dots per side.
            int padding = (printLabelBitmap.getWidth() - labelBitmap.getWidth()) / 2;
            if (padding >= 0) {
                //直接绘制至中间，上下左右都有空余，注意此处是顶部开始对齐
                printCanvas.drawBitmap(labelBitmap, padding, 0, null);
            } else {
                padding = Math.abs(padding);
                //比较大的话进行中间裁剪
                printCanvas.drawBitmap(labelBitmap, new Rect(padding, 0, labelBitmap.getWidth() - padding, printLabelBitmap.getHeight()), new Rect(0, 0, printLabelBitmap.getWidth(), printLabelBitmap.getHeight()), null);
            }

            // The label bitmap is no longer needed once it has been copied onto the page.
            if (labelBitmap != null && !labelBitmap.isRecycled()) {
                labelBitmap.recycle();
                labelBitmap = null;
            }

            //将标签内容放置于整页打印纸中，返回获取导入页Bitmap
            imgList.add(printLabelBitmap);

            int currPrintBlocks = 0;
            for (int ii = 0; ii < imgList.size(); ii++) {
                Bitmap image = imgList.get(ii);
                ixvodorPrinterManager.getInstance().saveDebugImage(image, "label_" + (ii + 1));
                // Width and height are clamped to the printer's line width and to the label length
                // along the feed found at the start.
                int tempImageWidth = image.getWidth() > printerMaxWidth ? printerMaxWidth : image.getWidth();
                int tempImageHeight = image.getHeight() > printerMaxHeight ? printerMaxHeight : image.getHeight();

                // Bytes per row is the width divided by 8, rounded up. Example: 384 dots give 48
                // bytes and 383 also give 48.
                int maxSendWidth = 8;//每个字节对应8个像素点
                int currLineByte = tempImageWidth / maxSendWidth;
                if (tempImageWidth % maxSendWidth > 0) currLineByte += 1;
                //每次发送的数据不超过16384字节
                int maxSendHeight = ixvodorPrinterManager.getInstance().MathFloat(16384.0F / (float) currLineByte);

                // The page is cut into strips of maxSendHeight rows, with the last one shorter.
                // Example: 48 bytes per row gives 16384 / 48 = 341.33; if that becomes 341, an
                // 800-row page gives 2 full strips plus one of 118 rows.
                currPrintBlocks = tempImageHeight / maxSendHeight;
                if (tempImageHeight % maxSendHeight > 0) currPrintBlocks += 1;
                for (int currSendNum = 0; currSendNum < currPrintBlocks; currSendNum++) {
                    int currSendHeight = maxSendHeight;
                    if (currSendNum == currPrintBlocks - 1) {
                        //说明是当前打印的最后一张图片
                        currSendHeight = tempImageHeight - currSendNum * maxSendHeight;
                    }
                    // Each strip is a copy of its rows from the page, recycled after packing.
                    Bitmap tempImage = Bitmap.createBitmap(image, 0, currSendNum * maxSendHeight, tempImageWidth, currSendHeight);

                    //currPrintBlocks就是由标签分解成的块的总数

                    //像素转字节
                    int blockLeft = 0;
                    // Strips always start at x 0, and each strip's top is its index times
                    // maxSendHeight.
                    int blockTop = currSendNum * maxSendHeight;

                    //转换成字节数组byteArray，这个数组就是我们要的带了色彩紧缩信息的字节流
                    byte[] tempByte = new byte[currLineByte * currSendHeight];
                    //像素数组,长度是xx*xx
                    int[] pixels = new int[tempImageWidth * currSendHeight];
                    // Pixels are read row by row with a stride of the strip width, so the pixel at
                    // column k of row i is at i * width + k.
                    tempImage.getPixels(pixels, 0, tempImageWidth, 0, 0, tempImageWidth, tempImage.getHeight());

                    // The starting value is unused, since every pixel reassigns alpha.
                    int alpha = 0xFF << 24;//透明度
                    // Colour channels at or above 128 become 255 and the rest become 0.
                    int tmp = 128;//初始域值大小
                    for (int i = 0; i < currSendHeight; i++) {//行、列
                        StringBuilder tempIntStr = new StringBuilder();
                        for (int k = 0; k < tempImageWidth; k++) {
                            int pixelsIndex = i * (tempImageWidth) + k;
                            if (pixelsIndex > pixels.length) break;
                            int tempPixel = pixels[pixelsIndex];
                            // The signed shift sign-extends, and alpha << 24 below restores the
                            // original alpha byte, so only the colour channels are thresholded.
                            alpha = (tempPixel & 0xFF000000) >> 24;
                            int red = ((tempPixel & 0x00FF0000) >> 16);  //取高两位
                            int green = ((tempPixel & 0x0000FF00) >> 8); //取中两位
                            int blue = (tempPixel & 0x000000FF);   //取低两位
                            if (red >= tmp) red = 255;
                            else red = 0;
                            if (blue >= tmp) blue = 255;
                            else blue = 0;
                            if (green >= tmp) green = 255;
                            else green = 0;
                            tempPixel = alpha << 24 | red << 16 | green << 8 | blue;
                            // After thresholding, only an opaque white pixel (-1) or a fully
                            // transparent pixel with every channel below 128 (0) stays blank.
                            // Every other result, such as opaque black or any half-transparent
                            // pixel, prints a dot.
                            if (tempPixel == 0 || tempPixel == -1) {
                                tempIntStr.append("0");
                            } else {
                                tempIntStr.append("1");
                            }
                            // At the end of a row, a partial group is padded with blank bits so
                            // the last byte fills. Example: width 383 leaves 7 bits and adds one
                            // "0".
                            if (k == tempImageWidth - 1) {
                                if (tempIntStr.length() < 8) {
                                    int offsetLength = 8 - tempIntStr.length();
                                    for (int z = 0; z < offsetLength; z++) {
                                        tempIntStr.append("0");
                                    }
                                }
                            }
                            // Eight bits are parsed as binary, so the leftmost pixel is the most
                            // significant bit. The index arithmetic maps the group's last column
                            // to its byte. Example: k 7 gives byte 0, k 15 gives byte 1, and k 382
                            // with width 383 gives byte 47.
                            if (tempIntStr.length() == 8) {
                                int tempInt = Integer.parseInt(tempIntStr.toString(), 2);
                                int tempK = ((k + 7) / 8) * 8;//正序的位数索引值
                                int byteArrayNum = ((tempK + 1) / 8) - 1;//对应上面正序索引值的字节数组的索引值
                                tempByte[currLineByte * i + byteArrayNum] = (byte) (tempInt & 0xFF);
                                tempIntStr = new StringBuilder();
                            }
                        }
                    }
                    //将Y块信息装配起来
                    ixvodorPrinterByteArrayHelper getBackBlockParam = new ixvodorPrinterByteArrayHelper();
                    // The width is stored in dots, not bytes, and the height is this strip's row
                    // count.
                    getBackBlockParam.setWidth(tempImageWidth);
                    getBackBlockParam.setHeight(currSendHeight);
                    getBackBlockParam.setLeft(blockLeft);
                    getBackBlockParam.setTop(blockTop);
                    //对字节数组进行LZO压缩
                    byte[] compressOut = LZOUtil.lzo1xCompress(tempByte);
                    getBackBlockParam.setByteArray(compressOut);
                    compressOut = null;
                    printGetBack.add(getBackBlockParam);
                    if (tempImage != null && !tempImage.isRecycled()) {
                        tempImage.recycle();
                        tempImage = null;
                    }
                }

                // This page is the same bitmap as printLabelBitmap, so the later recycle check
                // finds it already recycled.
                if (image != null && !image.isRecycled()) {
                    image.recycle();
                    image = null;
                }
            }

            if (imgList != null) {
                imgList.clear();
                imgList = null;
            }
            // The caller's background bitmap is recycled and cleared on the template after a
            // successful run, so it cannot be reused; on an exception this step is skipped.
            if (labelParam.getBackground() != null && !labelParam.getBackground().isRecycled()) {
                labelParam.getBackground().recycle();
                labelParam.setBackground(null);
            }
            if (printLabelBitmap != null && !printLabelBitmap.isRecycled()) {
                printLabelBitmap.recycle();
                printLabelBitmap = null;
            }
            // One entry per strip, ordered top to bottom.
            return printGetBack;
        } catch (Exception e) {
            System.out.println("生成块点阵内容异常，原因：" + e.toString());
        }
        // Reached only after an exception in the rendering above.
        return null;
    }

    /**
     * 获取块在模板中的有效区域
     */
    private Rect getNewBlockRect(Rect labelRect, Rect blockRect) {
        // The rectangle starts empty because setIntersect leaves it unchanged when the two do not
        // overlap, so no overlap gives an empty result.
        Rect newRect = new Rect(0, 0, 0, 0);
        try {
            // An empty label or empty block also yields the empty rectangle, which the caller
            // treats as nothing to draw.
            if (labelRect.isEmpty() || blockRect.isEmpty()) return newRect;
            newRect.setIntersect(labelRect, blockRect);
        } catch (Exception e) {
            System.out.println("获取块在模板中的区域异常，原因：" + e.getMessage());
        }
        return newRect;
    }
}
