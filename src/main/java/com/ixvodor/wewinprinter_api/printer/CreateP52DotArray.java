/*
 * Renders a label's text, line, rectangle and image blocks into one bitmap as wide as a printer
 * line, turns it into 1-bit dot rows, and returns them as LZO-compressed chunks of at most 4096
 * raw bytes each. getDotArrayFromPixelsForP52 first scales and pads the label size and builds a
 * label bitmap rotated by the label direction. It then draws each block into its own scaled
 * bitmap, rotates it by the block angle, clips it to the label with getNewBlockRect, rotates it by
 * the label direction and pastes it at the matching corner. The finished label is copied onto a
 * printer-width bitmap, thresholded, packed eight dots per byte and split into chunks that record
 * their size and top offset. Each call overwrites the static verticalScale and recycles the
 * label's background bitmap.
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
 * The only fields are the two statics, so the instance from getInstance keeps no state of its own
 * between calls.
 */
public class CreateP52DotArray {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built object, so no
     * thread can see a half-constructed instance.
     */
    private static volatile CreateP52DotArray instance = null;
    /**
     * The unlocked null test is the fast path once the instance exists. The locked second test
     * stops two threads that both saw null from each creating an instance.
     */
    public static CreateP52DotArray getInstance() {
        if(instance == null) {
            synchronized (CreateP52DotArray.class) {
                if(instance == null) {
                    instance = new CreateP52DotArray();
                }
            }
        }
        return instance;
    }

    /**
     * Shared by every caller and rewritten at the start of each getDotArrayFromPixelsForP52 call.
     * Inside that method the name refers to the parameter, not this field.
     */
    public static float verticalScale = 1;

    /**
     * 处理图片，生成LZO压缩后的点阵数据
     */
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromPixelsForP52(ixvodorPrinterLabelParamHelper labelParam
            , int labelWidth, int labelHeight, int labelDirect, float horizontalScale
            , float verticalScale, int printerOneLineBytes, boolean isDdfLabel) {
        // Any exception anywhere in the build is caught at the bottom, printed, and turned into a
        // null return instead of a partial list.
        try {
            this.verticalScale = verticalScale;
            //打印数据数组
            ArrayList<ixvodorPrinterByteArrayHelper> printGetBack = new ArrayList<>();
            //实际打印图片组
            ArrayList<Bitmap> imgList = new ArrayList<>();

            //打印纸一行最大像素点
            int printerMaxWidth = printerOneLineBytes * 8;
            //打印纸一列最大像素点（为了减轻负荷，对高度也做出限制）
            int printerMaxHeight;
            //横向模板和P52，模板方向相同
            if(labelDirect == 1 || labelDirect == 3) {
                // Directions 1 and 3 (90 and 270 degrees) turn the label sideways. Its height
                // becomes the printed width, so the height takes the horizontal scale and is the
                // value clamped to the printer line.
                labelWidth = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * verticalScale);
                labelHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * horizontalScale);
                //当前模板方向宽度大于打印纸大小时，单方向打印图片宽度等于打印机一行大小
                if (labelHeight > printerMaxWidth) {
                    labelHeight = printerMaxWidth;
                }
                //补足到8的倍数（恰为8的倍数时不变）
                labelHeight += (8 - labelHeight % 8) % 8;
                // With 48 line bytes the limit is 384 dots, so a height of 390 is cut to 384. A
                // height of 381 is padded by (8 - 5) % 8 = 3 to 384. printerMaxWidth is always a
                // multiple of 8, so clamping and then padding never pushes the size past it. The
                // scaled width becomes the print length and limits the rows sent later.
                printerMaxHeight = labelWidth;
            } else {
                // Direction 0, 2 and any other value keep the label upright: width is the printed
                // width and height is the print length.
                labelWidth = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * horizontalScale);
                labelHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * verticalScale);
                //当前模板方向宽度大于打印纸大小时，单方向打印图片宽度等于打印机一行大小
                if (labelWidth > printerMaxWidth) {
                    labelWidth = printerMaxWidth;
                }
                //补足到8的倍数（恰为8的倍数时不变）
                labelWidth += (8 - labelWidth % 8) % 8;
                printerMaxHeight = labelHeight;
            }

            //去锯齿设置
            PaintFlagsDrawFilter pfdFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            //模板图
            Bitmap labelBitmap;//新建块模板大小的图片
            if(labelParam.getBackground() != null) {
                // The background is stretched to the scaled and padded label size before rotation,
                // so it lines up with the block positions computed in the same units.
                labelBitmap = Bitmap.createScaledBitmap(labelParam.getBackground(), labelWidth, labelHeight, true);
            } else {
                labelBitmap = Bitmap.createBitmap(labelWidth, labelHeight, Bitmap.Config.ARGB_8888);
            }
            Matrix labelMatrix = new Matrix();
            // createBitmap with a rotation matrix returns a bitmap holding the whole rotated
            // image, so for 90 or 270 degrees the width and height trade places. The rotation
            // centre does not change the result size.
            labelMatrix.setRotate(90 * labelDirect, labelBitmap.getWidth() / 2, labelBitmap.getHeight() / 2);
            labelBitmap = Bitmap.createBitmap(labelBitmap, 0, 0, labelBitmap.getWidth(), labelBitmap.getHeight(), labelMatrix, true);

            Canvas labelCanvas = new Canvas(labelBitmap);
            // A white fill is needed only for the blank bitmap. Drawing a fully transparent colour
            // in the default blend mode leaves the background pixels as they are.
            if(labelParam.getBackground() == null) {
                labelCanvas.drawColor(Color.WHITE);
            } else {
                labelCanvas.drawColor(Color.TRANSPARENT);
            }
            // Later drawBitmap calls onto the label canvas smooth scaled or rotated block images
            // through this filter.
            labelCanvas.setDrawFilter(pfdFilter);

            //一个标签内可能有多个块
            for(int i = 0; i < labelParam.getBlockParamList().size(); i++) {
                // The cast is needed because the block list is read as untyped elements.
                ixvodorPrinterBlockParamHelper blockParam = (ixvodorPrinterBlockParamHelper) labelParam.getBlockParamList().get(i);

                // This paint belongs to the block, so any alignment or anti-alias change made
                // below stays on the block after this call.
                Paint mPaint = blockParam.getPaint();//块画笔

                // The rotation is brought into 0 to 360, so a rotation of -90 becomes 270 here and
                // matches the 90 or 270 checks below.
                float degree = (blockParam.getRotation() % 360 + 360) % 360;//旋转角度
                //原始块宽高，编辑时放大是同时放大宽和高，而宽和高都不是编辑时控件的真实宽高
                float width = blockParam.getWidth();
                // These are unscaled editor sizes. The scaled drawing canvas below maps them to
                // printer dots.
                float height = blockParam.getHeight();
                //编辑时，块左上角坐标
                float left = blockParam.getLeft();
                // Left and top are in the unrotated label's coordinate space and are scaled to
                // match the label size computed above.
                float top = blockParam.getTop();

                // Text blocks grow to the widest measured line, so a line longer than the stored
                // width is not cut at the block edge.
                if(blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    //获取文本块最大真实参数字符串宽度值
                    String[] tempStringList = blockParam.getBlockTextParamList();
                    // A text block without a line array is skipped entirely and adds nothing to
                    // the label.
                    if(tempStringList == null) {
                        continue;
                    }
                    for(String tempText : tempStringList) {
                        width = Math.max(width, (ixvodorPrinterManager.getPaintMeasureTextSize(
                                tempText, blockParam.isVerticalText(), mPaint))[0]);
                    }
                }

                //打印时实际块宽高，左上角坐标
                //获取到的块大小注意四舍五入
                int blockWidth = ixvodorPrinterManager.getInstance().MathFloat(width);
                int blockHeight = ixvodorPrinterManager.getInstance().MathFloat(height);
                // The unscaled sizes are kept because the block canvas is scaled below, so text,
                // line and image code all draw in editor units.
                int blockInitialWidth = blockWidth;
                int blockInitialHeight = blockHeight;
                // MathFloat turns each float into an int before scaling; the scaled results pass
                // through MathFloat again.
                int blockLeft = ixvodorPrinterManager.getInstance().MathFloat(left);
                int blockTop = ixvodorPrinterManager.getInstance().MathFloat(top);

                //注意，生成打印纸尺寸的图片时，块坐标要进行横纵向调换，横纵向调换的情况和当前模板方向有关系
                if(labelDirect == 1 || labelDirect == 3) {
                    // For a sideways label the coordinates swap scales in the same way as the
                    // label size above, so block positions stay in the label's own units.
                    blockLeft = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * verticalScale);
                    blockTop = ixvodorPrinterManager.getInstance().MathFloat(blockTop * horizontalScale);
                } else {
                    blockLeft = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * horizontalScale);
                    blockTop = ixvodorPrinterManager.getInstance().MathFloat(blockTop * verticalScale);
                }

                //竖向宽度单独计算
                if((degree + labelDirect * 90) % 360 == 90 || (degree + labelDirect * 90) % 360 == 270) {
                    // Block angle plus label angle decides whether the block ends up sideways on
                    // paper. Block 0 on label direction 1 gives 90, so the sizes swap scales.
                    // Block 90 on direction 1 gives 180 and does not swap. The % 360 also folds
                    // direction 3 plus 270 (540) back to 180.
                    blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * verticalScale);
                    blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * horizontalScale);
                } else {
                    blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * horizontalScale);
                    blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * verticalScale);
                }

                // Bitmap.createBitmap rejects a width or height of zero or less, so such blocks
                // are dropped before any bitmap is made.
                if(blockWidth <= 0 || blockHeight <= 0) {//块内容不进行重新绘图和发送
                    continue;
                }

                //新建块大小的图片
                Bitmap temp_print_bitmap = Bitmap.createBitmap(blockWidth, blockHeight, Bitmap.Config.ARGB_8888);
                // The new bitmap starts fully transparent. Pixels left untouched count as blank
                // dots during packing.
                Canvas canvas = new Canvas(temp_print_bitmap);
                // Drawing a transparent colour here changes nothing. The bitmap is already clear.
                canvas.drawColor(Color.TRANSPARENT);

                //坐标放大，以放大画笔同时放大文字，避免文字模糊
                //注意：块旋转后绘图和缩放顺序（横向或者纵向），要保持块初始字体的缩放比例一直，避免打印时和非打印时，字体大小不一
                if((degree + labelDirect * 90) % 360 == 90 || (degree + labelDirect * 90) % 360 == 270) {
                    // The canvas scale matches the bitmap scale chosen above. For example, with a
                    // width of 100 units and a horizontal scale of 2, the bitmap is 200 wide, and
                    // a 100-unit line drawn on this canvas fills all 200 pixels.
                    canvas.scale(verticalScale, horizontalScale);
                } else {
                    canvas.scale(horizontalScale, verticalScale);
                }
                //非文本块使用抗锯齿过滤
                if(blockParam.getViewType() != ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    // Text is left out of the filter, and its paint turns anti-aliasing off below.
                    // Its pixels are then either the paint colour or untouched, which avoids grey
                    // edges that the threshold would split unevenly.
                    canvas.setDrawFilter(pfdFilter);
                }

                //绘制内容
                if(blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {//绘制文本
                    // A failure while drawing text is only printed. The block is still rotated and
                    // placed with whatever was drawn before the failure.
                    try {
                        // Here continue leaves the whole block, so nothing of it reaches the
                        // label.
                        if(blockParam.getBlockTextParamList() == null) {
                            continue;
                        }

                        mPaint.setAntiAlias(false);//关闭抗锯齿
                        mPaint.setDither(false);//关闭抖动

                        // The ascent is negative and the descent positive, relative to the
                        // baseline. Both are used below to centre glyphs vertically.
                        Paint.FontMetrics fm = mPaint.getFontMetrics();

                        // The line count is the block height divided by the measured height of the
                        // first line. A 60-unit block with 20-unit lines gives 3. A zero measured
                        // height makes the quotient infinite, Math.round gives Integer.MAX_VALUE,
                        // and the clamp below cuts it to the array length.
                        int totalLine = Math.round(blockInitialHeight / ixvodorPrinterManager.getPaintMeasureTextSize(blockParam.getBlockTextParamList()[0],
                                blockParam.isVerticalText(), mPaint)[1]); //总行数

                        // The count is kept between 1 and the number of stored lines, so the array
                        // index in the loop below stays in range.
                        if(totalLine < 1) {
                            totalLine = 1;
                        }
                        if(totalLine > blockParam.getBlockTextParamList().length) {
                            totalLine = blockParam.getBlockTextParamList().length;
                        }
                        //文本块中的每行的矩形区域
                        Rect targetRect = new Rect(0, 0, blockInitialWidth, blockInitialHeight / totalLine);

                        //计算baseline
                        float baseline = (targetRect.height() / 2 - (fm.ascent + fm.descent) / 2);//底线

                        // Each line gets an equal row of blockInitialHeight / totalLine units. The
                        // baseline centres text in that row: for a 20-unit row with an ascent of
                        // -15 and a descent of 5, it is 10 - (-5) = 15. contentTop moves down one
                        // row per line. For left alignment contentLeft stays at 0.
                        float contentLeft = 0;
                        float contentTop = 0;//绘制文字坐标，后面通过平移设置

                        // Only the first totalLine strings are drawn. Extra strings beyond the row
                        // count are ignored.
                        for(int x = 0; x < totalLine;  x++) {
                            String tempText = blockParam.getBlockTextParamList()[x];
                            // A null line is skipped without advancing contentTop.
                            if(tempText == null) {
                                continue;
                            }

                            // Vertical text is drawn one character at a time on a canvas turned
                            // -90 degrees, so each glyph advances along the block's length.
                            if(blockParam.isVerticalText()) {//竖排文字单独处理
                                //左右偏移值
                                float dy = 0;
                                Paint.Align tempTextAlign = blockParam.getPaintTextAlign();
                                // Centre and right alignment are done by shifting dy instead of
                                // through the paint. With a block width of 100 and a measured line
                                // of 40, centre gives dy = 30 and right gives 60.
                                if(tempTextAlign != Paint.Align.LEFT) {
                                    mPaint.setTextAlign(Paint.Align.LEFT);//竖排文字对齐时不按照RIGHT和CENTRE来对齐，只按照LEFT和底线对齐，所以绘制前需要设置对齐方式为LEFT
                                    if(tempTextAlign == Paint.Align.CENTER) {
                                        dy = (blockInitialWidth - (ixvodorPrinterManager.getPaintMeasureTextSize(
                                                tempText, blockParam.isVerticalText(), mPaint))[0]) / 2;
                                    } else {
                                        dy = (blockInitialWidth - (ixvodorPrinterManager.getPaintMeasureTextSize(
                                                tempText, blockParam.isVerticalText(), mPaint))[0]);
                                    }
                                }
                                // save and restore keep the rotation and shift from carrying into
                                // the next line.
                                canvas.save();
                                //旋转画布
                                canvas.rotate(-90, contentLeft, contentTop);
                                // This shift acts in the rotated coordinate system, so it moves
                                // along the turned axes rather than the block's own x and y.
                                canvas.translate(-(targetRect.height()), dy);
                                //一直变化的偏移值（字符高度逐渐累加）
                                float letterWidth = 0;
                                //绘制文字
                                for(int ii = 0; ii < tempText.length(); ii++) {
                                    char letterChar = tempText.charAt(ii);
                                    float[] fontSize = ixvodorPrinterManager.getPaintMeasureFontSize(letterChar,
                                            blockParam.isVerticalText(), mPaint);
                                    //计算y坐标
                                    baseline = (fontSize[0] / 2 - (fm.ascent + fm.descent) / 2);//底线
                                    String letterStr = String.valueOf(letterChar);
                                    canvas.drawText(letterStr, contentLeft, contentTop + letterWidth + baseline, mPaint);
                                    letterWidth += fontSize[0];
                                }
                                //还原状态
                                canvas.restore();
                                // The saved alignment is put back because the paint is shared by
                                // every line of this block.
                                mPaint.setTextAlign(tempTextAlign);
                            } else {//横向

                                // 斜体情况下，右对齐与居中效果需要增加对应的倾斜文本的范围内容
                                float italicOffset = 0;
                                // With a slanted font, the slant over a row moves the glyph ends
                                // sideways by about rowHeight × tan(|skew|). For a 20-unit row and
                                // a skew of -0.25, that is about 20 × 0.255 ≈ 5.1. Centre takes
                                // off half of it and right takes off all of it.
                                if (mPaint.getTextSkewX() != 0) {
                                    italicOffset = targetRect.height() * (float) Math.tan(Math.abs(mPaint.getTextSkewX()));
                                }
                                switch (blockParam.getPaintTextAlign()) {
                                    case CENTER:
                                        // The integer division rounds the midpoint down, so a
                                        // 101-unit block centres at 50.
                                        contentLeft = (float)(blockInitialWidth / 2) - italicOffset / 2;
                                        break;
                                    case RIGHT:
                                        contentLeft = blockInitialWidth - italicOffset;
                                        break;
                                }
                                //绘制文字
                                canvas.drawText(tempText, contentLeft, contentTop + baseline, mPaint);
                            }
                            // Every drawn line, vertical or horizontal, moves the next one down by
                            // one row height.
                            contentTop += (targetRect.height());
                        }
                    } catch (Exception e) {
                        // The exception text is printed and drawing goes on with the next block
                        // steps.
                        System.out.println("重写文本至图片异常，原因：" + e.toString());
                    }
                }
                // The test matches every view type whose enum name ends in "line". rectangle_line
                // draws a frame, and every other match draws one horizontal stroke.
                if(blockParam.getViewType().toString().endsWith("line")) {//绘制线
                    try {
                        // A separate paint is used, so the line width and style do not touch the
                        // block's text paint.
                        Paint paint1 = new Paint();
                        paint1.setStrokeWidth(blockParam.getLineWidth());//画笔大小
                        paint1.setAntiAlias(true);//反锯齿
                        paint1.setStyle(Paint.Style.STROKE);

                        //会有细微差距，左右边框和上边框中，只有一个会和图片边缘重合，所以预留画笔一半大小出来
                        float offsetLength = blockParam.getLineWidth() / 2.0F;

                        float contentLeft = 0;
                        // A stroke is centred on its path. Starting the path half a stroke down
                        // keeps the full width inside the bitmap: a 4-wide stroke at y = 2 covers
                        // 0 to 4.
                        float contentTop = offsetLength;//绘制线坐标

                        Path mPath = new Path();
                        if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line) {
                            // For a 100 × 50 block with a line width of 4, the offset is 2. The
                            // path runs (0,2) → (98,2) → (98,48) → (2,48) → (2,2), so each side's
                            // stroke reaches the block edge but not past it.
                            int point_x = ixvodorPrinterManager.getInstance().MathFloat(contentLeft + width -  offsetLength);
                            int point_y = ixvodorPrinterManager.getInstance().MathFloat(contentTop + height - offsetLength * 2);
                            //矩形
                            mPath.moveTo(contentLeft, contentTop);
                            mPath.lineTo(point_x, contentTop);
                            mPath.lineTo(point_x, point_y);
                            mPath.lineTo(contentLeft + offsetLength, point_y);
                            mPath.lineTo(contentLeft + offsetLength, contentTop);
                        } else {
                            // The plain line runs along the top, inset by half a stroke, across
                            // the unscaled width. The canvas scale stretches it to the scaled
                            // bitmap.
                            mPath.moveTo(contentLeft, contentTop);
                            //线长等于块原始宽度，画布已缩放
                            mPath.lineTo(contentLeft + blockInitialWidth, contentTop);
                        }

                        canvas.drawPath(mPath, paint1);
                    } catch (Exception e) {
                        System.out.println("重绘线、线框至图片异常，原因：" + e.toString());
                    }
                }
                // Image blocks are shrunk by their scale multiple and centred in the block on the
                // scaled canvas.
                if(blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image) {//绘制图片
                    Paint imgPaint = new Paint();
                    imgPaint.setStrokeWidth(1);// 画笔宽度
                    imgPaint.setAntiAlias(true);// 去锯齿
                    imgPaint.setStyle(Paint.Style.FILL);//画笔样式为填充

                    // A block without a bitmap is skipped before any copy is made.
                    if(blockParam.getBitmap() == null) {
                        continue;
                    }
                    // Drawing from a copy means the recycle in the finally block below frees only
                    // the copy, not the block's own bitmap. Bitmap.copy returns null when the copy
                    // cannot be made, and that case is checked next.
                    Bitmap show_Img = blockParam.getBitmap().copy(Bitmap.Config.ARGB_8888, true);

                    if(show_Img == null) {
                        continue;
                    }

                    boolean drawImageSuccess = true;

                    try {
                        // For a 100 × 60 block holding a 400 × 200 image with a multiple of 4, the
                        // image is drawn at 100 × 50. The shifts are (100 - 100) / 2 = 0 and (60 -
                        // 50) / 2 = 5, so it sits centred vertically.
                        Matrix matrix1 = new Matrix();
                        //图片进行放缩
                        matrix1.postScale(
                                1.0F / blockParam.getImageScaleMultiple(),
                                1.0F / blockParam.getImageScaleMultiple());

                        //块内图片居中
                        //图片移动距离
                        float bitmapMoveX = (blockInitialWidth
                                - show_Img.getWidth() / blockParam.getImageScaleMultiple()) / 2.0F;
                        float bitmapMoveY = (blockInitialHeight
                                - show_Img.getHeight() / blockParam.getImageScaleMultiple()) / 2.0F;
                        //图片移动
                        matrix1.postTranslate(bitmapMoveX, bitmapMoveY);

                        canvas.drawBitmap(show_Img, matrix1, imgPaint);

                        //还原平移
                        matrix1.postTranslate(-bitmapMoveX, -bitmapMoveY);
                    } catch (Exception e) {
                        System.out.println("重写图像至图片异常，原因：" + e.toString());

                        drawImageSuccess = false;
                    } finally {
                        // The copy is freed whether drawing worked or not. It is no longer needed
                        // once drawn onto the block canvas.
                        if(show_Img != null && !show_Img.isRecycled()) {
                            show_Img.recycle();
                            show_Img = null;
                        }
                    }
                    // A block whose image failed to draw is left out of the label.
                    if(!drawImageSuccess) {
                        continue;
                    }
                }

                // The block is rotated by its own angle. For right angles the size swaps, so 100 ×
                // 40 at 90 degrees becomes 40 × 100. For other angles the result grows to the
                // rotated bounding box.
                Matrix m1 = new Matrix();
                m1.setRotate(degree, temp_print_bitmap.getWidth() / 2, temp_print_bitmap.getHeight() / 2);
                temp_print_bitmap = Bitmap.createBitmap(temp_print_bitmap, 0, 0, temp_print_bitmap.getWidth(), temp_print_bitmap.getHeight(), m1, true);

                //取绘图块初始区域和标签实际区域交集（即有效打印区域）
                Rect newBlockRect = getNewBlockRect(new Rect(0, 0, labelWidth, labelHeight),
                        new Rect(blockLeft, blockTop, (blockLeft + temp_print_bitmap.getWidth()),
                                (blockTop + temp_print_bitmap.getHeight())));
                //标签没有交集
                if(newBlockRect.isEmpty()) {
                    // A block lying wholly outside the label is freed and skipped.
                    if(temp_print_bitmap != null && !temp_print_bitmap.isRecycled()) {
                        temp_print_bitmap.recycle();
                        temp_print_bitmap = null;
                    }
                    continue;
                }
                //截取目标图片
                Bitmap print_bitmap = Bitmap.createBitmap(temp_print_bitmap, newBlockRect.left - blockLeft, newBlockRect.top - blockTop, newBlockRect.width(), newBlockRect.height(), null, true);
                // The crop above starts at the overlap corner measured from the block's origin. A
                // block at left -10 and 50 wide, on a label starting at 0, is cropped from x = 10
                // and keeps 40 columns.
                if(temp_print_bitmap != null && !temp_print_bitmap.isRecycled()) {
                    temp_print_bitmap.recycle();
                    temp_print_bitmap = null;
                }

                Matrix m2 = new Matrix();
                // The cropped piece gets the same direction rotation as the label bitmap, so its
                // content lines up once pasted.
                m2.setRotate(90 * labelDirect, print_bitmap.getWidth() / 2, print_bitmap.getHeight() / 2);
                print_bitmap = Bitmap.createBitmap(print_bitmap, 0, 0, print_bitmap.getWidth(), print_bitmap.getHeight(), m2, true);

                //负坐标按0处理
                if(blockLeft < 0) {
                    blockLeft = 0;
                }
                if(blockTop < 0) {
                    blockTop = 0;
                }
                //计算不同方向时，X、Y位置，代表左上角
                int[] xy1 = new int[] {blockLeft, blockTop};
                // These map the piece's top-left corner from the upright label into the rotated
                // one. At 90 degrees a point (x, y) in a label of height H moves to (H - y, x). A
                // piece at top 10 and 20 high, in a 384-high label, lands at x = 384 - 10 - 20 =
                // 354, y = blockLeft.
                int[] xy2 = new int[] {blockTop, labelWidth - blockLeft - newBlockRect.width()};
                int[] xy3 = new int[] {labelWidth - blockLeft - newBlockRect.width(), labelHeight - blockTop - newBlockRect.height()};
                int[] xy4 = new int[] {labelHeight - blockTop - newBlockRect.height(), blockLeft};
                Point point = new Point(0, 0);
                // Direction values other than 1, 2 and 3 use the upright mapping.
                switch (labelDirect) {
                    case 1://90
                        point.x = xy4[0];
                        point.y = xy4[1];
                        break;
                    case 2://180
                        point.x = xy3[0];
                        point.y = xy3[1];
                        break;
                    case 3://270
                        point.x = xy2[0];
                        point.y = xy2[1];
                        break;
                    default://0
                        point.x = xy1[0];
                        point.y = xy1[1];
                        break;
                }

                //打印时修正ddf标签横向偏移位置
                point.x -= isDdfLabel
                        ? ixvodorPrinterManager.getInstance().MathFloat(16.0F * horizontalScale)
                        : 0;
                // For ddf labels everything is first moved left by 16 units times the horizontal
                // scale (24 dots at a scale of 1.5). The result is then kept from going below zero
                // on either axis.
                point.x = point.x < 0 ? 0 : point.x;
                point.y = point.y < 0 ? 0 : point.y;

                //绘制到模板图上
                labelCanvas.drawBitmap(print_bitmap, point.x, point.y, null);

                // Each placed block is handed to saveDebugImage before it is freed.
                ixvodorPrinterManager.getInstance().saveDebugImage(print_bitmap, "block_" + (i + 1));
                // The piece has already been drawn onto the label, so it can be freed here.
                if(!print_bitmap.isRecycled()) {//回收旧图
                    print_bitmap.recycle();
                    print_bitmap = null;
                }
            }

            //生成标签打印图
            //初始标签实际打印图
            Bitmap printLabelBitmap = Bitmap.createBitmap(printerMaxWidth, labelBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            // The print bitmap spans the full printer line, so every row packs to exactly
            // printerOneLineBytes bytes. The label, never wider than the line, sits at the left,
            // and the area to its right stays transparent, which packs as blank dots.
            Canvas printCanvas = new Canvas(printLabelBitmap);
            printCanvas.drawColor(Color.TRANSPARENT);
            printCanvas.setDrawFilter(pfdFilter);
            printCanvas.drawBitmap(labelBitmap, 0, 0, null);
            // The label bitmap has been copied onto the print bitmap and is freed here.
            if(labelBitmap != null && !labelBitmap.isRecycled()) {
                labelBitmap.recycle();
                labelBitmap = null;
            }

            //加入图片组列表（目前一个模板只生成一张图）
            imgList.add(printLabelBitmap);

            //图片转为点阵字节
            int currPrintBlocks = 0;

            // imgList holds only the one print bitmap built above.
            for (int i = 0; i < imgList.size(); i++) {
                Bitmap image = imgList.get(i);
                ixvodorPrinterManager.getInstance().saveDebugImage(image, "label_" + (i + 1));
                // The width never exceeds the line here. The height is cut to the scaled label
                // length.
                int tempImageWidth = image.getWidth() > printerMaxWidth ? printerMaxWidth : image.getWidth();
                int tempImageHeight = image.getHeight() > printerMaxHeight ? printerMaxHeight : image.getHeight();

                //每8个像素点为一个字节，一次最多发送4096字节，超出时分段发送
                int maxSendWidth = 8;
                // Bytes per row round up: a row of 384 dots needs 48 bytes, and one of 20 dots
                // needs 3.
                int currLineByte = tempImageWidth / maxSendWidth;
                currLineByte = tempImageWidth % maxSendWidth > 0 ? currLineByte + 1 : currLineByte;
                //发送的总传输量
                int maxByteLength = 1024 * 4;
                //总传输量除以一行传输数量等于分段传输，每段传输的高度
                int maxSendHeight = maxByteLength / currLineByte;//计算每次需发送点阵大小
                // With 48 bytes per row, each chunk holds 4096 / 48 = 85 rows (4080 bytes). A
                // 200-row image becomes 200 / 85 = 2 full chunks plus 1 for the remaining 30 rows.
                // If a row needed more than 4096 bytes, the chunk height would be 0 and the
                // division would throw, ending in a null return.
                currPrintBlocks = tempImageHeight / maxSendHeight;
                currPrintBlocks = tempImageHeight % maxSendHeight > 0 ? currPrintBlocks + 1 : currPrintBlocks;

                for (int m = 0; m < currPrintBlocks; m++) {
                    // Only the final chunk gets the remaining rows. Every other chunk is exactly
                    // maxSendHeight rows.
                    int currSendHeight = m == currPrintBlocks - 1 ?
                            tempImageHeight - maxSendHeight * m : maxSendHeight;
                    //注意，分段时一定要先在这里生成Bitmap，然后在这个Bitmap上操作
                    Bitmap tempImage = Bitmap.createBitmap(image, 0, maxSendHeight * m, tempImageWidth, currSendHeight);

                    // Chunks always start at column 0. Their top is the chunk index times the
                    // chunk height, so the rows can be put back in order.
                    int blockLeft = 0;
                    int blockTop = maxSendHeight * m;
                    // The byte buffer is sized to whole bytes per row times chunk rows.
                    byte[] tempByte = new byte[currLineByte * (currSendHeight)];
                    int pixels[] = new int[tempImageWidth * (currSendHeight)];

                    // getPixels fills the array row by row with a stride of the image width, so
                    // pixel (x, y) sits at y × width + x.
                    tempImage.getPixels(pixels, 0, tempImageWidth, 0, 0, tempImageWidth, tempImage.getHeight());

                    //数列按照横向堆叠，长度等于宽度*高度，一行长度等于宽度
                    // 所以，从左向右，自上而下进行遍历
                    int pixelsIndex;
                    // tmp is the threshold: each colour channel at 128 or above counts as full,
                    // and anything lower as zero.
                    int alpha = 0xFF << 24,tmp = 128;
                    for (int i1 = 0; i1 < currSendHeight; i1++) {
                        // A new bit string is started for each row, so bytes never span two rows.
                        StringBuilder tempIntStr = new StringBuilder();
                        for (int j = 0; j < tempImageWidth; j++) {
                            pixelsIndex = i1 * tempImageWidth + j;//相对应的数组下标
                            if(pixelsIndex > pixels.length) {
                                break;
                            }

                            int tempPixel = pixels[pixelsIndex];//表示图中的一点

                            // 获取颜色值
                            alpha = (tempPixel & 0xFF000000) >> 24;//透明度
                            // The alpha shift is signed, so an opaque 0xFF turns into -1. Shifting
                            // it back left by 24 gives 0xFF000000 again, so the rebuilt pixel
                            // keeps the right top byte.
                            int red = (tempPixel & 0x00FF0000) >> 16;//红色
                            int green = (tempPixel & 0x0000FF00) >> 8;//绿色
                            int blue = (tempPixel & 0x000000FF);//蓝色
                            //每个颜色分量二值化，大于等于128当作255处理，否则为0
                            red = red >= tmp ? 255 : 0;
                            // Each channel is snapped to 0 or 255 on its own. Opaque (200,200,200)
                            // becomes white, while opaque (100,200,200) becomes 0xFF00FFFF.
                            blue = blue >= tmp ? 255 : 0;
                            green = green >= tmp ? 255 : 0;
                            //重新组装颜色
                            tempPixel = alpha << 24 | red << 16 | green << 8 | blue;

                            // Only the fully clear value 0 and opaque white stay blank. Any other
                            // result, including a partly transparent white such as 0x80FFFFFF,
                            // sets a dot.
                            if(tempPixel == 0 || tempPixel == 0xffffffff) {
                                //完全透明或白色，不打印
                                tempIntStr.append("0");
                            } else {
                                //打印的
                                tempIntStr.append("1");
                            }
                            // At the row end a partial byte is padded with blank dots. A 20-dot
                            // row gets four zeros after its last four bits.
                            if(j == tempImageWidth - 1 && tempIntStr.length() < 8) {//避免字符不是8的倍数
                                int offsetLength = 8 - tempIntStr.length();
                                for (int z = 0; z < offsetLength; z++) {
                                    tempIntStr.append("0");
                                }
                            }

                            //每8个点组成一个字节
                            if(tempIntStr.length() == 8) {

                                //使用Integer中的parseInt方法，将二进制字符串解析成int类型数值
                                int tempInt = Integer.parseInt(tempIntStr.toString(), 2);

                                //根据当前像素位置和行号计算字节在数组中的位置
                                int tempK = (j + 7) / 8 * 8;
                                // This is the byte index within the row, plus the row offset. Dot
                                // 7 gives (14/8×8 + 1)/8 - 1 = 0. Dot 15 gives 1. The padded last
                                // dot 19 of a 20-dot row gives 2, the row's final byte.
                                int byteArrayNum = ((tempK + 1) / 8 - 1) + currLineByte * i1;

                                // Keeping only the low 8 bits turns a value from 0 to 255 into one
                                // byte.
                                tempByte[byteArrayNum] = (byte) (tempInt & 0xFF);
                                //生成的数组需要把相邻两个字节互换位置
                                if((byteArrayNum + 1) % 2 == 0) {
                                    byte saveByte = tempByte[byteArrayNum - 1];
                                    tempByte[byteArrayNum - 1] = tempByte[byteArrayNum];
                                    tempByte[byteArrayNum] = saveByte;
                                }

                                //空字节清空，再次收集下一次生成的点位
                                tempIntStr = new StringBuilder();
                            }
                        }
                    }

                    // Each chunk becomes one entry that carries its dot width, row count, top
                    // offset and compressed bytes.
                    ixvodorPrinterByteArrayHelper getBackBlockParam = new ixvodorPrinterByteArrayHelper();

                    getBackBlockParam.setWidth(tempImageWidth);
                    getBackBlockParam.setHeight(currSendHeight);
                    getBackBlockParam.setLeft(blockLeft);
                    getBackBlockParam.setTop(blockTop);
                    //LZO压缩点阵数据
                    byte[] compressOut = LZOUtil.lzo1xCompress(tempByte);
                    // Only the compressed form is kept. The raw buffer is not stored in the entry.
                    getBackBlockParam.setByteArray(compressOut);
                    compressOut = null;
                    printGetBack.add(getBackBlockParam);

                    // The chunk bitmap is freed once its pixels have been read.
                    if(tempImage != null && !tempImage.isRecycled()) {
                        tempImage.recycle();
                        tempImage = null;
                    }
                }

                // image is the same object as printLabelBitmap, so this frees the print bitmap.
                if(image != null && !image.isRecycled()) {//释放图像对象
                    image.recycle();
                    image = null;
                }
            }
            if(imgList != null) {
                imgList.clear();
                imgList = null;
            }
            // The caller's background bitmap is recycled and cleared here, so the same label
            // object cannot supply that background to a later call.
            if(labelParam.getBackground() != null && !labelParam.getBackground().isRecycled()) {
                labelParam.getBackground().recycle();
                labelParam.setBackground(null);
            }
            // This finds the print bitmap already recycled as image above, and the isRecycled test
            // stops a second recycle.
            if(printLabelBitmap != null && !printLabelBitmap.isRecycled()) {
                printLabelBitmap.recycle();
                printLabelBitmap = null;
            }

            // The list holds one entry per chunk, in top-to-bottom order.
            return printGetBack;
        } catch (Exception e) {
            // Any failure gives null, which callers must tell apart from an empty list.
            System.out.println("生成块点阵内容异常，原因：" + e.toString());
            return null;
        }

    }

    /**
     * 获取块与标签区域的交集
     */
    private Rect getNewBlockRect(Rect labelRect, Rect blockRect) {
        // The zero rect is the result for every case with no overlap, and zero size makes the
        // caller skip the block.
        Rect newRect = new Rect(0, 0, 0, 0);
        try {
            // A rect with right ≤ left or bottom ≤ top counts as empty, so a zero-size block or
            // label leaves the result at zero.
            if(labelRect.isEmpty() || blockRect.isEmpty()) {
                return newRect;
            }
            // setIntersect changes newRect only when the two rects overlap. Otherwise it keeps the
            // zero rect.
            newRect.setIntersect(labelRect, blockRect);
        } catch (Exception e) {
            System.out.println("获取块在模板中的区域异常，原因：" + e.getMessage());
        }
        // On a thrown exception the zero rect is returned as well, so the caller skips the block.
        return newRect;
    }
}
