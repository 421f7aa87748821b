/*
 * Renders a label description into a one-bit dot matrix for the C18 printer and returns it as
 * compressed row bands. A shared instance first builds a label bitmap at the scaled label size,
 * either blank or from a background image. It then draws each block (text, a line or rectangle, or
 * an image) on its own scaled bitmap, rotates that bitmap by the block's angle, clips it to the
 * label with getNewBlockRect, turns it by the label direction and pastes it at the matching spot.
 * The finished label is centred on a bitmap exactly one printer line wide and cut into bands of at
 * most 2048 uncompressed bytes. Each band is thresholded to bits, has its bytes swapped in pairs,
 * is compressed with LZOUtil.lzo1xCompress, and is returned with its size and offset. Intermediate
 * bitmaps are recycled as each stage finishes, including the caller's background, and each call
 * overwrites the static verticalScale.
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

public class CreateC18DotArray {

    /**
     * Created lazily by getInstance; volatile so the double-checked locking there publishes a
     * fully constructed object to other threads.
     */
    private static volatile CreateC18DotArray instance = null;
    /**
     * Overwritten with VScale at the start of every getDotArrayFromPixelsForC18 call, so it holds
     * the last call's vertical scale; nothing in this class reads it back.
     */
    public static float verticalScale = 0.87684727f;


    /**
     * The unsynchronized null check avoids taking the class lock once the instance exists, and the
     * second check inside the lock stops two threads that both saw null from each creating an
     * instance.
     */
    public static CreateC18DotArray getInstance() {
        if (instance == null) {
            synchronized (CreateC18DotArray.class) {
                if (instance == null) {
                    instance = new CreateC18DotArray();
                }
            }
        }
        return instance;
    }

    //生成C18打印标签的点阵数据
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromPixelsForC18(ixvodorPrinterLabelParamHelper labelParam, int labelWidth, int labelHeight, int labelDirect, float HScale, float VScale, int printerOneLineBytes) {
        // Any exception anywhere in the pipeline is caught at the end, printed, and turned into a
        // null return, so callers must treat null as failure.
        try {
            verticalScale = VScale;

            ArrayList<ixvodorPrinterByteArrayHelper> printGetBack = new ArrayList<>();
            ArrayList<Bitmap> imgList = new ArrayList<>();

            // Print row width in dots; for example, 48 bytes per line gives 384 dots.
            int printerMaxWidth = printerOneLineBytes * 8;
            int printerMaxHeight = 0;

            // Directions 1 and 3 are quarter turns. The label is laid out unrotated, but its width
            // is scaled by VScale and its height by HScale, because after the later 90 or 270
            // degree turn the width runs down the printout. printerMaxHeight takes the dimension
            // that ends up vertical, and the other one, which becomes the row width, is padded up
            // to whole bytes: 397 becomes 400, while 400 stays 400.
            if (labelDirect == 1 || labelDirect == 3) {
                labelWidth = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * VScale);
                labelHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * HScale);
                printerMaxHeight = labelWidth;
                labelHeight += (8 - labelHeight % 8) % 8; //补全至8的倍数
            } else {
                labelWidth = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * HScale);
                labelHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * VScale);
                printerMaxHeight = labelHeight;
                labelWidth += (8 - labelWidth % 8) % 8; //补全至8的倍数
            }

            // Shared by the label canvas, the non-text block canvases and the print canvas; it
            // clears no paint flags and turns on anti-aliasing and bitmap filtering for smoother
            // scaling and rotation.
            PaintFlagsDrawFilter pfdFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            Bitmap labelBitmap = null;

            // A background is stretched to the scaled label size; otherwise a new ARGB bitmap is
            // made, which stays fully transparent until it is painted white below.
            if (labelParam.getBackground() != null) {
                labelBitmap = Bitmap.createScaledBitmap(labelParam.getBackground(), labelWidth, labelHeight, true);
            } else {
                labelBitmap = Bitmap.createBitmap(labelWidth, labelHeight, Bitmap.Config.ARGB_8888);
            }
            Matrix m = new Matrix();
            // Turns the label by labelDirect quarter turns about its centre; for 1 or 3 the width
            // and height swap, so the resulting width is the padded dimension.
            m.setRotate(90 * labelDirect, (labelBitmap.getWidth() / 2), labelBitmap.getHeight() / 2);//旋转角度
            labelBitmap = Bitmap.createBitmap(labelBitmap, 0, 0, labelBitmap.getWidth(), labelBitmap.getHeight(), m, true);//重新生成后的图,要打印的原始图

            Canvas labelCanvas = new Canvas(labelBitmap);

            // With no background the label is filled with opaque white, which the dot conversion
            // treats as no dot; with a background, drawing transparent in the default source-over
            // mode leaves the background pixels unchanged.
            if (labelParam.getBackground() == null) {
                labelCanvas.drawColor(Color.WHITE);
            } else {
                labelCanvas.drawColor(Color.TRANSPARENT);
            }
            labelCanvas.setDrawFilter(pfdFilter);

            for (int i = 0; i < labelParam.getBlockParamList().size(); i++) {
                ixvodorPrinterBlockParamHelper blockParam = (ixvodorPrinterBlockParamHelper) labelParam.getBlockParamList().get(i);

                // The block's own Paint object is used, so the anti-alias, dither and alignment
                // changes made below stay on the block's paint.
                Paint mPaint = blockParam.getPaint(); //获取画笔
                // Normalizes any rotation, including negative ones, into the range 0 up to but not
                // including 360: -90 gives 270 and 450 gives 90.
                float degree = (blockParam.getRotation() % 360 + 360) % 360; //获取旋转角度
                float width = blockParam.getWidth();
                float height = blockParam.getHeight();
                float left = blockParam.getLeft();
                float top = blockParam.getTop();

                // A text block widens to its longest line as measured with the block's paint, so a
                // stored width smaller than the text does not clip it; the width never shrinks
                // here. A null line list skips the whole block.
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    String[] tempStringList = blockParam.getBlockTextParamList();
                    if (tempStringList == null) continue;
                    for (String tempText : tempStringList) {
                        width = Math.max(width, ixvodorPrinterManager.getPaintMeasureTextSize(tempText, blockParam.isVerticalText(), mPaint)[0]);
                    }
                }

                int block_width = ixvodorPrinterManager.getInstance().MathFloat(width);
                int block_height = ixvodorPrinterManager.getInstance().MathFloat(height);
                // Unscaled sizes are kept for drawing, since the block canvas is scaled below and
                // text, lines and images are laid out in these units.
                int temp_block_width = block_width; //复制实际宽度
                int temp_block_height = block_height; //复制实际高度
                int block_left = ixvodorPrinterManager.getInstance().MathFloat(left);
                int block_top = ixvodorPrinterManager.getInstance().MathFloat(top);

                // Positions are in the unrotated label's coordinates, so they pair each axis with
                // the same scale as the label size above.
                if (labelDirect == 1 || labelDirect == 3) {//旋转了90度和270度
                    block_left = ixvodorPrinterManager.getInstance().MathFloat(block_left * VScale);
                    block_top = ixvodorPrinterManager.getInstance().MathFloat(block_top * HScale);
                } else {
                    block_left = ixvodorPrinterManager.getInstance().MathFloat(block_left * HScale);
                    block_top = ixvodorPrinterManager.getInstance().MathFloat(block_top * VScale);
                }

                // The block's size follows its total turn on paper: if the label direction plus
                // the block angle comes to exactly 90 or 270, the block's width runs vertically
                // and gets VScale. For example, labelDirect 1 with block angle 0 totals 90, so a
                // 100x40 block with HScale 2 and VScale 1 becomes 100x80.
                if ((labelDirect * 90 + degree) % 360 == 90 || (labelDirect * 90 + degree) % 360 == 270) { //如果旋转了90度或者270度。。高度宽度替换
                    block_width = ixvodorPrinterManager.getInstance().MathFloat(block_width * VScale);
                    block_height = ixvodorPrinterManager.getInstance().MathFloat(block_height * HScale);
                } else {
                    block_width = ixvodorPrinterManager.getInstance().MathFloat(block_width * HScale);
                    block_height = ixvodorPrinterManager.getInstance().MathFloat(block_height * VScale);
                }

                // Blocks that scale to zero or negative size draw nothing.
                if (block_width > 0 && block_height > 0) {
                    Bitmap temp_print_bitmap = Bitmap.createBitmap(block_width, block_height, Bitmap.Config.ARGB_8888);
                    Canvas temp_canvas = new Canvas(temp_print_bitmap);
                    temp_canvas.drawColor(Color.TRANSPARENT);

                    if ((labelDirect * 90 + degree) % 360 == 90 || (labelDirect * 90 + degree) % 360 == 270) { //如果旋转了90度或者270度。。高度宽度替换
                        // Matches the bitmap's scaling, so drawing in unscaled units fills it: a
                        // 100x40 block with HScale 1.5 and VScale 0.8 gets a 150x32 bitmap, and
                        // its canvas maps 100x40 onto it.
                        temp_canvas.scale(VScale, HScale);
                    } else {
                        temp_canvas.scale(HScale, VScale);
                    }

                    // Text skips the smoothing filter, and its paint has anti-alias and dither
                    // turned off below, so glyph edges stay hard rather than grey before the
                    // black/white threshold.
                    if (blockParam.getViewType() != ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {//文字不设置过滤器
                        temp_canvas.setDrawFilter(pfdFilter);
                    }

                    //写文本至图片
                    if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                        try {
                            if (blockParam.getBlockTextParamList() == null) continue;

                            mPaint.setAntiAlias(false);
                            mPaint.setDither(false);
                            Paint.FontMetrics fm = mPaint.getFontMetrics();

                            // The line count is the block height divided by the measured height of
                            // the first line, rounded and clamped between 1 and the number of
                            // lines supplied. Height 60 with 20-unit lines and three entries gives
                            // 3; with two entries it gives 2.
                            int totalLine = Math.round(temp_block_height / ixvodorPrinterManager.getPaintMeasureTextSize(blockParam.getBlockTextParamList()[0], blockParam.isVerticalText(), mPaint)[1]); //总行数
                            if (totalLine < 1) totalLine = 1;
                            if (totalLine > blockParam.getBlockTextParamList().length) totalLine = blockParam.getBlockTextParamList().length;

                            // Each line gets an equal slot: block height divided by the line
                            // count, using integer division. The baseline centres the glyphs in
                            // that slot; ascent is negative, so a slot of 30 with ascent -20 and
                            // descent 5 gives 15 + 7.5 = 22.5.
                            Rect targetRect = new Rect(0, 0, temp_block_width, temp_block_height / totalLine);
                            float baseline = (targetRect.height() / 2 - (fm.ascent + fm.descent) / 2);//计算每一行文字应该放的基准线

                            float spacingIncludeHeight = 0;
                            float textLeft = 0;
                            float textTop = 0;

                            // textTop advances by one slot per drawn line; a null entry hits
                            // continue before that step, so the next line takes its slot.
                            for (int j = 0; j < totalLine; j++) {
                                String tempText = blockParam.getBlockTextParamList()[j];
                                if (tempText == null) continue;
                                // Vertical text stacks single characters. Alignment is done here
                                // with an offset instead of the paint, so a non-left alignment is
                                // switched to LEFT for drawing and restored after the line.
                                if (blockParam.isVerticalText()) {
                                    float currWidth = 0;
                                    float xComplement = 0;

                                    Paint.Align tempTextAlign = blockParam.getPaintTextAlign();
                                    if (tempTextAlign != Paint.Align.LEFT) {
                                        mPaint.setTextAlign(Paint.Align.LEFT);

                                        if (tempTextAlign == Paint.Align.CENTER) {
                                            // The centre offset is half the unused block width and
                                            // the right offset is all of it; a block of 100 with
                                            // text of 60 gives 20 or 40.
                                            xComplement = (temp_block_width - ixvodorPrinterManager.getPaintMeasureTextSize(tempText, blockParam.isVerticalText(), mPaint)[0]) / 2;
                                        } else {
                                            xComplement = (temp_block_width - ixvodorPrinterManager.getPaintMeasureTextSize(tempText, blockParam.isVerticalText(), mPaint)[0]);
                                        }
                                    }

                                    // save and restore confine the quarter turn and shift to this
                                    // line, so later lines and the block rotation start from an
                                    // unrotated canvas.
                                    temp_canvas.save();
                                    temp_canvas.rotate(-90, textLeft, textTop);
                                    temp_canvas.translate(-targetRect.height(), xComplement);
                                    for (int k = 0; k < tempText.length(); k++) {
                                        char singleChar = tempText.charAt(k);
                                        float[] singleCharSize = ixvodorPrinterManager.getPaintMeasureFontSize(singleChar, blockParam.isVerticalText(), mPaint);
                                        // Each character's baseline is recomputed from its own
                                        // measured width, the first value of the measure result,
                                        // and the draw position advances by that width, so
                                        // characters of mixed widths pack without gaps.
                                        baseline = (singleCharSize[0] / 2 - (fm.ascent + fm.descent) / 2);
                                        String singleString = String.valueOf(singleChar);
                                        temp_canvas.drawText(singleString, textLeft, textTop + currWidth + baseline, mPaint);
                                        currWidth += singleCharSize[0];//加上字宽
                                    }
                                    temp_canvas.restore();
                                    mPaint.setTextAlign(tempTextAlign);

                                } else {
                                    // Reset for each line. With a skewed paint, the slot height
                                    // times the tangent of the absolute skew is held back from the
                                    // anchor; a slot of 30 with skew 0.25 holds back about 7.7
                                    // units.
                                    spacingIncludeHeight = 0;
                                    if (mPaint.getTextSkewX() != 0) {
                                        spacingIncludeHeight = (float) targetRect.height() * ((float) Math.tan(Math.abs(mPaint.getTextSkewX())));//预留出文字倾斜的位置
                                    }

                                    // Only CENTER and RIGHT move the anchor, which drawText reads
                                    // according to the paint's own alignment; LEFT keeps the
                                    // previous value, which starts at 0.
                                    switch (blockParam.getPaintTextAlign()) {
                                        case CENTER:
                                            textLeft = temp_block_width / 2 - spacingIncludeHeight / 2;
                                            break;
                                        case RIGHT:
                                            textLeft = temp_block_width - spacingIncludeHeight;
                                            break;
                                    }
                                    temp_canvas.drawText(tempText, textLeft, textTop + baseline, mPaint);//写入单行文字
                                }
                                textTop = textTop + targetRect.height();//行高
                            }

                        } catch (Exception e) {
                            System.out.println("重写文本至图片异常，原因：" + e.toString());
                        }
                    }

                    // Matches every view type whose name ends in line, including rectangle_line.
                    if (blockParam.getViewType().toString().endsWith("line")) { /* 线段文本框类型走这里 */
                        try {
                            Paint linePaint = new Paint();
                            linePaint.setStrokeWidth(blockParam.getLineWidth()); // 线的宽度
                            linePaint.setAntiAlias(true);
                            linePaint.setStyle(Paint.Style.STROKE);
                            // Half the stroke width is the inset that keeps a stroke centred on
                            // the path inside the bitmap; the top edge is drawn at that offset.
                            float offsetLength = blockParam.getLineWidth() / 2f; /* 线段的宽度算在middle里 */
                            float startX_ = 0;
                            float startY_ = 0 + offsetLength;
                            Path mPath = new Path();

                            if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line) {
                                // Rectangle corners come from the unscaled block size. With stroke
                                // 4, width 100 and height 50, the path runs (0,2), (98,2),
                                // (98,48), (2,48), (2,2).
                                int point_x = ixvodorPrinterManager.getInstance().MathFloat(startX_ + width - offsetLength);
                                int point_y = ixvodorPrinterManager.getInstance().MathFloat(startY_ + height - (offsetLength * 2));
                                mPath.moveTo(startX_, startY_);
                                mPath.lineTo(point_x, startY_);
                                mPath.lineTo(point_x, point_y);
                                mPath.lineTo(startX_ + offsetLength, point_y);
                                mPath.lineTo(startX_ + offsetLength, startY_);
                            } else {
                                // Other line types draw one horizontal stroke across the block
                                // width at the inset height.
                                mPath.moveTo(startX_, startY_);
                                mPath.lineTo(startX_ + temp_block_width, startY_);
                            }
                            temp_canvas.drawPath(mPath, linePaint);
                        } catch (Exception e) {
                            System.out.println("重绘线、线框至图片异常，原因：" + e.toString());
                        }
                    }

                    //图片类型文本框部分
                    if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image) {
                        Paint imgPaint = new Paint();
                        imgPaint.setStrokeWidth(1);
                        imgPaint.setAntiAlias(true);
                        imgPaint.setStyle(Paint.Style.FILL);

                        if (blockParam.getBitmap() == null) continue;
                        // A mutable ARGB copy is drawn, and only that copy is recycled in finally,
                        // whether or not drawing succeeds; a failed copy skips the block.
                        Bitmap show_Img = blockParam.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                        if (show_Img == null) continue;

                        boolean drawImageSuccess = true;

                        try {
                            Matrix matrix = new Matrix();
                            // The image is shrunk by imageScaleMultiple and centred in the block:
                            // a 400x100 image with multiple 2 in a 200x100 block becomes 200x50,
                            // moved by (0,25).
                            matrix.postScale(1 / blockParam.getImageScaleMultiple(), 1 / blockParam.getImageScaleMultiple());//画布缩小
                            float bitmapMoveX = (temp_block_width - show_Img.getWidth() / blockParam.getImageScaleMultiple()) / 2;
                            float bitmapMoveY = (temp_block_height - show_Img.getHeight() / blockParam.getImageScaleMultiple()) / 2;
                            matrix.postTranslate(bitmapMoveX, bitmapMoveY);//平移
                            temp_canvas.drawBitmap(show_Img, matrix, imgPaint);
                            matrix.postTranslate(-bitmapMoveX, -bitmapMoveY);//回来
                        } catch (Exception e) {
                            System.out.println("重写图像至图片异常，原因：" + e.toString());
                            drawImageSuccess = false;
                        } finally {
                            if (!show_Img.isRecycled()) {
                                show_Img.recycle();
                            }
                            show_Img = null;
                        }
                        // A failed image draw drops the whole block instead of pasting an empty
                        // bitmap.
                        if (!drawImageSuccess) continue;
                    }

                    Matrix m1 = new Matrix();
                    // Turns the drawn block by its own angle about its centre; createBitmap grows
                    // the result to the rotated bounds, so the clipping and placement below use
                    // the rotated size.
                    m1.setRotate(degree, temp_print_bitmap.getWidth() / 2, temp_print_bitmap.getHeight() / 2);//旋转
                    temp_print_bitmap = Bitmap.createBitmap(temp_print_bitmap, 0, 0, temp_print_bitmap.getWidth(), temp_print_bitmap.getHeight(), m1, true);//重新生成后的图,要打印的原始图

                    // The block's rectangle at its scaled position is clipped to the label; a
                    // block entirely outside the label gives an empty rectangle and is discarded.
                    Rect newBlockRect = getNewBlockRect(new Rect(0, 0, labelWidth, labelHeight), new Rect(block_left, block_top, block_left + temp_print_bitmap.getWidth(), block_top + temp_print_bitmap.getHeight()));
                    if (newBlockRect.isEmpty()) {
                        if (!temp_print_bitmap.isRecycled()) {
                            temp_print_bitmap.recycle(); //回收图片.
                        }
                        temp_print_bitmap = null;
                    } else {
                        // Crops the visible part, starting where the clip moved the corner:
                        // block_left of -20 clipped to 0 starts the crop 20 pixels in.
                        Bitmap print_bitmap = Bitmap.createBitmap(temp_print_bitmap, (newBlockRect.left - block_left), (newBlockRect.top - block_top), newBlockRect.width(), newBlockRect.height(), null, true);
                        if (temp_print_bitmap != null && !temp_print_bitmap.isRecycled()) {
                            temp_print_bitmap.recycle(); //销毁图片
                            temp_print_bitmap = null;
                        }
                        Matrix m2 = new Matrix();
                        // The visible piece is turned by the label direction to match the already
                        // rotated label bitmap.
                        m2.setRotate(90 * labelDirect, print_bitmap.getWidth() / 2, print_bitmap.getHeight() / 2);//旋转角度
                        print_bitmap = Bitmap.createBitmap(print_bitmap, 0, 0, print_bitmap.getWidth(), print_bitmap.getHeight(), m2, true);//重新生成后的图,要打印的原始图

                        // These give where the piece's top-left corner lands after the label
                        // turns, from the clamped corner (x,y), clipped size (w,h) and label size
                        // W by H. Direction 0 keeps (x,y); a quarter turn clockwise gives (H-y-h,
                        // x); a half turn gives (W-x-w, H-y-h); three quarters gives (y, W-x-w).
                        // With W 400, H 240 and a 50x30 block at (10,20), labelDirect 1 gives
                        // (190,10).
                        int[] xy1 = new int[]{(block_left < 0 ? 0 : block_left), (block_top < 0 ? 0 : block_top)}; //0度
                        int[] xy2 = new int[]{(block_top < 0 ? 0 : block_top), (labelWidth - (block_left < 0 ? 0 : block_left) - newBlockRect.width())};  //90度
                        int[] xy3 = new int[]{(labelWidth - (block_left < 0 ? 0 : block_left) - newBlockRect.width()), (labelHeight - (block_top < 0 ? 0 : block_top) - newBlockRect.height())}; //180度
                        int[] xy4 = new int[]{(labelHeight - (block_top < 0 ? 0 : block_top) - newBlockRect.height()), (block_left < 0 ? 0 : block_left)}; //270度
                        Point point = new Point(0, 0);
                        // Any direction other than 1, 2 or 3 uses the unrotated position.
                        switch (labelDirect) {
                            default:
                                point.x = xy1[0];
                                point.y = xy1[1];
                                break;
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
                        }
                        if (point.x < 0) {
                            point.x = 0;
                        }
                        if (point.y < 0) {
                            point.y = 0;
                        }
                        // Pasted with no paint, so it is composited source-over: transparent parts
                        // of the block keep whatever lies beneath on the label.
                        labelCanvas.drawBitmap(print_bitmap, point.x, point.y, null);
                        // saveDebugImage receives each pasted block, numbered from 1.
                        ixvodorPrinterManager.getInstance().saveDebugImage(print_bitmap, "block_" + (i + 1));//bitmap存本地
                        if (!print_bitmap.isRecycled()) {
                            print_bitmap.recycle();
                            print_bitmap = null;
                        }
                    }
                }
            }

            // The output is exactly the printer width, so each row is printerOneLineBytes bytes.
            Bitmap printLabelBitmap = Bitmap.createBitmap(printerMaxWidth, labelBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas printCanvas = new Canvas(printLabelBitmap);
            printCanvas.drawColor(Color.TRANSPARENT);
            printCanvas.setDrawFilter(pfdFilter);

            // Centres the label on the print row. A narrower label gets a margin of half the
            // difference; a wider one loses that much from each side, and the remainder is drawn
            // into the full width. A 400-dot label on 384 dots crops 8 from each side at 1:1,
            // while a 401-dot label crops 8 and squeezes 385 into 384.
            int complementWidth = (printLabelBitmap.getWidth() - labelBitmap.getWidth()) / 2;
            if (complementWidth >= 0) {
                printCanvas.drawBitmap(labelBitmap, complementWidth, 0, null);
            } else {
                complementWidth = Math.abs(complementWidth);
                printCanvas.drawBitmap(labelBitmap, new Rect(complementWidth, 0, labelBitmap.getWidth() - complementWidth, printLabelBitmap.getHeight()), new Rect(0, 0, printLabelBitmap.getWidth(), printLabelBitmap.getHeight()), null);
            }

            if (labelBitmap != null && !labelBitmap.isRecycled()) {
                labelBitmap.recycle(); //销毁图片
                labelBitmap = null;
            }

            // Only one image is queued, so the loop below runs once for the whole label.
            imgList.add(printLabelBitmap);

            // Upper bound on the uncompressed bytes in one band.
            int sendMultiple = 2048;
            int currLineByte = 0; //当前每一行多少字节
            int currPrintBlocks = 0; //当前分多少页发送

            for (int k = 0; k < imgList.size(); k++) {
                Bitmap tempImage = imgList.get(k);
                ixvodorPrinterManager.getInstance().saveDebugImage(tempImage, "label_" + (k + 1));//bitmap存本地

                // The caps keep each band within the printer row width and printerMaxHeight.
                int tempImageWidth = (tempImage.getWidth() > printerMaxWidth ? printerMaxWidth : tempImage.getWidth());
                int tempImageHeight = (tempImage.getHeight() > printerMaxHeight ? printerMaxHeight : tempImage.getHeight());

                // Bytes per row are rounded up to whole bytes. 2048 divided by that gives the rows
                // per band, and the band count is rounded up. For example, 384 dots is 48 bytes,
                // giving 42 rows per band (2016 bytes), so 100 rows are sent as 42, 42 and 16.
                currLineByte = tempImageWidth / 8; // 每8个点一个字节
                if (tempImageWidth % 8 > 0) {
                    currLineByte++;
                }
                int maxSendHeight = sendMultiple / currLineByte;
                currPrintBlocks = tempImageHeight / maxSendHeight;
                if (tempImageHeight % maxSendHeight > 0) {
                    currPrintBlocks++;
                }
                for (int p = 0; p < currPrintBlocks; p++) {
                    int currSendHeight = maxSendHeight;
                    if (p == (currPrintBlocks - 1)) { //最后一页
                        currSendHeight = tempImageHeight - (p) * maxSendHeight;
                    }
                    // Band p starts at row p times maxSendHeight; the last band takes whatever
                    // rows remain.
                    Bitmap currPrintImage = Bitmap.createBitmap(tempImage, 0, (p) * maxSendHeight, tempImageWidth, currSendHeight);

                    int x = 0;
                    int y = (p) * maxSendHeight;
                    ixvodorPrinterByteArrayHelper getBackBlockParam = new ixvodorPrinterByteArrayHelper();

                    byte[] byteArray = new byte[currLineByte * currSendHeight];
                    int[] pixels = new int[tempImageWidth * currSendHeight];
                    currPrintImage.getPixels(pixels, 0, tempImageWidth, 0, 0, tempImageWidth, currPrintImage.getHeight()); //pixels.length = width*height

                    // Each pixel becomes one bit. Colour channels are thresholded at 128; then
                    // only fully transparent black (0x00000000) and opaque white (0xFFFFFFFF)
                    // count as no dot (0), and every other result, including any partly
                    // transparent pixel, is a dot (1). Opaque grey 0xFF808080 becomes white and
                    // prints nothing, while 0xFF7F7F7F becomes black and prints.
                    int alpha = 0xFF << 24;
                    int threshold = 128;

                    for (int i = 0; i < currSendHeight; i++) {
                        StringBuilder tempIntStr = new StringBuilder(); //重置8位
                        for (int j = 0; j < tempImageWidth; j++) {
                            if (i * tempImageWidth + j > pixels.length) break;
                            int tempPixel = pixels[i * tempImageWidth + j];
                            // 拆分ARGB通道
                            alpha = ((tempPixel & 0xFF000000) >> 24);
                            int red = ((tempPixel & 0x00FF0000) >> 16);
                            int green = ((tempPixel & 0x0000FF00) >> 8);
                            int blue = (tempPixel & 0x000000FF);

                            red = (red >= threshold) ? 255 : 0;
                            blue = (blue >= threshold) ? 255 : 0;
                            green = (green >= threshold) ? 255 : 0;

                            // The signed shift above leaves a negative alpha for values of 128 and
                            // up, but shifting it left by 24 here restores the same top byte, so
                            // the recombined pixel keeps its original alpha.
                            tempPixel = ((alpha << 24) | (red << 16) | (green << 8) | blue);

                            if (tempPixel == 0x00000000 || tempPixel == 0xFFFFFFFF) {
                                tempIntStr.append("0");
                            } else {
                                tempIntStr.append("1");
                            }

                            // Bits collect as characters, most significant first; a row whose
                            // width is not a multiple of 8 is padded with 0 bits at its end, so
                            // each row starts on a fresh byte.
                            if (j == tempImageWidth - 1 && tempIntStr.length() < 8) { //一张图最后一个数且转为二进制不满8位
                                int offsetLength = 8 - tempIntStr.length(); //差值
                                for (int l = 0; l < offsetLength; l++) {
                                    tempIntStr.append("0");
                                }
                            }

                            if (tempIntStr.length() == 8) {
                                // The byte index is the row start plus the byte that holds pixel
                                // j: j of 7 gives byte 0 of the row and j of 15 gives byte 1, so
                                // with 48 bytes per row, pixel 15 of row 2 is byte 97.
                                int tempInt = Integer.parseInt(tempIntStr.toString(), 2);//转换为10进制
                                int tempK = ((j + 7) / 8 * 8);
                                int byteArrayNum = currLineByte * i + ((tempK + 1) / 8) - 1; //第n个字节;
                                byteArray[byteArrayNum] = (byte) (tempInt & 0xFF);
                                // Each odd index swaps with the one before it, so every byte pair
                                // in the band is stored second byte first: A, B are written as B,
                                // A. Pairs are counted from the start of the band buffer, not from
                                // each row.
                                if ((byteArrayNum + 1) % 2 == 0) {//每两个字节进行高低的调整
                                    byte saveByte = byteArray[byteArrayNum - 1];
                                    byteArray[byteArrayNum - 1] = byteArray[byteArrayNum];
                                    byteArray[byteArrayNum] = saveByte;
                                }
                                tempIntStr = new StringBuilder(); //重置8位
                            }
                        }
                    }
                    // Left is always 0 and top is the band's first row in the whole label. The
                    // stored bytes are LZO1X compressed, so their length is not width times height
                    // over 8.
                    getBackBlockParam.setWidth(tempImageWidth);
                    getBackBlockParam.setHeight(currSendHeight);
                    getBackBlockParam.setLeft(x);
                    getBackBlockParam.setTop(y);
                    byte[] compressOut = LZOUtil.lzo1xCompress(byteArray);
                    getBackBlockParam.setByteArray(compressOut);

                    compressOut = null;
                    printGetBack.add(getBackBlockParam);
                    if (currPrintImage != null && !currPrintImage.isRecycled()) {
                        currPrintImage.recycle();
                        currPrintImage = null;
                    }
                }
                // tempImage is the same bitmap as printLabelBitmap, so this recycles it, and the
                // later check on printLabelBitmap finds it already recycled.
                if (tempImage != null && !tempImage.isRecycled()) {
                    tempImage.recycle();
                    tempImage = null;
                }
            }

            if (imgList != null) {
                imgList.clear();
                imgList = null;
            }

            // The caller's background bitmap is recycled and cleared on labelParam, so a repeat
            // call with the same labelParam renders on a white label with no background.
            if (labelParam.getBackground() != null && !labelParam.getBackground().isRecycled()) {
                labelParam.getBackground().recycle();
                labelParam.setBackground(null);
            }

            if (printLabelBitmap != null && !printLabelBitmap.isRecycled()) {
                printLabelBitmap.recycle();
                printLabelBitmap = null;
            }

            return printGetBack;

        } catch (Exception e) {
            System.out.println("生成块点阵内容异常，原因：" + e.toString());
        }
        return null;
    }

    //获取实际区域在图片中的坐标
    private Rect getNewBlockRect(Rect labelRect, Rect blockRect) {
        // Starts as the empty rectangle (0,0,0,0). setIntersect leaves it unchanged when the
        // rectangles do not overlap, so both no overlap and empty inputs return an empty
        // rectangle. A label of (0,0,400,240) with a block of (380,200,440,260) gives
        // (380,200,400,240).
        Rect newRect = new Rect(0, 0, 0, 0);
        try {
            if (labelRect.isEmpty() || blockRect.isEmpty()) return newRect;
            newRect.setIntersect(labelRect, blockRect);
        } catch (Exception e) {
            System.out.println("获取块在模板中的区域异常，原因：" + e.getMessage());
        }
        return newRect;
    }
}
