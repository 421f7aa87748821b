/*
 * Renders a label and its blocks (text, line, rectangle outline and image) onto one bitmap, turned
 * by the print direction, and packs that bitmap into one-bit-per-dot rows split into chunks of at
 * most 61440 bytes. The single public method scales the label and each block, draws every block on
 * its own transparent bitmap, and rotates it. It then clips the block to the label with the
 * private intersection helper, turns it again to match the label and pastes it in. It finally
 * thresholds every pixel into bits. Rounding and text measuring come from the printer manager
 * singleton. Each call overwrites the shared static vertical scale and recycles the label's
 * background bitmap.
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

/**
 * There are no instance fields, so the result of each call depends only on its arguments, the
 * block objects and the printer manager.
 */
public class CreateCommonDotArray {
    /**
     * Each call of the rendering method writes this before any drawing, so it holds the vertical
     * scale of the most recent call, and concurrent calls overwrite each other's value. Inside
     * that method the parameter of the same name shadows it.
     */
    public static float verticalScale = 1;
    private static volatile CreateCommonDotArray instance;

    public static CreateCommonDotArray getInstance() {
        // This is double-checked locking. The volatile field means a thread that sees a non-null
        // instance sees it fully built, and the check repeated under the lock stops two threads
        // from each creating an instance.
        if (instance == null) {
            synchronized (CreateCommonDotArray.class) {
                if (instance == null) {
                    instance = new CreateCommonDotArray();
                }
            }
        }
        return instance;
    }

    /**
     * 将标签及其中各块绘制成一张大图，再按高度拆分并生成点阵数据
     *
     * @param labelParam         标签及标签内的块信息
     * @param labelWidth         标签实际大小（宽）
     * @param labelHeight        标签实际大小（高）
     * @param labelDirect        标签打印方向
     * @param horizontalScale    X轴打印缩放比例
     * @param verticalScale      Y轴打印缩放比例
     * @param printerOneLineBytes 打印机一行支持走纸的像素字节数
     * @param isDdfLabel         是否为DDF标签
     * @return 返回生成的多个点阵图片字节数组，异常时返回null
     */
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromPixelsForCommon(ixvodorPrinterLabelParamHelper labelParam,
                                                                          int labelWidth, int labelHeight, int labelDirect,
                                                                          float horizontalScale, float verticalScale,
                                                                          int printerOneLineBytes, boolean isDdfLabel) {
        try {
            CreateCommonDotArray.verticalScale = verticalScale;
            ArrayList<ixvodorPrinterByteArrayHelper> printGetBack = new ArrayList<ixvodorPrinterByteArrayHelper>();//打印返回
            Bitmap temp_print_bitmap;
            ArrayList<Bitmap> imgList = new ArrayList<Bitmap>();//保存生成打印用的图片
            Bitmap bitmap;
            Canvas canvas;
            Bitmap print_bitmap = null;//裁剪旋转后的块图片
            // Each byte carries eight dots, so 48 bytes per line allow 384 dots. That caps
            // whichever label dimension ends up running across the print head.
            int printerMaxWidth = printerOneLineBytes * 8; //一行打印像素最大值
            //根据旋转方向，初始化标签大小
            if (labelDirect == 1 || labelDirect == 3) {
                // Directions 1 and 3 later turn the label a quarter turn, which puts its width
                // along the paper feed and its height across the head. So the width takes the
                // vertical scale, the height takes the horizontal scale, and only the height is
                // capped.
                labelWidth = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * verticalScale);
                labelHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * horizontalScale);
                if (labelHeight > printerMaxWidth) {
                    labelHeight = printerMaxWidth;
                }
            } else {
                // With no quarter turn the width runs across the head, so it takes the horizontal
                // scale and is the one capped.
                labelWidth = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * horizontalScale);
                labelHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * verticalScale);
                if (labelWidth > printerMaxWidth) {
                    labelWidth = printerMaxWidth;
                }
            }
            // This filter clears no paint flags and adds anti-aliasing and bitmap filtering to
            // every draw on a canvas it is attached to.
            PaintFlagsDrawFilter pfdFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            //定义及初始化最终的大图
            if (labelParam.getBackground() != null) {
                // A background is stretched to the scaled label size. Otherwise the new ARGB
                // bitmap starts fully transparent and is filled white below.
                bitmap = Bitmap.createScaledBitmap(labelParam.getBackground(), labelWidth, labelHeight, true);
            } else {
                bitmap = Bitmap.createBitmap(labelWidth, labelHeight, Bitmap.Config.ARGB_8888);
            }
            //矩阵旋转图片
            Matrix labelMatrix = new Matrix();
            // The label turns by 90 degrees per direction step about its centre. Creating a bitmap
            // through a rotating matrix returns the rotated bounds, so directions 1 and 3 swap the
            // sides: a 400×240 label becomes 240 wide and 400 tall, which puts the capped side
            // along the bitmap width.
            labelMatrix.setRotate(90 * labelDirect, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), labelMatrix, true);

            canvas = new Canvas(bitmap);
            //初始化画布背景色
            if (labelParam.getBackground() == null) {
                // The white fill makes empty areas non-printing in the bit conversion. Drawing
                // transparent with the default source-over mode leaves a background unchanged.
                canvas.drawColor(Color.WHITE);
            } else {
                canvas.drawColor(Color.TRANSPARENT);
            }
            canvas.setDrawFilter(pfdFilter);
            //向Canvas逐块添加当前这块视图信息
            for (int i = 0; i < labelParam.getBlockParamList().size(); i++) {
                ixvodorPrinterBlockParamHelper blockParam = (ixvodorPrinterBlockParamHelper) labelParam.getBlockParamList().get(i);
                Paint mPaint = blockParam.getPaint();
                //当块需要旋转的时候，先获取旋转的角度
                float degree = (blockParam.getRotation() % 360 + 360) % 360;//当前view自旋转角度
                //获取实际尺寸/裁剪尺寸
                float width = blockParam.getWidth();
                float height = blockParam.getHeight();
                //获取实际位置/裁剪起始位置
                float left = blockParam.getLeft();
                float top = blockParam.getTop();
                //文本块的宽度取块宽度与文本测量宽度中的较大值
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    String[] tempStringList = blockParam.getBlockTextParamList();
                    if (tempStringList == null) {
                        continue;
                    }
                    //如果有多行文本，则将宽度设为文本中最宽的一行的宽度
                    for (String tempText : tempStringList) {
                        // The block takes the widest measured line so that no line is cut off by
                        // the block bitmap. A 100-wide block whose longest line measures 130 is
                        // drawn 130 wide.
                        width = Math.max(width, ixvodorPrinterManager.getPaintMeasureTextSize(tempText,
                                blockParam.isVerticalText(), mPaint)[0]);
                    }
                }
                //块的宽度高度
                int blockWidth = ixvodorPrinterManager.getInstance().MathFloat(width);
                int blockHeight = ixvodorPrinterManager.getInstance().MathFloat(height);
                // The unscaled sizes are kept because the block canvas applies the scales itself.
                // Text and image layout use these values, while the bitmap uses the scaled ones.
                int blockInitialWidth = blockWidth;
                int blockInitialHeight = blockHeight;
                //块的定位信息
                int blockLeft = ixvodorPrinterManager.getInstance().MathFloat(left);
                int blockTop = ixvodorPrinterManager.getInstance().MathFloat(top);
                //根据打印方向对block的位置做处理
                if (labelDirect == 1 || labelDirect == 3) {
                    // Positions are scaled with the same factor pairing as the label sides, so
                    // they stay in the space of the scaled label before it is turned.
                    blockLeft = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * verticalScale);
                    blockTop = ixvodorPrinterManager.getInstance().MathFloat(blockTop * horizontalScale);
                } else {
                    blockLeft = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * horizontalScale);
                    blockTop = ixvodorPrinterManager.getInstance().MathFloat(blockTop * verticalScale);
                }
                //根据旋转角度、旋转方向，重新设置块的大小
                if ((degree + labelDirect * 90) % 360 == 90 || (degree + labelDirect * 90) % 360 == 270) {
                    blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * verticalScale);
                    blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * horizontalScale);
                } else {
                    blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * horizontalScale);
                    blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * verticalScale);
                }
                // A block that rounds to zero in either axis is skipped, since a bitmap cannot
                // have a zero side.
                if (blockWidth > 0 && blockHeight > 0) {
                    //先创建一个块保存块的信息（图片）
                    temp_print_bitmap = Bitmap.createBitmap(blockWidth, blockHeight, Bitmap.Config.ARGB_8888);
                    //构造一画布不然无法画块自身信息
                    Canvas canvas_temp = new Canvas(temp_print_bitmap);
                    //画布背景设为透明色，以便块放入大图后没有背景
                    canvas_temp.drawColor(Color.TRANSPARENT);
                    //设置画布缩放比例
                    if (((degree + labelDirect * 90) % 360 == 90) || ((degree + labelDirect * 90) % 360 == 270)) {
                        // The canvas scale uses the same pairing as the bitmap size, so drawing in
                        // unscaled block units fills the scaled bitmap exactly.
                        canvas_temp.scale(verticalScale, horizontalScale);//缩放比例考虑打印机分辨率
                    } else {
                        canvas_temp.scale(horizontalScale, verticalScale);//缩放比例考虑打印机分辨率
                    }
                    //非文本块才开启画布的抗锯齿
                    if (blockParam.getViewType() != ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                        //设置当前画布的抗锯齿属性
                        canvas_temp.setDrawFilter(pfdFilter);
                    }
                    //填入文本信息
                    if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                        try {
                            //判断文本是否存在
                            if (blockParam.getBlockTextParamList() == null) {
                                continue;
                            }
                            // This changes the block's own Paint, so the setting outlasts this
                            // call. With anti-aliasing off, glyph edges are solid pixels rather
                            // than grey ones that the later 128 threshold would round either way.
                            mPaint.setAntiAlias(false);
                            mPaint.setDither(false);
                            Paint.FontMetrics fm = mPaint.getFontMetrics();
                            //根据一行文本的高度计算行数
                            int totalLine = Math.round(blockInitialHeight / ixvodorPrinterManager.getPaintMeasureTextSize(blockParam.getBlockTextParamList()[0],
                                    blockParam.isVerticalText(), mPaint)[1]);
                            // The line count is the unscaled block height divided by the measured
                            // height of the first line, rounded: 50 / 24 ≈ 2.08 gives 2. It is
                            // then held between 1 and the number of strings, so the slot height
                            // and the array indexes below stay valid.
                            if (totalLine < 1) {
                                totalLine = 1; //当一行文本的高度大于文本框的高度时，会导致计算文本行数有误差，结果为0
                            }
                            if (totalLine > blockParam.getBlockTextParamList().length) {
                                totalLine = blockParam.getBlockTextParamList().length; //文本框没展示完全
                            }
                            //待绘制文本原本区域
                            Rect targetRect = new Rect(0, 0, blockInitialWidth, blockInitialHeight / totalLine);
                            // Each line gets an equal slot of height divided by line count
                            // (integer division), and the baseline centres the glyphs in that
                            // slot. A slot of 25 gives 25 / 2 = 12, and with ascent -20 and
                            // descent 5 the baseline is 12 + 7.5 = 19.5.
                            float baseline = targetRect.height() / 2 - (fm.ascent + fm.descent) / 2;
                            float contentLeft = 0;
                            float contentTop = 0;
                            // Lines fill the slots from top to bottom. A null string is skipped
                            // without moving down, so the lines after it each move up one slot.
                            for (int x = 0; x < totalLine; x++) {
                                String tempText = blockParam.getBlockTextParamList()[x];
                                if (tempText == null) {
                                    continue;
                                }
                                if (blockParam.isVerticalText()) { //竖排文字
                                    //竖排文字，由于默认不支持竖排，所以画布内容需要旋转
                                    float dy = 0;
                                    // **************  首先处理文本内容领域内的对齐方式  **************
                                    Paint.Align tempTextAlign = blockParam.getPaintTextAlign(); //暂存需要对齐的方式
                                    // Text is laid out from the left, and centre or right
                                    // alignment becomes an offset instead. A block 120 wide with a
                                    // string measuring 80 gets 20 for centre and 40 for right.
                                    if (tempTextAlign != Paint.Align.LEFT) { //如果为非左对齐
                                        mPaint.setTextAlign(Paint.Align.LEFT);//先设置文本绘制对齐方式为左对齐
                                        if (tempTextAlign == Paint.Align.CENTER) { //居中
                                            dy = (blockInitialWidth - ixvodorPrinterManager.getPaintMeasureTextSize(tempText, blockParam.isVerticalText(), mPaint)[0]) / 2;
                                        } else { //剩下的只有可能是右对齐
                                            dy = blockInitialWidth - ixvodorPrinterManager.getPaintMeasureTextSize(tempText, blockParam.isVerticalText(), mPaint)[0];
                                        }
                                    }
                                    //然后就是字体在旋转角度上的处理
                                    canvas_temp.save();
                                    //先对图像进行逆时针旋转
                                    canvas_temp.rotate(-90, contentLeft, contentTop);
                                    //此处旋转及偏移的方向都是相对于逆时针旋转后的新坐标系而言的
                                    canvas_temp.translate(-targetRect.height(), dy);
                                    // Each character is drawn on its own and stepped along by its
                                    // own measured size, which stacks the glyphs. The baseline is
                                    // recomputed for each character to centre it in its cell.
                                    float letterWidth = 0;
                                    for (int charIndex = 0; charIndex < tempText.length(); charIndex++) {
                                        //获取目标文本框中包含文字间距的实际宽高尺寸
                                        char letterChar = tempText.charAt(charIndex);
                                        float[] fontSize = ixvodorPrinterManager.getPaintMeasureFontSize(letterChar, blockParam.isVerticalText(), mPaint);
                                        baseline = fontSize[0] / 2 - (fm.ascent + fm.descent) / 2;
                                        String letterStr = String.valueOf(letterChar);
                                        //逐字绘制文本
                                        canvas_temp.drawText(letterStr, contentLeft, contentTop + letterWidth + baseline, mPaint);
                                        letterWidth += fontSize[0];
                                    }
                                    // ************** 恢复画布及文本对齐方式 **************
                                    canvas_temp.restore();
                                    // The alignment has to be restored because the Paint belongs
                                    // to the block and is reused for the next line.
                                    mPaint.setTextAlign(tempTextAlign);
                                } else {
                                    //设定字体绘制区域原点坐标
                                    float italicOffset = 0;
                                    if (mPaint.getTextSkewX() != 0) {
                                        // Skew moves the top of each glyph sideways by the slot
                                        // height times the tangent of the skew. Centre and right
                                        // placement therefore pull back by half or all of that
                                        // amount. A slot of 20 with skew -0.25 gives about 20 ×
                                        // 0.255 ≈ 5.1.
                                        italicOffset = targetRect.height() * ((float) Math.tan(Math.abs(mPaint.getTextSkewX())));
                                    }
                                    switch (blockParam.getPaintTextAlign()) {
                                        case CENTER:
                                            contentLeft = blockInitialWidth / 2 - italicOffset / 2;
                                            break;
                                        case RIGHT:
                                            contentLeft = blockInitialWidth - italicOffset;
                                            break;
                                        default:
                                            break;
                                    }
                                    //绘制该行文本
                                    canvas_temp.drawText(tempText, contentLeft, contentTop + baseline, mPaint);
                                }
                                // Moving down by one slot height puts the next line's baseline in
                                // the next slot.
                                contentTop += targetRect.height();//单行文本绘制之后，画布向下挪动一行的距离
                            }
                        } catch (Exception ex) {
                            System.out.println("重写文本至图片异常，原因：" + ex.toString());
                        }
                    }
                    //填入线条信息
                    if (blockParam.getViewType().toString().endsWith("line")) {
                        try {
                            Paint linePaint = new Paint();
                            linePaint.setStrokeWidth(blockParam.getLineWidth());//线条粗度
                            linePaint.setAntiAlias(true);//抗锯齿
                            linePaint.setStyle(Paint.Style.STROKE);
                            // A stroke is centred on its path, so the path is inset by half the
                            // stroke width to keep the stroke inside the block. Width 4 on a
                            // 100×50 block traces (0,2), (98,2), (98,48), (2,48) and back to
                            // (2,2).
                            float offsetLength = blockParam.getLineWidth() / 2;
                            float contentLeft = 0;
                            float contentTop = offsetLength;
                            Path mPath = new Path();
                            if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line) {
                                int point_x = ixvodorPrinterManager.getInstance().MathFloat(contentLeft + width - offsetLength);
                                int point_y = ixvodorPrinterManager.getInstance().MathFloat(contentTop + height - offsetLength * 2);
                                mPath.moveTo(contentLeft, contentTop);//顶部起笔
                                mPath.lineTo(point_x, contentTop);//顶部画线
                                mPath.lineTo(point_x, point_y);//右侧画线
                                mPath.lineTo(contentLeft + offsetLength, point_y);//底部画线
                                mPath.lineTo(contentLeft + offsetLength, contentTop);//左侧画线
                            } else {
                                mPath.moveTo(contentLeft, contentTop);//顶部起笔
                                // A plain line spans the unscaled block width at half the stroke
                                // width from the top.
                                mPath.lineTo(contentLeft + blockInitialWidth, contentTop);//顶部画线
                            }
                            canvas_temp.drawPath(mPath, linePaint);
                        } catch (Exception ex) {
                            System.out.println("重绘线、线框至图片异常，原因：" + ex.toString());
                        }
                    }
                    //填入图片信息
                    if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image) {
                        Paint imgPaint = new Paint();
                        imgPaint.setStrokeWidth(1);//线条粗度
                        imgPaint.setAntiAlias(true);//抗锯齿
                        imgPaint.setStyle(Paint.Style.FILL);
                        if (blockParam.getBitmap() == null) {
                            continue;
                        }
                        //复制块图片用于绘制
                        Bitmap show_Img = blockParam.getBitmap().copy(Bitmap.Config.ARGB_8888, true); //展示图片
                        if (show_Img == null) {
                            continue;
                        }
                        boolean drawImageSuccess = true;
                        try {
                            Matrix matrix = new Matrix();
                            // The image is shrunk by its scale multiple and centred in the block.
                            // A 300-pixel-wide image with multiple 2 in a block 200 wide is drawn
                            // 150 wide and moved (200 - 150) / 2 = 25 to the right.
                            matrix.postScale(1.0F / blockParam.getImageScaleMultiple(), 1.0F / blockParam.getImageScaleMultiple());
                            float bitmapMoveX = (blockInitialWidth - show_Img.getWidth() / blockParam.getImageScaleMultiple()) / 2.0F;
                            float bitmapMoveY = (blockInitialHeight - show_Img.getHeight() / blockParam.getImageScaleMultiple()) / 2.0F;
                            matrix.postTranslate(bitmapMoveX, bitmapMoveY);
                            canvas_temp.drawBitmap(show_Img, matrix, imgPaint);
                            matrix.postTranslate(-(bitmapMoveX), -(bitmapMoveY));
                        } catch (Exception ex) {
                            System.out.println("重写图像至图片异常，原因：" + ex.toString());
                            drawImageSuccess = false;
                        } finally {
                            // The finally block recycles the copy whether the draw worked or
                            // threw. A draw that threw drops the whole block.
                            if (!show_Img.isRecycled()) {
                                show_Img.recycle();
                            }
                            show_Img = null;
                        }
                        if (!drawImageSuccess) {
                            continue;
                        }
                    }

                    //旋转块
                    Matrix m1 = new Matrix();
                    // Turning by the block's own rotation gives a bitmap sized to the rotated
                    // bounds, and that size is what clipping and placement use.
                    m1.setRotate(degree, temp_print_bitmap.getWidth() / 2, temp_print_bitmap.getHeight() / 2);
                    temp_print_bitmap = Bitmap.createBitmap(temp_print_bitmap, 0, 0, temp_print_bitmap.getWidth(), temp_print_bitmap.getHeight(), m1, true);
                    // The block is clipped against the label before the label turn, with the block
                    // placed at its scaled position.
                    Rect newBlockRect = getNewBlockRect(new Rect(0, 0, labelWidth, labelHeight), new Rect(blockLeft, blockTop, blockLeft + temp_print_bitmap.getWidth(), blockTop + temp_print_bitmap.getHeight()));
                    // A block lying entirely outside the label is released and skipped.
                    if (newBlockRect.isEmpty()) {
                        if (temp_print_bitmap != null && !temp_print_bitmap.isRecycled()) {
                            temp_print_bitmap.recycle();
                            temp_print_bitmap = null;
                        }
                        continue;
                    }
                    //裁剪块
                    print_bitmap = Bitmap.createBitmap(temp_print_bitmap, newBlockRect.left - blockLeft, newBlockRect.top - blockTop, newBlockRect.width(), newBlockRect.height(), null, true);
                    if (temp_print_bitmap != null && !temp_print_bitmap.isRecycled()) {
                        temp_print_bitmap.recycle();
                        temp_print_bitmap = null;
                    }
                    //旋转块
                    Matrix m2 = new Matrix();
                    // Each visible piece gets the same turn as the big bitmap, so its content
                    // lines up with it.
                    m2.setRotate(90 * labelDirect, print_bitmap.getWidth() / 2, print_bitmap.getHeight() / 2);
                    print_bitmap = Bitmap.createBitmap(print_bitmap, 0, 0, print_bitmap.getWidth(), print_bitmap.getHeight(), m2, true);
                    //根据标签打印方向，计算裁剪后的块在旋转后大图中的左上角坐标
                    //裁剪后的块大小为[width,height]，block在标签中位置为（left，top）
                    int[] xy1 = {blockLeft < 0 ? 0 : blockLeft, blockTop < 0 ? 0 : blockTop};
                    int[] xy2 = {blockTop < 0 ? 0 : blockTop, labelWidth - (blockLeft < 0 ? 0 : blockLeft) - newBlockRect.width()};
                    int[] xy3 = {labelWidth - (blockLeft < 0 ? 0 : blockLeft) - newBlockRect.width(), labelHeight - (blockTop < 0 ? 0 : blockTop) - newBlockRect.height()};
                    int[] xy4 = {labelHeight - (blockTop < 0 ? 0 : blockTop) - newBlockRect.height(), blockLeft < 0 ? 0 : blockLeft};
                    Point point = new Point(0, 0);
                    switch (labelDirect) {
                        case 1:
                            // Take direction 1 with a 400×240 label and a visible 100×40 piece at
                            // (50, 30): x = 240 - 30 - 40 = 170 and y = 50. The turned piece is 40
                            // wide and 100 tall, so it fits inside the 240×400 bitmap.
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
                        // Direction 0, and any value outside 1 to 3, keep the unturned position.
                        default:
                            point.x = xy1[0];
                            point.y = xy1[1];
                            break;
                    }

                    // For DDF labels the piece moves left by 16 dots times the horizontal scale,
                    // rounded, so scale 1.5 gives 24. The clamps below keep drawing from starting
                    // before the bitmap's left or top edge.
                    point.x -= isDdfLabel ? ixvodorPrinterManager.getInstance().MathFloat(16*horizontalScale) : 0; // DDF标签打印时，打印位置按横向比例前移16个点
                    if (point.x < 0) {
                        point.x = 0;
                    }
                    if (point.y < 0) {
                        point.y = 0;
                    }

                    // Drawing with no paint uses source-over, so transparent parts of the piece
                    // let earlier content show, and later blocks cover earlier ones where they are
                    // opaque.
                    canvas.drawBitmap(print_bitmap, point.x, point.y, null);
                    ixvodorPrinterManager.getInstance().saveDebugImage(print_bitmap, "block_" + (i + 1));
                    //-------------------回收资源-------------------//强制回收
                    if (print_bitmap != null && !print_bitmap.isRecycled()) {
                        print_bitmap.recycle();
                        print_bitmap = null;
                    }
                }
            }
            //----------------------------------添加生成的大图

            int printMaxWidth;//当前打印一行最大能打的点数
            int printMaxHeight;//当前打印一帧最大能打的行数
            // The list holds only the composed label, so the loop below runs once.
            imgList.add(bitmap);
            // After a quarter turn the big bitmap is labelHeight wide and labelWidth tall. The
            // caps are swapped the same way, so they match its real sides in every direction.
            printMaxHeight = labelDirect == 1 || labelDirect == 3 ? labelWidth : labelHeight;
            printMaxWidth = labelDirect == 1 || labelDirect == 3 ? labelHeight : labelWidth;
            //----------------------------------按高度拆分大图并生成点阵数据----------------------
            int currSendHeight; //当前要发送的一个块的高度
            int tempImageWidth; //当前临时图片宽度
            int tempImageHeight; //当前临时图片高度
            int currLineByte; //当前一行需要的byte[]数
            int maxSendHeight; //当前一个块最高打几行
            int currPrintBlocks = 0;
            for (int imageIndex = 0; imageIndex < imgList.size(); imageIndex++) {
                Bitmap image = imgList.get(imageIndex);
                ixvodorPrinterManager.getInstance().saveDebugImage(image, "label_" + (imageIndex+1));
                tempImageWidth = image.getWidth() > printMaxWidth ? printMaxWidth : image.getWidth();
                tempImageHeight = image.getHeight() > printMaxHeight ? printMaxHeight : image.getHeight();
                // Each row packs eight dots per byte, rounded up: 203 dots are 25 full bytes plus
                // 3 dots, so 26 bytes.
                currLineByte = tempImageWidth / 8; //当前一行需要的byte[]数
                if (tempImageWidth % 8 > 0) {
                    currLineByte++;
                }
                // Chunks are held to 61440 bytes. At 26 bytes per row that is 2363 rows, so a
                // 5000-row image goes out in 3 chunks, the last one 5000 - 2 × 2363 = 274 rows. A
                // row wider than 61440 bytes gives zero here, the next division throws, and the
                // outer catch returns null.
                maxSendHeight = 61440 / currLineByte;//当前一个块打几行
                currPrintBlocks = tempImageHeight / maxSendHeight;
                if (tempImageHeight % maxSendHeight > 0) {
                    currPrintBlocks++;
                }
                for (int currSendNum = 0; currSendNum < currPrintBlocks; currSendNum++) {
                    currSendHeight = maxSendHeight;
                    if (currSendNum == currPrintBlocks - 1) {//最后一个块发送最后的剩余高度
                        currSendHeight = tempImageHeight - currSendNum * maxSendHeight;
                    }
                    //从大图中切割出当前块：起始高度为currSendNum * maxSendHeight，宽度为tempImageWidth，高度为currSendHeight
                    Bitmap tempImage = Bitmap.createBitmap(image, 0, currSendNum * maxSendHeight, tempImageWidth, currSendHeight);
                    //----------------------------------处理切割出的图片至点数组
                    int blockLeft = 0;
                    // Each chunk records the label row it starts at. Its left is 0 because every
                    // chunk covers the full width.
                    int blockTop = currSendNum * maxSendHeight;
                    byte[] tempByte = new byte[currLineByte * currSendHeight];
                    int[] pixels = new int[tempImageWidth * currSendHeight];
                    // The pixel stride equals the chunk width, so pixels[i * width + k] is row i,
                    // column k.
                    tempImage.getPixels(pixels, 0, tempImageWidth, 0, 0, tempImageWidth, tempImage.getHeight());
                    int tempPixel;
                    int alpha = 255 * 256 * 256 * 256;
                    int red, green, blue;
                    int tmp = 128;
                    int tempInt;
                    String tempIntStr;
                    for (int i = 0; i < currSendHeight; i++) {
                        tempIntStr = "";
                        for (int k = 0; k < tempImageWidth; k++) {
                            if ((i * tempImageWidth + k) > pixels.length){
                                break;
                            }
                            // Alpha is read with an arithmetic shift, so it is negative from 128
                            // up. Shifting it back by 24 restores the same top byte, so the
                            // rebuilt colour keeps its alpha.
                            tempPixel = pixels[i * tempImageWidth + k];
                            //提取透明度信息
                            alpha = (tempPixel & 0xFF000000) >> 24;
                            //获得RGB分量值
                            red = (tempPixel & 0x00FF0000) >> 16;
                            green = (tempPixel & 0x0000FF00) >> 8;
                            blue = (tempPixel & 0x000000FF);
                            //每个分量在128及以上的设为255，否则设为0
                            red = red >= tmp ? 255 : 0;
                            // Each channel is cut at 128. For 0xFF7F8090, red 127 becomes 0 and
                            // green and blue become 255, giving 0xFF00FFFF, which is neither white
                            // nor transparent and so prints.
                            blue = blue >= tmp ? 255 : 0;
                            green = green >= tmp ? 255 : 0;
                            //设置分色后颜色值
                            tempPixel = alpha << 24 | red << 16 | green << 8 | blue;
                            //透明或纯白的像素不打印
                            if (tempPixel == Color.TRANSPARENT || tempPixel == Color.WHITE) {
                                // A dot is blank only when the result is exactly transparent black
                                // or opaque white. Any partly transparent pixel prints, and so
                                // does any opaque pixel with a channel below 128.
                                tempIntStr += "0";
                            } else {
                                tempIntStr += "1";
                            }
                            //前面没有剩余的点数了，后面不足8位的需要补足0
                            if (k == tempImageWidth - 1 && tempIntStr.length() < 8) {
                                // At the end of a row a partial byte is padded with zeros on the
                                // right, so the leftover dots sit in the high bits.
                                int offsetLength = 8 - tempIntStr.length();
                                for (int z = 0; z < offsetLength; z++) {
                                    tempIntStr += "0";
                                }
                            }
                            //给字节数组填充点阵信息
                            if (tempIntStr.length() == 8) {
                                // The leftmost dot becomes the most significant bit of the byte.
                                tempInt = Integer.parseInt(tempIntStr, 2);//二进制字符串转为整数
                                // (k + 8) / 8 * 8 rounds the column up past its own byte, and
                                // dividing back by 8 and subtracting one gives that byte's index
                                // in the row. Column 7 gives 0, column 15 gives 1, and column 202
                                // of a 203-dot row gives 25, the padded last byte. The row offset
                                // is bytes per row times i.
                                int tempK = (k + 8) / 8 * 8;//当前字符串byte在打印图片中的实际位置
                                //当前一个byte在byte数组中的位置
                                int byteArrayNum = (tempK + 1) / 8 - 1 + currLineByte * i;
                                tempByte[byteArrayNum] = (byte) (tempInt & 0xFF);
                                tempIntStr = "";
                            }
                        }
                    }
                    // Each result carries its width in dots, its height in rows, left 0, its
                    // starting row and the packed bytes.
                    ixvodorPrinterByteArrayHelper getBackBlockParam = new ixvodorPrinterByteArrayHelper();
                    getBackBlockParam.setWidth(tempImageWidth);
                    getBackBlockParam.setHeight(currSendHeight);
                    getBackBlockParam.setLeft(blockLeft);
                    getBackBlockParam.setTop(blockTop);
                    getBackBlockParam.setByteArray(tempByte);
                    printGetBack.add(getBackBlockParam);
                    if (tempImage != null && !tempImage.isRecycled()) {
                        tempImage.recycle();
                        tempImage = null;
                    }
                }
                // This image is the composed label bitmap itself, so it is recycled here, and the
                // later check on the label bitmap finds it already recycled.
                if (image != null && !image.isRecycled()) {
                    image.recycle();
                    image = null;
                }
            }
            if (imgList != null) {
                imgList.clear();
                imgList = null;
            }
            //----------------------------------回收标签背景图
            if (labelParam.getBackground() != null && !labelParam.getBackground().isRecycled()) {
                labelParam.getBackground().recycle();
                labelParam.setBackground(null);
            }
            //----------------------------------回收标签大图,避免内存溢出
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
            return printGetBack;
        } catch (Exception ex) {
            // An exception at any step discards the chunks built so far and returns null instead
            // of a partial list.
            System.out.println("生成块点阵内容异常，原因：" + ex.toString());
            return null;
        }
    }

    /**
     * 获取块在标签中的可见区域
     *
     * @param labelRect 标签大小区域
     * @param blockRect 块所在区域
     * @return 两者的交集区域，无交集时为空区域
     */
    private Rect getNewBlockRect(Rect labelRect, Rect blockRect) {
        // The rect starts empty, so both the early return and rectangles that do not meet give an
        // empty result, since setIntersect leaves it unchanged when there is no overlap. For
        // example, label (0,0,400,240) and block (-10,20,90,60) give (0,20,90,60).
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
