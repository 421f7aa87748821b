/*
 * Renders a label's background and its text, line, frame and image blocks into a bitmap at printer
 * resolution. It then turns that bitmap into 1-bit rows, cuts them into bands and LZO-compresses
 * each band. getDotArrayFromPixelsForS1 does all of this through a single instance. Each block is
 * drawn on its own bitmap, rotated by its own angle, clipped to the label by getNewBlockRect,
 * rotated again by the label direction and placed on the label canvas. The finished label is
 * centred in the printer width and split into bands of at most 9120 uncompressed bytes. The static
 * verticalScale is rewritten on every call, so concurrent calls share it.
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
 * 建立S1打印点阵
 * Create S1 print dot array
 */
public class CreateS1DotArray {


    //垂直缩放补偿
    //Vertical zoom compensation
    public static float verticalScale = 1.4778326f;


    /**
     * 单例模式
     * Singleton Mode
     */
    private static volatile CreateS1DotArray instance = null;

    /**
     * Creates the instance lazily with double-checked locking; the volatile field makes the
     * assigned instance visible to other threads. The instance has no fields of its own, so every
     * caller shares the same stateless object.
     */
    public static CreateS1DotArray getInstance() {
        if (instance == null) {
            synchronized (CreateS1DotArray.class) {
                if (instance == null) {
                    instance = new CreateS1DotArray();
                }
            }
        }
        return instance;
    }


    /**
     * 将标签指令信息转为当前打印机的打印点阵
     * Converts label instruction information to the current printer's print dot matrix
     *
     * @param labelParam              标签指令信息
     * @param labelWidth              标签的宽度
     * @param labelHeight             标签的高度
     * @param labelDirect             标签的旋转方向
     * @param horizontalScale         根据打印机打印精度换算出水平缩放倍数（宽）
     * @param verticalScale           根据打印机打印精度换算出垂直缩放倍数（高）
     * @param printerOneLineBytes     打印机一行点阵占多少字节
     * @return 字节数组，打印数据
     */
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromPixelsForS1(ixvodorPrinterLabelParamHelper labelParam, int labelWidth, int labelHeight, int labelDirect, float horizontalScale, float verticalScale, int printerOneLineBytes) {
        // Any exception that escapes the inner handlers lands in the outer catch, which logs it
        // and returns null, so callers must handle a null list.
        try {
            // Overwritten on every call, so the static field keeps the scale of the most recent
            // call. Inside this method the parameter of the same name shadows it and is the value
            // actually used.
            CreateS1DotArray.verticalScale = verticalScale;
            // Receives one helper per band, in top-to-bottom order.
            ArrayList<ixvodorPrinterByteArrayHelper> printGetBack = new ArrayList<>();
            ArrayList<Bitmap> imgList = new ArrayList<>();

            int printerMaxWidth;
            int printerMaxHeight;

            // Print row width in dots, for example 48 bytes gives 384 dots.
            printerMaxWidth = printerOneLineBytes * 8;

            // Directions 1 and 3 are quarter turns, so the label's width ends up along the paper
            // feed and is scaled by the vertical factor, while its height becomes the print row.
            if (labelDirect == 1 || labelDirect == 3) {
                labelWidth = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * verticalScale);
                labelHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * horizontalScale);
                printerMaxHeight = labelWidth;
                // Rounds the dimension that becomes the print row after the quarter turn up to a
                // multiple of 8, for example 203 to 208. An exact multiple stays as it is, for
                // example 200 stays 200.
                labelHeight += (8 - labelHeight % 8) % 8;
            } else {
                labelWidth = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * horizontalScale);
                labelHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * verticalScale);
                printerMaxHeight = labelHeight;
                // With no quarter turn the width itself is the print row, so it gets the same
                // round-up to whole bytes.
                labelWidth += (8 - labelWidth % 8) % 8;
            }


            PaintFlagsDrawFilter pfdFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

            Bitmap labelBitmap;
            if (labelParam.getBackground() != null) {
                // The background is stretched with filtering to the scaled label size, whatever
                // its own aspect ratio.
                labelBitmap = Bitmap.createScaledBitmap(labelParam.getBackground(), labelWidth, labelHeight, true);
            } else {
                labelBitmap = Bitmap.createBitmap(labelWidth, labelHeight, Bitmap.Config.ARGB_8888);
            }


            Matrix labelMatrix = new Matrix();
            // Rotates the whole label about its centre by 90 degrees per direction step, so the
            // canvas is already in printer orientation. For directions 1 and 3 its width and
            // height swap, which is why every block is later rotated and repositioned to match.
            labelMatrix.setRotate(90 * labelDirect, labelBitmap.getWidth() / 2, labelBitmap.getHeight() / 2);
            labelBitmap = Bitmap.createBitmap(labelBitmap, 0, 0, labelBitmap.getWidth(), labelBitmap.getHeight(), labelMatrix, true);

            Canvas labelCanvas = new Canvas(labelBitmap);
            // Without a background the freshly created pixels are all transparent, so they are
            // filled with white. Drawing TRANSPARENT in the default source-over mode changes
            // nothing, so an existing background stays as it is.
            if (labelParam.getBackground() == null) {
                labelCanvas.drawColor(Color.WHITE);
            } else {
                labelCanvas.drawColor(Color.TRANSPARENT);
            }
            labelCanvas.setDrawFilter(pfdFilter);

            // Blocks are drawn in list order, so a later block paints over an earlier one where
            // they overlap.
            for (int i = 0; i < labelParam.getBlockParamList().size(); i++) {
                ixvodorPrinterBlockParamHelper blockParam = (ixvodorPrinterBlockParamHelper) labelParam.getBlockParamList().get(i);

                Paint mPaint = blockParam.getPaint();

                // Normalises any rotation, including negative ones, into 0 to 359; for example -90
                // gives (-90 % 360 + 360) % 360 = 270.
                float degree = (blockParam.getRotation() % 360 + 360) % 360;
                float width = blockParam.getWidth();
                float height = blockParam.getHeight();
                float left = blockParam.getLeft();
                float top = blockParam.getTop();

                // 如果是文本 Text
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    //获取最大的文本长度
                    //Get the maximum text length
                    String[] tempStringList = blockParam.getBlockTextParamList();
                    // A text block with no lines is skipped entirely and nothing is placed for it.
                    if (tempStringList == null)
                        continue;
                    for (String tempText : tempStringList) {
                        // The block width can only grow here: it becomes the widest of the
                        // declared width and each line's measured width (index 0 of the result).
                        width = Math.max(width, ixvodorPrinterManager.getPaintMeasureTextSize(tempText, blockParam.isVerticalText(), mPaint)[0]);
                    }
                }
                int blockWidth = ixvodorPrinterManager.getInstance().MathFloat(width);
                int blockHeight = ixvodorPrinterManager.getInstance().MathFloat(height);

                // The unscaled sizes are kept because the block canvas is scaled later, so the
                // text, line and image code draws in these original units.
                int blockInitialWidth = blockWidth;
                int blockInitialHeight = blockHeight;

                int blockLeft = ixvodorPrinterManager.getInstance().MathFloat(left);
                int blockTop = ixvodorPrinterManager.getInstance().MathFloat(top);

                // Positions use the same axis pairing as the label size, so a block keeps its
                // place relative to the scaled label.
                if (labelDirect == 1 || labelDirect == 3) {
                    blockLeft = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * verticalScale);
                    blockTop = ixvodorPrinterManager.getInstance().MathFloat(blockTop * horizontalScale);
                } else {
                    blockLeft = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * horizontalScale);
                    blockTop = ixvodorPrinterManager.getInstance().MathFloat(blockTop * verticalScale);
                }


                // When block angle plus label angle is a quarter turn, the block's own width lies
                // along the feed and takes the vertical factor. For example direction 1 with angle
                // 0 gives 90 and swaps, while direction 1 with angle 90 gives 180 and does not.
                // Angles that are not right angles take the else branch.
                if ((degree + 90 * labelDirect) % 360 == 90 || (degree + 90 * labelDirect) % 360 == 270) {
                    blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * verticalScale);
                    blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * horizontalScale);
                } else {
                    blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * horizontalScale);
                    blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * verticalScale);
                }


                // Zero or negative sizes are skipped because createBitmap needs positive
                // dimensions.
                if (blockWidth <= 0 || blockHeight <= 0) {
                    continue;
                }

                Bitmap temp_print_bitmap = Bitmap.createBitmap(blockWidth, blockHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(temp_print_bitmap);
                canvas.drawColor(Color.TRANSPARENT);


                // Scaling the canvas with the same pairing lets the drawing code below use
                // blockInitialWidth and blockInitialHeight and still fill the scaled bitmap.
                if ((degree + 90 * labelDirect) % 360 == 90 || (degree + 90 * labelDirect) % 360 == 270) {
                    canvas.scale(verticalScale, horizontalScale);
                } else {
                    canvas.scale(horizontalScale, verticalScale);
                }
                if (blockParam.getViewType() != ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    canvas.setDrawFilter(pfdFilter);//防止锯齿
                }

                //当前块是文本
                // The current block is text
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    try {
                        if (blockParam.getBlockTextParamList() == null)
                            continue;

                        // Anti-aliasing and dither are switched off on the block's paint so glyph
                        // edges come out as solid pixels rather than partial tones that the later
                        // 128 threshold would split.
                        mPaint.setAntiAlias(false);                            //关闭文字抗锯齿
                        mPaint.setDither(false);  //不防抖动
                        Paint.FontMetrics fm = mPaint.getFontMetrics();

                        /*计算行数*/
                        float[] tempSize = ixvodorPrinterManager.getPaintMeasureTextSize(blockParam.getBlockTextParamList()[0], blockParam.isVerticalText(), mPaint);
                        // The line count is the block height divided by the first line's measured
                        // height, rounded and clamped to between 1 and the number of lines. For
                        // example 60 / 19 rounds to 3, but with only 2 lines it becomes 2. Lines
                        // beyond that count are not drawn.
                        int totalLine = Math.round(blockInitialHeight / tempSize[1]);
                        if (totalLine < 1)
                            totalLine = 1;
                        if (totalLine > blockParam.getBlockTextParamList().length)
                            totalLine = blockParam.getBlockTextParamList().length;

                        // Each line gets an equal slot of blockInitialHeight / totalLine pixels
                        // (integer division), for example 60 / 3 = 20.
                        Rect targetRect = new Rect(0, 0, blockInitialWidth, blockInitialHeight / totalLine);

                        //设置文本显示位置
                        // Set text display location
                        float baseline = (targetRect.height() / 2) - ((fm.ascent + fm.descent) / 2);
                        float contentLeft = 0;
                        float contentTop = 0;

                        //绘制所有文本
                        // Draw all text
                        for (int x = 0; x < totalLine; x++) {
                            String tempText = blockParam.getBlockTextParamList()[x];
                            if (tempText != null) {
                                if (blockParam.isVerticalText()) {
                                    float dy = 0;
                                    Paint.Align tempTextAlign = blockParam.getPaintTextAlign();
                                    // For centre or right alignment of vertical text, the free
                                    // width is turned into an offset dy (half of it, or all of
                                    // it). The paint is switched to LEFT for drawing and restored
                                    // afterwards.
                                    if (tempTextAlign != Paint.Align.LEFT) {
                                        mPaint.setTextAlign(Paint.Align.LEFT);
                                        if (tempTextAlign == Paint.Align.CENTER) {
                                            dy = (blockInitialWidth - ixvodorPrinterManager.getPaintMeasureTextSize(tempText, blockParam.isVerticalText(), mPaint)[0]) / 2f;
                                        } else {
                                            dy = blockInitialWidth - ixvodorPrinterManager.getPaintMeasureTextSize(tempText, blockParam.isVerticalText(), mPaint)[0];
                                        }
                                    }

                                    // save and restore keep the rotation and translation confined
                                    // to this one line of vertical text.
                                    canvas.save();

                                    canvas.rotate(-90f, contentLeft, contentTop);
                                    canvas.translate(-targetRect.height(), dy);
                                    float letterWidth = 0.0f;
                                    // Vertical text is drawn one character at a time. Each
                                    // character gets its own baseline from its measured size, and
                                    // the next character is stepped along by that size, so the
                                    // characters stack along the rotated axis.
                                    for (int ii = 0; ii < tempText.length(); ii++) {
                                        char letterChar = tempText.charAt(ii);
                                        float[] fontSize = ixvodorPrinterManager.getPaintMeasureFontSize(letterChar, blockParam.isVerticalText(), mPaint);
                                        baseline = (fontSize[0] / 2) - ((fm.ascent + fm.descent) / 2);
                                        String letterStr = String.valueOf(letterChar);
                                        canvas.drawText(letterStr, contentLeft, contentTop + letterWidth + baseline, mPaint);
                                        letterWidth += fontSize[0];
                                    }
                                    canvas.restore();

                                    mPaint.setTextAlign(tempTextAlign);
                                } else {
                                    float italicOffset = 0f;
                                    if (mPaint.getTextSkewX() != 0f)
                                        italicOffset = (float) targetRect.height() * (float) Math.tan(Math.abs(mPaint.getTextSkewX()));
                                    switch (blockParam.getPaintTextAlign()) {
                                        case LEFT:
                                            break;
                                        case CENTER:
                                            // The x coordinate is the anchor for the paint's own
                                            // alignment: the middle of the block for CENTER and
                                            // the right edge for RIGHT. LEFT keeps 0.
                                            contentLeft = (blockInitialWidth / 2) - (italicOffset / 2);
                                            break;
                                        case RIGHT:
                                            contentLeft = blockInitialWidth - (italicOffset);
                                            break;
                                    }

                                    canvas.drawText(tempText, contentLeft, contentTop + baseline, mPaint);
                                }
                                // The slot only advances for non-null lines, so a null entry does
                                // not leave a blank gap.
                                contentTop += targetRect.height();
                            }
                        }
                    } catch (Exception ex) {
                        System.out.println("重写文本至图片异常，原因：" + ex.toString());
                    }
                }

                //当前块是线/线框
                // Current block is line / line frame
                if (blockParam.getViewType().toString().endsWith("line")) {
                    try {
                        // A new Paint is used, so the block's own paint is ignored here and the
                        // stroke takes the default black colour.
                        Paint linePaint = new Paint();

                        // 设置画笔宽度
                        // Set the pen width
                        linePaint.setStrokeWidth(blockParam.getLineWidth());

                        // 设置抗锯齿
                        // Set anti-aliasing
                        linePaint.setAntiAlias(true);

                        // 设置画笔属性
                        // Set pen properties
                        linePaint.setStyle(Paint.Style.STROKE);

                        Path mPath = new Path();
                        // The stroke is centred on the path, so the path is moved in by half the
                        // line width to keep the band inside the bitmap. For example width 4 puts
                        // the top edge at y = 2.
                        float offsetLength = blockParam.getLineWidth() / 2.0f;    // 画笔像素带的偏移数
                        // The offset of the pen pixel band
                        float contentLeft = 0;
                        float contentTop = offsetLength;
                        if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line) {
                            // For a 100 by 50 frame with line width 4, the path runs (0,2),
                            // (98,2), (98,48), (2,48), (2,2). The bottom and right edges sit at
                            // size minus half the width, and the path is left open back at its
                            // start.
                            int point_x = ixvodorPrinterManager.getInstance().MathFloat(contentLeft + width - offsetLength);
                            int point_y = ixvodorPrinterManager.getInstance().MathFloat(contentTop + height - 2 * offsetLength);
                            // 线框
                            // frame
                            mPath.moveTo(contentLeft, contentTop);
                            mPath.lineTo(point_x, contentTop);
                            mPath.lineTo(point_x, point_y);
                            mPath.lineTo(contentLeft + offsetLength, point_y);
                            mPath.lineTo(contentLeft + offsetLength, contentTop);
                        } else {
                            // 线条
                            // line
                            mPath.moveTo(contentLeft, contentTop);
                            // A plain line is one horizontal stroke across the unscaled block
                            // width at y = half the line width.
                            mPath.lineTo(contentLeft + blockInitialWidth, contentTop);
                        }
                        canvas.drawPath(mPath, linePaint);
                    } catch (Exception ex) {
                        System.out.println("重绘线、线框至图片异常，原因：" + ex.toString());
                    }
                }

                // 如果是图像
                // If it is an image
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image) {
                    Paint imgPaint = new Paint();

                    // 设置画笔宽度
                    // Set the pen width
                    imgPaint.setStrokeWidth(1);

                    // 设置抗锯齿
                    // Anti-aliasing
                    imgPaint.setAntiAlias(true);

                    // 设置画笔属性
                    // Set pen properties
                    imgPaint.setStyle(Paint.Style.FILL);
                    if (blockParam.getBitmap() == null)
                        continue;
                    // Drawing uses a mutable ARGB copy; the finally block recycles only this copy.
                    Bitmap show_Img = blockParam.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                    if (show_Img == null)
                        continue;

                    boolean isSuccess = true;
                    try {
                        Matrix matrix = new Matrix();
                        // The image is shrunk by 1 / imageScaleMultiple and centred in the
                        // unscaled block. For example a 300 by 120 image with multiple 3 inside a
                        // 100 by 60 block draws at 100 by 40, moved by (0, 10).
                        matrix.postScale(1.0f / blockParam.getImageScaleMultiple(), 1.0f / blockParam.getImageScaleMultiple());

                        float bitmapMoveX = (blockInitialWidth - show_Img.getWidth() / blockParam.getImageScaleMultiple()) / 2f;
                        float bitmapMoveY = (blockInitialHeight - show_Img.getHeight() / blockParam.getImageScaleMultiple()) / 2f;

                        //注：移动矩阵，使图片居中于画布，距离bitmapMoveX, bitmapMoveY
                        //Note: Move the matrix so the image is centered on the canvas, by bitmapMoveX, bitmapMoveY
                        matrix.postTranslate(bitmapMoveX, bitmapMoveY);
                        canvas.drawBitmap(show_Img, matrix, imgPaint);

                        matrix.postTranslate(-bitmapMoveX, -bitmapMoveY);
                    } catch (Exception ex) {
                        System.out.println("重写图像至图片异常，原因：" + ex.toString());
                        isSuccess = false;
                    } finally {
                        if (show_Img != null && !show_Img.isRecycled()) {
                            show_Img.recycle();
                        }
                        show_Img = null;
                    }
                    // If drawing the image failed, the block is skipped and nothing is placed for
                    // it.
                    if (!isSuccess)
                        continue;
                }

                //旋转当前绘制块
                //Rotate the current drawing block
                Matrix m1 = new Matrix();
                // Rotating through createBitmap with a matrix grows the bitmap to the bounds of
                // the rotated content, so angles that are not right angles make the block larger.
                // blockLeft and blockTop still mark its top-left corner.
                m1.setRotate(degree, temp_print_bitmap.getWidth() / 2, temp_print_bitmap.getHeight() / 2);
                temp_print_bitmap = Bitmap.createBitmap(temp_print_bitmap, 0, 0, temp_print_bitmap.getWidth(), temp_print_bitmap.getHeight(), m1, true);

                // The block is clipped against the unrotated, scaled label size. A block lying
                // completely outside the label gives an empty rectangle and is dropped.
                Rect newBlockRect = getNewBlockRect(new Rect(0, 0, labelWidth, labelHeight), new Rect(blockLeft, blockTop, blockLeft + temp_print_bitmap.getWidth(), blockTop + temp_print_bitmap.getHeight()));
                if (newBlockRect.isEmpty()) {
                    if (temp_print_bitmap != null && !temp_print_bitmap.isRecycled()) {
                        temp_print_bitmap.recycle();
                    }
                    temp_print_bitmap = null;
                    continue;
                }
                // Crops the visible part, using offsets from the block's own origin. For example
                // blockLeft -10 clips to left 0, so cropping starts at x = 10 of the block bitmap.
                Bitmap print_bitmap = Bitmap.createBitmap(temp_print_bitmap, newBlockRect.left - blockLeft, newBlockRect.top - blockTop, newBlockRect.width(), newBlockRect.height(), null, true);
                if (temp_print_bitmap != null && !temp_print_bitmap.isRecycled()) {
                    temp_print_bitmap.recycle();
                    temp_print_bitmap = null;
                }

                //按标签方向旋转当前块
                //Rotate the current block by the label direction
                Matrix m2 = new Matrix();
                // Turns the cropped block by the same label direction as the label canvas, so both
                // share one orientation.
                m2.setRotate(90 * labelDirect, print_bitmap.getWidth() / 2, print_bitmap.getHeight() / 2);
                print_bitmap = Bitmap.createBitmap(print_bitmap, 0, 0, print_bitmap.getWidth(), print_bitmap.getHeight(), m2, true);

                // Maps the clamped top-left of the clipped block into the rotated label canvas for
                // each direction. For example, with a 400 by 240 label and direction 1, a 100 by
                // 60 block at (50,30) lands at x = 240 - 30 - 60 = 150 and y = 50.
                int[] xy1 = {blockLeft >= 0 ? blockLeft : 0, blockTop >= 0 ? blockTop : 0};
                int[] xy2 = {blockTop >= 0 ? blockTop : 0, labelWidth - (blockLeft >= 0 ? blockLeft : 0) - newBlockRect.width()};
                int[] xy3 = {labelWidth - (blockLeft >= 0 ? blockLeft : 0) - newBlockRect.width(), labelHeight - (blockTop >= 0 ? blockTop : 0) - newBlockRect.height()};
                int[] xy4 = {labelHeight - (blockTop >= 0 ? blockTop : 0) - newBlockRect.height(), blockLeft >= 0 ? blockLeft : 0};


                Point point = new Point(0, 0);
                switch (labelDirect) {
                    case 1://右
                        point.x = xy4[0];
                        point.y = xy4[1];
                        break;
                    case 2://后
                        point.x = xy3[0];
                        point.y = xy3[1];
                        break;
                    case 3://左
                        point.x = xy2[0];
                        point.y = xy2[1];
                        break;
                    default://前
                        point.x = xy1[0];
                        point.y = xy1[1];
                        break;
                }
                // Negative results, such as from a block larger than the space left, are clamped
                // to the canvas edge.
                if (point.x < 0)
                    point.x = 0;
                if (point.y < 0)
                    point.y = 0;

                labelCanvas.drawBitmap(print_bitmap, point.x, point.y, null);

                // Each placed block is passed to saveDebugImage, named with its 1-based list
                // position.
                ixvodorPrinterManager.getInstance().saveDebugImage(print_bitmap, "block_" + (i + 1));

                if (print_bitmap != null && !print_bitmap.isRecycled()) {
                    print_bitmap.recycle();
                    print_bitmap = null;
                }
            }

            // The output bitmap always has exactly the printer's dot width, keeping the rotated
            // label's height.
            Bitmap printLabelBitmap = Bitmap.createBitmap(printerMaxWidth, labelBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas printCanvas = new Canvas(printLabelBitmap);
            printCanvas.drawColor(Color.TRANSPARENT);
            printCanvas.setDrawFilter(pfdFilter);
            //标签居中放到打印宽度内，超宽时左右裁切
            //Center the label within the print width, cropping both sides if it is wider
            int padding = (printLabelBitmap.getWidth() - labelBitmap.getWidth()) / 2;
            if (padding >= 0) {
                printCanvas.drawBitmap(labelBitmap, padding, 0, null);
            } else {
                padding = Math.abs(padding);
                printCanvas.drawBitmap(labelBitmap, new Rect(padding, 0, labelBitmap.getWidth() - padding, printLabelBitmap.getHeight()), new Rect(0, 0, printLabelBitmap.getWidth(), printLabelBitmap.getHeight()), null);
            }

            if (labelBitmap != null && !labelBitmap.isRecycled()) {
                labelBitmap.recycle();
                labelBitmap = null;
            }

            // The list only ever holds this one bitmap, so the band loop below runs once.
            imgList.add(printLabelBitmap);

            int currPrintBlocks = 0;

            for (int ii = 0; ii < imgList.size(); ii++) {
                Bitmap image = imgList.get(ii);
                ixvodorPrinterManager.getInstance().saveDebugImage(image, "label_" + (ii + 1));

                int tempImageWidth = image.getWidth() > printerMaxWidth ? printerMaxWidth : image.getWidth();
                // The feed length is capped at the scaled label length computed at the start.
                int tempImageHeight = image.getHeight() > printerMaxHeight ? printerMaxHeight : image.getHeight();

                // Bytes per row, rounded up; here the width is already a multiple of 8 because it
                // equals printerMaxWidth.
                int currLineByte = tempImageWidth / 8;
                if (tempImageWidth % 8 > 0)
                    currLineByte += 1;//S1有效打印宽度
                // S1 effective print width

                //S1单次发送的最大高度
                // S1 maximum height of a single send
                int maxSendHeight = 9120 / currLineByte;
                currPrintBlocks = tempImageHeight / maxSendHeight;
                if (tempImageHeight % maxSendHeight > 0)
                    currPrintBlocks += 1;//最终分块（像条的）打印次数
                // Final block (bar) print times
                for (int currSendNum = 0; currSendNum < currPrintBlocks; currSendNum++) {
                    int currSendHeight = maxSendHeight;
                    if (currSendNum == currPrintBlocks - 1) {
                        currSendHeight = tempImageHeight - (currSendNum * maxSendHeight);
                    }

                    Bitmap tempImage = Bitmap.createBitmap(image, 0, currSendNum * maxSendHeight, tempImageWidth, currSendHeight);

                    int blockLeft = 0;
                    int blockTop = currSendNum * maxSendHeight;

                    ixvodorPrinterByteArrayHelper getBackBlockParam = new ixvodorPrinterByteArrayHelper();
                    getBackBlockParam.setWidth(tempImageWidth);
                    getBackBlockParam.setHeight(currSendHeight);
                    getBackBlockParam.setLeft(blockLeft);
                    getBackBlockParam.setTop(blockTop);
                    // The band buffer holds currSendHeight rows of currLineByte bytes each, one
                    // bit per dot.
                    byte[] tempByte = new byte[currLineByte * currSendHeight];

                    int[] pixels = new int[tempImageWidth * currSendHeight];
                    tempImage.getPixels(pixels, 0, tempImageWidth, 0, 0, tempImageWidth, tempImage.getHeight());
                    int alpha, tmp = 128;
                    // 0xFF为白色，0x00为黑色
                    // 0xFF is white and 0x00 is black

                    for (int i = 0; i < currSendHeight; i++) {
                        // Bits are collected as '0' and '1' characters and parsed in base 2 every
                        // 8 dots, so the leftmost dot becomes the high bit. For example "10000001"
                        // becomes 0x81.
                        StringBuilder tempIntStr = new StringBuilder();
                        for (int k = 0; k < tempImageWidth; k++) {
                            if (i * tempImageWidth + k > pixels.length) {
                                break;
                            }
                            int tempPixel = pixels[i * tempImageWidth + k];
                            alpha = ((tempPixel & 0xFF000000) >> 24);
                            int red = ((tempPixel & 0x00FF0000) >> 16);
                            int green = ((tempPixel & 0x0000FF00) >> 8);
                            int blue = (tempPixel & 0x000000FF);

                            // Each colour channel is thresholded at 128 on its own. For example
                            // opaque 0xFF808080 becomes white and opaque 0xFF7F7F7F becomes black.
                            // The arithmetic shift on alpha is undone by the shift back, so alpha
                            // survives unchanged.
                            if (red >= tmp) {
                                red = 0xff;
                            } else {
                                red = 0x00;
                            }
                            if (blue >= tmp) {
                                blue = 0xff;
                            } else {
                                blue = 0x00;
                            }
                            if (green >= tmp) {
                                green = 0xff;
                            } else {
                                green = 0x00;
                            }
                            tempPixel = alpha << 24 | red << 16 | green << 8 | blue;

                            // Only a result of exactly 0 or opaque white stays blank. Any other
                            // value prints, including a transparent pixel with a bright colour or
                            // a partly transparent white.
                            if (tempPixel == 0 || tempPixel == -1) {//透明或白色不打印
                                tempIntStr.append("0");
                            } else {
                                tempIntStr.append("1");
                            }
                            // A row that ends in the middle of a byte is padded with zero bits up
                            // to a full byte.
                            if (k == tempImageWidth - 1 && tempIntStr.length() < 8) { // 如果当前行已达到行尾
                                int offsetLength = 8 - tempIntStr.length();
                                for (int z = 0; z < offsetLength; z++) {
                                    tempIntStr.append("0");
                                }
                            }

                            if (tempIntStr.length() == 8) {
                                int tempInt = Integer.parseInt(tempIntStr.toString(), 2);
                                // Converts the last dot of a full byte into its byte index within
                                // the row. For example k = 7 gives 0 and k = 15 gives 1, plus
                                // currLineByte bytes for each earlier row.
                                int tempK = ((k + 7) / 8) * 8;
                                int byteArrayNum = ((tempK + 1) / 8 - 1) + (currLineByte * i);
                                tempByte[byteArrayNum] = (byte) (tempInt & 0xFF);

                                // 每两个字节交换顺序
                                // Swap the order of every two bytes
                                if ((byteArrayNum + 1) % 2 == 0) {
                                    byte saveByte = tempByte[byteArrayNum - 1];
                                    tempByte[byteArrayNum - 1] = tempByte[byteArrayNum];
                                    tempByte[byteArrayNum] = saveByte;
                                }

                                tempIntStr = new StringBuilder();
                            }
                        }
                    }

                    // Each band is compressed on its own; its helper records the band's width,
                    // height, left of 0 and top offset.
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
            // The caller's background bitmap is recycled and cleared from labelParam, so it cannot
            // be reused once this method returns.
            if (labelParam.getBackground() != null && !labelParam.getBackground().isRecycled()) {
                labelParam.getBackground().recycle();
                labelParam.setBackground(null);
            }
            if (printLabelBitmap != null && !printLabelBitmap.isRecycled()) {
                printLabelBitmap.recycle();
                printLabelBitmap = null;
            }
            return printGetBack;

        } catch(Exception ex)
        {
            System.out.println("生成块点阵内容异常，原因：" + ex.toString());
            return null;
        }
    }

    /**
     * 获取新的区块数据
     * Get new block data
     * @param labelRect 模板
     * @param blockRect 区块
     * @return 获取新的区块数据
     */
    private Rect getNewBlockRect(Rect labelRect, Rect blockRect) {

        // Starts as an empty rectangle, which is returned when either input is empty. It also
        // stays unchanged when the rectangles do not overlap, because Rect.setIntersect then
        // returns false without writing.
        Rect newRect = new Rect(0, 0, 0, 0);
        try {
            if (labelRect.isEmpty() || blockRect.isEmpty()) {
                return newRect;
            }
            newRect.setIntersect(labelRect, blockRect);
        } catch (Exception ex) {
            System.out.println("获取块在模板中的区域异常，原因：" + ex.getMessage());
        }
        return newRect;
    }
}
