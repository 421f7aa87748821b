/*
 * Renders a label description into packed one-bit print data. One call draws each block (text,
 * lines or frames, images) onto its own bitmap at the label's scale, turns it by the block's angle
 * and by the label direction, and pastes the clipped result onto a single label bitmap, which may
 * sit over a scaled background. That bitmap is copied into a canvas as wide as the print head. It
 * is then thresholded to one bit per dot, split into row bands of at most 2048 bytes, byte-pair
 * swapped and LZO1X compressed. Shared state is the static verticalScale and the lazily created
 * singleton, and the call recycles the label's background bitmap.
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
 * P31标签图像生成
 * <p>
 * 先将标签内容绘制为图片，再计算出一行需要几个字节，按每块最多2048字节分块生成点阵，
 * 每块点阵使用LZO1X压缩。
 */
public class CreateP31DotArray {

    /**
     * Holds this value until the first call to getDotArrayFromPixelsForP31, and after that the
     * vertical scale argument of the latest call.
     */
    public static float verticalScale = 1.4187192118226601f;

    /**
     * volatile so that a thread reading a non-null reference in getInstance also sees a fully
     * constructed object, which the double-checked locking relies on.
     */
    private volatile static CreateP31DotArray instance = null;

    /**
     * Returns the one shared instance, created lazily. The outer null test skips the lock once the
     * instance exists, and the inner test under the class lock stops two threads that both saw
     * null from each building one.
     */
    public static CreateP31DotArray getInstance() {
        if (instance == null) {
            synchronized (CreateP31DotArray.class) {
                //再次检查实例是否存在
                if (instance == null) {
                    //同步块，线程安全的创建实例
                    instance = new CreateP31DotArray();
                }
            }
        }
        return instance;
    }

    /**
     * 打印二进制点阵模式(分块)
     *
     * @param labelParam     标签参数
     * @param templateW      标签宽度
     * @param templateH      标签高度
     * @param direction      0:竖放、1:旋转90°、2:旋转180°、3:旋转270°
     * @param horizontalScale 水平缩放比例
     * @param verticalScale  垂直缩放比例
     * @param printerWidth   打印机一行的字节数
     * @return 压缩后的点阵分块，异常时为null
     */
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromPixelsForP31(ixvodorPrinterLabelParamHelper labelParam, int templateW, int templateH,
                                                                              int direction, float horizontalScale, float verticalScale, int printerWidth) {
        // Any exception in the body is printed and the method returns null instead of a partial
        // list. This covers failed bitmap allocation and the division by zero when a print row
        // needs more than 2048 bytes or none at all.
        try {
            // This is a static field, so every caller sees the vertical scale of the most recent
            // call, and concurrent calls overwrite each other.
            CreateP31DotArray.verticalScale = verticalScale;
            // Receives one entry per compressed row band, in top-to-bottom order.
            ArrayList<ixvodorPrinterByteArrayHelper> printGetBack = new ArrayList<>();//打印分块
            ArrayList<Bitmap> imgList = new ArrayList<>();//图片分块
            // Print head width in dots; printerWidth counts bytes, so 48 bytes give 384 dots.
            int pWidth = printerWidth * 8;
            int pHeight;

            //横向标签的宽高缩放比例需对调
            if (direction == 1 || direction == 3) {
                //新的标签宽度经过垂直dpi的缩放
                templateW = ixvodorPrinterManager.getInstance().MathFloat(templateW * verticalScale);
                //新的标签高度经过水平dpi的缩放
                templateH = ixvodorPrinterManager.getInstance().MathFloat(templateH * horizontalScale);
                // For sideways labels the label's height becomes the printed width after the 90°
                // turn, so that side is clamped to the head width; e.g. 500 with a 384-dot head
                // becomes 384.
                if (templateH > pWidth)
                    templateH = pWidth;
                // The printed length of a sideways label is its scaled width, since that side runs
                // along the feed after rotation.
                pHeight = templateW;

                // Rounds up to a multiple of 8 so every printed row fills whole bytes; 381 becomes
                // 384.
                templateH = (templateH + 7) / 8 * 8;
            } else {
                //新的标签宽度经过水平DPI的缩放
                templateW = ixvodorPrinterManager.getInstance().MathFloat(templateW * horizontalScale);
                //新的标签高度经过垂直DPI的缩放
                templateH = ixvodorPrinterManager.getInstance().MathFloat(templateH * verticalScale);

                // Upright and upside-down labels keep their width across the head, so the width is
                // clamped to the head and then rounded up to whole bytes; e.g. 300 becomes 304.
                if (templateW > pWidth)
                    templateW = pWidth;
                templateW = (templateW + 7) / 8 * 8;
                // pHeight later caps how many rows are turned into dots.
                pHeight = templateH;
            }
            //关闭抗锯齿及位图过滤
            PaintFlagsDrawFilter pfdFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG |
                    Paint.FILTER_BITMAP_FLAG);
            //整个标签template的Bitmap
            Bitmap labelBitmap;
            //新建标签draw
            if (labelParam.getBackground() != null)
                labelBitmap = Bitmap.createScaledBitmap(labelParam.getBackground(), templateW, templateH, true);
            else
                labelBitmap = Bitmap.createBitmap(templateW, templateH, Bitmap.Config.ARGB_8888);

            // The base bitmap is built in upright label coordinates and then turned by the label
            // direction. Bitmap.createBitmap with a matrix sizes its result to the rotated bounds,
            // so for direction 1 or 3 width and height swap and the head-width side ends up
            // horizontal.
            Matrix labelMatrix = new Matrix();
            labelMatrix.setRotate(90 * direction, labelBitmap.getWidth() / 2, labelBitmap.getHeight() / 2);//按标签方向旋转
            labelBitmap = Bitmap.createBitmap(labelBitmap, 0, 0, labelBitmap.getWidth(), labelBitmap.getHeight(), labelMatrix, true);//旋转

            // With no background the whole label is filled white, which the threshold later reads
            // as no dot. Drawing TRANSPARENT in the default source-over mode leaves an existing
            // background untouched.
            Canvas labelCanvas = new Canvas(labelBitmap);
            if (labelParam.getBackground() == null) {
                labelCanvas.drawColor(Color.WHITE);
            } else
                labelCanvas.drawColor(Color.TRANSPARENT);
            // Blocks are pasted with anti-aliasing and bitmap filtering switched off, so pasted
            // edges are not smoothed into grey pixels before the one-bit threshold.
            labelCanvas.setDrawFilter(pfdFilter);
            for (int i = 0; i < labelParam.getBlockParamList().size(); i++) {
                ixvodorPrinterBlockParamHelper blockParam = labelParam.getBlockParamList().get(i);
                // The block's own Paint is used for measuring and drawing text, and the text
                // branch changes its anti-alias and dither settings on that same object. The
                // rotation read next is normalised into 0 to 360, so -90 becomes 270.
                Paint mPaint = blockParam.getPaint();

                //块旋转角度
                float degree = (blockParam.getRotation() % 360 + 360) % 360;
                //块宽高
                float width = blockParam.getWidth();
                float height = blockParam.getHeight();
                //块左上角位置
                float left = blockParam.getLeft();
                float top = blockParam.getTop();

                //更新文本块宽展开后的块宽
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    // Text blocks are widened to their longest line, using the first value of each
                    // line's measurement, so the block bitmap is not narrower than that line. A
                    // text block with no string list is skipped entirely.
                    String[] tempStringList = blockParam.getBlockTextParamList();
                    if (tempStringList == null)
                        continue;
                    for (String tempText : tempStringList) {
                        width = Math.max(width, ixvodorPrinterManager.getPaintMeasureTextSize(tempText, blockParam.isVerticalText(), mPaint)[0]);
                    }
                }
                //整数化块信息
                int blockWidth = ixvodorPrinterManager.getInstance().MathFloat(width);
                int blockHeight = ixvodorPrinterManager.getInstance().MathFloat(height);
                //块原始宽高
                int blockInitialWidth = blockWidth;
                int blockInitialHeight = blockHeight;
                //块左上角位置
                int blockLeft = ixvodorPrinterManager.getInstance().MathFloat(left);
                int blockTop = ixvodorPrinterManager.getInstance().MathFloat(top);
                //块坐标位置需要经过缩放
                if (direction != 1 && direction != 3) {
                    // Positions are scaled along the label's own axes. For sideways labels the
                    // label's x runs along the feed, so x takes the vertical scale and y the
                    // horizontal one.
                    blockLeft = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * horizontalScale);
                    blockTop = ixvodorPrinterManager.getInstance().MathFloat(blockTop * verticalScale);
                } else {
                    blockLeft = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * verticalScale);
                    blockTop = ixvodorPrinterManager.getInstance().MathFloat(blockTop * horizontalScale);
                }

                //块宽高需要经过缩放
                // 判断旋转后的角度（相对于画布而言）
                if ((direction * 90 + degree) % 360 != 90 && (direction * 90 + degree) % 360 != 270) {
                    // The block's final angle on the print canvas decides which scale goes to
                    // which side. At 90 or 270 its width will lie along the printer's vertical, so
                    // width takes verticalScale; e.g. direction 1 with degree 0 gives 90 and the
                    // scales swap. Any other angle, including 45, keeps the upright pairing.
                    blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * horizontalScale);
                    blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * verticalScale);
                } else {
                    blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * verticalScale);
                    blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * horizontalScale);
                }

                // A block that scales to zero in either dimension is not drawn at all.
                if (blockWidth > 0 && blockHeight > 0) {
                    //新建块临时bitmap
                    Bitmap temp_print_bitmap = Bitmap.createBitmap(blockWidth, blockHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(temp_print_bitmap);
                    canvas.drawColor(Color.TRANSPARENT);//填充颜色为透明色
                    //需判断旋转后的角度（相对于画布而言）
                    if ((direction * 90 + degree) % 360 != 90 && (direction * 90 + degree) % 360 != 270) {
                        // The canvas scale matches the bitmap's scaled size, so the drawing code
                        // below uses unscaled block units and still fills the bitmap.
                        canvas.scale(horizontalScale, verticalScale);//按指定dpi缩放画布宽高
                    } else {
                        canvas.scale(verticalScale, horizontalScale);//按指定dpi缩放画布宽高(后期旋转还会再变回来)
                    }

                    // Only non-text blocks get the filter; text is kept aliased through its Paint
                    // instead.
                    if (blockParam.getViewType() != ixvodorPrinterBlockParamHelper.ViewTypeEnum.text)
                        canvas.setDrawFilter(pfdFilter);
                    /*
                     * ——————————————————————————————————————————————————此处需要处理每个块的元素绘制
                     */
                    //绘制部分文字
                    if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                        try {
                            // A continue here, like the ones in the image branch, skips pasting
                            // this block onto the label.
                            if (blockParam.getBlockTextParamList() == null)
                                continue;
                            // Aliasing and dithering are switched off so glyph edges stay solid
                            // rather than grey.
                            mPaint.setAntiAlias(false);
                            mPaint.setDither(false);
                            Rect targetRect;
                            Paint.FontMetrics fm = mPaint.getFontMetrics();
                            //行数为块高除行高的商
                            int totalLine = Math.round(blockInitialHeight / ixvodorPrinterManager.getPaintMeasureTextSize(blockParam.getBlockTextParamList()[0], blockParam.isVerticalText(), mPaint)[1]);
                            if (totalLine < 1)
                                totalLine = 1;
                            if (totalLine > blockParam.getBlockTextParamList().length)
                                totalLine = blockParam.getBlockTextParamList().length;
                            // Each line gets an equal row of blockInitialHeight / totalLine in
                            // integer division, so 61 over 3 gives rows of 20.
                            targetRect = new Rect(0, 0, blockInitialWidth, blockInitialHeight / totalLine);
                            // Centres text in its row: ascent is negative, so subtracting half of
                            // ascent plus descent from half the row puts the glyph's middle on the
                            // row's middle.
                            float baseline = targetRect.height() / 2 - (fm.ascent + fm.descent) / 2;
                            float contentLeft = 0;
                            float contentTop = 0;

                            // contentTop advances by one row per line, even for null lines, so
                            // later lines keep their slots.
                            for (int x = 0; x < totalLine; x++) {
                                String tempText = blockParam.getBlockTextParamList()[x];
                                if (tempText == null)
                                    continue;
                                //竖向文字
                                if (blockParam.isVerticalText()) {
                                    float dy = 0;
                                    //若是对齐居中或者是后对齐，首先要在原画布作出修改(首次修改位置并未旋转后的结果)
                                    Paint.Align tempTextAlign = blockParam.getPaintTextAlign();
                                    // Vertical text is drawn left-aligned and the alignment is
                                    // applied by hand as dy: half the spare width for CENTER, all
                                    // of it otherwise. E.g. a block width of 100 and a measured 60
                                    // give 20 or 40.
                                    if (tempTextAlign != Paint.Align.LEFT) {
                                        mPaint.setTextAlign(Paint.Align.LEFT);
                                        if (tempTextAlign == Paint.Align.CENTER) {
                                            dy = (blockInitialWidth -
                                                    ixvodorPrinterManager.getPaintMeasureTextSize(tempText, blockParam.isVerticalText(), mPaint)[0]) / 2;
                                        } else {
                                            dy = blockInitialWidth - ixvodorPrinterManager.getPaintMeasureTextSize(tempText, blockParam.isVerticalText(), mPaint)[0];
                                        }
                                    }
                                    // The save and restore pair confines the -90° turn and the
                                    // shift by the row height to the current line.
                                    canvas.save();
                                    canvas.rotate(-90, contentLeft, contentTop);//以(contentLeft, contentTop)为中心逆时针旋转90°
                                    canvas.translate(-targetRect.height(), dy);//将画布逆时针旋转90°后平移(-targetRect.height(),dy),画布原点(0,0)将在较低处；
                                    float letterWidth = 0;
                                    for (int ii = 0; ii < tempText.length(); ii++) {
                                        char letterChar = tempText.charAt(ii);
                                        float[] fontSize = ixvodorPrinterManager.getPaintMeasureFontSize(letterChar, blockParam.isVerticalText(), mPaint);
                                        // Each character is centred in its own advance using the
                                        // first value of its measurement. letterWidth adds those
                                        // values, so the next character starts right after it.
                                        baseline = fontSize[0] / 2 - (fm.ascent + fm.descent) / 2;
                                        String letterStr = String.valueOf(letterChar);
                                        //逐字绘制竖向文字
                                        canvas.drawText(letterStr, contentLeft, contentTop + letterWidth + baseline, mPaint);
                                        letterWidth += fontSize[0];
                                    }
                                    canvas.restore();//恢复画布原始状态
                                    // Restores the block's alignment, which was switched to LEFT
                                    // for this vertical line.
                                    mPaint.setTextAlign(tempTextAlign);//设回原对齐方式
                                } else {
                                    //横向文字
                                    float italicOffset = 0;
                                    if (mPaint.getTextSkewX() != 0) {
                                        // For skewed text, the slant over one row is the row
                                        // height times tan of the absolute skew. E.g. a row of 20
                                        // and a skew of -0.25 give about 5.1, taken in full off a
                                        // right anchor and by half off a centre anchor.
                                        italicOffset = (float) targetRect.height() * (float) Math.tan(Math.abs(mPaint.getTextSkewX()));
                                    }
                                    // contentLeft is the x anchor handed to drawText and read
                                    // under the Paint's alignment. LEFT and any other value keep
                                    // whatever anchor it already has.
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
                                    canvas.drawText(tempText, contentLeft, contentTop + baseline, mPaint);
                                }
                                contentTop += targetRect.height();
                            }
                        } catch (Exception ex) {
                            // A text drawing failure is only printed; the partly drawn block is
                            // still rotated and pasted.
                            System.out.println("重写文本至图片异常，原因：" + ex.toString());
                        }
                    }
                    //绘制线、线框
                    if (blockParam.getViewType().toString().endsWith("line")) {
                        try {
                            Paint linePaint = new Paint();
                            linePaint.setStrokeWidth(blockParam.getLineWidth());
                            linePaint.setAntiAlias(true);//设置抗锯齿
                            linePaint.setStyle(Paint.Style.STROKE);//设置为空心
                            // A stroke is centred on its path, so insetting by half the stroke
                            // width keeps its full thickness inside the block edge.
                            float offsetLength = blockParam.getLineWidth() / 2;
                            float contentLeft = 0;
                            float contentTop = offsetLength;

                            Path mPath = new Path();
                            // Frame corners for lineWidth 4, width 100 and height 50 trace as
                            // (0,2), (98,2), (98,48), (2,48) and back to (2,2). They use the
                            // unrounded width and height in the scaled canvas's units.
                            if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line) {
                                //用折线来画矩形框
                                int point_x = ixvodorPrinterManager.getInstance().MathFloat(contentLeft + width - offsetLength);
                                int point_y = ixvodorPrinterManager.getInstance().MathFloat(contentTop + height - offsetLength * 2);
                                mPath.moveTo(contentLeft, contentTop);//起始坐标
                                mPath.lineTo(point_x, contentTop);//第2个坐标
                                mPath.lineTo(point_x, point_y);//第3个坐标
                                mPath.lineTo(contentLeft + offsetLength, point_y);//第4个坐标
                                mPath.lineTo(contentLeft + offsetLength, contentTop);//回到起始边
                            } else {
                                //画一条水平线
                                mPath.moveTo(contentLeft, contentTop);//起始坐标
                                // The horizontal line spans the block's unscaled width, half a
                                // stroke below the top.
                                mPath.lineTo((contentLeft + blockInitialWidth), contentTop);//第2个坐标
                            }
                            canvas.drawPath(mPath, linePaint);//绘制路径
                        } catch (Exception ex) {
                            // As with text, a failure here is only printed and the block is still
                            // pasted.
                            System.out.println("重绘线、线框至图片异常，原因：" + ex.toString());
                        }
                    }
                    //绘制图片
                    if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image) {
                        Paint imgPaint = new Paint();
                        imgPaint.setStrokeWidth(1);
                        imgPaint.setAntiAlias(true);//设置抗锯齿图片
                        imgPaint.setStyle(Paint.Style.FILL);

                        if (blockParam.getBitmap() == null)
                            continue;
                        // The block's image is drawn from an ARGB_8888 copy, and the copy is
                        // recycled in the finally block after drawing.
                        Bitmap show_Img = blockParam.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                        if (show_Img == null)
                            continue;
                        boolean drawImageSuccess = true;
                        try {
                            //重绘图像
                            Matrix matrix = new Matrix();//Matrix来控制缩放和平移
                            // The image is shrunk by the image scale multiple and centred in the
                            // block. E.g. a 300×150 image with multiple 2 in a 200×100 block
                            // becomes 150×75 at offset (25, 12.5).
                            matrix.postScale(1f / blockParam.getImageScaleMultiple(), 1f / blockParam.getImageScaleMultiple());
                            float bitmapMoveX = (blockInitialWidth - (show_Img.getWidth() / blockParam.getImageScaleMultiple())) / 2;
                            float bitmapMoveY = (blockInitialHeight - (show_Img.getHeight() / blockParam.getImageScaleMultiple())) / 2;
                            matrix.postTranslate(bitmapMoveX, bitmapMoveY);//图像在块内居中
                            canvas.drawBitmap(show_Img, matrix, imgPaint);
                            matrix.postTranslate(-bitmapMoveX, -bitmapMoveY);//恢复坐标原点
                        } catch (Exception ex) {
                            System.out.println("重写图像至图片异常，原因：" + ex.toString());
                            drawImageSuccess = false;
                        } finally {
                            if (!show_Img.isRecycled()) {
                                show_Img.recycle();
                            }
                            show_Img = null;
                        }
                        // A failed image draw skips the block instead of pasting it.
                        if (!drawImageSuccess)
                            continue;
                    }
                    /*
                     * ——————————————————————————————————————————————————此处需要处理完每个块的元素绘制
                     */
                    //以块中心旋转块自身角度
                    Matrix m1 = new Matrix();
                    // For non-right angles, rotating about the centre with createBitmap grows the
                    // bitmap to the rotated bounds. The block is then placed by its unrotated
                    // top-left at that new size.
                    m1.setRotate(degree, temp_print_bitmap.getWidth() / 2, temp_print_bitmap.getHeight() / 2);
                    temp_print_bitmap = Bitmap.createBitmap(temp_print_bitmap
                            , 0, 0, temp_print_bitmap.getWidth()
                            , temp_print_bitmap.getHeight(), m1, true);//旋转

                    //计算旋转后的块在标签矩形框内的相交区域
                    Rect newBlockRect = getNewBlockRect(new Rect(0, 0, templateW, templateH),//标签矩形框范围
                            new Rect(blockLeft, blockTop
                                    , blockLeft + temp_print_bitmap.getWidth()
                                    , blockTop + temp_print_bitmap.getHeight()));
                    //新的矩形框为空，这个块绘制不在标签上
                    if (newBlockRect.isEmpty()) {
                        // A block lying fully outside the label is dropped without drawing.
                        if (!temp_print_bitmap.isRecycled()) {
                            temp_print_bitmap.recycle();
                        }
                        temp_print_bitmap = null;
                    } else {
                        //有交集则截取相交区域的图像
                        Bitmap print_bitmap = Bitmap.createBitmap(temp_print_bitmap
                                , newBlockRect.left - blockLeft
                                , newBlockRect.top - blockTop
                                , newBlockRect.width()
                                , newBlockRect.height()
                                , null, true);
                        // The crop above starts at the block's offset into the label: a block at
                        // left -10 is cropped from x 10. Its paste position below clamps negative
                        // coordinates to 0 to match.
                        if (temp_print_bitmap != null && !temp_print_bitmap.isRecycled()) {
                            temp_print_bitmap.recycle();
                            temp_print_bitmap = null;
                        }

                        // Each cropped block is turned by the same direction as the label bitmap
                        // so the two line up.
                        Matrix m2 = new Matrix();
                        m2.setRotate(90 * direction, print_bitmap.getWidth() / 2,
                                print_bitmap.getHeight() / 2);//旋转方向根据模板方向
                        print_bitmap = Bitmap.createBitmap(print_bitmap, 0, 0
                                , print_bitmap.getWidth()
                                , print_bitmap.getHeight(), m2, true);//旋转

                        //按标签方向计算块在画布中的左上角坐标
                        int[] xy1 = new int[]{
                                blockLeft < 0 ? 0 : blockLeft, blockTop < 0 ? 0 : blockTop
                        };
                        // These candidates map the block's top-left in the upright W×H label to
                        // the rotated bitmap, for a block of size w×h. At 90° a point (x, y) lands
                        // at (H - y - h, x), at 180° at (W - x - w, H - y - h), and at 270° at (y,
                        // W - x - w).
                        int[] xy2 = new int[]{
                                blockTop < 0 ? 0 : blockTop, templateW - (blockLeft < 0 ? 0 : blockLeft) - newBlockRect.width()
                        };
                        int[] xy3 = new int[]{
                                templateW - (blockLeft < 0 ? 0 : blockLeft) - newBlockRect.width(), templateH - (blockTop < 0 ? 0 : blockTop) - newBlockRect.height()
                        };
                        int[] xy4 = new int[]{
                                templateH - (blockTop < 0 ? 0 : blockTop) - newBlockRect.height(), blockLeft < 0 ? 0 : blockLeft
                        };

                        Point point = new Point(0, 0);
                        switch (direction) {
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
                        //零宽的时候可能出现负数
                        if (point.x < 0)
                            point.x = 0;
                        if (point.y < 0)
                            point.y = 0;

                        labelCanvas.drawBitmap(print_bitmap, point.x, point.y, null);
                        // Each pasted block is passed to the manager's debug image call under a
                        // 1-based name such as block_1.
                        ixvodorPrinterManager.getInstance().saveDebugImage(print_bitmap, "block_" + (i + 1));
                        if (!print_bitmap.isRecycled()) {
                            print_bitmap.recycle();
                            print_bitmap = null;
                        }
                    }
                }
            }
            //--for循环块列表结束
            //打印机单个标签最大幅宽
            int finalPrintWidth = pWidth;
            //实际打印高度上限
            int finalPrintHeight = pHeight;
            // The print bitmap is always the full head width, so a narrower label leaves
            // transparent columns on the right that become 0 bits. Its height is the rotated
            // label's height.
            Bitmap printLabelBitmap = Bitmap.createBitmap(finalPrintWidth, labelBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas printCanvas = new Canvas(printLabelBitmap);
            printCanvas.drawColor(Color.TRANSPARENT);
            printCanvas.setDrawFilter(pfdFilter);
            // Once copied, the label bitmap is recycled and only printLabelBitmap holds the
            // pixels.
            printCanvas.drawBitmap(labelBitmap, 0, 0, null);
            if (labelBitmap != null && !labelBitmap.isRecycled()) {
                labelBitmap.recycle();
                labelBitmap = null;
            }
            // imgList only ever holds this one bitmap, so the chunking loop below runs once.
            imgList.add(printLabelBitmap);

            //分块处理打印
            for (int ii = 0; ii < imgList.size(); ii++) {
                Bitmap image = imgList.get(ii);
                //缓存旋转标签(调试需要)
                ixvodorPrinterManager.getInstance().saveDebugImage(image, "label_" + (ii + 1));

                //标签实际打印宽度受打印机的标签最大幅宽限制
                int tempImageWidth = image.getWidth() > finalPrintWidth ? finalPrintWidth : image.getWidth();
                // Rows past pHeight are not converted. The width cap always yields pWidth here,
                // because the bitmap above is exactly that wide.
                int tempImageHeight = image.getHeight() > finalPrintHeight ? finalPrintHeight : image.getHeight();
                //每8个点为一个字节
                int maxSendWidth = 8;
                //图片一行需要几个字节
                int currLineByte = tempImageWidth / maxSendWidth;
                // Bytes per row round up, so 384 dots need 48 bytes and 380 dots need 48 as well.
                if (tempImageWidth % maxSendWidth > 0) {
                    currLineByte += 1;
                }
                //指令一块打印的最大字节数
                int maxInputLength = 2048;
                //根据图片一行所需字节，计算单次打印高度
                int maxSendHeight = maxInputLength / currLineByte;
                //图像总共需要打印多少次。
                int currPrintBlocks = tempImageHeight / maxSendHeight;
                //打印需要多分一次，必须补充一次
                if (tempImageHeight % maxSendHeight > 0) {
                    // Band height is 2048 divided by the bytes per row, with one extra band for
                    // any remainder. E.g. 48 bytes per row give bands of 42 rows, so 100 rows
                    // become bands of 42, 42 and 16.
                    currPrintBlocks += 1;
                }
                int currSendNum = 0;
                int printStartX = 0;
                int printStartY = 0;
                // Each chunk becomes one ixvodorPrinterByteArrayHelper in top-to-bottom order. Its
                // top is the row offset within the label.
                while (currSendNum < currPrintBlocks) {
                    int currSendHeight = maxSendHeight;
                    //最后一块计算得出新的打印高度。
                    if (currSendNum == currPrintBlocks - 1) {
                        // Only the last band can be shorter; its height is what remains after the
                        // full bands.
                        currSendHeight = tempImageHeight - currSendNum * maxSendHeight;
                    }
                    Bitmap tempImage = Bitmap.createBitmap(image, 0, currSendNum * maxSendHeight, tempImageWidth, currSendHeight);
                    int blockLeft = printStartX;
                    // Left is always 0, and top is the band's first row in the label, e.g. 84 for
                    // the third band of 42 rows.
                    int blockTop = printStartY + currSendNum * maxSendHeight;
                    //计算新的块打印字节数组
                    byte[] tempByte = new byte[currLineByte * currSendHeight];

                    // Pixels of the band are read row by row, with a stride equal to the band
                    // width.
                    int[] pixels = new int[tempImageWidth * currSendHeight];
                    // 得到像素array
                    tempImage.getPixels(pixels, 0, tempImageWidth, 0, 0, tempImageWidth, tempImage.getHeight());

                    int alpha = 0xFF << 24;
                    StringBuilder tempIntStr = null;
                    // Each colour channel is forced to 0 or 255 at this threshold before the dot
                    // test.
                    int tmp = 128;
                    for (int i = 0; i < currSendHeight; i++) {
                        tempIntStr = new StringBuilder();
                        //得到单行像素点判断得到打印点
                        for (int k = 0; k < tempImageWidth; k++) {
                            int pixelsIndex = i * tempImageWidth + k;
                            if (pixelsIndex > pixels.length)
                                break;
                            int tempPixel = pixels[pixelsIndex];
                            // The right shift sign-extends alpha when it is 128 or more, but
                            // shifting it back left by 24 below discards those extra bits and
                            // restores the alpha byte unchanged.
                            alpha = ((tempPixel & 0xFF000000) >> 24);
                            int red = ((tempPixel & 0x00FF0000) >> 16);
                            int green = ((tempPixel & 0x0000FF00) >> 8);
                            int blue = (tempPixel & 0x000000FF);
                            if (red >= tmp)
                                red = 0x00FF;
                            else
                                red = 0x0000;
                            if (blue >= tmp)
                                blue = 0x00FF;
                            else
                                blue = 0x0000;
                            if (green >= tmp)
                                green = 0x00FF;
                            else
                                green = 0x0000;
                            tempPixel = alpha << 24 | red << 16 | green << 8 | blue;
                            // A pixel prints only when, after thresholding, it is neither all-zero
                            // transparent nor opaque white. E.g. opaque 0x808080 becomes white and
                            // stays blank, 0x7F7F7F becomes black and prints, and half-transparent
                            // white prints.
                            if (tempPixel != Color.TRANSPARENT && tempPixel != Color.WHITE)
                                tempIntStr.append("1");
                            else
                                tempIntStr.append("0");
                            if (k == tempImageWidth - 1) {
                                // The last byte of each row is padded with trailing 0 bits, so a
                                // 380-dot row ends with 4 blank bits.
                                if (tempIntStr.length() < 8) {
                                    //每行的末尾不足8位时填充0
                                    int offsetLength = 8 - tempIntStr.length();
                                    for (int z = 0; z < offsetLength; z++) {
                                        tempIntStr.append("0");
                                    }
                                }
                            }
                            // Eight collected bits form one byte, with the first pixel as the most
                            // significant bit.
                            if (tempIntStr.length() == 8) {
                                int tempInt = Integer.parseInt(tempIntStr.toString(), 2);
                                //k向上取整到8的倍数
                                int tempK = (k + 7) / 8 * 8;
                                //得到这8个打印点在数组对应的字节
                                int byteArrayNum = ((tempK + 1) / 8 - 1) + currLineByte * i;
                                // The slot is (k rounded up to a multiple of 8, plus 1) / 8 - 1,
                                // plus the row offset. k of 7 gives 0, k of 15 gives 1, and a
                                // padded end at k 379 gives 47.
                                tempByte[byteArrayNum] = (byte) (tempInt & 0xff);

                                //从0开始，22、24、26、28这样的偶数需要与23、25、27、29数交换。
                                if ((byteArrayNum + 1) % 2 == 0) {//0 1|2 3|4 5 这样两两交换
                                    // Each time a byte lands on an odd index it is swapped with
                                    // the byte before it, so pairs are stored as 1,0,3,2 and so
                                    // on. The index counts across the whole band, so with an odd
                                    // number of bytes per row a pair spans two rows, and a final
                                    // even index with no partner stays in place.
                                    byte saveByte = tempByte[byteArrayNum - 1];
                                    tempByte[byteArrayNum - 1] = tempByte[byteArrayNum];
                                    tempByte[byteArrayNum] = saveByte;
                                }
                                // A fresh builder collects the next eight bits.
                                tempIntStr = new StringBuilder();
                            }
                        }
                    }
                    // Width is in dots and height in rows; only the compressed bytes are stored,
                    // and their uncompressed size is bytes per row times height.
                    ixvodorPrinterByteArrayHelper getBackBlockParam = new ixvodorPrinterByteArrayHelper();
                    getBackBlockParam.setWidth(tempImageWidth);
                    getBackBlockParam.setHeight(currSendHeight);
                    getBackBlockParam.setLeft(blockLeft);
                    getBackBlockParam.setTop(blockTop);

                    byte[] compressOut = LZOUtil.lzo1xCompress(tempByte);

                    getBackBlockParam.setByteArray(compressOut);
                    compressOut = null;
                    //字节放入队列，打印
                    printGetBack.add(getBackBlockParam);
                    // Each band bitmap is recycled once its bytes are stored.
                    if (tempImage != null && !tempImage.isRecycled()) {
                        tempImage.recycle();
                        tempImage = null;
                    }
                    currSendNum += 1;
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
            // The caller's background bitmap is recycled and cleared, so a label parameter reused
            // for another call renders on white.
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
        }
        return null;
    }


    /**
     * 获取块矩形框与标签矩形框的相交区域
     */
    private Rect getNewBlockRect(Rect labelRect, Rect blockRect) {
        // The result starts empty, and Rect.setIntersect leaves it unchanged when the rectangles
        // do not overlap. So no overlap, an empty input and a caught exception all return an empty
        // rect, which the caller treats as off the label.
        Rect newRect = new Rect(0, 0, 0, 0);
        try {
            if (labelRect.isEmpty() || blockRect.isEmpty())
                return newRect;
            // E.g. label (0,0,384,200) and block (-10,50,90,120) give (0,50,90,120).
            newRect.setIntersect(labelRect, blockRect);
        } catch (Exception ex) {
            System.out.println("获取块在模板中的区域异常，原因：" + ex.getMessage());
        }
        return newRect;
    }
}
