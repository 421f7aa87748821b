/*
 * Renders a label's text, line, rectangle and image blocks into one bitmap and turns it into
 * 1-bit, LZO-compressed print data split into row bands. Each block is drawn in unscaled units on
 * its own transparent sub-bitmap under a canvas scale, turned by its own rotation, clipped to the
 * scaled label area, turned by the label direction and pasted onto the label canvas, which was
 * itself turned by 90 degrees per direction step. The label is then centred in or cropped to the
 * printer's dot width and thresholded into bytes whose leading bit is the leftmost dot. Each band
 * of about 16384 bytes becomes one result entry with its own size and row offset. Callers reach
 * the code through a lazily created singleton, and every call overwrites the static verticalScale.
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
 * 将文本、图像等内容生成TP60支持的点阵数组
 *
 */

public class CreateTP60DotArray {
    /**
     * Volatile so that a thread that reads a non-null instance outside the lock in getInstance
     * sees a fully constructed object, while the check inside the lock keeps it to a single
     * creation.
     */
    private volatile static CreateTP60DotArray instance;

    /**
     * Static and shared by every caller: each call of getDotArrayFromPixelsForTP60 overwrites it
     * with its own vertical scale, while inside that method the parameter of the same name shadows
     * it.
     */
    public static float verticalScale = 1.4778326F;

    public static CreateTP60DotArray getInstance() {
//        设为双重锁定
        if (instance == null) {
            synchronized (CreateTP60DotArray.class) {
                if (instance == null) {
                    instance = new CreateTP60DotArray();
                }
            }
        }
        return instance;
    }

    /**
     * 将打印内容转为点阵数组
     *
     * @param labelParam          模板内容
     * @param labelWidth          模板宽度
     * @param labelHeight         模板高度
     * @param labelDirect         模板方向
     * @param horizontalScale     X轴缩放比例
     * @param verticalScale       Y轴缩放比例
     * @param printerOneLineBytes 打印机每行支持的字节数
     * @return 点阵数组列表，异常时返回null
     */
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromPixelsForTP60(ixvodorPrinterLabelParamHelper labelParam, int labelWidth, int labelHeight, int labelDirect, float horizontalScale, float verticalScale, int printerOneLineBytes) {
        // Any exception during rendering or packing ends in the catch at the bottom, which prints
        // the reason and returns null instead of a partial list, so callers must check for null.
        try {
            CreateTP60DotArray.verticalScale = verticalScale;
            ArrayList<ixvodorPrinterByteArrayHelper> printGetBack = new ArrayList<>();
            ArrayList<Bitmap> imgList = new ArrayList<>();
            // Dot columns across the print head, eight per byte: 48 bytes per line gives 384.
            int printerMaxWidth = printerOneLineBytes * 8;
            // Rows along the paper feed, taken from whichever scaled label side ends up vertical
            // after rotation; it later caps the height of the bitmap that is packed.
            int printerMaxHeight = 0;
            // Directions 1 and 3 are quarter turns, so the label's width lies along the feed and
            // is scaled by the vertical factor, and its height by the horizontal one.
            if (labelDirect == 1 || labelDirect == 3) {
                labelWidth = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * verticalScale);
                labelHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * horizontalScale);
                printerMaxHeight = labelWidth;
                // The side that ends up across the print head is padded so rows fill whole bytes.
                // An already aligned value stays: 203 becomes 208, and 200 stays 200.
                labelHeight += (8 - labelHeight % 8) % 8;
            } else {
                labelWidth = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * horizontalScale);
                labelHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * verticalScale);
                printerMaxHeight = labelHeight;
                // The same byte padding as in the other branch, applied to the width here because
                // without a quarter turn the width runs across the head: 203 becomes 208.
                labelWidth += (8 - labelWidth % 8) % 8;
            }
            PaintFlagsDrawFilter pfdFilter = new PaintFlagsDrawFilter(0,
                    Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            Bitmap labelBitmap;
            //            背景
            if (labelParam.getBackground() != null) {
                // The background is stretched to the scaled, padded label size before rotation, so
                // it turns together with the label.
                labelBitmap = Bitmap.createScaledBitmap(labelParam.getBackground(), labelWidth, labelHeight, true);
            } else {
                labelBitmap = Bitmap.createBitmap(labelWidth, labelHeight, Bitmap.Config.ARGB_8888);
            }
//            旋转标签
            Matrix labelMatrix = new Matrix();
            // Positive angles turn clockwise, and createBitmap with this matrix returns the
            // rotated bounding box, so for directions 1 and 3 width and height trade places;
            // labelWidth and labelHeight keep describing the unrotated design space used to place
            // blocks.
            labelMatrix.setRotate(90 * labelDirect, labelBitmap.getWidth() / 2, labelBitmap.getHeight() / 2);
            labelBitmap = Bitmap.createBitmap(labelBitmap, 0, 0, labelBitmap.getWidth(), labelBitmap.getHeight(), labelMatrix, true);

            Canvas labelCanvas = new Canvas(labelBitmap);
            // Without a background the canvas is filled opaque white, which packs as blank dots;
            // drawing TRANSPARENT with the default blend mode leaves background pixels unchanged.
            if (labelParam.getBackground() == null) {
                labelCanvas.drawColor(Color.WHITE);
            } else {
                labelCanvas.drawColor(Color.TRANSPARENT);
            }
            labelCanvas.setDrawFilter(pfdFilter);
//            将每个元素块绘制在画板上
            for (int i = 0; i < labelParam.getBlockParamList().size(); i++) {
//                block参数转Canvas参数
                ixvodorPrinterBlockParamHelper blockParam = (ixvodorPrinterBlockParamHelper) labelParam.getBlockParamList().get(i);
                Paint mPaint = blockParam.getPaint();
                float degree = blockParam.getRotation();
                // Java's % keeps the sign, so 450 becomes 90 while -90 stays -90; the quarter-turn
                // tests below bring the sign into range themselves.
                degree = degree % 360;
                float width = blockParam.getWidth();
                float height = blockParam.getHeight();
                float left = blockParam.getLeft();
                float top = blockParam.getTop();

//                重新计算不换行文本宽度
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    // A text block without lines is skipped before any sub-bitmap is made.
                    String[] tempStringList = blockParam.getBlockTextParamList();
                    if (tempStringList == null) {
                        continue;
                    }
                    for (String tempText : tempStringList) {
                        // Widens the block to the largest first value that getPaintMeasureTextSize
                        // returns over all its lines, so the sub-bitmap is never narrower than the
                        // declared width.
                        width = Math.max(width, ixvodorPrinterManager.getPaintMeasureTextSize(tempText, blockParam.isVerticalText(), mPaint)[0]);
                    }
                }

//                将坐标值转为int类型，防止数据位数太多而发生数据偏差
                int blockWidth = ixvodorPrinterManager.getInstance().MathFloat(width);
                int blockHeight = ixvodorPrinterManager.getInstance().MathFloat(height);
                // The unscaled sizes are kept because the sub-canvas is scaled below, so text,
                // lines and images are laid out in these units and the canvas scale maps them to
                // device pixels.
                int blockInitialWidth = blockWidth;
                int blockInitialHeight = blockHeight;
                int blockLeft = ixvodorPrinterManager.getInstance().MathFloat(left);
                int blockTop = ixvodorPrinterManager.getInstance().MathFloat(top);

                // Positions use the same pairing of axes and factors as the label size above, so a
                // block keeps its place relative to the scaled label.
                if (labelDirect == 1 || labelDirect == 3) {
                    blockLeft = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * verticalScale);
                    blockTop = ixvodorPrinterManager.getInstance().MathFloat(blockTop * horizontalScale);
                } else {
                    blockLeft = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * horizontalScale);
                    blockTop = ixvodorPrinterManager.getInstance().MathFloat(blockTop * verticalScale);
                }

                // When a block's total turn is a quarter turn its sides are swapped on paper, so
                // the scales swap too. Java's % keeps the sign, so the remainder is brought into
                // 0..359 first and a rotation of -90 counts as 270.
                if (((labelDirect * 90 + degree) % 360 + 360) % 360 == 90 || ((labelDirect * 90 + degree) % 360 + 360) % 360 == 270) {
                    blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * verticalScale);
                    blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * horizontalScale);
                } else {
                    blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * horizontalScale);
                    blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * verticalScale);
                }

                // Bitmap.createBitmap throws for non-positive sizes, so without this skip one
                // empty block would end the whole call in the outer catch and return null.
                if (blockWidth <= 0 || blockHeight <= 0) {
//                    元素宽高小于等于0，视为异常数据，跳过
                    continue;
                }

//                将元素绘制至透明背景的子图上
                Bitmap temp_print_bitmap = Bitmap.createBitmap(blockWidth, blockHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(temp_print_bitmap);
                canvas.drawColor(Color.TRANSPARENT);
                // The scale here matches the one used for blockWidth and blockHeight, so content
                // laid out over blockInitialWidth by blockInitialHeight fills the sub-bitmap up to
                // rounding.
                if (((labelDirect * 90 + degree) % 360 + 360) % 360 == 90 || ((labelDirect * 90 + degree) % 360 + 360) % 360 == 270) {
                    canvas.scale(verticalScale, horizontalScale);
                } else {
                    canvas.scale(horizontalScale, verticalScale);
                }
                // Text is left out of the filter because its paint has anti-aliasing switched off
                // below.
                if (blockParam.getViewType() != ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    canvas.setDrawFilter(pfdFilter);
                }

//                绘制文本
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    try {
                        if (blockParam.getBlockTextParamList() == null) {
                            continue;
                        }
                        //关闭抗锯齿
                        mPaint.setAntiAlias(false);
                        //     关闭图像抖动处理
                        mPaint.setDither(false);
                        // Font metrics are read once per block; ascent is negative and descent
                        // positive, so (ascent + descent) / 2 is the offset from the middle of the
                        // text to its baseline.
                        Paint.FontMetrics fm = mPaint.getFontMetrics();
//                        计算合适的行数，使每行文字与元素高度相同
                        int totalLine = Math.round(blockInitialHeight / ixvodorPrinterManager.getPaintMeasureTextSize(blockParam.getBlockTextParamList()[0], blockParam.isVerticalText(), mPaint)[1]);
                        // The line count is the block height over the measured height of the first
                        // line, rounded, then clamped to 1 and to the number of strings: height 60
                        // with a measured 20 gives 3, cut to 2 if only two strings exist. A
                        // measured 0 gives Infinity, which Math.round turns into Integer.MAX_VALUE
                        // for the clamp to cut. Only the first totalLine strings are drawn.
                        if (totalLine < 1) {
                            totalLine = 1;
                        }
                        if (totalLine > blockParam.getBlockTextParamList().length) {
                            totalLine = blockParam.getBlockTextParamList().length;
                        }

                        // Each row's height is the block height split evenly by integer division,
                        // e.g. 60 / 2 = 30; contentTop advances by this amount after each row.
                        Rect targetRect = new Rect(0, 0, blockInitialWidth, blockInitialHeight / totalLine);
//                        baseline：单个文字基线
                        float baseline = (targetRect.height() / 2 - (fm.ascent + fm.descent) / 2);
                        float contentLeft = 0;
                        float contentTop = 0;

                        for (int x = 0; x < totalLine; x++) {
                            String tempText = blockParam.getBlockTextParamList()[x];
                            if (tempText == null) {
                                continue;
                            }
                            // Vertical text is drawn one character at a time on a canvas turned a
                            // quarter turn counterclockwise about the row's origin and shifted by
                            // the row height and the alignment offset dy. The paint is forced to
                            // LEFT so that dy alone does the alignment, and the block's alignment
                            // is put back after the row.
                            if (blockParam.isVerticalText()) {
                                float dy = 0;
                                Paint.Align tempTextAlign = blockParam.getPaintTextAlign();
                                if (tempTextAlign != Paint.Align.LEFT) {
                                    mPaint.setTextAlign(Paint.Align.LEFT);
                                    if (tempTextAlign == Paint.Align.CENTER) {
                                        // Centre alignment uses half of the free space and right
                                        // alignment all of it: with width 100 and a measured 60,
                                        // dy is 20 for centre and 40 for right.
                                        dy = (blockInitialWidth - ixvodorPrinterManager.getPaintMeasureTextSize(tempText, blockParam.isVerticalText(), mPaint)[0]) / 2;
                                    } else {
                                        dy = blockInitialWidth - ixvodorPrinterManager.getPaintMeasureTextSize(tempText, blockParam.isVerticalText(), mPaint)[0];
                                    }
                                }

                                canvas.save();
                                canvas.rotate(-90, contentLeft, contentTop);
                                canvas.translate(-targetRect.height(), dy);
                                float letterWidth = 0;
                                for (int ii = 0; ii < tempText.length(); ii++) {
                                    char letterChar = tempText.charAt(ii);
                                    float[] fontSize = ixvodorPrinterManager.getPaintMeasureFontSize(letterChar, blockParam.isVerticalText(), mPaint);
//            baseline：每个文字的垂直居中、水平顶对其基线
                                    baseline = fontSize[0] / 2 - (fm.ascent + fm.descent) / 2;
                                    String letterStr = String.valueOf(letterChar);
                                    canvas.drawText(letterStr, contentLeft, contentTop + letterWidth + baseline, mPaint);
                                    letterWidth += fontSize[0];
                                }
                                // save and restore undo the rotation and shift, so the next row
                                // starts from the unturned canvas.
                                canvas.restore();
                                mPaint.setTextAlign(tempTextAlign);
                            } else {
//            斜体偏移量：倾斜文字额外占用的宽度
                                float italicOffset = 0;
                                if (mPaint.getTextSkewX() != 0) {
                                    // A skewed font leans by the row height times the tangent of
                                    // the skew: a skew of 0.25 on a 30-pixel row gives about 7.7
                                    // pixels, which the centre and right anchors subtract.
                                    italicOffset = (float) targetRect.height() * (float) Math.tan(Math.abs(mPaint.getTextSkewX()));
                                }
                                // contentLeft is the x anchor passed to drawText, and Android
                                // applies the paint's own alignment around it; LEFT has no case
                                // here, so its anchor stays at 0.
                                switch (blockParam.getPaintTextAlign()) {
                                    case CENTER:
//                                        居中
                                        contentLeft = (blockInitialWidth / 2 - italicOffset / 2);
                                        break;
                                    case RIGHT:
//                                        居右
                                        contentLeft = (blockInitialWidth - italicOffset);
                                        break;
                                }
                                canvas.drawText(tempText, contentLeft, contentTop + baseline, mPaint);
                            }
                            contentTop += targetRect.height();
                        }
                    } catch (Exception ex) {
                        System.out.println("重写文本至图片异常，原因：" + ex.toString());
                    }
                }
//                绘制线、线框
                if (blockParam.getViewType().toString().endsWith("line")) {
                    // Any view type whose name ends in "line" comes here: rectangle_line draws a
                    // closed frame, and every other such type draws a single horizontal line
                    // across the block.
                    try {
                        Paint linePaint = new Paint();
                        //     设置线宽
                        linePaint.setStrokeWidth(blockParam.getLineWidth());
                        //     抗锯齿
                        linePaint.setAntiAlias(true);
                        //     设置paint的　style　为STROKE：空心
                        linePaint.setStyle(Paint.Style.STROKE);
                        // Strokes are centred on their path, so paths are inset by half the line
                        // width to keep the whole stroke inside the sub-bitmap.
                        float halfLineWidth = blockParam.getLineWidth() / 2.0F;

                        float contentLeft = 0;
                        float contentTop = halfLineWidth;
                        Path mPath = new Path();
                        if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line) {
                            // Example: width 100, height 50 and line width 4 give a half width of
                            // 2 and corners at x 98 and y 48, so the path runs (0,2), (98,2),
                            // (98,48), (2,48), (2,2). These use the block's raw width and height,
                            // not the rounded ones.
                            int point_x = ixvodorPrinterManager.getInstance().MathFloat(contentLeft + width - halfLineWidth);
                            int point_y = ixvodorPrinterManager.getInstance().MathFloat(contentTop + height - halfLineWidth * 2);
                            mPath.moveTo(contentLeft, contentTop);
                            mPath.lineTo(point_x, contentTop);
                            mPath.lineTo(point_x, point_y);
                            mPath.lineTo(contentLeft + halfLineWidth, point_y);
                            mPath.lineTo(contentLeft + halfLineWidth, contentTop);
                        } else {
                            mPath.moveTo(contentLeft, contentTop);
                            // The line spans the unscaled block width at a height of half the
                            // stroke, so the stroke's top edge meets the top of the block.
                            mPath.lineTo(contentLeft + blockInitialWidth, contentTop);
                        }
                        canvas.drawPath(mPath, linePaint);
                    } catch (Exception ex) {
                        System.out.println("重绘线、线框至图片异常，原因：" + ex.toString());
                    }
                }
//                绘制图像
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image) {
                    Paint imgPaint = new Paint();
                    //   设置线宽
                    imgPaint.setStrokeWidth(1);
                    //   抗锯齿
                    imgPaint.setAntiAlias(true);
//   设置 paint 为实心
                    imgPaint.setStyle(Paint.Style.FILL);
                    if (blockParam.getBitmap() == null) {
                        continue;
                    }
                    // Only this mutable ARGB_8888 copy is drawn and then recycled in the finally
                    // block, so the block's own bitmap is left in place; a null bitmap or a failed
                    // copy skips the block.
                    Bitmap show_Img = blockParam.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                    if (show_Img == null) {
                        continue;
                    }
                    boolean drawImageSuccess = true;
                    try {
                        Matrix matrix = new Matrix();
                        // Scales the image down by getImageScaleMultiple and centres it in the
                        // unscaled block: a 400 by 200 image with multiple 4 becomes 100 by 50,
                        // and in a 200 by 100 block it is moved by 50 and 25.
                        matrix.postScale(1.0F / blockParam.getImageScaleMultiple(), 1.0F / blockParam.getImageScaleMultiple());
                        float bitmapMoveX = (blockInitialWidth - show_Img.getWidth() / blockParam.getImageScaleMultiple()) / 2.0F;
                        float bitmapMoveY = (blockInitialHeight - show_Img.getHeight() / blockParam.getImageScaleMultiple()) / 2.0F;
                        matrix.postTranslate(bitmapMoveX, bitmapMoveY);

                        canvas.drawBitmap(show_Img, matrix, imgPaint);

                        matrix.postTranslate(-bitmapMoveX, -bitmapMoveY);
                    } catch (Exception ex) {
                        System.out.println("重写图像至图片异常，原因：" + ex.toString());
                        drawImageSuccess = false;
                    } finally {
                        if (!show_Img.isRecycled()) {
                            show_Img.recycle();
                        }
                        show_Img = null;
                    }
                    // A failed image draw skips the block, so nothing partial reaches the label.
                    if (!drawImageSuccess) {
                        continue;
                    }
                }
//                对元素进行旋转
                Matrix m1 = new Matrix();
                // Turns the block by its own rotation about its centre; for angles that are not
                // multiples of 90 createBitmap returns a larger bounding box, and the placement
                // below treats blockLeft and blockTop as that box's top-left corner.
                m1.setRotate(degree, temp_print_bitmap.getWidth() / 2, temp_print_bitmap.getHeight() / 2);
                temp_print_bitmap = Bitmap.createBitmap(temp_print_bitmap, 0, 0, temp_print_bitmap.getWidth(), temp_print_bitmap.getHeight(), m1, true);

//                计算元素在模板上的具体坐标位置
                Rect newBlockRect = getNewBlockRect(new Rect(0, 0, labelWidth, labelHeight),
                        new Rect(blockLeft, blockTop, blockLeft + temp_print_bitmap.getWidth(), blockTop + temp_print_bitmap.getHeight()));
                // The rectangle is empty when the block lies wholly outside the label or only
                // touches an edge, and such a block is dropped.
                if (newBlockRect.isEmpty()) {
                    if (!temp_print_bitmap.isRecycled()) {
                        temp_print_bitmap.recycle();
                    }
                    temp_print_bitmap = null;
                } else {
//                    重新按照位置裁剪图片
                    Bitmap print_bitmap = Bitmap.createBitmap(temp_print_bitmap,
                            newBlockRect.left - blockLeft,
                            newBlockRect.top - blockTop,
                            newBlockRect.width(),
                            newBlockRect.height(),
                            null, true);

                    // The crop started newBlockRect.left - blockLeft pixels into the turned
                    // bitmap, e.g. 20 for a block at -20, and with the crop taken the turned
                    // bitmap is no longer needed.
                    if (temp_print_bitmap != null && !temp_print_bitmap.isRecycled()) {
                        temp_print_bitmap.recycle();
                    }
                    temp_print_bitmap = null;
                    Matrix m2 = new Matrix();
                    // The clipped block is turned by the same quarter turns as the label so that
                    // it lines up with the rotated label canvas.
                    m2.setRotate(90 * labelDirect, print_bitmap.getWidth() / 2, print_bitmap.getHeight() / 2);
                    print_bitmap = Bitmap.createBitmap(print_bitmap, 0, 0, print_bitmap.getWidth(), print_bitmap.getHeight(), m2, true);

                    // The four pairs map the clipped block's top-left corner from design space
                    // into the rotated label for directions 0 to 3; a negative blockLeft or
                    // blockTop is replaced by 0, which equals the clipped rectangle's left or top.
                    int[] xy1 = new int[]{blockLeft < 0 ? 0 : blockLeft, blockTop < 0 ? 0 : blockTop};
                    int[] xy2 = new int[]{blockTop < 0 ? 0 : blockTop, labelWidth - (blockLeft < 0 ? 0 : blockLeft) - newBlockRect.width()};
                    int[] xy3 = new int[]{labelWidth - (blockLeft < 0 ? 0 : blockLeft) - newBlockRect.width(), labelHeight - (blockTop < 0 ? 0 : blockTop) - newBlockRect.height()};
                    // Example for direction 1: a 400 by 240 label and a 100 by 40 clipped block at
                    // 50, 30 land at 240 - 30 - 40 = 170, 50 on the 240 by 400 rotated canvas.
                    int[] xy4 = new int[]{labelHeight - (blockTop < 0 ? 0 : blockTop) - newBlockRect.height(), blockLeft < 0 ? 0 : blockLeft};
                    Point point = new Point(0, 0);
                    // Any direction other than 1, 2 or 3 uses the unrotated position.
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
                    ixvodorPrinterManager.getInstance().saveDebugImage(print_bitmap, "block_" + (i + 1));

                    if (!print_bitmap.isRecycled()) {
                        print_bitmap.recycle();
                        print_bitmap = null;
                    }
                }
            }
            // The print bitmap always has exactly the printer's dot width and keeps the rotated
            // label's height; its transparent margins pack as blank dots.
            Bitmap printLabelBitmap = Bitmap.createBitmap(printerMaxWidth, labelBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas printCanvas = new Canvas(printLabelBitmap);
            printCanvas.drawColor(Color.TRANSPARENT);
            printCanvas.setDrawFilter(pfdFilter);
            // Positive padding centres a narrower label: 576 dots and a 400-wide label leave 88 on
            // each side.
            int padding = (printLabelBitmap.getWidth() - labelBitmap.getWidth()) / 2;
            if (padding >= 0) {
                printCanvas.drawBitmap(labelBitmap, padding, 0, null);
            } else {
                // A wider label is cropped equally on both sides: 384 dots and a 400-wide label
                // drop 8 on each side. Both widths are multiples of 8, so the difference is even
                // and the source width equals the destination width, with no stretching.
                padding = Math.abs(padding);
                printCanvas.drawBitmap(labelBitmap,
                        new Rect(padding, 0, labelBitmap.getWidth() - padding, printLabelBitmap.getHeight()),
                        new Rect(0, 0, printLabelBitmap.getWidth(), printLabelBitmap.getHeight()),
                        null);
            }
            if (labelBitmap != null && !labelBitmap.isRecycled()) {
                labelBitmap.recycle();
                labelBitmap = null;
            }
            // The list holds just this one bitmap; the loop below packs whatever it contains.
            imgList.add(printLabelBitmap);

//            对图片进行二值化处理，转为点阵数组
            int currSendNum = 0;
            int currSendHeight = 0;
            int tempImageWidth = 0;
            int tempImageHeight = 0;
            int currLineByte = 0;
            int maxSendHeight = 0;
            // Eight dots per byte.
            int maxSendWidth = 8;
            int currPrintBlocks = 0;
            for (int ii = 0; ii < imgList.size(); ii++) {
                Bitmap image = imgList.get(ii);

                ixvodorPrinterManager.getInstance().saveDebugImage(image, "label_" + (ii + 1));
                // Width is capped at the printer's dot width and height at printerMaxHeight, so
                // only that region of the bitmap is packed.
                tempImageWidth = image.getWidth() > printerMaxWidth ? printerMaxWidth : image.getWidth();
                tempImageHeight = image.getHeight() > printerMaxHeight ? printerMaxHeight : image.getHeight();
                currLineByte = tempImageWidth / maxSendWidth;
                if (tempImageWidth % maxSendWidth > 0) {
                    currLineByte += 1;
                }
                // A band holds about 16384 bytes: with 48 bytes per row its height is MathFloat
                // applied to 341.33 rows.
                maxSendHeight = ixvodorPrinterManager.getInstance().MathFloat(16384f / currLineByte);
                // The band count is the height over the band height, rounded up: 800 rows in bands
                // of 341 give 3 bands, and the last one gets the remaining 800 - 2 * 341 = 118
                // rows.
                currPrintBlocks = tempImageHeight / maxSendHeight;
                if (tempImageHeight % maxSendHeight > 0) {
                    currPrintBlocks += 1;
                }
                for (currSendNum = 0; currSendNum < currPrintBlocks; currSendNum++) {
                    currSendHeight = maxSendHeight;
                    if (currSendNum == (currPrintBlocks - 1)) {
                        currSendHeight = tempImageHeight - currSendNum * maxSendHeight;
                    }
                    Bitmap tempImage = Bitmap.createBitmap(image, 0, currSendNum * maxSendHeight, tempImageWidth, currSendHeight);
                    int blockLeft = 0;
                    // Each band records its row offset within the packed bitmap and always starts
                    // at column 0.
                    int blockTop = currSendNum * maxSendHeight;
                    byte[] tempByte = new byte[currLineByte * currSendHeight];
                    int[] pixels = new int[tempImageWidth * currSendHeight];
                    // Pixels are read with a stride equal to the packed width, so the pixel at
                    // column k of row i sits at i * tempImageWidth + k.
                    tempImage.getPixels(pixels, 0, tempImageWidth, 0, 0, tempImageWidth, tempImage.getHeight());
                    int alpha = 0xFF << 24;
                    // The channel threshold: values of 128 and above become 255, lower ones become
                    // 0.
                    int tmp = 128;
                    // A string of 0s and 1s collects eight dots at a time and is reset after each
                    // byte is stored.
                    for (int i = 0; i < currSendHeight; i++) {
                        StringBuilder tempIntStr = new StringBuilder();
                        for (int k = 0; k < tempImageWidth; k++) {
                            int pixelsIndex = i * tempImageWidth + k;
                            if (pixelsIndex > pixels.length) {
                                break;
                            }
//                            二值化处理
                            int tempPixel = pixels[pixelsIndex];
                            // The shift is signed, so an alpha of 0xFF comes out as -1; shifting
                            // it back left by 24 below still restores 0xFF000000.
                            alpha = ((tempPixel & 0xFF000000) >> 24);
                            int red = ((tempPixel & 0xFF0000) >> 16);
                            int green = ((tempPixel & 0xFF00) >> 8);
                            int blue = (tempPixel & 0xFF);

                            if (red >= tmp) {
                                red = 255;
                            } else {
                                red = 0;
                            }
                            if (blue >= tmp) {
                                blue = 255;
                            } else {
                                blue = 0;
                            }
                            if (green >= tmp) {
                                green = 255;
                            } else {
                                green = 0;
                            }
                            // After thresholding only two values leave a dot blank: 0, which is
                            // fully transparent black, and -1, which is opaque white. So
                            // 0xFF808080 becomes white and stays blank, 0xFF7F7F7F becomes black
                            // and prints, and any partly transparent pixel prints.
                            tempPixel = (int) ((alpha << 24) | (red << 16) | (green << 8) | blue);
                            // 透明和白色以外的像素视为黑点
                            if (tempPixel != 0 && tempPixel != -1) {
                                tempIntStr.append("1");
                            } else {
                                tempIntStr.append("0");
                            }
                            // At the last column a partial byte is padded with zeros at its low
                            // end: a row 203 dots wide ends with 3 dots followed by 5 zero bits.
                            if (k == (tempImageWidth - 1) && tempIntStr.length() < 8) {
                                int offsetLength = 8 - tempIntStr.length();
                                for (int z = 0; z < offsetLength; z++) {
                                    tempIntStr.append("0");
                                }
                            }
                            if (tempIntStr.length() == 8) {
//                                进制转换
                                int tempInt = Integer.parseInt(tempIntStr.toString(), 2);
                                int tempK = (k + 7) / 8 * 8;
                                // Worked index: k = 7 gives tempK 8 and byte 0, k = 15 gives byte
                                // 1, and on a padded last byte k = 202 gives tempK 208 and byte
                                // 25; row i adds currLineByte * i.
                                int byteArrayNum = (tempK + 1) / 8 - 1 + currLineByte * i;
                                tempByte[byteArrayNum] = (byte) (tempInt & 0xFF);

                                // Once the odd-indexed byte of a pair is written, it trades places
                                // with the byte before it, so bytes A, B are stored as B, A; the
                                // index counts over the whole band buffer.
                                if ((byteArrayNum + 1) % 2 == 0) {
//                                    交换相邻两个字节的位置
                                    byte saveByte = tempByte[byteArrayNum - 1];
                                    tempByte[byteArrayNum - 1] = tempByte[byteArrayNum];
                                    tempByte[byteArrayNum] = saveByte;
                                }
                                tempIntStr = new StringBuilder();
                            }
                        }
                    }

//                    输出位置信息和压缩后的点阵数组
                    ixvodorPrinterByteArrayHelper getBackBlockParam = new ixvodorPrinterByteArrayHelper();
                    getBackBlockParam.setWidth(tempImageWidth);
                    getBackBlockParam.setHeight(currSendHeight);
                    getBackBlockParam.setLeft(blockLeft);
                    getBackBlockParam.setTop(blockTop);
                    // Each band is compressed on its own with LZO1X, while the width, height and
                    // top set above give its uncompressed shape and position.
                    byte[] compressOut = LZOUtil.lzo1xCompress(tempByte);
                    getBackBlockParam.setByteArray(compressOut);
                    compressOut = null;

                    printGetBack.add(getBackBlockParam);

                    if (tempImage != null && !tempImage.isRecycled()) {
                        tempImage.recycle();
                        tempImage = null;
                    }
                }
                if (image != null && !image.isRecycled()) {
                    image.recycle();
                    image = null;
                }
            }
            if (imgList != null) {
                imgList.clear();
                imgList = null;
            }
            // The caller's background bitmap is recycled and cleared here, so after a successful
            // call the same labelParam no longer has a background.
            if (labelParam.getBackground() != null && !labelParam.getBackground().isRecycled()) {
                labelParam.getBackground().recycle();
                labelParam.setBackground(null);
            }
            if (printLabelBitmap != null && !printLabelBitmap.isRecycled()) {
                printLabelBitmap.recycle();
                printLabelBitmap = null;
            }
            return printGetBack;
        } catch (Exception ex) {
            System.out.println("生成块点阵内容异常，原因：" + ex.toString());
            return null;
        }
    }

    //    获取元素在模板上的最终绘制区域
    private Rect getNewBlockRect(Rect labelRect, Rect blockRect) {
        // Returns the part of the block rectangle that lies inside the label rectangle, or an
        // empty 0,0,0,0 rectangle when either input is empty or they do not overlap, because
        // Rect.setIntersect leaves its target unchanged when there is no overlap. Edges that only
        // touch count as no overlap. Example: label 0,0,400,240 and block -20,30,80,70 give
        // 0,30,80,70.
        Rect newRect = new Rect(0, 0, 0, 0);
        try {
            if (labelRect.isEmpty() || blockRect.isEmpty()) {
                return newRect;
            }
//            计算block与label的交集区域
            newRect.setIntersect(labelRect, blockRect);

        } catch (Exception ex) {
            System.out.println("获取块在模板中的区域异常，原因：" + ex.getMessage());
        }
        return newRect;
    }

}
