/*
 * Turns a label description into LZO-compressed 1-bit raster chunks for a printer whose row is
 * printerOneLineBytes bytes wide. The label size is converted to printer dots, and a label bitmap
 * is made from the scaled background or plain white and turned by 90 × labelDirect degrees. Each
 * block is drawn on its own scaled bitmap, rotated, clipped to the label, turned the same way and
 * pasted at the matching corner. The result is centred or cropped to the printer width,
 * thresholded, packed eight pixels per byte and split into chunks of at most 4096 bytes.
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
 * Lazy singleton: the field is volatile and checked again inside the class lock, so concurrent
 * first calls to getInstance create just one object.
 */
public class CreateP20DotArray {
    private static volatile CreateP20DotArray instance = null;
    public static CreateP20DotArray getInstance(){
        if(instance == null){
            synchronized(CreateP20DotArray.class){
                if(instance == null){
                    instance = new CreateP20DotArray();
                }
            }
        }
        return instance;
    }

    /**
     * Static, so all callers share it; each call to getDotArrayFromPixelsForP20 overwrites it with
     * its argument. Inside that method the parameter of the same name shadows it, so the method
     * reads the argument, not this field.
     */
    public static float verticalScale = 0.87684727f;

    /**
     * labelDirect is taken as quarter turns clockwise (0 to 3), and the two scale factors map
     * label units to printer dots. Returns one entry per chunk with its size, offset and
     * compressed bytes, or null if any exception is thrown.
     */
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromPixelsForP20(
            ixvodorPrinterLabelParamHelper labelParam,
            int labelWidth,
            int labelHeight,
            int labelDirect,
            float horizontalScale,
            float verticalScale,
            int printerOneLineBytes
    ){
        try {
            // Writes the shared static field through the instance; the value used below is the
            // parameter.
            this.verticalScale = verticalScale;

            //返回参数
            ArrayList<ixvodorPrinterByteArrayHelper> printGetBack = new ArrayList<ixvodorPrinterByteArrayHelper>();

            ArrayList<Bitmap> imgList = new ArrayList<Bitmap>();

            //打印机最大宽幅
            final int printerMaxWidth = printerOneLineBytes * 8;
            final int printerMaxHeight;

            // For directions 1 and 3 the label's width runs along the feed direction after
            // turning, so it takes verticalScale and its height takes horizontalScale. Height is
            // the side that becomes the printed width, so it is rounded up to a whole byte: 101
            // gives (8 - 5) % 8 = 3, making 104, while 104 stays 104. printerMaxHeight is the feed
            // length.
            if(labelDirect == 1 || labelDirect == 3){
                //横向纸，先调换值，打印机宽度方向无需缩放，但是打印机长度(高度)方向不一样
                //调换宽高在最后做
                labelWidth = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * verticalScale);
                labelHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * horizontalScale);

                //向上取整
                labelHeight+=(8-labelHeight%8)%8;
                printerMaxHeight = labelWidth;
            }
            else{
                //label给出的宽高可能比打印机实际要小，按倍数调整
                labelWidth = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * horizontalScale);
                labelHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * verticalScale);
                //向上取整
                labelWidth+=(8-labelWidth%8)%8;
                printerMaxHeight = labelHeight;
            }

            // Adds anti-aliasing and bitmap filtering to any canvas this filter is set on; it
            // clears no flags.
            PaintFlagsDrawFilter pfdFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG| Paint.FILTER_BITMAP_FLAG);
            Bitmap labelBitmap;

            // The background is stretched to exactly labelWidth × labelHeight dots, ignoring its
            // own aspect ratio.
            if (labelParam.getBackground() != null){
                //背景若不为空，将label的尺寸缩放至打印机分辨率大小
                labelBitmap = Bitmap.createScaledBitmap(labelParam.getBackground(), labelWidth, labelHeight, true);
            }
            else{
                labelBitmap = Bitmap.createBitmap(labelWidth,
                        labelHeight, Bitmap.Config.ARGB_8888);
            }

            //为了让标签能够按照正确的比例填充，需要先将label旋转一下
            Matrix m = new Matrix();
            // Rotation about the centre, with createBitmap fitting the result to its bounding box,
            // so directions 1 and 3 swap the bitmap's width and height. labelWidth and labelHeight
            // keep the unturned sizes and stay the coordinate space used for clipping blocks
            // below.
            m.setRotate(90 * labelDirect, labelBitmap.getWidth() / 2, labelBitmap.getHeight() / 2);
            labelBitmap = Bitmap.createBitmap(labelBitmap, 0, 0, labelBitmap.getWidth(), labelBitmap.getHeight(), m, true);

            Canvas labelCanvas = new Canvas(labelBitmap);
            // drawColor uses source-over blending, so white fills a blank label while transparent
            // leaves the background pixels unchanged.
            if (labelParam.getBackground() == null){
                //背景若为空，canvas为纯白
                labelCanvas.drawColor(Color.WHITE);
            }
            else{
                labelCanvas.drawColor(Color.TRANSPARENT);
            }
            labelCanvas.setDrawFilter(pfdFilter);

            // Each block is drawn in unscaled label units on its own bitmap and only then rotated
            // and pasted; every continue below drops that block from the output.
            for (int i = 0; i < labelParam.getBlockParamList().size(); i++) {
                ixvodorPrinterBlockParamHelper blockParam = labelParam.getBlockParamList().get(i);
                Paint mPaint = blockParam.getPaint();

                //顺时针旋转角度
                float degree = (blockParam.getRotation() % 360 + 360) % 360;

                //赋默认宽
                float width = blockParam.getWidth();
                float height = blockParam.getHeight();
                float left = blockParam.getLeft();
                float top = blockParam.getTop();

                //文本，可能会重写width，需要进行重新计算，需要知道内容的宽度
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text){
                    //先装载可能有多行的文本内容
                    String[] tempStringList = (String[]) blockParam.getBlockTextParamList();
                    if (tempStringList == null){
                        //文本数据为空，不处理，直接下一个文本块打印
                        continue;
                    }
                    //存在文本数据，进行淘汰比较获取宽度
                    for (String tempText : tempStringList) {
                        width = Math.max(width, ixvodorPrinterManager.getPaintMeasureTextSize(tempText, blockParam.isVerticalText(), mPaint)[0]);
                    }
                }

                // blockInitialWidth and blockInitialHeight keep the unscaled size; drawing on the
                // block canvas uses these because the canvas itself is scaled to fill the scaled
                // bitmap.
                int blockWidth = ixvodorPrinterManager.getInstance().MathFloat(width);
                int blockHeight = ixvodorPrinterManager.getInstance().MathFloat(height);

                //留个初始备份
                int blockInitialWidth = blockWidth;
                int blockInitialHeight = blockHeight;

                int blockLeft = ixvodorPrinterManager.getInstance().MathFloat(left);
                int blockTop = ixvodorPrinterManager.getInstance().MathFloat(top);

                //单据打印，所有块的所有坐标、宽高都需要乘以倍数
                if (labelDirect == 1 || labelDirect == 3){
                    //横向纸，先调换值，打印机宽度方向无需缩放，但是打印机长度(高度)方向不一样
                    //调换坐标在这里先做
                    blockLeft = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * verticalScale);
                    blockTop = ixvodorPrinterManager.getInstance().MathFloat(blockTop * horizontalScale);
                }
                else{
                    blockLeft = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * horizontalScale);
                    blockTop = ixvodorPrinterManager.getInstance().MathFloat(blockTop * verticalScale);
                }
                //判断块本身的OffsetAngle旋转角度和纸本身的旋转角度（是否符合垂直或水平方向）
                if ((labelDirect * 90 + degree)%360 == 90 || (labelDirect * 90 + degree)%360 == 270){
                    blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * verticalScale);
                    blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * horizontalScale);
                }
                else{
                    blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * horizontalScale);
                    blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * verticalScale);
                }

                //毕竟有些情况下，无法避免width或者height为0，导致匹配后是负数，因此需要屏蔽一下
                if (blockWidth <= 0 || blockHeight <= 0){
                    //不处理此区域，是在匹配目标纸后变成了负数，直接屏蔽此区域打印
                    continue;
                }

                Bitmap temp_print_bitmap = Bitmap.createBitmap(blockWidth,
                        blockHeight, Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(temp_print_bitmap);
                canvas.drawColor(Color.TRANSPARENT);

                // The canvas scale matches the size scaling just applied, so content drawn within
                // blockInitialWidth × blockInitialHeight fills the bitmap: a width of 100 with a
                // factor of 2 gives a 200-dot bitmap, and drawing from 0 to 100 spans it.
                if ((labelDirect * 90 + degree) % 360 == 90 || (labelDirect * 90 + degree) % 360 == 270) {
                    //如果画在画布上的块是90或者270的偏移角度，需要调换偏转角度值
                    canvas.scale(verticalScale, horizontalScale);
                }
                else{
                    canvas.scale(horizontalScale, verticalScale);
                }

                //对于文本，则屏蔽去锯齿设置
                if (blockParam.getViewType() != ixvodorPrinterBlockParamHelper.ViewTypeEnum.text ){
                    canvas.setDrawFilter(pfdFilter);
                }

                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    //文本
                    try {
                        if (blockParam.getBlockTextParamList() == null) continue;

                        mPaint.setAntiAlias(false);
                        mPaint.setDither(false);

                        /* ▲
                         *  |
                         * 点1
                         * |                x
                         * *--*------------->
                         * |  |
                         * |  |
                         * |  |top_bottom
                         * *--*
                         * |  |
                         * |  ▽
                         * |  *  *---*------------------*
                         * ↑  |  |   |                  |
                         *    |  |   |                  |
                         * y  |  |   |                  |实质文字大小（如常用的16,14等）
                         * |  |  |   |                  |
                         *    |  |   |                  |
                         *    |  |   |                  |
                         *    *  *---*------------------*
                         *    |
                         *    ▽
                         * */

                        //设置好字体后，获取每一行可显示的行高
                        Paint.FontMetrics fm = mPaint.getFontMetrics();

                        //进行行高适配
                        int totalLine = Math.round(blockInitialHeight / ixvodorPrinterManager.getPaintMeasureTextSize(blockParam.getBlockTextParamList()[0], blockParam.isVerticalText(), mPaint)[1]);
                        if (totalLine < 1) totalLine = 1;
                        //防止出现阿拉伯数字出现时，Round四舍五入，导致超过文本原来的总数
                        if (totalLine > blockParam.getBlockTextParamList().length) totalLine = blockParam.getBlockTextParamList().length;

                        /* 利用矩形可放大从而达到限制单行文字符数减少换行的效果
                         * left、top...，可适应性改动
                         * */
                        Rect targetRect = new Rect(0, 0, blockInitialWidth, blockInitialHeight / totalLine);  // 绘制的区域

                        // 让画笔的文本居中和画布的中心对齐（求基线的偏移）
                        // 文本中心距离基线的距离
                        //注意，这里y需要画大矩形的一半，否则会出现文本基线在矩形中上面或者下面的问题
                        float baseline = targetRect.height() / 2 - ((fm.ascent + fm.descent) / 2);
                        float contentLeft = 0;
                        float contentTop = 0;
                        // Lines beyond totalLine are never drawn. A null line is skipped without
                        // advancing contentTop, so the next line takes its row.
                        for (int x = 0; x < totalLine; x++) {
                            String tempText = blockParam.getBlockTextParamList()[x];
                            if (tempText == null) {
                                continue;
                            }

                            // Vertical text is drawn one character at a time on a canvas turned
                            // -90 degrees about (contentLeft, contentTop). contentLeft stays 0 in
                            // this branch because only the horizontal branch changes it.
                            if (blockParam.isVerticalText()) {
                                //竖排文本

                                //获取文本对齐方式
                                //设置一个居中的偏移坐标
                                float dy = 0;
                                Paint.Align tempTextAlign = blockParam.getPaintTextAlign();
                                // Alignment is turned into an offset dy instead of paint
                                // alignment: the paint is set to LEFT and dy is half of, or all
                                // of, the block width left over after the measured text width. The
                                // original alignment is put back after the characters are drawn.
                                if (tempTextAlign != Paint.Align.LEFT) {
                                    mPaint.setTextAlign(Paint.Align.LEFT);
                                    if (tempTextAlign == Paint.Align.CENTER) {
                                        dy = (blockInitialWidth - ixvodorPrinterManager.getPaintMeasureTextSize(tempText, blockParam.isVerticalText(), mPaint)[0]) / 2;
                                    } else {
                                        dy = blockInitialWidth - ixvodorPrinterManager.getPaintMeasureTextSize(tempText, blockParam.isVerticalText(), mPaint)[0];
                                    }
                                }

                                canvas.save();
                                canvas.rotate(-90, contentLeft, contentTop);
                                // save and restore keep the rotation and translation local to this
                                // line, so the next line starts from the block's unrotated canvas.
                                canvas.translate(0 - targetRect.height(), dy);

                                // 逐字过渡
                                float letterWidth = 0f;
                                //循环每个字符，根据每个字符的宽度和高度，找到画的偏移中心点
                                for (int ii = 0; ii < tempText.length(); ii++){
                                    char letterChar = tempText.charAt(ii);
                                    //每个字符的宽高
                                    float[] fontSize = ixvodorPrinterManager.getPaintMeasureFontSize(letterChar, blockParam.isVerticalText(), mPaint);
                                    // Each character gets its own baseline from its measured width
                                    // (index 0), and letterWidth moves the next character past it
                                    // along the turned axis.
                                    baseline = (fontSize[0] / 2) - ((fm.ascent + fm.descent) / 2);

                                    String letterStr = String.valueOf(letterChar);
                                    canvas.drawText(letterStr, contentLeft, contentTop + letterWidth + baseline, mPaint);
                                    letterWidth+=fontSize[0];
                                }
                                canvas.restore();
                                mPaint.setTextAlign(tempTextAlign);
                            } else {
                                //水平文本（原始）

                                //事实上，无法动态去识别，字体的宽高是否够，因此，需要分行输出文字
                                // 识别斜体汉字，在右侧留下干扰像素点，就是测绘不出来宽度，需要留出tan值
                                float italicOffset = 0f;
                                // Slanted text reaches further right than its measured width, so
                                // the horizontal shift is the row height times tan of the absolute
                                // skew. This offset is taken off the anchor for centre and right
                                // alignment.
                                if (mPaint.getTextSkewX() != 0) {
                                    italicOffset = (float) targetRect.height() * (float) Math.tan(Math.abs(mPaint.getTextSkewX()));
                                }

                                // contentLeft is the x anchor for the chosen alignment: with width
                                // 100 and offset 6, LEFT gives 0, CENTER gives 50 - 3 = 47 and
                                // RIGHT gives 94. blockInitialWidth / 2 is integer division.
                                switch (blockParam.getPaintTextAlign()) {
                                    case LEFT:
                                        contentLeft = 0;
                                        break;
                                    case CENTER:
                                        contentLeft = blockInitialWidth / 2 - italicOffset / 2f;
                                        break;
                                    case RIGHT:
                                        contentLeft = blockInitialWidth - italicOffset;
                                        break;
                                }

                                canvas.drawText(tempText, contentLeft, contentTop + baseline, mPaint);
                            }

                            // Moves down one row for each drawn line; the row height sets the line
                            // spacing.
                            contentTop += targetRect.height();// 这样进行行距控制
                        }
                    } catch (Exception ex) {
                        // A text drawing error is only printed. The block is still rotated and
                        // pasted with whatever was drawn before the error.
                        System.out.println("重写文本至图片异常，原因：" + ex.toString());
                    }
                }

                // Matches any view type whose name ends in "line"; rectangle_line draws a frame
                // and every other match draws one horizontal line.
                if (blockParam.getViewType().toString().endsWith("line")) {
                    //线、线框
                    try {
                        //竖直线用默认的宽即可，不用乘以水平倍数
                        Paint linePaint = new Paint();
                        linePaint.setStrokeWidth(blockParam.getLineWidth());//只是决定了线条的粗细
                        linePaint.setAntiAlias(true);//反锯齿，线在边角之类的转折的时候才会处理其平滑效果，这个操作要在点线的时候做，否则不好画
                        linePaint.setStyle(Paint.Style.STROKE);//轮廓，不能 STROKE_AND_FILL

                        // Each path is inset by half the stroke width because the stroke is
                        // centred on the path; this keeps it inside the block.
                        float offsetLength = 0 + blockParam.getLineWidth() / 2f;
                        float contentLeft = 0;
                        float contentTop = offsetLength;

                        Path mPath = new Path();

                        if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line) {
                            // Example with stroke 4, width 100 and height 50: offset 2, so the
                            // path runs from (0,2) to about (98,2), then (98,48), then (2,48) and
                            // back to (2,2). The edges then cover 0 to 100 across and 0 to 50
                            // down. The path is left open, and starting at x 0 fills the top-left
                            // corner.
                            int point_x = ixvodorPrinterManager.getInstance().MathFloat(contentLeft + width - offsetLength);
                            int point_y = ixvodorPrinterManager.getInstance().MathFloat(contentTop + height - offsetLength * 2);//减去两倍偏移是为了避免重叠进行了瑕疵处理
                            //绘制一个线框
                            mPath.moveTo(contentLeft, contentTop);
                            mPath.lineTo(point_x, contentTop);
                            mPath.lineTo(point_x, point_y);
                            mPath.lineTo(contentLeft + offsetLength, point_y);//从右上至右下，从右下至左下，末尾从左下到左上
                            mPath.lineTo(contentLeft + offsetLength, contentTop);
                        } else {
                            mPath.moveTo(contentLeft, contentTop);
                            // A plain line spans the unscaled block width at half a stroke below
                            // the top, so its stroke touches the top edge.
                            mPath.lineTo(contentLeft + blockInitialWidth, contentTop);
                        }

                        canvas.drawPath(mPath, linePaint);
                    } catch (Exception ex) {
                        System.out.println("重绘线、线框至图片异常，原因：" + ex.toString());
                    }
                }

                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image) {
                    //图片，布尔值，若写图片到bitmap失败，则此部分不绘制到temp用于打印的bitmap上
                    //图片画笔
                    Paint imgPaint = new Paint();
                    imgPaint.setStrokeWidth(1);
                    imgPaint.setAntiAlias(true);
                    imgPaint.setStyle(Paint.Style.FILL);

                    // Without a bitmap, or if the copy fails, the block is dropped. The copy is an
                    // ARGB_8888 mutable bitmap that is recycled in finally, whether drawing
                    // succeeds or not.
                    if (blockParam.getBitmap() == null) continue;
                    Bitmap show_Img = blockParam.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                    if (show_Img == null) continue;

                    //默认开启允许绘制
                    boolean drawImageSuccess = true;
                    try {
                        //按照缩放,画图片
                        Matrix matrix = new Matrix();
                        //先缩放回来
                        matrix.postScale(1f / blockParam.getImageScaleMultiple(), 1f / blockParam.getImageScaleMultiple());

                        //不能通过缩放的单纯倍数去计算图片，需要额外加上块的宽高比较
                        float bitmapMoveX = (blockInitialWidth - show_Img.getWidth() / blockParam.getImageScaleMultiple()) / 2f;
                        float bitmapMoveY = (blockInitialHeight - show_Img.getHeight() / blockParam.getImageScaleMultiple()) / 2f;
                        matrix.postTranslate(bitmapMoveX, bitmapMoveY);//平移，中间
                        canvas.drawBitmap(show_Img, matrix, imgPaint);

                        //还原矩阵的偏移处理
                        matrix.postTranslate(0 - bitmapMoveX , 0 - bitmapMoveY);
                    } catch (Exception ex) {
                        System.out.println("重写图像至图片异常，原因：" + ex.toString());
                        //绘制失败
                        drawImageSuccess = false;
                    } finally {
                        //释放
                        if (!show_Img.isRecycled()) {
                            show_Img.recycle();
                        }
                        show_Img = null;
                    }

                    // A failed image draw drops the whole block, unlike text and lines.
                    if (!drawImageSuccess)
                        //绘制失败，跳出
                        continue;
                }

                //根据偏移角度，装配至label的pixels
                Matrix m1 = new Matrix();
                // Turns the block by its own rotation about its centre; 90 and 270 swap its sides,
                // and other angles grow it to the bounding box.
                m1.setRotate(degree, temp_print_bitmap.getWidth() / 2, temp_print_bitmap.getHeight() / 2);
                temp_print_bitmap = Bitmap.createBitmap(temp_print_bitmap, 0, 0, temp_print_bitmap.getWidth(), temp_print_bitmap.getHeight(), m1, true);

                //裁剪获取在模板的区域
                Rect newBlockRect = getNewBlockRect(new Rect(0, 0, labelWidth, labelHeight), new Rect(blockLeft, blockTop, blockLeft + temp_print_bitmap.getWidth(), blockTop + temp_print_bitmap.getHeight()));

                if (newBlockRect.isEmpty()){
                    //如果裁切完全不在画布里面
                    if (!temp_print_bitmap.isRecycled()) {
                        temp_print_bitmap.recycle();
                    }
                    temp_print_bitmap = null;

                    continue;
                }
                else{
                    //根据求取的在画布内的新区域，获取新的块地图
                    Bitmap print_bitmap = Bitmap.createBitmap(temp_print_bitmap, newBlockRect.left - blockLeft, newBlockRect.top - blockTop, newBlockRect.width(), newBlockRect.height(), null, true);
                    if (temp_print_bitmap != null && !temp_print_bitmap.isRecycled()) {
                        temp_print_bitmap.recycle();
                        temp_print_bitmap = null;
                    }

                    //为了让图片的左上角变为在标签打印方向的左上角，此处需要再根据标签的方向旋转一下
                    Matrix m2 = new Matrix();
                    // Turns the clipped piece by the same 90 × labelDirect degrees as the label
                    // bitmap, so it can be pasted straight onto it.
                    m2.setRotate(90 * labelDirect, print_bitmap.getWidth() / 2, print_bitmap.getHeight() / 2);
                    print_bitmap = Bitmap.createBitmap(print_bitmap, 0, 0, print_bitmap.getWidth(), print_bitmap.getHeight(), m2, true);
                    //    /0 p1    p2 /1
                    //     *____*___*
                    //     |          |
                    //     |          |
                    //     *____*___*
                    //    /3  p4   p3/2

                    //注意，此处获取偏移，因为已经做了顺时针转动标签的90*labelDirect度，以下四点相对label而言了。
                    int[] xy1 = new int[]{blockLeft < 0 ? 0 : blockLeft, blockTop < 0 ? 0 : blockTop};
                    int[] xy2 = new int[]{blockTop < 0 ? 0 : blockTop, labelWidth - (blockLeft < 0 ? 0 : blockLeft) - newBlockRect.width()};
                    int[] xy3 = new int[]{labelWidth - (blockLeft < 0 ? 0 : blockLeft) - newBlockRect.width(), labelHeight - (blockTop < 0 ? 0 : blockTop) - newBlockRect.height()};
                    int[] xy4 = new int[]{labelHeight - (blockTop < 0 ? 0 : blockTop) - newBlockRect.height(), (blockLeft < 0 ? 0 : blockLeft)};
                    Point point = new Point(0, 0);
                    //根据标签方向选择对应的点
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

                    //通过x,y确认各个点真实位置，存在负数bug
                    if (point.x < 0) point.x = 0;
                    if (point.y < 0) point.y = 0;
                    labelCanvas.drawBitmap(print_bitmap, point.x, point.y, null);
                    // Every pasted block is also handed to saveDebugImage, named from its 1-based
                    // index in the block list.
                    ixvodorPrinterManager.getInstance().saveDebugImage(print_bitmap, "block_" + (i + 1));
                    if (!print_bitmap.isRecycled()) {
                        print_bitmap.recycle();
                        print_bitmap = null;
                    }
                }
            }

            //创建打印机真实宽度的画布，再将labelbitmap的内容，限制在纸张范围内
            Bitmap printLabelBitmap = Bitmap.createBitmap(printerMaxWidth, labelBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas printCanvas = new Canvas(printLabelBitmap);
            printCanvas.drawColor(Color.TRANSPARENT);
            printCanvas.setDrawFilter(pfdFilter);
            //需要判断labelbitmap的宽是否大于printLabelBitmap，放得下则居中，放不下则裁切居中部分
            int padding = (printLabelBitmap.getWidth() - labelBitmap.getWidth()) / 2;
            if (padding >= 0){
                printCanvas.drawBitmap(labelBitmap, padding, 0, null);
            }
            else{
                padding = Math.abs(padding);
                printCanvas.drawBitmap(labelBitmap, new Rect(padding, 0, labelBitmap.getWidth() - padding, printLabelBitmap.getHeight()), new Rect(0, 0, printLabelBitmap.getWidth(), printLabelBitmap.getHeight()), null);
            }

            if (labelBitmap != null && !labelBitmap.isRecycled()){
                labelBitmap.recycle();
                labelBitmap = null;
            }

            //存放所有切图集合，但是也要看切图超过全局打印缓冲区大小
            imgList.add(printLabelBitmap);

            int currPrintBlocks = 0;

            for (int ii = 0; ii < imgList.size(); ii++) {
                Bitmap image = imgList.get(ii);

                ixvodorPrinterManager.getInstance().saveDebugImage(image, "label_" + (ii + 1));

                //判断当前图片的宽高是否大于打印机最大宽高，返回更小的，是为了最终判断条的取值
                int tempImageWidth = image.getWidth() > printerMaxWidth ? printerMaxWidth : image.getWidth();//bitmap总宽>最大打印宽
                // Both sides are capped at the printer's dot width and feed length; for a turned
                // label printerMaxHeight is the scaled width, which is the turned bitmap's height.
                int tempImageHeight = image.getHeight() > printerMaxHeight ? printerMaxHeight : image.getHeight();//bitmap总高>最大打印高

                //区域缓冲buffer长度≤4096，区域宽度/最大单个数据范围【8】，得到区域buffer所需宽的数量值
                int maxSendWidth = (tempImageWidth / 8) + ((tempImageWidth % 8) > 0 ? 1 : 0);
                //用0x1000[4096]除以每行字节数，得到每块最多可发送的行数
                int maxSendHeight = 0x1000 / maxSendWidth;

                // Number of chunks, rounded up: 300 rows at 85 per chunk gives 3 full chunks plus
                // 45 rows, so 4 chunks.
                currPrintBlocks = (tempImageHeight / maxSendHeight) + ((tempImageHeight % maxSendHeight) > 0 ? 1 : 0);//总点数/最大块状点阵数，求余

                //迭代获取每个块的信息
                for (int currSendNum = 0; currSendNum < currPrintBlocks; currSendNum++) {
                    int currSendHeight = maxSendHeight;
                    // Only the last chunk can be shorter; it takes the rows that are left, such as
                    // 300 - 3 × 85 = 45.
                    if (currSendNum == (currPrintBlocks - 1)) {
                        //最后一个的高
                        currSendHeight = tempImageHeight - (currSendNum * maxSendHeight);
                    }

                    Bitmap tempImage = Bitmap.createBitmap(image, 0, currSendNum * maxSendHeight, tempImageWidth, currSendHeight);

                    int blockLeft = 0;
                    int blockTop = currSendNum * maxSendHeight;

                    //--区域缓冲匹配，小块尺寸的buffer初始化
                    byte[] tempByte = new byte[maxSendWidth * currSendHeight];
                    int[] pixels = new int[tempImageWidth * currSendHeight];

                    //bitmap中获取
                    tempImage.getPixels(pixels, 0, tempImageWidth, 0, 0, tempImageWidth, tempImage.getHeight());
                    // This starting alpha is overwritten for every pixel before it is used.
                    int alpha = 0xFF << 24;
                    int tmp = 0x80;

                    //--区域缓冲匹配
                    //定义直接能用的x值
                    int k_in_new_x;

                    for (int i = 0; i < currSendHeight; i++) {//获取缓冲，根据pixel，画区域缓冲，获取控件内容物的每个像素点的值
                        StringBuilder tempIntStr = new StringBuilder();
                        for (int k = 0; k < tempImageWidth; k++) {
                            k_in_new_x = k;
                            int pixelsIndex = i * tempImageWidth + k_in_new_x;
                            if (pixelsIndex > pixels.length) break;

                            int tempPixel = pixels[pixelsIndex];

                            // The >> shift is signed, so opaque alpha becomes -1; shifting it back
                            // left by 24 at the rebuild restores 0xFF000000, so no alpha bits are
                            // lost.
                            alpha = ((tempPixel & 0xFF000000) >> 24);
                            int red = ((tempPixel & 0x00FF0000) >> 16);//剩余三位，获取第2字节
                            int green = ((tempPixel & 0x0000FF00) >> 8);//剩余两位，获取第3字节
                            int blue = (tempPixel & 0x000000FF);//剩余一位，获取第4字节

                            //直接用tmp数值与分解的argb的值进行大小判断，然后给值，最好用二进制来生成新的数字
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

                            tempPixel = ((alpha << 24) | (red << 16) | (green << 8) | blue);

                            // Bit 0 is written only for a pixel that becomes exactly transparent
                            // black or opaque white; anything else gives 1. So opaque black
                            // prints, and so does a partly transparent or fully transparent
                            // coloured pixel such as 0x00FFFFFF. Bits are added left to right, so
                            // the leftmost pixel becomes the most significant bit.
                            if (tempPixel == 0 || tempPixel == 0xFFFFFFFF) {
                                tempIntStr.append("0");
                            } else {
                                tempIntStr.append("1");
                            }

                            //尾部每一行进行判断补全
                            if (k_in_new_x == (tempImageWidth - 1) && tempIntStr.length() < 8) {
                                int Offset = 8 - tempIntStr.length();
                                for (int z = 0; z < Offset; z++) {
                                    tempIntStr.append("0");
                                }
                            }

                            //读完position位打包至byte[];
                            if (tempIntStr.length() == 8) {
                                int tempInt = Integer.parseInt(tempIntStr.toString(), 2);

                                //每8位满足后，代表一个字节结束
                                int tempK = ((k_in_new_x + 7) / 8) * 8;

                                int byteArrayNum = ((tempK + 1) / 8) - 1 + (maxSendWidth * (i));
                                tempByte[byteArrayNum] = (byte) (tempInt & 0xFF);

                                //反转判断，对齐到2字节分界
                                if ((byteArrayNum + 1) % 2 == 0) {
                                    byte saveByte = tempByte[byteArrayNum - 1];
                                    tempByte[byteArrayNum - 1] = tempByte[byteArrayNum];
                                    tempByte[byteArrayNum] = saveByte;
                                }

                                //buffer中的buffer准备遍历
                                tempIntStr = new StringBuilder();
                            }
                        }
                    }

                    // Each chunk records its full width, its row count, and a top offset that
                    // places it in the label; left is always 0 because chunks are whole rows.
                    ixvodorPrinterByteArrayHelper getBackBlockParam = new ixvodorPrinterByteArrayHelper();

                    //设置宽高
                    getBackBlockParam.setWidth(tempImageWidth);
                    getBackBlockParam.setHeight(currSendHeight);
                    getBackBlockParam.setLeft(blockLeft);
                    getBackBlockParam.setTop(blockTop);

                    // Only the compressed bytes are returned, and the packed buffer is discarded.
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

            if (imgList != null){
                imgList.clear();
                imgList = null;
            }

            // The caller's background bitmap is recycled and cleared from labelParam on success,
            // so it cannot be reused for another call.
            if (labelParam.getBackground() != null && !labelParam.getBackground().isRecycled()) {
                labelParam.getBackground().recycle();
                labelParam.setBackground(null);
            }

            if (printLabelBitmap != null && !printLabelBitmap.isRecycled()){
                printLabelBitmap.recycle();
                printLabelBitmap = null;
            }

            return printGetBack;
        } catch (Exception ex) {
            // Any failure along the way returns null instead of a partial list.
            System.out.println("生成块点阵内容异常，原因：" + ex.toString());
            return null;
        }
    }

    //计算矩形1，和矩形2求交后的矩形长宽
    private Rect getNewBlockRect(Rect labelRect, Rect blockRect) {
        // Starts empty because Rect.setIntersect leaves the rectangle unchanged when there is no
        // overlap, so an empty source or a block fully outside the label gives (0,0,0,0) and an
        // empty result. Example: label (0,0,384,200) and block (-10,190,90,260) give
        // (0,190,90,200).
        Rect newRect = new Rect(0, 0, 0, 0);

        try {
            if (!labelRect.isEmpty() && !blockRect.isEmpty()) {
                newRect.setIntersect(labelRect, blockRect);//求块在label截图中的位置
            }
        } catch (Exception ex) {
            System.out.println("获取块在模板中的区域异常，原因：" + ex.getMessage());
        }

        return newRect;
    }
}
