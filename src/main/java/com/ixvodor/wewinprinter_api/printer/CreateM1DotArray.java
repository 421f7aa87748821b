/*
 * Renders a label description into a 1-bit dot matrix for a printer and returns it as a list of
 * compressed horizontal strips. getDotArrayFromPixelsForM1 scales the label and each block, draws
 * every text, line, rectangle or image block into its own bitmap, rotates and crops it with
 * getNewBlockRect, and pastes it onto a main bitmap that is already turned to the print direction.
 * That bitmap is then centred or cropped to the printer's row width, cut into strips of at most
 * 1020 bytes, thresholded to black and white, packed eight pixels per byte with byte pairs
 * swapped, and compressed. The class is used through the lazily created singleton, and each call
 * also overwrites the shared static verticalScale.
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
 * 说明: 生成M1点阵
 */

public class CreateM1DotArray {

    // 静态变量，缓存CreateM1DotArray类的对象
    private static volatile CreateM1DotArray instance = null;

    /**
     * Holds the vertical_scale of the most recent call; being static, concurrent calls overwrite
     * one another's value.
     */
    public static float verticalScale = 1;

    /**
     * 单例对象获取点生成方法
     */
    public static CreateM1DotArray getInstance() {
        // 先不加同步锁，用户看是否有缓存对象，有就直接放回，提高速度
        if (instance == null) {
            // The second null check inside the lock stops two threads that both saw null from each
            // creating an instance; the field is volatile so the finished object is visible to
            // threads that skip the lock.
            synchronized (CreateM1DotArray.class) {// 再加同步锁，保证在同时调用只会创建一个对象
                if (instance == null) {
                    instance = new CreateM1DotArray();// 创建单例对象
                }
            }
        }
        return instance;
    }

    /**
     * 功能:通过打印机指令画点法阵，对图片点阵
     *
     * @param label_param : 标签总的参数
     * @param print_width : 打印板宽度(单位:小点)
     * @param print_high : 打印板高度(单位:小点)
     * @param direction_print : 打印方向
     * @param horizontal_scale : 水平精度(x、y、旋转角度)
     * @param vertical_scale : 垂直精度(x、y、旋转角度)
     * @param printerMaxBytes : 打印机单行字节数
     */
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromPixelsForM1(ixvodorPrinterLabelParamHelper label_param, int print_width, int print_high, int direction_print, float horizontal_scale, float vertical_scale, int printerMaxBytes) {
        // Any exception anywhere in the rendering is caught at the end, printed, and turned into a
        // null result instead of a partial list.
        try {
            // Stored before any work, so it changes even when the call later fails.
            CreateM1DotArray.verticalScale = vertical_scale;

            ArrayList<ixvodorPrinterByteArrayHelper> printGetBack = new ArrayList<ixvodorPrinterByteArrayHelper>();
            ArrayList<Bitmap> imgList = new ArrayList<Bitmap>();
            // Each printer row holds printerMaxBytes bytes of eight dots, so the final bitmap is
            // this many pixels wide.
            int PrintMaxRange = printerMaxBytes * 8;//可打印区域最大宽
            int PrintMaxHigh;

            // For directions 1 and 3 the label is turned a quarter turn before printing, so its
            // width runs along the printer's vertical axis and takes vertical_scale, while its
            // height takes horizontal_scale.
            if (direction_print == 1 || direction_print == 3) {
                print_width = ixvodorPrinterManager.getInstance().MathFloat((float) print_width * vertical_scale);
                print_high = ixvodorPrinterManager.getInstance().MathFloat((float) print_high * horizontal_scale);
                // Pads the height up to whole bytes: 383 becomes 384 and 384 stays 384.
                print_high = (print_high + 7) / 8 * 8;
                // After the quarter turn the label width becomes the printed height, which later
                // caps how many rows are sent.
                PrintMaxHigh = print_width;
            } else {
                print_width = ixvodorPrinterManager.getInstance().MathFloat((float) print_width * horizontal_scale);
                print_high = ixvodorPrinterManager.getInstance().MathFloat((float) print_high * vertical_scale);
                // Same padding on the width: 383 becomes 384 and 384 stays 384.
                print_width = (print_width + 7) / 8 * 8;
                PrintMaxHigh = print_high;
            }

            // Clears the anti-alias and bitmap-filter flags on every paint drawn through a canvas
            // using this filter, so edges stay hard for thresholding.
            PaintFlagsDrawFilter pfdFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            // 获取需要打印的图片
            Bitmap print_bitmap = null;
            if (label_param.getBackground() != null) {
                // The background is stretched to the scaled label size before rotation, so it
                // stays aligned with the blocks.
                print_bitmap = Bitmap.createScaledBitmap(label_param.getBackground(), print_width, print_high, true);
            } else {
                print_bitmap = Bitmap.createBitmap(print_width, print_high, Bitmap.Config.ARGB_8888);
            }

            //旋转方向
            Matrix main_matrix = new Matrix();
            // Rotates the whole label by direction_print quarter turns about its centre; for 1 and
            // 3 the padded height becomes the width, so the rotated width is a whole number of
            // bytes in every direction.
            main_matrix.setRotate((direction_print) * 90, print_bitmap.getWidth() / 2, print_bitmap.getHeight() / 2);
            print_bitmap = Bitmap.createBitmap(print_bitmap, 0, 0, print_bitmap.getWidth(), print_bitmap.getHeight(), main_matrix, true);

            Canvas main_canvas = new Canvas(print_bitmap);//外观容器画板
            // A new bitmap starts fully transparent, which the threshold later reads as blank, so
            // white is painted only when there is no background.
            if (label_param.getBackground() == null) {
                main_canvas.drawColor(Color.WHITE);//背景填充白色
            } else {
                main_canvas.drawColor(Color.TRANSPARENT);//背景透明
            }
            main_canvas.setDrawFilter(pfdFilter);

            // Each block is drawn in its own bitmap in label coordinates, then moved into the
            // rotated main bitmap; a block that fails or is empty is skipped without stopping the
            // others.
            for (int i = 0; i < label_param.getBlockParamList().size(); i++) {
                ixvodorPrinterBlockParamHelper tempBlockParam = (ixvodorPrinterBlockParamHelper) label_param.getBlockParamList().get(i);

                Paint mPaint = tempBlockParam.getPaint();

                //旋转角度
                float rotate_num = (tempBlockParam.getRotation() % 360 + 360) % 360;
                // rotate_num above folds any rotation into 0 to 359, so -90 becomes 270 and 450
                // becomes 90.
                float width = tempBlockParam.getWidth();//需生成的内容的宽度
                float high = tempBlockParam.getHeight();//需生成的内容的高度
                float give_leftLayouts = tempBlockParam.getLeft();//容器左边距离
                float give_topLayouts = tempBlockParam.getTop();//容器顶部距离

                //重新测量文本块宽度
                if (tempBlockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    // A text block with no lines is skipped; otherwise its width grows to the
                    // widest measured line so no line is cut off.
                    String[] tempStringList = tempBlockParam.getBlockTextParamList();
                    if (tempStringList == null) {
                        continue;
                    }
                    for (String tempText : tempStringList) {
                        width = Math.max(width, ixvodorPrinterManager.getPaintMeasureTextSize(tempText, tempBlockParam.isVerticalText(), mPaint)[0]);
                    }
                }

                // The unscaled sizes are kept because drawing happens inside a scaled canvas,
                // where content is laid out in unscaled units.
                int block_width = ixvodorPrinterManager.getInstance().MathFloat(width);
                int block_high = ixvodorPrinterManager.getInstance().MathFloat(high);
                int block_width_init = block_width;
                int block_high_init = block_high;
                int block_leftLayouts = ixvodorPrinterManager.getInstance().MathFloat(give_leftLayouts);
                int block_topLayouts = ixvodorPrinterManager.getInstance().MathFloat(give_topLayouts);

                //坐标位置随着旋转方向而变
                if ((direction_print == 1) || (direction_print == 3)) {
                    // Block positions use the same axis swap as the label size, so they land in
                    // the same scaled label coordinates.
                    block_leftLayouts = ixvodorPrinterManager.getInstance().MathFloat((float) block_leftLayouts * vertical_scale);
                    block_topLayouts = ixvodorPrinterManager.getInstance().MathFloat((float) block_topLayouts * horizontal_scale);
                } else {
                    block_leftLayouts = ixvodorPrinterManager.getInstance().MathFloat((float) block_leftLayouts * horizontal_scale);
                    block_topLayouts = ixvodorPrinterManager.getInstance().MathFloat((float) block_topLayouts * vertical_scale);
                }

                //旋转角度适配，调整宽高大小
                if ((((direction_print * 90 + rotate_num) % 360) == 90) || (((direction_print * 90 + rotate_num) % 360) == 270)) {
                    // When print direction plus block rotation totals 90 or 270 degrees, the
                    // block's width will run along the printer's vertical axis, so width takes
                    // vertical_scale and height takes horizontal_scale.
                    block_width = ixvodorPrinterManager.getInstance().MathFloat((float) block_width * vertical_scale);
                    block_high = ixvodorPrinterManager.getInstance().MathFloat((float) block_high * horizontal_scale);
                } else {
                    block_width = ixvodorPrinterManager.getInstance().MathFloat((float) block_width * horizontal_scale);
                    block_high = ixvodorPrinterManager.getInstance().MathFloat((float) block_high * vertical_scale);
                }

                //如果宽高大于零才进行下面的操作
                if ((block_width > 0) && (block_high > 0)) {
                    // A block whose scaled width or height rounds to zero or less is not drawn at
                    // all.
                    Bitmap temp_print_bitmap = Bitmap.createBitmap(block_width, block_high, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(temp_print_bitmap);
                    canvas.drawColor(Color.TRANSPARENT);//文本背景透明

                    //缩放文本、线框、线条 绘制效果
                    if (((direction_print * 90 + rotate_num) % 360) == 90 || ((direction_print * 90 + rotate_num) % 360) == 270) {
                        // The canvas scale matches the bitmap scaling above, so text, lines and
                        // images drawn in unscaled units fill the scaled bitmap exactly.
                        canvas.scale(vertical_scale, horizontal_scale);
                    } else {
                        canvas.scale(horizontal_scale, vertical_scale);
                    }
                    // Text blocks do not get the filter; their paint has anti-aliasing and
                    // dithering turned off directly below instead.
                    if (tempBlockParam.getViewType() != ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                        canvas.setDrawFilter(pfdFilter);//文本不可换滤镜
                    }

                    //重写文本至图片
                    if (tempBlockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                        //多行文本居中处理
                        try {
                            // continue here leaves the text try block and skips the whole block,
                            // including its rotation and pasting.
                            if (tempBlockParam.getBlockTextParamList() == null) {
                                continue;
                            }
                            // These changes are made on the block's own Paint object, so they
                            // remain on it after this call.
                            mPaint.setAntiAlias(false);//关闭抗锯齿
                            mPaint.setDither(false);//关闭防抖动

                            Paint.FontMetrics fm = mPaint.getFontMetrics();
                            int totleHigh = block_high_init;
                            // The number of drawn lines is the block height divided by the height
                            // of the first line, rounded, then held between 1 and the number of
                            // lines given; for a height of 60 and a line height of 20, three lines
                            // are drawn.
                            int textLine = Math.round(totleHigh / ixvodorPrinterManager.getPaintMeasureTextSize(tempBlockParam.getBlockTextParamList()[0], tempBlockParam.isVerticalText(), mPaint)[1]);
                            if (textLine < 1) {
                                textLine = 1;
                            }
                            if (textLine > tempBlockParam.getBlockTextParamList().length) {
                                textLine = tempBlockParam.getBlockTextParamList().length;
                            }
                            // Every line gets an equal slot of block height divided by line count,
                            // using integer division, so 61 over 3 lines gives slots of 20.
                            Rect targetRect = new Rect(0, 0, block_width_init, totleHigh / textLine);// 绘制区域
                            // Centres the text in its slot: ascent is negative, so with a slot of
                            // 20, ascent -15 and descent 5 the baseline is 10 + 5 = 15.
                            float baseline = (targetRect.height() / 2) - (fm.ascent + fm.descent) / 2;
                            // baseline：文字基线 ， ascent：文字上边线 ， descent：文字下边线 ， leading：文字间隙  ， top：文字顶边线 ， bottom：文字底边线
                            float base_x = 0f;
                            float base_y = 0f;
                            for (int x = 0; x < textLine; x++) {
                                String tempText = tempBlockParam.getBlockTextParamList()[x];
                                if (tempText == null) {
                                    continue;
                                }

                                if (tempBlockParam.isVerticalText()) {
                                    //竖排文本，逐字绘制

                                    float left_yu = 0;
                                    // Vertical text is laid out from the left edge, so any centre
                                    // or right alignment is changed into a left offset measured
                                    // from the block width, and the paint is temporarily set to
                                    // LEFT.
                                    Paint.Align tempTextAlign = tempBlockParam.getPaintTextAlign();
                                    if (tempTextAlign != Paint.Align.LEFT) {
                                        mPaint.setTextAlign(Paint.Align.LEFT);
                                        if (tempTextAlign == Paint.Align.CENTER) {
                                            //居中对齐
                                            left_yu = (block_width_init - ixvodorPrinterManager.getPaintMeasureTextSize(tempText, tempBlockParam.isVerticalText(), mPaint)[0]) / 2;
                                        } else {
                                            //居右对齐
                                            left_yu = block_width_init - ixvodorPrinterManager.getPaintMeasureTextSize(tempText, tempBlockParam.isVerticalText(), mPaint)[0];
                                        }
                                    }

                                    canvas.save();
                                    // Turning the canvas a quarter turn anticlockwise and shifting
                                    // it back by one slot makes each character fall along a
                                    // column, with left_yu moving the column across the block.
                                    canvas.rotate(-90, base_x, base_y);
                                    canvas.translate(-targetRect.height(), left_yu);

                                    float tempHeight = 0;
                                    for (int y = 0; y < tempText.length(); y++) {
                                        char tempChar = tempText.charAt(y);
                                        float[] fontSize = ixvodorPrinterManager.getPaintMeasureFontSize(tempChar, tempBlockParam.isVerticalText(), mPaint);
                                        // Each character gets its own baseline, centred in that
                                        // character's measured size, and the next character starts
                                        // that far further along.
                                        baseline = fontSize[0] / 2 - (fm.ascent + fm.descent) / 2;
                                        String tempStr = String.valueOf(tempChar);
                                        canvas.drawText(tempStr, base_x, base_y + tempHeight + baseline, mPaint);

                                        tempHeight += fontSize[0];
                                    }
                                    canvas.restore();

                                    // Restores the block's own alignment so later lines and later
                                    // calls see the original setting.
                                    mPaint.setTextAlign(tempTextAlign);

                                } else {
                                    //横排文本，逐行绘制

                                    //处理斜体部分
                                    float xie_rati = 0;
                                    if (mPaint.getTextSkewX() != 0) {
                                        // A skewed font leans by slot height times tan of the
                                        // skew, and half or all of that lean is taken off the
                                        // anchor so the slanted text stays inside the block.
                                        xie_rati = targetRect.height() * (float) Math.tan(Math.abs(mPaint.getTextSkewX()));
                                    }

                                    //根据配置文件处理消除斜体后的其他位置
                                    switch (tempBlockParam.getPaintTextAlign()) {
                                        // The paint's own alignment sets which point of the text
                                        // base_x anchors, so centre uses half the block width and
                                        // right uses the full width.
                                        case CENTER: {
                                            //居中对齐
                                            base_x = block_width_init / 2 - xie_rati / 2;
                                        }
                                        break;
                                        case RIGHT: {
                                            //居右对齐
                                            base_x = block_width_init - xie_rati;
                                        }
                                        break;
                                        default:
                                            break;
                                    }
                                    // base_x is not reset between lines, but the alignment is the
                                    // same for each line, so every line gets the same anchor.
                                    canvas.drawText(tempText, base_x, base_y + baseline, mPaint);
                                }

                                // Moves down one slot for the next line, for both vertical and
                                // horizontal text.
                                base_y += targetRect.height();
                            }
                        } catch (Exception ex) {
                            System.out.println("重写文本至图片异常，原因：" + ex.toString());
                        }
                    }
                    //重绘线、线框至图片
                    if (tempBlockParam.getViewType().toString().endsWith("line")) {
                        try {
                            // Only view types whose name ends in line reach here; the stroke is
                            // centred on the path, so coordinates are pulled in by half the line
                            // width to keep the whole stroke inside the bitmap.
                            Paint line_paint = new Paint();
                            line_paint.setStrokeWidth(tempBlockParam.getLineWidth());// 设置线宽
                            line_paint.setAntiAlias(true);  //去掉边缘锯齿
                            line_paint.setStyle(Paint.Style.STROKE);//改为线型

                            // With a line width of 4 this offset is 2, so a stroke drawn at y = 2
                            // covers y 0 to 4.
                            float z_offset = tempBlockParam.getLineWidth() / 2f;//画笔修正

                            float base_x = 0;
                            float base_y = z_offset;
                            Path mPath = new Path();
                            if (tempBlockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line) {
                                // For a 100 by 50 box with a line width of 4 the corners are at x
                                // 0 and 98 and y 2 and 48, so each side's stroke ends flush with
                                // the block edges.
                                int point_x = ixvodorPrinterManager.getInstance().MathFloat(base_x + width - z_offset);
                                int point_y = ixvodorPrinterManager.getInstance().MathFloat(base_y + high - z_offset * 2);
                                mPath.moveTo(base_x, base_y);
                                mPath.lineTo(point_x, base_y);
                                mPath.lineTo(point_x, point_y);
                                mPath.lineTo(base_x + z_offset, point_y);
                                mPath.lineTo(base_x + z_offset, base_y);
                            } else {
                                // Any other line type is one horizontal stroke along the top of
                                // the block, the full block width long.
                                mPath.moveTo(base_x, base_y);
                                mPath.lineTo(base_x + width, base_y);
                            }
                            canvas.drawPath(mPath, line_paint);
                        } catch (Exception ex) {
                            System.out.println("重绘线、线框至图片异常，原因：" + ex.toString());
                        }
                    }
                    if (tempBlockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image) {
                        //设置Paint对象
                        Paint paint_img = new Paint();
                        paint_img.setStrokeWidth(1f);
                        paint_img.setAntiAlias(true);
                        paint_img.setStyle(Paint.Style.FILL);//改为填充

                        // The block's bitmap is copied into a mutable ARGB_8888 bitmap, and only
                        // that copy is recycled below; a null source or failed copy skips the
                        // block.
                        if (tempBlockParam.getBitmap() == null) {
                            continue;
                        }
                        Bitmap show_Img = tempBlockParam.getBitmap().copy(Bitmap.Config.ARGB_8888, true);

                        if (show_Img == null) {
                            continue;
                        }

                        //重写图像至图片
                        boolean drawImageSuccess = true;
                        try {
                            // The image is shrunk by getImageScaleMultiple and centred in the
                            // unscaled block, so a 300-pixel image with a multiple of 2 in a
                            // 200-wide block is 150 wide and starts at x = 25.
                            Matrix matrix = new Matrix();

                            //图像缩小处理
                            matrix.postScale(1f / tempBlockParam.getImageScaleMultiple(), 1f / tempBlockParam.getImageScaleMultiple());

                            //图像居中处理
                            float image_x = (block_width_init - show_Img.getWidth() / tempBlockParam.getImageScaleMultiple()) / 2;
                            float image_y = (block_high_init - show_Img.getHeight() / tempBlockParam.getImageScaleMultiple()) / 2;
                            // 设置上padding
                            matrix.postTranslate(image_x, image_y);
                            // 绘制图像时带上缩放处理
                            canvas.drawBitmap(show_Img, matrix, paint_img);
                            //重设初始
                            matrix.postTranslate(-image_x, -image_y);
                        } catch (Exception ex) {
                            System.out.println("重写图像至图片异常，原因：" + ex.toString());
                            drawImageSuccess = false;
                        } finally {
                            // The copy is recycled whether drawing worked or not.
                            if (show_Img != null) {
                                if (!show_Img.isRecycled()) {
                                    show_Img.recycle();
                                }
                                show_Img = null;
                            }
                        }
                        // A failed image draw skips the rest of this block, so nothing is pasted
                        // for it.
                        if (!drawImageSuccess) {
                            continue;
                        }
                    }


                    //旋转角度
                    Matrix m1 = new Matrix();
                    // Rotating about the centre with a bitmap matrix grows the bitmap to the
                    // rotated bounds, so any angle other than a multiple of 90 yields a larger
                    // block.
                    m1.setRotate(rotate_num, temp_print_bitmap.getWidth() / 2, temp_print_bitmap.getHeight() / 2);
                    temp_print_bitmap = Bitmap.createBitmap(temp_print_bitmap, 0, 0, temp_print_bitmap.getWidth(), temp_print_bitmap.getHeight(), m1, true);

                    //确定块在模板范围内的矩形区域
                    Rect newBlockRect = getNewBlockRect(new Rect(0, 0, print_width, print_high), new Rect(block_leftLayouts, block_topLayouts, block_leftLayouts + temp_print_bitmap.getWidth(), block_topLayouts + temp_print_bitmap.getHeight()));

                    // The block rectangle is intersected with the unrotated label; a block
                    // entirely outside is dropped, otherwise only the inside part is cropped out,
                    // so a block at left -10 and 50 wide on a 384-wide label keeps columns 10 to
                    // 49 of its own bitmap.
                    if (newBlockRect.isEmpty()) {
                        if (!temp_print_bitmap.isRecycled()) {
                            temp_print_bitmap.recycle();
                        }
                        temp_print_bitmap = null;
                    } else {
                        //将块截取到标签内
                        Bitmap temp_bitmap2 = Bitmap.createBitmap(temp_print_bitmap, newBlockRect.left - block_leftLayouts, newBlockRect.top - block_topLayouts, newBlockRect.width(), newBlockRect.height(), null, true);

                        //回收
                        if (temp_print_bitmap != null) {
                            // The full block bitmap is no longer needed once the visible part is
                            // copied out.
                            if (!temp_print_bitmap.isRecycled()) {
                                temp_print_bitmap.recycle();
                                temp_print_bitmap = null;
                            }
                        }

                        //旋转方向
                        Matrix main_matrix2 = new Matrix();
                        // Turns the cropped block the same way as the main bitmap so both share
                        // one orientation.
                        main_matrix2.setRotate((direction_print) * 90, temp_bitmap2.getWidth() / 2, temp_bitmap2.getHeight() / 2);
                        temp_bitmap2 = Bitmap.createBitmap(temp_bitmap2, 0, 0, temp_bitmap2.getWidth(), temp_bitmap2.getHeight(), main_matrix2, true);

                        // 获取点位，用于记录画板点位,初始化左、上、右、下位置
                        int[] dian_left = {block_leftLayouts < 0 ? 0 : block_leftLayouts, block_topLayouts < 0 ? 0 : block_topLayouts};
                        // Negative positions are clamped to 0, matching the crop, which already
                        // removed the part left of or above the label.
                        int[] dian_top = {block_topLayouts < 0 ? 0 : block_topLayouts, (print_width - (block_leftLayouts < 0 ? 0 : block_leftLayouts)) - newBlockRect.width()};
                        int[] dian_right = {(print_width - (block_leftLayouts < 0 ? 0 : block_leftLayouts)) - newBlockRect.width(), print_high - (block_topLayouts < 0 ? 0 : block_topLayouts) - newBlockRect.height()};
                        int[] dian_bottom = {print_high - (block_topLayouts < 0 ? 0 : block_topLayouts) - newBlockRect.height(), block_leftLayouts < 0 ? 0 : block_leftLayouts};

                        // 根据图片旋转方向和默认方向，校正坐标，互换坐标
                        Point point_zuobiao = new Point(0, 0);
                        // Maps the block's top-left corner into the rotated label: a quarter turn
                        // sends x to y and y to label height minus top minus block height, a half
                        // turn mirrors both axes, and three quarter turns send y to x and x to
                        // label width minus left minus block width.
                        switch (direction_print) {
                            case 1:
                                point_zuobiao.x = dian_bottom[0];
                                point_zuobiao.y = dian_bottom[1];
                                break;
                            case 2:
                                point_zuobiao.x = dian_right[0];
                                point_zuobiao.y = dian_right[1];
                                break;
                            case 3:
                                point_zuobiao.x = dian_top[0];
                                point_zuobiao.y = dian_top[1];
                                break;
                            default:
                                point_zuobiao.x = dian_left[0];
                                point_zuobiao.y = dian_left[1];
                                break;
                        }

                        // Rounding can make a computed corner slightly negative, so it is held at
                        // the canvas edge.
                        if (point_zuobiao.x < 0) {
                            point_zuobiao.x = 0;
                        }
                        if (point_zuobiao.y < 0) {
                            point_zuobiao.y = 0;
                        }

                        // 重绘图片到主画板
                        main_canvas.drawBitmap(temp_bitmap2, point_zuobiao.x, point_zuobiao.y, null);

                        // Each block image is passed to saveDebugImage with a 1-based name before
                        // being recycled.
                        ixvodorPrinterManager.getInstance().saveDebugImage(temp_bitmap2, "block_" + (i + 1));//开发辅助，保存图片至本地
                        if (!temp_bitmap2.isRecycled()) {
                            temp_bitmap2.recycle();
                            temp_bitmap2 = null;
                        }
                    }
                }
            }

            // The output is exactly one printer row wide and as tall as the rotated label.
            Bitmap final_print_bitmap = Bitmap.createBitmap(PrintMaxRange, print_bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas print_canvas = new Canvas(final_print_bitmap);
            print_canvas.drawColor(Color.TRANSPARENT);//背景透明
            print_canvas.setDrawFilter(pfdFilter);

            // A narrower label is centred: a 384-pixel label on a 576-pixel row starts at x = 96.
            int sub_num = (final_print_bitmap.getWidth() - print_bitmap.getWidth()) / 2;
            if (sub_num >= 0) {
                //绘制主模板至打印模板
                print_canvas.drawBitmap(print_bitmap, sub_num, 0, null);
            } else {
                //标签宽于可打印区域，需要截取
                sub_num = Math.abs(sub_num);
                // A wider label loses equal margins on both sides: 640 pixels on a 576 row gives
                // an offset of 32 and source columns 32 to 608.
                print_canvas.drawBitmap(print_bitmap, new Rect(sub_num, 0, print_bitmap.getWidth() - sub_num, final_print_bitmap.getHeight()), new Rect(0, 0, final_print_bitmap.getWidth(), final_print_bitmap.getHeight()), null);
            }

            //回收
            if (print_bitmap != null) {
                if (!print_bitmap.isRecycled()) {
                    print_bitmap.recycle();
                    print_bitmap = null;
                }
            }
            // The list holds only this one bitmap, so the loop below runs once.
            imgList.add(final_print_bitmap);


            int page_num = 0;
            // Cuts the bitmap into strips that each fit one transfer, turning each strip into a
            // packed and compressed byte block.
            for (int s = 0; s < imgList.size(); s++) {
                Bitmap temp_bitmap = imgList.get(s);
                ixvodorPrinterManager.getInstance().saveDebugImage(temp_bitmap, "label_" + (s + 1));//开发辅助，保存图片至本地


                //设置需要截取的高度步进
                int max_width = temp_bitmap.getWidth() > PrintMaxRange ? PrintMaxRange : temp_bitmap.getWidth();
                // Height is capped at the scaled label height, so rotation bounds beyond that are
                // not sent.
                int max_high = temp_bitmap.getHeight() > PrintMaxHigh ? PrintMaxHigh : temp_bitmap.getHeight();

                //计算每行字节数
                int max_move = max_width / 8;
                // Bytes per row, rounded up for a partial byte: 576 pixels give 72 bytes, 580 give
                // 73.
                if (max_width % 8 > 0) {
                    max_move++;
                }
                //每次发送的数据不超过1020字节
                max_move = 1020 / max_move;
                // The number of rows per strip is 1020 divided by the bytes per row, so 72-byte
                // rows give 14 rows and 1008 bytes; 100 rows then need 8 strips, the last holding
                // 2; a row wider than 1020 bytes makes this zero and the division throws, giving a
                // null result.
                int the_high = 0;
                the_high = max_high / max_move;
                if (max_high % max_move > 0) {
                    the_high++;
                }
                page_num = the_high;

                //输出给打印机的数据模板
                for (int z = 0; z < the_high; z++) {
                    //初始高度步进
                    int the_high_bufu = max_move;
                    // The last strip takes only the rows left over.
                    if (z == (the_high - 1)) {
                        the_high_bufu = max_high - z * max_move;
                    }
                    Bitmap the_bitmap = Bitmap.createBitmap(temp_bitmap, 0, z * max_move, max_width, the_high_bufu);

                    int get_x = 0;
                    // Each strip records its first row as its vertical offset, with x always 0.
                    int gat_y = z * max_move;

                    //每行字节数
                    int send_width = (max_width + 7) / 8;
                    // The buffer has one row of whole bytes per strip row.
                    byte[] writeArr = new byte[send_width * the_high_bufu];

                    //获取分割后图片的像素集合
                    int[] pixels = new int[the_bitmap.getWidth() * the_high_bufu];
                    // Reads the strip with a stride of max_width, so each row's pixels start at i
                    // * max_width in the array.
                    the_bitmap.getPixels(pixels, 0, max_width, 0, 0, max_width, the_bitmap.getHeight());


                    int A = 0;//获取透明度
                    int R = 0;//获取RGB红色部分
                    int G = 0;//获取RGB绿色部分
                    int B = 0;//获取RGB蓝色部分
                    // Each colour channel is cut at 128 to either 0 or 255 before the pixel is
                    // classified.
                    int black_dian = 128;//二值化阈值

                    //逐行二值化像素并打包成字节
                    for (int i = 0; i < the_high_bufu; i++) {
                        StringBuilder svcStr = new StringBuilder();
                        for (int j = 0; j < max_width; j++) {
                            int index = i * max_width + j;
                            if (index > pixels.length) {
                                break;
                            }
                            int pixel = pixels[index];
                            // The shift is signed, so an alpha of 255 yields -1, but shifting back
                            // by 24 restores the same top byte.
                            A = (pixel & 0xff000000) >> 24;
                            R = (pixel & 0xff0000) >> 16;
                            G = (pixel & 0xff00) >> 8;
                            B = pixel & 0xff;

                            if (R >= black_dian) {
                                R = 255;
                            } else {
                                R = 0;
                            }
                            if (B >= black_dian) {
                                B = 255;
                            } else {
                                B = 0;
                            }
                            if (G >= black_dian) {
                                G = 255;
                            } else {
                                G = 0;
                            }
                            pixel = A << 24 | R << 16 | G << 8 | B;

                            // After thresholding only a fully transparent pixel with all channels
                            // below 128 (value 0) and opaque white (value -1) print blank; every
                            // other value, including coloured, semi-transparent or
                            // transparent-light pixels, becomes a dot.
                            if ((pixel != 0) && (pixel != -1)) {
                                svcStr.append("1");
                            } else {
                                svcStr.append("0");
                            }
                            if (j == (max_width - 1)) {
                                // A row that does not end on a byte boundary is filled with zero
                                // bits so its last byte is complete.
                                if (svcStr.length() < 8) {
                                    int braks = 8 - svcStr.length();
                                    for (int z2 = 0; z2 < braks; z2++) {
                                        svcStr.append("0");
                                    }
                                }
                            }
                            if (svcStr.length() == 8) {
                                // Bits were appended left pixel first, so the leftmost pixel
                                // becomes the most significant bit of the byte.
                                int tempInt = Integer.parseInt(svcStr.toString(), 2);
                                int tempType = (j + 7) / 8 * 8;
                                // Computes the byte's column as j / 8 for the pixel that completed
                                // it, plus the row start; for j = 15 this is byte 1, and for the
                                // padded end of a 580-pixel row (j = 579) it is byte 72.
                                int tempType2 = (tempType + 1) / 8 - 1 + send_width * i;
                                writeArr[tempType2] = (byte) (tempInt & 0xff);

                                //相邻两个字节互换位置
                                if ((tempType2 + 1) % 2 == 0) {
                                    // Whenever a byte lands at an odd index in the whole buffer it
                                    // swaps with the byte before it, so each pair is stored second
                                    // byte first; pairs are counted across the buffer, so with an
                                    // odd row length they cross row boundaries.
                                    byte temp = writeArr[tempType2 - 1];
                                    writeArr[tempType2 - 1] = writeArr[tempType2];
                                    writeArr[tempType2] = temp;
                                }

                                svcStr = new StringBuilder();
                            }

                        }
                    }
                    // Each strip's result records its size and offset, with the packed bytes
                    // compressed by LZOUtil.lzo1xCompress.
                    ixvodorPrinterByteArrayHelper tempBlockParam = new ixvodorPrinterByteArrayHelper();
                    tempBlockParam.setWidth(max_width);
                    tempBlockParam.setHeight(the_high_bufu);
                    tempBlockParam.setLeft(get_x);
                    tempBlockParam.setTop(gat_y);
                    writeArr = LZOUtil.lzo1xCompress(writeArr);//压缩
                    tempBlockParam.setByteArray(writeArr);
                    writeArr = null;

                    printGetBack.add(tempBlockParam);
                    if (the_bitmap != null) {
                        if (!the_bitmap.isRecycled()) {
                            the_bitmap.recycle();
                            the_bitmap = null;
                        }
                    }
                }
                //回收
                if (temp_bitmap != null) {
                    // This bitmap is the same object as final_print_bitmap, whose later recycle is
                    // skipped by its own isRecycled check.
                    if (!temp_bitmap.isRecycled()) {
                        temp_bitmap.recycle();
                        temp_bitmap = null;
                    }
                }
            }

            //回收
            if (imgList != null) {
                imgList.clear();
                imgList = null;
            }
            // The caller's background bitmap is recycled and cleared on label_param, so the label
            // has no background if it is rendered again.
            if (label_param.getBackground() != null) {
                if (!label_param.getBackground().isRecycled()) {
                    label_param.getBackground().recycle();
                    label_param.setBackground(null);
                }
            }
            if (final_print_bitmap != null) {
                if (!final_print_bitmap.isRecycled()) {
                    final_print_bitmap.recycle();
                    final_print_bitmap = null;
                }
            }
            // The strips are returned in top-to-bottom order, one entry per transfer.
            return printGetBack;
        } catch (Exception ex) {
            // On failure the error is printed and null is returned; bitmaps created before the
            // failure are not recycled here.
            System.out.println("生成块点阵内容异常，原因：" + ex.toString());
        }
        return null;
    }

    /**
     * 功能:获取块在模板范围内的区域
     *
     * @param labelRect : 标签范围
     * @param blockRect : 块范围
     */
    private Rect getNewBlockRect(Rect labelRect, Rect blockRect) {
        // Starts from an empty rectangle so that an empty input or a block with no overlap returns
        // an empty result, which the caller treats as off the label.
        Rect newRect = new Rect(0, 0, 0, 0);
        try {
            if (labelRect.isEmpty() || blockRect.isEmpty()) {
                return newRect;
            }
            // setIntersect leaves the rectangle unchanged when the two do not overlap, so it stays
            // empty; otherwise it becomes the overlapping part in label coordinates.
            newRect.setIntersect(labelRect, blockRect);
        } catch (Exception ex) {
            System.out.println("获取块在模板中的区域异常，原因：" + ex.getMessage());
        }
        return newRect;
    }
}
