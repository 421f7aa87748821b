/*
 * Renders a label description into a one-bit dot matrix for the printer and splits it into
 * LZO-compressed row chunks. getDotArrayFromPixelsForP70S paints each text, line-type or image
 * block onto its own bitmap at scaled size. It rotates that bitmap by the block's angle, clips it
 * to the label with getNewBlockRect, and rotates it again by the label direction. It then
 * composites the result onto a printer-wide label bitmap using DARKEN blending. The finished
 * bitmap is cut into horizontal chunks, which pixelsToByteArray thresholds to one bit per dot
 * before each chunk is compressed and returned in order. The vertical scale of the latest call is
 * also left in a shared static field.
 */
package com.ixvodor.wewinprinter_api.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.ixvodor.wewinprinter_api.ixvodorPrinterBlockParamHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterBlockParamHelper.ViewTypeEnum;
import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterLabelParamHelper;

import java.util.ArrayList;

import org.zenlavex.common.LZOUtil;

/**
 * P70S打印内容生成类
 */
public class CreateP70SDotArray {

    /**
     * Lazily created singleton; volatile lets the double-checked locking in getInstance publish a
     * fully constructed object to other threads.
     */
    private static volatile CreateP70SDotArray instance = null;

    /**
     * Overwritten at the start of every getDotArrayFromPixelsForP70S call, so it holds the scale
     * of the most recent call, shared by all threads; inside that method the parameter of the same
     * name shadows it.
     */
    public static float verticalScale = 1f;

    public static CreateP70SDotArray getInstance() {
        if (instance == null) {
            // The second null check under the class lock stops two threads that both passed the
            // first check from creating two instances.
            synchronized (CreateP70SDotArray.class) {
                if (instance == null) {
                    instance = new CreateP70SDotArray();
                }
            }
        }
        return instance;
    }

    /**
     * 获取标签内容打印所需点阵信息
     * @param labelParam    标签数据
     * @param labelWidth    标签宽度
     * @param labelHeight   标签高度
     * @param labelDirect   标签方向
     * @param horizontalScale   宽度缩放
     * @param verticalScale     高度缩放
     * @param printerOneLineBytes   打印机单行字节数
     * @return  标签内容经过压缩后的每次打印数据数组
     */
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromPixelsForP70S(ixvodorPrinterLabelParamHelper labelParam, int labelWidth, int labelHeight, int labelDirect, float horizontalScale, float verticalScale, int printerOneLineBytes) {
        try {
            // Publishes the caller's vertical scale to the static field; every later use of
            // verticalScale in this method reads the parameter, not the field.
            CreateP70SDotArray.verticalScale = verticalScale;
            ArrayList<ixvodorPrinterByteArrayHelper> printGetBack = new ArrayList<>();
            byte[] tempByte = null;
            // The label bitmap is always as wide as the print head, e.g. 72 bytes per line gives
            // 576 dots.
            int printerDot = printerOneLineBytes * 8;
            int xStart = 0;
            int printLabelWidh = 0;
            int printLabelHeight = 0;
            // Directions 1 and 3 turn the label a quarter turn on the head, so its height runs
            // across the printer and its width along the feed.
            if (labelDirect == 1 || labelDirect == 3) {
                printLabelWidh = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * horizontalScale);
                printLabelHeight = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * verticalScale);
            } else {
                printLabelWidh = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * horizontalScale);
                printLabelHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * verticalScale);
            }

            // Centres a narrower label across the head, e.g. 576 dots and a 400-dot label give
            // xStart 88; a label as wide as or wider than the head starts at 0.
            if (printerDot > printLabelWidh) {
                xStart = (printerDot - printLabelWidh) / 2;
            }
            // The bounds start inverted so the first composited block sets them; minX and maxX
            // later limit which columns pixelsToByteArray converts.
            int minX = printerDot;
            int minY = printLabelHeight;
            int maxX = 0;
            int maxY = 0;
            float degree = 0;
            float width = 0;
            float height = 0;
            float left = 0;
            float top = 0;
            Bitmap labelBitmap = null;
            Canvas backCanvas = null;
            PaintFlagsDrawFilter pfdFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
            if (labelParam.getBackground() != null) {
                // A supplied background is stretched to the full head width and printed height, so
                // it also covers the margins added by xStart.
                labelBitmap = Bitmap.createScaledBitmap(labelParam.getBackground(), printerDot, printLabelHeight, true);
            } else {
                labelBitmap = Bitmap.createBitmap(printerDot, printLabelHeight, Bitmap.Config.ARGB_8888);
            }
            backCanvas = new Canvas(labelBitmap);
            // With a background, drawing TRANSPARENT in the default source-over mode changes
            // nothing, so the scaled background is kept; otherwise the sheet starts white.
            if (labelParam.getBackground() == null) {
                backCanvas.drawColor(Color.WHITE);
            } else {
                backCanvas.drawColor(Color.TRANSPARENT);
            }
            backCanvas.setDrawFilter(pfdFilter);
            // Label size is rescaled in label orientation, so in directions 1 and 3 its width
            // takes the vertical scale; this rectangle later clips each block.
            if (labelDirect == 1 || labelDirect == 3) {
                labelWidth = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * verticalScale);
                labelHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * horizontalScale);
            } else {
                labelWidth = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * horizontalScale);
                labelHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * verticalScale);
            }
            for (int i = 0; i < labelParam.getBlockParamList().size(); i++) {
                ixvodorPrinterBlockParamHelper blockParam = (ixvodorPrinterBlockParamHelper) labelParam.getBlockParamList().get(i);
                Paint mPaint = blockParam.getPaint();
                // Normalizes the block angle into 0..359, e.g. -90 becomes (-90 + 360) % 360 =
                // 270.
                degree = (blockParam.getRotation() % 360 + 360) % 360;
                width = blockParam.getWidth();
                height = blockParam.getHeight();
                left = blockParam.getLeft();
                top = blockParam.getTop();

                int blockInitialWidth = 0;
                int blockInitialHeight = 0;
                // A text block is widened to its widest measured line so no line is cut off on the
                // right.
                if (blockParam.getViewType() == ViewTypeEnum.text) {
                    String[] tempStringList = blockParam.getBlockTextParamList();
                    // Text blocks without lines draw nothing and are skipped.
                    if (tempStringList == null) {
                        continue;
                    }
                    int length = tempStringList.length;
                    for (int textIndex = 0; textIndex < length; textIndex++) {
                        String tempText = tempStringList[textIndex];
                        float[] measureRect = ixvodorPrinterManager.getPaintMeasureTextSize(tempText, blockParam.isVerticalText(), mPaint);
                        width = Math.max(width, measureRect[0]);
                    }
                }
                int blockWidth = ixvodorPrinterManager.getInstance().MathFloat(width);
                int blockHeight = ixvodorPrinterManager.getInstance().MathFloat(height);
                // The unscaled size is kept because the block canvas is scaled below, so all
                // drawing uses these pre-scale coordinates.
                blockInitialWidth = blockWidth;
                blockInitialHeight = blockHeight;
                int blockLeft = ixvodorPrinterManager.getInstance().MathFloat(left);
                int blockTop = ixvodorPrinterManager.getInstance().MathFloat(top);
                // Block position is in label coordinates, so it scales the same way as the label
                // size above.
                if (labelDirect == 1 || labelDirect == 3) {
                    blockLeft = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * verticalScale);
                    blockTop = ixvodorPrinterManager.getInstance().MathFloat(blockTop * horizontalScale);
                } else {
                    blockLeft = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * horizontalScale);
                    blockTop = ixvodorPrinterManager.getInstance().MathFloat(blockTop * verticalScale);
                }
                // Only a remainder of exactly 90 or 270 swaps the axis scales. degree is kept in
                // 0..359, so the sum is never negative.
                if ((labelDirect * 90 + degree) % 360 == 90 || (labelDirect * 90 + degree) % 360 == 270) {
                    blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * verticalScale);
                    blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * horizontalScale);
                } else {
                    blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * horizontalScale);
                    blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * verticalScale);
                }
                // A block that rounds to zero or negative size cannot back a bitmap and is
                // skipped.
                if (blockWidth <= 0) {
                    continue;
                }
                if (blockHeight <= 0) {
                    continue;
                }
                Bitmap temp_print_bitmap = null;
                temp_print_bitmap = Bitmap.createBitmap(blockWidth, blockHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(temp_print_bitmap);
                canvas.drawColor(Color.TRANSPARENT);
                // The canvas scale matches the bitmap size chosen above, so content drawn at
                // blockInitialWidth by blockInitialHeight fills the bitmap exactly.
                if ((labelDirect * 90 + degree) % 360 == 90 || (labelDirect * 90 + degree) % 360 == 270) {
                    canvas.scale(verticalScale, horizontalScale);
                } else {
                    canvas.scale(horizontalScale, verticalScale);
                }
                // Text is left unfiltered, and its paint has anti-aliasing and dithering turned
                // off below, so glyph edges stay hard once thresholded to dots.
                if (blockParam.getViewType() != ViewTypeEnum.text) {
                    canvas.setDrawFilter(pfdFilter);
                }
                if (blockParam.getViewType() == ViewTypeEnum.text) {
                    try {
                        if (blockParam.getBlockTextParamList() == null) {
                            continue;
                        }
                        mPaint.setAntiAlias(false);
                        mPaint.setDither(false);
                        Paint.FontMetrics fm = mPaint.getFontMetrics();
                        //计算要显示的行数
                        float[] measureRect = ixvodorPrinterManager.getPaintMeasureTextSize(blockParam.getBlockTextParamList()[0], blockParam.isVerticalText(), mPaint);
                        // The number of lines is the block height divided by the height of the
                        // first line, rounded and clamped to 1..number of strings, e.g. 60 / 20
                        // gives 3, cut to 2 if only two strings exist.
                        int totalLine = Math.round(blockInitialHeight / measureRect[1]);
                        if (totalLine < 1) {
                            totalLine = 1;
                        }
                        if (totalLine > blockParam.getBlockTextParamList().length) {
                            totalLine = blockParam.getBlockTextParamList().length;
                        }
                        // Each line gets an equal band of blockInitialHeight / totalLine pixels,
                        // using integer division.
                        Rect targetRect = new Rect(0, 0, blockInitialWidth, blockInitialHeight / totalLine);
                        // Puts the vertical middle of the glyphs at the middle of the band; ascent
                        // is negative, so subtracting the mean of ascent and descent moves the
                        // baseline down.
                        float baseline = (targetRect.height() / 2) - ((fm.ascent + fm.descent) / 2);
                        float contentLeft = 0;
                        float contentTop = 0;
                        for (int x = 0; x < totalLine; x++) {
                            String tempText = blockParam.getBlockTextParamList()[x];
                            if (tempText != null) {
                                // Vertical text is drawn one character at a time on a canvas
                                // turned a quarter turn, each character advancing by its measured
                                // size.
                                if (blockParam.isVerticalText()) {
                                    float dy = 0;
                                    float letterWidth = 0;
                                    Paint.Align tempTextAlign = blockParam.getPaintTextAlign();
                                    // Alignment is applied by hand through dy while the paint is
                                    // forced to LEFT; the original alignment is restored after the
                                    // line so the shared paint is unchanged.
                                    if (tempTextAlign != Paint.Align.LEFT) {
                                        mPaint.setTextAlign(Paint.Align.LEFT);
                                        // CENTER shifts by half the spare width and RIGHT by all
                                        // of it, e.g. width 100 and text 60 give dy 20 or 40.
                                        if (tempTextAlign == Paint.Align.CENTER) {
                                            dy = (blockInitialWidth - ixvodorPrinterManager.getPaintMeasureTextSize(tempText, blockParam.isVerticalText(), mPaint)[0]) / 2;
                                        } else {
                                            dy = blockInitialWidth - ixvodorPrinterManager.getPaintMeasureTextSize(tempText, blockParam.isVerticalText(), mPaint)[0];
                                        }
                                    }
                                    // save and restore limit the rotation and translation to this
                                    // line, so later lines and blocks use the plain block canvas.
                                    canvas.save();
                                    canvas.rotate(-90, contentLeft, contentTop);
                                    canvas.translate(-targetRect.height(), dy);
                                    for (int letterIndex = 0; letterIndex < tempText.length(); letterIndex++) {
                                        char letterChar = tempText.charAt(letterIndex);
                                        float[] fontSize = ixvodorPrinterManager.getPaintMeasureFontSize(letterChar, blockParam.isVerticalText(), mPaint);
                                        // The baseline is recomputed per character so each glyph
                                        // is centred within its own measured size.
                                        baseline = (fontSize[0] / 2) - ((fm.ascent + fm.descent) / 2);
                                        String letterStr = String.valueOf(letterChar);
                                        canvas.drawText(letterStr, contentLeft, letterWidth + contentTop + baseline, mPaint);
                                        letterWidth += fontSize[0];
                                    }
                                    canvas.restore();
                                    mPaint.setTextAlign(tempTextAlign);
                                } else {
                                    //根据倾斜因数求得水平偏移
                                    float italicOffset = 0;
                                    // A skewed font leans out of its box by band height times the
                                    // tangent of the skew; this offset pulls right and centre
                                    // alignment back inside.
                                    if (mPaint.getTextSkewX() != 0) {
                                        italicOffset = targetRect.height() * (float) Math.tan(Math.abs(mPaint.getTextSkewX()));
                                    }
                                    switch (blockParam.getPaintTextAlign()) {
                                        case RIGHT:
                                            // For RIGHT and CENTER the x passed to drawText is the
                                            // anchor the paint aligns on, so it is the right edge
                                            // or the middle of the block; LEFT keeps x at 0.
                                            contentLeft = (float) blockInitialWidth - italicOffset;
                                            break;
                                        case CENTER:
                                            contentLeft = blockInitialWidth / 2 - italicOffset / 2;
                                            break;
                                        default:
                                            break;
                                    }
                                    canvas.drawText(tempText, contentLeft, contentTop + baseline, mPaint);
                                }
                                // Moves to the next band; a null string does not advance, so later
                                // lines move up into its band.
                                contentTop += (float) targetRect.height();
                            }
                        }
                    } catch (Exception ex) {
                        System.out.println("重写文本至图片异常，原因：" + ex.toString());
                    }
                }
                // Matches every view type whose name ends in line, which includes the rectangle
                // frame.
                if (blockParam.getViewType().toString().endsWith("line")) {
                    try {
                        Paint paintLine = new Paint();
                        paintLine.setStrokeWidth(blockParam.getLineWidth());
                        paintLine.setAntiAlias(true);
                        paintLine.setStyle(Paint.Style.STROKE);
                        // The stroke is centred on the path, so moving the path in by half the
                        // line width keeps the whole stroke inside the bitmap, e.g. width 2 gives
                        // an offset of 1.
                        float offsetLength = blockParam.getLineWidth() / 2.0F;
                        float contentLeft = 0;
                        float contentTop = 0 + offsetLength;
                        Path mPath = new Path();
                        // The frame is traced clockwise from the top-left corner and closed by
                        // returning to its start; with offset o and size W by H its corners lie at
                        // o and at W-o by H-o.
                        if (blockParam.getViewType() == ViewTypeEnum.rectangle_line) {
                            int point_x = ixvodorPrinterManager.getInstance().MathFloat(contentLeft + width - offsetLength);
                            int point_y = ixvodorPrinterManager.getInstance().MathFloat(contentTop + height - (2 * offsetLength));
                            mPath.moveTo(contentLeft, contentTop);
                            mPath.lineTo(point_x, contentTop);
                            mPath.lineTo(point_x, point_y);
                            mPath.lineTo(contentLeft + offsetLength, point_y);
                            mPath.lineTo(contentLeft + offsetLength, contentTop);
                        } else {
                            // A plain line is one horizontal stroke along the top edge of the
                            // block, across its unscaled width.
                            mPath.moveTo(contentLeft, contentTop);
                            mPath.lineTo(contentLeft + blockInitialWidth, contentTop);
                        }
                        canvas.drawPath(mPath, paintLine);
                    } catch (Exception ex) {
                        System.out.println("重绘线、线框至图片异常，原因：" + ex.toString());
                    }
                }
                if (blockParam.getViewType() == ViewTypeEnum.image) {
                    mPaint.setStrokeWidth(1);
                    mPaint.setAntiAlias(true);
                    mPaint.setStyle(Paint.Style.FILL);
                    // Image blocks without a bitmap, or whose copy fails, are skipped before
                    // anything is composited.
                    if (blockParam.getBitmap() == null) {
                        continue;
                    }
                    // A mutable copy is drawn and recycled in the finally block, so the block's
                    // own bitmap is not recycled here.
                    Bitmap show_Img = blockParam.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                    if (show_Img == null) {
                        continue;
                    }
                    boolean drawImageSuccess = true;
                    try {
                        Matrix matrix = new Matrix();
                        // The image is shrunk by its scale multiple and centred in the block, e.g.
                        // a 300 by 150 image with multiple 3 in a 100 by 50 block draws at 100 by
                        // 50 with no shift.
                        matrix.postScale(1.0F / blockParam.getImageScaleMultiple(), 1.0F / blockParam.getImageScaleMultiple());
                        float bitmapMoveX = (blockInitialWidth - (show_Img.getWidth() / blockParam.getImageScaleMultiple())) / 2.0F;
                        float bitmapMoveY = (blockInitialHeight - (show_Img.getHeight() / blockParam.getImageScaleMultiple())) / 2.0F;
                        matrix.postTranslate(bitmapMoveX, bitmapMoveY);
                        canvas.drawBitmap(show_Img, matrix, mPaint);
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
                    // A block whose image failed to draw is dropped rather than composited empty.
                    if (!drawImageSuccess) {
                        continue;
                    }
                }
                Matrix blockMatrix = new Matrix();
                // Rotating through createBitmap returns a bitmap sized to the rotated bounds, so
                // angles off a right angle make it larger than the block.
                blockMatrix.setRotate(degree, temp_print_bitmap.getWidth() / 2, temp_print_bitmap.getHeight() / 2);
                temp_print_bitmap = Bitmap.createBitmap(temp_print_bitmap, 0, 0, temp_print_bitmap.getWidth(), temp_print_bitmap.getHeight(), blockMatrix, true);
                // Clips the rotated block to the scaled label; a block wholly outside gives an
                // empty rectangle and is skipped after its bitmap is freed.
                Rect newBlockRect = getNewBlockRect(new Rect(0, 0, labelWidth, labelHeight), new Rect(blockLeft, blockTop, blockLeft + temp_print_bitmap.getWidth(), blockTop + temp_print_bitmap.getHeight()));
                if (newBlockRect.isEmpty()) {
                    if (!temp_print_bitmap.isRecycled()) {
                        temp_print_bitmap.recycle();
                    }
                    temp_print_bitmap = null;
                    continue;
                }
                // Crops to the visible part; the source offset is the distance from the block's
                // top-left to the clipped top-left, e.g. a block at left -10 is cut from x 10.
                Bitmap print_bitmap = Bitmap.createBitmap(temp_print_bitmap, newBlockRect.left - blockLeft, newBlockRect.top - blockTop, newBlockRect.width(), newBlockRect.height(), null, true);
                if (temp_print_bitmap != null) {
                    if (!temp_print_bitmap.isRecycled()) {
                        temp_print_bitmap.recycle();
                        temp_print_bitmap = null;
                    }
                }
                Matrix printMatrix = new Matrix();
                // Turns the clipped block into printer orientation, a quarter turn per direction
                // step, matching how the label itself is laid on the head.
                printMatrix.setRotate(90 * labelDirect, print_bitmap.getWidth() / 2, print_bitmap.getHeight() / 2);
                print_bitmap = Bitmap.createBitmap(print_bitmap, 0, 0, print_bitmap.getWidth(), print_bitmap.getHeight(), printMatrix, true);
                // Each candidate maps the clipped top-left into printer coordinates for one
                // direction; negative offsets count as 0 because clipping already started the
                // bitmap at the label edge.
                int[] xy1 = new int[2];
                xy1[0] = (blockLeft < 0 ? 0 : blockLeft) + xStart;
                xy1[1] = (blockTop < 0 ? 0 : blockTop);
                int[] xy2 = new int[2];
                xy2[0] = (blockTop < 0 ? 0 : blockTop) + xStart;
                // Direction 3 puts the block top on the x axis and mirrors its left edge across
                // the label width.
                xy2[1] = labelWidth - (blockLeft < 0 ? 0 : blockLeft) - newBlockRect.width();
                int[] xy3 = new int[2];
                // Direction 2 mirrors both axes, e.g. label width 400, left 50 and clipped width
                // 100 give x 250 before xStart.
                xy3[0] = labelWidth - (blockLeft < 0 ? 0 : blockLeft) - newBlockRect.width() + xStart;
                xy3[1] = labelHeight - (blockTop < 0 ? 0 : blockTop) - newBlockRect.height();
                int[] xy4 = new int[2];
                // Direction 1 mirrors the block top across the label height and uses the left edge
                // as y.
                xy4[0] = labelHeight - (blockTop < 0 ? 0 : blockTop) - newBlockRect.height() + xStart;
                xy4[1] = (blockLeft < 0 ? 0 : blockLeft);
                String pointStr = "";
                switch (labelDirect) {
                    case 1:
                        pointStr = String.valueOf(xy4[0]) + "_" + String.valueOf(xy4[1]);
                        break;
                    case 2:
                        pointStr = String.valueOf(xy3[0]) + "_" + String.valueOf(xy3[1]);
                        break;
                    case 3:
                        pointStr = String.valueOf(xy2[0]) + "_" + String.valueOf(xy2[1]);
                        break;
                    default:
                        pointStr = String.valueOf(xy1[0]) + "_" + String.valueOf(xy1[1]);
                        break;
                }
                // The chosen point is rebuilt from its underscore-joined string; any negative
                // coordinate is clamped to 0 so drawing starts at the sheet edge.
                int BlockLeft = Integer.parseInt(pointStr.split("_", 2)[0]);
                if (BlockLeft < 0) {
                    BlockLeft = 0;
                }
                int BlockTop = Integer.parseInt(pointStr.split("_", 2)[1]);
                if (BlockTop < 0) {
                    BlockTop = 0;
                }
                int BlockWidth = 0;
                int BlockHeight = 0;
                BlockWidth = print_bitmap.getWidth();
                BlockHeight = print_bitmap.getHeight();
                // Extends the horizontal and vertical bounds to cover this block in printer
                // coordinates.
                if (maxX < BlockLeft + BlockWidth) {
                    maxX = BlockLeft + BlockWidth;
                }
                if (maxY < BlockTop + BlockHeight) {
                    maxY = BlockTop + BlockHeight;
                }
                if (minX > BlockLeft) {
                    minX = BlockLeft;
                }
                if (minY > BlockTop) {
                    minY = BlockTop;
                }
                // DARKEN keeps the darker of the two pixels, so white or transparent parts of a
                // block never erase dots already placed by earlier blocks or the background.
                mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
                backCanvas.drawBitmap(print_bitmap, BlockLeft, BlockTop, mPaint);
                ixvodorPrinterManager.getInstance().saveDebugImage(print_bitmap, "block_" + (i + 1));
                // The block bitmap is freed once composited; only the label bitmap carries content
                // from here on.
                if (!print_bitmap.isRecycled()) {
                    print_bitmap.recycle();
                    print_bitmap = null;
                }
            }
            ixvodorPrinterManager.getInstance().saveDebugImage(labelBitmap, "label_1");

            //横向范围按16点对齐
            minX = minX / 16 * 16;
            maxX = (maxX + 15) / 16 * 16;

            int startX = 0;
            int startY = 0;
            int endY = 0;
            int currentBlockHeight = 0;
            int BackBitmapWidth = labelBitmap.getWidth();
            int BackBitmapHeight = labelBitmap.getHeight();
            // Rows are sent in chunks of 400, or 600 when the head is 864 dots wide; a partial
            // chunk at the end adds one more, e.g. 1000 rows give 400, 400 and 200.
            int blockHeight = 400;
            if (BackBitmapWidth == 864) {
                blockHeight = 600;
            }
            int maxBlockNum = BackBitmapHeight / blockHeight;
            if ((BackBitmapHeight % blockHeight) > 0) {
                maxBlockNum += 1;
            }

            currentBlockHeight = blockHeight;
            // The pixel buffer is sized for a full chunk and reused; for the shorter last chunk
            // getPixels fills only its rows, and only those are converted.
            int[] pixels = new int[BackBitmapWidth * blockHeight];
            for (int i = 0; i < maxBlockNum; i++) {
                tempByte = new byte[(BackBitmapWidth / 8) * blockHeight];

                if (i == (maxBlockNum - 1) && (BackBitmapHeight % blockHeight) > 0) {
                    currentBlockHeight = BackBitmapHeight % blockHeight;
                } else {
                    currentBlockHeight = blockHeight;
                }
                endY = startY + currentBlockHeight;

                labelBitmap.getPixels(pixels, 0, BackBitmapWidth, startX, startY, BackBitmapWidth, currentBlockHeight);
                // Each chunk is packed at the full head width, so columns outside minX..maxX stay
                // zero.
                tempByte = pixelsToByteArray(pixels, currentBlockHeight, BackBitmapWidth, BackBitmapWidth / 8, minX, maxX);
                // Every chunk is LZO-compressed on its own and stored with its uncompressed width
                // and row count.
                byte[] compressOut = LZOUtil.lzo1xCompress(tempByte);
                ixvodorPrinterByteArrayHelper blockByte = new ixvodorPrinterByteArrayHelper();
                blockByte.setWidth(BackBitmapWidth);
                blockByte.setHeight(currentBlockHeight);
                blockByte.setByteArray(compressOut);
                printGetBack.add(blockByte);
                compressOut = new byte[1];
                compressOut = null;
                startY = endY;
            }
            // The caller's background bitmap is recycled and cleared from the label params, so it
            // cannot be reused after this call.
            if (labelParam.getBackground() != null) {
                if (!labelParam.getBackground().isRecycled()) {
                    labelParam.getBackground().recycle();
                    labelParam.setBackground(null);
                }
            }
            if (labelBitmap != null) {
                if (!labelBitmap.isRecycled()) {
                    labelBitmap.recycle();
                    labelBitmap = null;
                }
            }
            return printGetBack;
        } catch (Exception ex) {
            System.out.println("生成块点阵内容异常，原因：" + ex.toString());
            return null;
        }
    }

    /**
     * 将图片转化为byte[]类型
     */
    private byte[] pixelsToByteArray(int[] pixels, int tempImageHeight, int tempImageWidth, int currLineByte, int minX, int maxX) {
        // Clamps the column range to the row, so callers may pass bounds beyond the bitmap.
        if (minX < 0) {
            minX = 0;
        }
        if (maxX > tempImageWidth) {
            maxX = tempImageWidth;
        }
        int alpha = 0xFF << 24; // 透明度
        byte[] tempByte = new byte[currLineByte * tempImageHeight];
        int pixelsIndex = 0;
        StringBuilder tempIntStr = new StringBuilder();
        int blackPointLevel = 128;
        int dotValue = 0;
        int red = 0;
        int green = 0;
        int blue = 0;
        for (int i = 0; i < tempImageHeight; i++) {
            tempIntStr = new StringBuilder();
            for (int k = minX; k < maxX; k++) {
                pixelsIndex = (i * tempImageWidth) + k;
                if (pixelsIndex > pixels.length) {
                    break;
                }
                dotValue = pixels[pixelsIndex];
                // Each colour channel is cut to 0 or 255 at 128; the shift on the alpha byte is
                // undone by the shift back, so the rebuilt value keeps the original alpha byte.
                alpha = ((dotValue & 0xFF000000) >> 24);
                red = ((dotValue & 0x00FF0000) >> 16);
                green = ((dotValue & 0x0000FF00) >> 8);
                blue = (dotValue & 0x000000FF);
                if (red >= blackPointLevel) {
                    red = 0xFF;
                } else {
                    red = 0x00;
                }
                if (blue >= blackPointLevel) {
                    blue = 0xFF;
                } else {
                    blue = 0x00;
                }
                if (green >= blackPointLevel) {
                    green = 0xFF;
                } else {
                    green = 0x00;
                }
                dotValue = ((alpha << 24) | (red << 16) | (green << 8) | blue);
                // A dot is printed unless the rebuilt value is all zero (alpha 0 and every channel
                // below 128) or all ones (opaque with every channel at least 128);
                // half-transparent pixels therefore print.
                if (dotValue != 0 && dotValue != 0xFFFFFFFF) {
                    tempIntStr.append("1");
                } else {
                    tempIntStr.append("0");
                }
                // At the last column a short group is padded with zeros to 16 bits so it is still
                // written.
                if ((k == (tempImageWidth - 1))) {
                    if (tempIntStr.length() < 16) {
                        int offsetLength = 16 - tempIntStr.length();
                        for (int a = 0; a < offsetLength; a++) {
                            tempIntStr.append("0");
                        }
                    }
                }
                // Every 16 collected dots fill two bytes in swapped order: with minX 0 and k 15,
                // tempK is 16 and index is 1, so dots 0..7 go to byte 1 of the row and dots 8..15
                // to byte 0.
                if (tempIntStr.length() == 16) {
                    String FristByteStr = tempIntStr.substring(0, 8);
                    String SecendByteStr = tempIntStr.substring(8, 16);
                    int tempK = (k + 7) / 8 * 8;
                    int byteArrayNum = (tempK + 1) / 8 - 1 + currLineByte * i;
                    int tempInt = Integer.parseInt(FristByteStr, 2);
                    tempByte[byteArrayNum] = (byte) (tempInt & 0x000000FF);
                    tempInt = Integer.parseInt(SecendByteStr, 2);
                    tempByte[byteArrayNum - 1] = (byte) (tempInt & 0x000000FF);
                    tempIntStr = new StringBuilder();
                }
            }
        }
        return tempByte;
    }

    /**
     * 获取块在模板中的实际区域
     */
    private Rect getNewBlockRect(Rect labelRect, Rect blockRect) {
        Rect newRect = new Rect(0, 0, 0, 0);
        try {
            if (labelRect.isEmpty() || blockRect.isEmpty()) {
                return newRect;
            }
            // setIntersect leaves newRect at 0,0,0,0 when the rectangles do not overlap, so the
            // caller sees an empty result and skips the block.
            newRect.setIntersect(labelRect, blockRect);
        } catch (Exception ex) {
            System.out.println("获取块在模板中的区域异常，原因：" + ex.getMessage());
        }
        return newRect;
    }
}
