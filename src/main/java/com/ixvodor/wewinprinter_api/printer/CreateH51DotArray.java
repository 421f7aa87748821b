/*
 * Renders a label template of text, line, frame and image blocks into a bitmap and packs it into
 * rows of one-bit dots, returned as LZO-compressed chunks. Each block is drawn in template units
 * on a canvas scaled to printer dots, turned by its own angle, cut to the label area, turned by
 * the label direction and drawn onto the label bitmap. The finished label is padded to the head
 * width and cut into chunks of at most 4096 raw bytes. Each pixel is thresholded to one bit, and
 * the bytes are stored with adjacent pairs swapped before compression. Every call overwrites the
 * static verticalScale field and recycles the caller's background bitmap.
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
 * 为H51机型将模板绘制为点阵数据
 */
public class CreateH51DotArray {
    /**
     * Created lazily; volatile so that the double-checked locking in getInstance publishes a fully
     * built object to other threads.
     */
    private static volatile CreateH51DotArray instance = null;
    /**
     * Static and overwritten with the argument at the start of every getDotArrayFromPixelsForH51
     * call, so it holds the last caller's value for all threads. Inside that method the parameter
     * of the same name shadows it.
     */
    public static float verticalScale = 1.4778326F;//H51垂直纵向的放大系数
    /**
     * The first check keeps the usual path free of locking. The second check, inside the lock,
     * stops two racing threads from each creating an instance.
     */
    public static CreateH51DotArray getInstance() {
        if (instance == null) {
            synchronized (CreateH51DotArray.class) {
                if (instance == null) {
                    instance = new CreateH51DotArray();
                }
            }
        }
        return instance;
    }

    /**
     * 解析H51模板数据
     *
     * @param labelParam        模板参数
     * @param mDocLabelWidth    模板宽度
     * @param mDocLabelHeight   模板高度
     * @param mDocLabelDirect   模板方向（0~3），旋转角度为 90 * 方向
     * @param horizontalScale   水平缩放比列
     * @param verticalScale     垂直缩放比列
     * @param printerOneLineBytes 打印机一行最大字节数
     * @param isDdfLabel        是否为DDF材质标签
     * @return 返回打印机需要的格式，异常时返回null
     */
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromPixelsForH51(
            ixvodorPrinterLabelParamHelper labelParam, int mDocLabelWidth,
            int mDocLabelHeight, int mDocLabelDirect,
            float horizontalScale, float verticalScale, int printerOneLineBytes, boolean isDdfLabel) {
        // An exception not caught by the per-block handlers below ends the call with null, so
        // callers must treat null as failure. On success the template background is recycled and
        // cleared from labelParam, so it cannot be reused afterwards.
        try {
            CreateH51DotArray.verticalScale = verticalScale;
            int printerMaxWidth;
            int printerMaxHeight;
            ArrayList<ixvodorPrinterByteArrayHelper> printGetBack = new ArrayList<>();
            ArrayList<Bitmap> imgList = new ArrayList<>();
            // printerOneLineBytes counts bytes per printed row, so 48 bytes gives 384 dots.
            printerMaxWidth = printerOneLineBytes * 8;
            //2.创建和板纸竖向相同尺寸bitmap用来画板纸与横向block
            if (mDocLabelDirect == 1 || mDocLabelDirect == 3) {
                // For directions 1 and 3 the label is turned a quarter turn, so the template width
                // runs along the paper feed and takes the vertical scale. The height becomes the
                // axis across the head: it takes the horizontal scale, is capped to the head width
                // and is rounded up to whole bytes.
                mDocLabelWidth = ixvodorPrinterManager.getInstance().MathFloat(mDocLabelWidth * verticalScale);
                mDocLabelHeight = ixvodorPrinterManager.getInstance().MathFloat(mDocLabelHeight * horizontalScale);
                if (mDocLabelHeight > printerMaxWidth) mDocLabelHeight = printerMaxWidth;
                // Rounds the print-width axis up to whole bytes: 380 becomes 384, and an exact
                // multiple such as 384 stays as it is.
                mDocLabelHeight += (8 - mDocLabelHeight % 8) % 8;//点阵的位数要是8的倍数所以竖向提边宽度也要是8的倍数
                printerMaxHeight = mDocLabelWidth;
            } else {
                // For directions 0 and 2 the template width stays across the head. It is scaled
                // horizontally, capped, and rounded to whole bytes; the height becomes the feed
                // length.
                mDocLabelWidth = ixvodorPrinterManager.getInstance().MathFloat(mDocLabelWidth * horizontalScale);
                mDocLabelHeight = ixvodorPrinterManager.getInstance().MathFloat(mDocLabelHeight * verticalScale);
                // The cap comes before rounding, so when printerMaxWidth is a whole number of
                // bytes the rounding cannot push the width past it: a capped 384 stays 384.
                if (mDocLabelWidth > printerMaxWidth) mDocLabelWidth = printerMaxWidth;
                mDocLabelWidth += (8 - mDocLabelWidth % 8) % 8;//点阵的位数要是8的倍数所以竖向提边宽度也要是8的倍数
                printerMaxHeight = mDocLabelHeight;
            }
            //消除bitmap的锯齿
            PaintFlagsDrawFilter pfdFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            Bitmap labelBitmap;
            //3.若模板背景为空直接白色绘图，不为空时透明绘图
            if (labelParam.getBackground() != null) {
                // A background is stretched to the scaled label size. Without one, the bitmap
                // starts fully transparent and is painted white below.
                labelBitmap = Bitmap.createScaledBitmap(labelParam.getBackground(),
                        mDocLabelWidth, mDocLabelHeight, true);
            } else {
                labelBitmap = Bitmap.createBitmap(mDocLabelWidth, mDocLabelHeight, Bitmap.Config.ARGB_8888);
            }
            Matrix labelMatrix = new Matrix();
            // createBitmap with a rotation matrix returns the rotated bounding box. For directions
            // 1 and 3 the result is mDocLabelHeight wide and mDocLabelWidth tall, which puts the
            // byte-rounded axis along the bitmap width that is later packed into bytes.
            labelMatrix.setRotate(90 * mDocLabelDirect, labelBitmap.getWidth() / 2, labelBitmap.getHeight() / 2);
            labelBitmap = Bitmap.createBitmap(labelBitmap, 0, 0, labelBitmap.getWidth(), labelBitmap.getHeight(), labelMatrix, true);
            Canvas labelCanvas = new Canvas(labelBitmap);
            // drawColor blends source-over, so drawing TRANSPARENT leaves the background pixels as
            // they are.
            if (labelParam.getBackground() == null) {
                labelCanvas.drawColor(Color.WHITE);
            } else {
                labelCanvas.drawColor(Color.TRANSPARENT);
            }
            labelCanvas.setDrawFilter(pfdFilter);
            //4.逐个Block绘图
            for (int i = 0; i < labelParam.getBlockParamList().size(); i++) {//逐个block绘图
                ixvodorPrinterBlockParamHelper blockParam = (ixvodorPrinterBlockParamHelper) labelParam.getBlockParamList().get(i);
                Paint mPaint = blockParam.getPaint();
                // The rotation is brought into 0 to 360: -450 becomes 270.
                float degree = (blockParam.getRotation() % 360 + 360) % 360;
                float Width = blockParam.getWidth();
                float Height = blockParam.getHeight();
                float Left = blockParam.getLeft();
                float Top = blockParam.getTop();
                // For text blocks the width grows to the widest line measured by
                // getPaintMeasureTextSize, so no line is cut off at the right. A null line list
                // skips the block entirely.
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {//文本
                    String[] tempStringList = blockParam.getBlockTextParamList();
                    if (tempStringList == null) continue;
                    for (String s : tempStringList) {
                        Width=Math.max(Width,ixvodorPrinterManager.getPaintMeasureTextSize(s, blockParam.isVerticalText(), mPaint)[0]);
                    }
                }
                int blockWidth = ixvodorPrinterManager.getInstance().MathFloat(Width);
                int blockHeight = ixvodorPrinterManager.getInstance().MathFloat(Height);
                // These unscaled sizes remain the drawing coordinates, because the block canvas is
                // scaled below. Only the bitmap size and the position are in printer dots.
                int blockInitialWidth = blockWidth;
                int blockInitialHeight = blockHeight;
                int blockLeft = ixvodorPrinterManager.getInstance().MathFloat(Left);
                int blockTop = ixvodorPrinterManager.getInstance().MathFloat(Top);
                //按板纸旋转角度调整坐标。
                if (mDocLabelDirect == 1 || mDocLabelDirect == 3) {
                    // A block's position follows the label's axes: on a quarter-turned label,
                    // template x runs along the feed and takes the vertical scale.
                    blockLeft = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * verticalScale);
                    blockTop = ixvodorPrinterManager.getInstance().MathFloat(blockTop * horizontalScale);
                } else {
                    blockLeft = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * horizontalScale);
                    blockTop = ixvodorPrinterManager.getInstance().MathFloat(blockTop * verticalScale);
                }
                // The block size follows the total rotation, label direction plus block angle.
                // Example: direction 1 with a block at 180 gives 270, so the width takes
                // verticalScale. Because degree is a float, only exact quarter turns take this
                // branch.
                if ((mDocLabelDirect * 90 + degree) % 360 == 90 || (mDocLabelDirect * 90 + degree) % 360 == 270) {
                    blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * verticalScale);
                    blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * horizontalScale);
                } else {
                    blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * horizontalScale);
                    blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * verticalScale);
                }
                if (blockWidth>0&&blockHeight>0) {//宽高为0的模块不绘制
                    Bitmap temp_print_bitmap = Bitmap.createBitmap(blockWidth, blockHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(temp_print_bitmap);//将模块的内容画到模块bitmap中，该模块未作任何旋转
                    canvas.drawColor(Color.TRANSPARENT);
                    // Scaling the canvas by the same factors as the bitmap lets all drawing below
                    // use template units. A 100×40 block at scales 2 and 1.5 draws in 100×40 units
                    // on a bitmap of about 200×60 dots.
                    if ((mDocLabelDirect * 90 + degree) % 360 == 90 || (mDocLabelDirect * 90 + degree) % 360 == 270) {
                        canvas.scale(verticalScale, horizontalScale);
                    } else {
                        canvas.scale(horizontalScale, verticalScale);
                    }
                    //消除锯齿
                    if (blockParam.getViewType() != ixvodorPrinterBlockParamHelper.ViewTypeEnum.text)
                        canvas.setDrawFilter(pfdFilter);
                    if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {//文本
                        try {
                            // A continue here skips the rest of the block, including rotation and
                            // compositing.
                            if (blockParam.getBlockTextParamList() == null)
                                continue;
                            mPaint.setAntiAlias(false);
                            mPaint.setDither(false);
                            Paint.FontMetrics fm = mPaint.getFontMetrics();
                            float x_position_for_left = 0;
                            // The row count is the block height divided by the first line's
                            // measured height, rounded, then clamped to between 1 and the number
                            // of lines. Example: 60 high with 20-high lines gives 3, but with only
                            // 2 lines it is capped at 2. Each row is height/rows high, using
                            // integer division.
                            int totalLine = Math.round(blockInitialHeight / ixvodorPrinterManager.getPaintMeasureTextSize(blockParam.getBlockTextParamList()[0], blockParam.isVerticalText(), mPaint)[1]);
                            if (totalLine < 1) {
                                totalLine = 1;
                            }
                            if (totalLine > blockParam.getBlockTextParamList().length) {
                                totalLine = blockParam.getBlockTextParamList().length;
                            }
                            Rect targetRect = new Rect(0, 0, blockInitialWidth, blockInitialHeight / totalLine);
                            // This centres the glyphs vertically in a row, since ascent is
                            // negative. Example: a row of 30 with ascent -22 and descent 6 gives
                            // 15 + 8 = 23.
                            float baseline = (targetRect.height() / 2) - ((fm.ascent + fm.descent) / 2);
                            float x_position = 0;
                            float y_position = 0;
                            // Lines past totalLine are not drawn, and y_position moves down one
                            // row for each drawn line.
                            for (int lineIndex = 0; lineIndex < totalLine; lineIndex++) {
                                String tempText = blockParam.getBlockTextParamList()[lineIndex];
                                float drawX = 0;
                                float drawY = 0;
                                if (tempText == null) continue;
                                if (blockParam.isVerticalText()) {//竖向文本单字母绘制。
                                    x_position_for_left = 0;//竖向画字的左边距
                                    //非左对齐时按左对齐绘制，并计算偏移量
                                    Paint.Align tempTextAlign = blockParam.getPaintTextAlign();
                                    // Vertical text is always drawn left-aligned and then shifted
                                    // by drawX. Centred text shifts by half the spare width and
                                    // right-aligned text by all of it. The paint's alignment is
                                    // restored after the line.
                                    if(tempTextAlign!=Paint.Align.LEFT){
                                        mPaint.setTextAlign(Paint.Align.LEFT);
                                        if(tempTextAlign==Paint.Align.CENTER){
                                            drawX=(blockInitialWidth - ixvodorPrinterManager.getPaintMeasureTextSize(tempText,blockParam.isVerticalText(),mPaint)[0])/2;
                                        }else{
                                            drawX=blockInitialWidth - ixvodorPrinterManager.getPaintMeasureTextSize(tempText,blockParam.isVerticalText(),mPaint)[0];
                                        }
                                    }
                                    // The canvas is turned -90 about the row origin and shifted
                                    // back by one row height. Each character is then drawn alone,
                                    // with its own baseline from its measured size, and advances
                                    // by that size so the characters stack along the column. save
                                    // and restore keep this transform from reaching the next line.
                                    canvas.save();
                                    canvas.rotate(-90, x_position_for_left, y_position);//若有多个字符，要对每个字符绘图进行不同的处理
                                    canvas.translate(-targetRect.height(), drawX);
                                    float letterWidth=0;
                                    for(int j=0;j<tempText.length();j++){
                                        char letter = tempText.charAt(j);
                                        float[] fontSize = ixvodorPrinterManager.getPaintMeasureFontSize(letter, blockParam.isVerticalText(), mPaint);
                                        baseline = (fontSize[0] / 2) - ((fm.ascent + fm.descent) / 2);
                                        String str = String.valueOf(letter);//内容
                                        canvas.drawText(str, x_position_for_left, y_position + letterWidth + baseline, mPaint);
                                        letterWidth += fontSize[0];
                                    }
                                    canvas.restore();
                                    mPaint.setTextAlign(tempTextAlign);
                                } else {//横向用字符串绘制
                                    // For skewed text, right and centred positions are pulled back
                                    // by the lean over one row height, in full or by half. The
                                    // lean is row height × tan(|skew|): a row of 30 with skew 0.25
                                    // gives about 7.7 units.
                                    float mTextSkewX = 0.0f;//斜体字。含模板旋转而来。
                                    if (mPaint.getTextSkewX() != 0.0f) {
                                        mTextSkewX = (float) targetRect.height() * (float) Math.tan(Math.abs(mPaint.getTextSkewX()));
                                    }
                                    // drawX is read through the paint's own alignment: with RIGHT
                                    // it is the right end of the text, at the block width, and
                                    // with CENTER it is the middle.
                                    switch (blockParam.getPaintTextAlign()){
                                        case LEFT:
                                            drawX = x_position;
                                            break;
                                        case RIGHT:
                                            drawX = x_position + blockInitialWidth - mTextSkewX;
                                            break;
                                        case CENTER:
                                            drawX = x_position + blockInitialWidth/2 - mTextSkewX / 2;
                                            break;
                                    }
                                    drawY=y_position + baseline;
                                    canvas.drawText(tempText, drawX, drawY, mPaint);
                                }
                                y_position += targetRect.height();
                            }
                        } catch (Exception e) {
                            System.out.println("重写文本至图片异常，原因：" + e.toString());
                        }
                    }
                    // Any view type whose enum name ends in "line" is handled here. rectangle_line
                    // gets an open four-sided frame, and every other such type gets a single
                    // horizontal stroke.
                    if (blockParam.getViewType().toString().endsWith("line")) {//绘制线、线框
                        try {
                            Paint tempPaint = new Paint();
                            tempPaint.setStrokeWidth(blockParam.getLineWidth());
                            tempPaint.setAntiAlias(true);
                            tempPaint.setStyle(Paint.Style.STROKE);
                            // Offsetting by half the stroke keeps the stroke inside the block.
                            // With line width 2 the offset is 1, so a 100×40 frame runs through
                            // (0,1), (99,1), (99,39) and (1,39), then back up to (1,1).
                            float mLinePaintOffset = blockParam.getLineWidth() / 2.0f;
                            float point_1_x = 0;
                            float point_1_y = 0 + mLinePaintOffset;
                            Path mPath = new Path();
                            if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line) {
                                int point_x = ixvodorPrinterManager.getInstance().MathFloat(0 + Width - mLinePaintOffset);
                                int point_y = ixvodorPrinterManager.getInstance().MathFloat(point_1_y + Height - 2 * mLinePaintOffset);
                                mPath.moveTo(point_1_x, point_1_y);
                                mPath.lineTo(point_x, point_1_y);
                                mPath.lineTo(point_x, point_y);
                                mPath.lineTo(point_1_x + mLinePaintOffset, point_y);
                                mPath.lineTo(point_1_x + mLinePaintOffset, point_1_y);
                            } else {
                                // The single line runs across the unscaled block width, half a
                                // stroke below the top edge.
                                mPath.moveTo(point_1_x, point_1_y);
                                mPath.lineTo(point_1_x + blockInitialWidth, point_1_y);
                            }
                            canvas.drawPath(mPath, tempPaint);
                        } catch (Exception e) {
                            System.out.println("重绘线、线框至图片异常，原因：" + e.toString());
                        }
                    }
                    if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image) {// 绘制图像
                        Paint imgPaint = new Paint();
                        imgPaint.setStrokeWidth(1);
                        imgPaint.setAntiAlias(true);
                        imgPaint.setStyle(Paint.Style.FILL);
                        Bitmap show_Img=null;
                        if(blockParam.getBitmap() == null)
                            continue;
                        // The image is drawn from a mutable copy, so the block's own bitmap is not
                        // changed. The finally clause recycles the copy whether or not drawing
                        // succeeds. A null source or a null copy skips the block.
                        show_Img = blockParam.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                        if(show_Img == null)continue;
                        boolean drawImageSuccess = true;
                        try {
                            Matrix matrix = new Matrix();
                            // The image is shrunk by imageScaleMultiple and centred. Example: a
                            // block 200 wide with a 300-wide image at multiple 2 draws 150 wide,
                            // shifted right by 25.
                            matrix.postScale(1f/blockParam.getImageScaleMultiple(),1f/blockParam.getImageScaleMultiple());

                            float bitmapMoveX=(blockInitialWidth - (show_Img.getWidth()/blockParam.getImageScaleMultiple())) / 2;
                            float bitmapMoveY=(blockInitialHeight - (show_Img.getHeight()/blockParam.getImageScaleMultiple())) / 2;
                            matrix.postTranslate(bitmapMoveX,bitmapMoveY);

                            canvas.drawBitmap(show_Img, matrix, imgPaint);
                            matrix.postTranslate(-bitmapMoveX,-bitmapMoveY);
                        } catch (Exception e) {
                            System.out.println("重写图像至图片异常，原因：" + e.toString());
                            drawImageSuccess = false;
                        } finally {
                            if (show_Img != null && !show_Img.isRecycled()) {
                                show_Img.recycle();
                            }
                            show_Img = null;
                        }
                        // A failed image draw skips compositing for this block.
                        if (!drawImageSuccess) continue;
                    }
                    //将每个模块作旋转，在以新的宽度和高度建立bitmap,将原bitmap画在其上
                    Matrix m1 = new Matrix();
                    // Turning the block by its own angle yields the rotated bounding box. A
                    // quarter turn swaps width and height, and other angles enlarge the box to fit
                    // the corners.
                    m1.setRotate(degree, temp_print_bitmap.getWidth() / 2, temp_print_bitmap.getHeight() / 2);
                    temp_print_bitmap = Bitmap.createBitmap(temp_print_bitmap, 0, 0, temp_print_bitmap.getWidth(),
                            temp_print_bitmap.getHeight(), m1, true);
                    //核算此block在板纸上的可见部分，只保留与板纸相交的区域
                    Rect newBlockRect = getNewBlockRect(new Rect(0, 0, mDocLabelWidth, mDocLabelHeight), new Rect(blockLeft, blockTop, blockLeft + temp_print_bitmap.getWidth(), blockTop + temp_print_bitmap.getHeight()));
                    if (newBlockRect.isEmpty()) {//若都是0那么整个文字块儿就不打印了。
                        if (!temp_print_bitmap.isRecycled()) {
                            temp_print_bitmap.recycle();
                        }
                        temp_print_bitmap = null;
                    } else {
                        // newRect.left - blockLeft is how far the block starts before the label
                        // edge, and it is zero when the block starts inside. In the example above,
                        // the crop begins at column 10.
                        Bitmap print_bitmap = Bitmap.createBitmap(temp_print_bitmap, newBlockRect.left - blockLeft,
                                newBlockRect.top - blockTop, newBlockRect.width(), newBlockRect.height(), null, true);
                        if (temp_print_bitmap != null && !temp_print_bitmap.isRecycled()) {
                            temp_print_bitmap.recycle();
                            temp_print_bitmap = null;
                        }
                        Matrix m2 = new Matrix();
                        // The visible part is turned by the label direction so it matches the
                        // label bitmap already rotated at the top.
                        m2.setRotate(90 * mDocLabelDirect, print_bitmap.getWidth() / 2, print_bitmap.getHeight() / 2);
                        print_bitmap = Bitmap.createBitmap(print_bitmap, 0, 0,
                                print_bitmap.getWidth(), print_bitmap.getHeight(), m2, true);
                        // These are the crop corners after rotating a W×H label, with the crop w×h
                        // at clamped (L,T). Direction 0 keeps (L,T), 1 gives (H−T−h, L), 2 gives
                        // (W−L−w, H−T−h) and 3 gives (T, W−L−w). Negative positions clamp to 0
                        // because the intersection also starts there.
                        int[] xy1 = new int[2];// 0度
                        xy1[0] = blockLeft < 0 ? 0 : blockLeft;
                        xy1[1] = blockTop < 0 ? 0 : blockTop;
                        int[] xy2 = new int[2];// 90度
                        xy2[0] = blockTop < 0 ? 0 : blockTop;
                        xy2[1] = mDocLabelWidth - (blockLeft < 0 ? 0 : blockLeft) - newBlockRect.width();
                        int[] xy3 = new int[2];// 180度
                        xy3[0] = mDocLabelWidth - (blockLeft < 0 ? 0 : blockLeft) - newBlockRect.width();
                        xy3[1] = mDocLabelHeight - (blockTop < 0 ? 0 : blockTop) - newBlockRect.height();
                        int[] xy4 = new int[2];// 270度
                        xy4[0] = mDocLabelHeight - (blockTop < 0 ? 0 : blockTop) - newBlockRect.height();
                        xy4[1] = blockLeft < 0 ? 0 : blockLeft;
                        Point point = new Point(0, 0);
                        // The switch picks the array for each direction, and default covers 0 and
                        // any other value. Example for direction 1: label 300×384 with a 100×40
                        // crop at (20,50) gives a 40×100 crop drawn at (294,20).
                        switch (mDocLabelDirect) {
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
                        //DDF标签整体左移16个点（按水平缩放）
                        point.x -= isDdfLabel ? ixvodorPrinterManager.getInstance().MathFloat(16 * horizontalScale) : 0;
                        // The DDF shift and the clamps keep the draw position non-negative: a
                        // block shifted past the left edge is pinned to column 0.
                        if (point.x < 0) {
                            point.x = 0;
                        }
                        if (point.y < 0) {
                            point.y = 0;
                        }
                        labelCanvas.drawBitmap(print_bitmap, point.x, point.y, null);
                        ixvodorPrinterManager.getInstance().saveDebugImage(print_bitmap, "block_" + (i + 1));
                        if (print_bitmap != null && !print_bitmap.isRecycled()) {
                            print_bitmap.recycle();
                            print_bitmap = null;
                        }
                    }
                }
            }
            //更正宽度至8的倍数处理后，若小于打印机定义的总宽度，需要在新bitmap使用左侧留白处理
            Bitmap printLabelBitmap = Bitmap.createBitmap(printerMaxWidth, labelBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas printCanvas = new Canvas(printLabelBitmap);
            printCanvas.drawColor(Color.TRANSPARENT);
            printCanvas.setDrawFilter(pfdFilter);
            printCanvas.drawBitmap(labelBitmap, 0, 0, null);
            if (labelBitmap != null && !labelBitmap.isRecycled()) {
                labelBitmap.recycle();
                labelBitmap = null;
            }
            // Only this one bitmap is added, so the chunk loop below runs once.
            imgList.add(printLabelBitmap);

            int maxSendWidth = 0;//每字节的像素数
            int currLineByte = 0;//每行的打印字节数
            int maxSendHeight = 0;//每块的最大行数
            int currPrintBlocks = 0;//划分的块数
            for (int imageIndex = 0; imageIndex < imgList.size(); imageIndex++) {
                Bitmap temp_bit = imgList.get(imageIndex);
                ixvodorPrinterManager.getInstance().saveDebugImage(temp_bit, "label_" + (imageIndex + 1));
                int tempImageWidth, tempImageHeight;
                // The image is clipped to the head width and to the feed length computed at the
                // top.
                if (temp_bit.getWidth() > printerMaxWidth) {
                    tempImageWidth = printerMaxWidth;
                } else {
                    tempImageWidth = temp_bit.getWidth();
                }
                if (temp_bit.getHeight() > printerMaxHeight) {
                    tempImageHeight = printerMaxHeight;
                } else {
                    tempImageHeight = temp_bit.getHeight();
                }
                maxSendWidth = 8;
                currLineByte = tempImageWidth / maxSendWidth;
                if (tempImageWidth % maxSendWidth > 0)
                    currLineByte++;
                // Each chunk holds 4096 / bytes-per-row rows, so its raw size stays at or under
                // 4096 bytes. Example: 384 dots gives 48 bytes and 85 rows (4080 bytes), and a
                // height of 500 gives 6 chunks with 75 rows in the last.
                maxSendHeight = 4096 / (currLineByte);
                currPrintBlocks = tempImageHeight / maxSendHeight;
                if (tempImageHeight % maxSendHeight > 0)
                    currPrintBlocks++;
                for (int currSendNum = 0; currSendNum < currPrintBlocks; currSendNum++) { // 分块打
                    int currSendHeight = maxSendHeight;
                    if (currSendNum == currPrintBlocks - 1)//末块高度为剩余行数
                        currSendHeight = tempImageHeight - currSendNum * maxSendHeight;// 不足一页
                    Bitmap tempImage = Bitmap.createBitmap(temp_bit, 0,
                            currSendNum * maxSendHeight, tempImageWidth,
                            currSendHeight);
                    int blockLeft = 0;
                    int blockTop = (currSendNum * maxSendHeight);
                    byte[] tempByte = new byte[currLineByte * currSendHeight];
                    int[] pixels = new int[tempImageWidth * currSendHeight];
                    tempImage.getPixels(pixels, 0, tempImageWidth, 0, 0,tempImageWidth, tempImage.getHeight());
                    int alpha = 0xFF << 24;
                    int threshold = 128;
                    for (int i = 0; i < currSendHeight; i++) {
                        StringBuilder tempIntStr = new StringBuilder();
                        for (int j = 0; j < tempImageWidth; j++) {
                            if (i * tempImageWidth + j > pixels.length)
                                break;
                            int tempPixel = pixels[i * tempImageWidth + j];
                            // The arithmetic shift sign-extends, so opaque alpha becomes -1.
                            // Shifting it back below restores the same top byte for any alpha
                            // value.
                            alpha = (tempPixel & 0xFF000000) >> 24;
                            // 获取RGB分量值通过按位与上一个十六进制的值，转换成二进制如：11010101010..
                            int red = ((tempPixel & 0x00FF0000) >> 16);
                            int green = ((tempPixel & 0x0000FF00) >> 8);
                            int blue = (tempPixel & 0x000000FF);
                            // Each channel is forced to 0x00 or 0xFF at the midpoint of 128.
                            if (red >= threshold) {// 白色
                                red = 0xFF;
                            } else {
                                red = 0x00;
                            }
                            if (blue >= threshold) {// 白色
                                blue = 0xFF;
                            } else {
                                blue = 0x00;
                            }
                            if (green >= threshold) {// 白色
                                green = 0xFF;
                            } else {
                                green = 0x00;
                            }
                            tempPixel = (alpha << 24) | (red << 16) | (green << 8) | blue;
                            // Only fully transparent black (0) and opaque white (-1) give a 0 bit.
                            // Opaque 0xFFC8C8C8 becomes -1 and gives 0, while 0xFF7F7F7F becomes
                            // 0xFF000000 and gives 1. A partly transparent pixel, or a transparent
                            // one with any channel at 128 or above, gives 1.
                            if (tempPixel == 0 || tempPixel == -1) {// 透明或白色
                                tempIntStr.append("0");
                            } else {
                                tempIntStr.append("1");
                            }
                            if(j==tempImageWidth-1){//当前行循环结束
                                // The last partial byte of a row is padded with 0 bits in its low
                                // positions: a leftover "101" becomes "10100000".
                                if(tempIntStr.length()<8){
                                    int offsetLength=8-tempIntStr.length();
                                    for (int k = 0; k < offsetLength; k++) {
                                        tempIntStr.append("0");
                                    }
                                }
                            }
                            if (tempIntStr.length() == 8) {// 8位变成一个字节
                                int tempInt=Integer.parseInt(tempIntStr.toString(), 2);
                                // A full byte completes at j = 8k+7, which gives alignedIndex 8k+8
                                // and index k within the row. A padded final byte at j=19 of a
                                // 20-wide row also gives index 2. currLineByte*i then adds the row
                                // offset.
                                int alignedIndex=((j+7)/8)*8;
                                int byteArrayNum=((alignedIndex+1)/8-1) + currLineByte*i;
                                tempByte[byteArrayNum] = (byte) (tempInt & 0xff);
                                // Every odd index is swapped with the index before it, so bytes
                                // A,B are stored as B,A. Pairs are counted from the start of the
                                // chunk buffer, not the row, so with an odd number of bytes per
                                // row a pair spans two rows. The last byte of an odd-length buffer
                                // stays in place.
                                if((byteArrayNum+1)%2==0){
                                    //此处为字节的顺序掉转一下。
                                    byte saveByte=(byte)tempByte[byteArrayNum-1];
                                    tempByte[byteArrayNum-1]=tempByte[byteArrayNum];
                                    tempByte[byteArrayNum]=saveByte;
                                }
                                tempIntStr = new StringBuilder();
                            }
                        }
                    }
                    // Each chunk reports the full width, its row count, left 0 and the first row
                    // as top, so chunks stack in order along the feed.
                    ixvodorPrinterByteArrayHelper getBackBlockParam = new ixvodorPrinterByteArrayHelper();
                    getBackBlockParam.setWidth(tempImageWidth);
                    getBackBlockParam.setHeight(currSendHeight);
                    getBackBlockParam.setLeft(blockLeft);
                    getBackBlockParam.setTop(blockTop);
                    // The packed bits are compressed with LZOUtil.lzo1xCompress, and only the
                    // compressed bytes are kept.
                    byte[] compressOut = LZOUtil.lzo1xCompress(tempByte);
                    getBackBlockParam.setByteArray(compressOut);
                    compressOut = null;
                    printGetBack.add(getBackBlockParam);
                    if (tempImage != null && !tempImage.isRecycled()) {
                        tempImage.recycle();
                        tempImage = null;
                    }
                }
                // temp_bit is the same object as printLabelBitmap, so it is recycled here, and the
                // isRecycled check further down prevents recycling it twice.
                if (temp_bit != null && !temp_bit.isRecycled()) {
                    temp_bit.recycle();
                    temp_bit = null;
                }
            }

            if (imgList != null) {
                imgList.clear();
                imgList = null;
            }
            // This recycles the caller's own background bitmap and clears it on labelParam.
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
            return null;
        }
    }

    /**
     * 获取模块与板纸相交的矩形，板纸以外的部分不打印。
     *
     * @param rect_doc   板纸位置
     * @param rect_block 模块位置
     * @return 设置相交的矩形，
     */
    private Rect getNewBlockRect(Rect rect_doc, Rect rect_block) {
        // Starts empty and is returned empty when either input is empty. setIntersect leaves it
        // unchanged when the rectangles do not meet, so no overlap also returns an empty
        // rectangle, which the caller takes as nothing to print.
        Rect newRect = new Rect(0, 0, 0, 0);
        try {
            if (rect_doc.isEmpty()) {
                return newRect;
            }
            if (rect_block.isEmpty()) {
                return newRect;
            }
            //取两个矩形相交的部分
            newRect.setIntersect(rect_doc, rect_block);
        } catch (Exception e) {
            System.out.println("获取块在模板中的区域异常，原因：" + e.getMessage());
        }
        return newRect;
    }

}
