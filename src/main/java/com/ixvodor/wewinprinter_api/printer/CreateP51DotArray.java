/*
 * Renders a label template into packed one-bit dot rows for a printer. The method sizes a canvas
 * from the scaled label and rotates it by the label direction. It draws each block (text, lines,
 * rectangle frames, images) on its own bitmap, rotates it, clips it to the label and places it on
 * that canvas. It then copies the result onto a bitmap exactly one printer line wide and cuts it
 * into bands of at most 4096 raw bytes. Each band is thresholded to bits, byte-pair swapped and
 * LZO-compressed. Each call overwrites the static verticalScale and recycles the template's
 * background, and the class is used through the lazy singleton getInstance.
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
 *根据标签模板生成打印点阵
 */
public class CreateP51DotArray {

    /**
     *
     * @param labelParam                标签模板实例
     * @param labelWidth                原始标签宽度
     * @param labelHeight               原始标签高度
     * @param labelDirect               标签打印方向（画布按 90° × labelDirect 旋转）
     * @param horizontalScale           横向宽度缩放比例
     * @param verticalScale             纵向高度缩放比例
     * @param printerOneLineBytes       打印机一行的最大字节数
     * @param isDdfLabel                是否为DDF标签（块横向左移16点）
     * @return                          标签点阵列表实例，异常时返回null
     */
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromPixelsForP51
    (ixvodorPrinterLabelParamHelper labelParam, int labelWidth, int labelHeight, int labelDirect,
     float horizontalScale, float verticalScale, int printerOneLineBytes, boolean isDdfLabel){
        // Collects one entry per sent band, top band first. The catch returns null instead, so a
        // caller gets either every band or none.
        ArrayList<ixvodorPrinterByteArrayHelper> printGetBack = null;
        try {
            // The field is static, so this value is shared by every caller and holds whatever the
            // most recent call passed in.
            CreateP51DotArray.verticalScale = verticalScale;
            printGetBack = new ArrayList<ixvodorPrinterByteArrayHelper>();
            Bitmap labelBitmap, printLabelBitmap;
            Canvas labelCanvas, printCanvas;
            Matrix labelMatrix;
            ArrayList<Bitmap> imgList = new ArrayList<Bitmap>();
            int i, j, tmp;
            int currPrintBlocks = 0;
            int lineByte = 0;
            // Eight dots per byte. The same value sets both the bit-packing width and the unit
            // that label sizes are padded to.
            int maxSendWidth = 8;
            int maxSendHeight = 0;
            int tempImageWidth = 0, tempImageHeight = 0;
            int currSendNum = 0, currSendHeight = 0;
            // Example: 48 bytes per line gives 384 dots, the widest image that is ever sent.
            int maxWidth = printerOneLineBytes * maxSendWidth;//最大标签宽（像素）
            int maxHeight = 0;//最终打印的标签高度
            int maxLineByte = 4096;//每包最大字节数

            // Directions 1 and 3 turn the label a quarter turn. Width is then scaled by the
            // vertical factor and height by the horizontal one, and the height becomes the
            // cross-feed side that is capped and padded. Example: 100x50 with vertical 1.5 and
            // horizontal 2 gives 150x100.
            if(labelDirect == 1 || labelDirect == 3){
                labelWidth = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * verticalScale);
                labelHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * horizontalScale);
                // The cap is applied before padding. maxWidth is a whole number of bytes, so the
                // padded size never exceeds it.
                if (labelHeight > maxWidth)
                {
                    labelHeight = maxWidth;
                }
                // Keeps the feed length, which is never padded. The banding loop uses it to cap
                // how many rows it sends.
                maxHeight = labelWidth;//实际打印高度
                // Pads the cross-feed size to whole bytes. A size that is already a multiple of 8
                // stays as it is: 200 stays 200, and 203 becomes 208.
                labelHeight += (maxSendWidth - labelHeight % maxSendWidth) % maxSendWidth;
            }
            else{
                // Every direction other than 1 and 3 keeps the axes as they are, so the width is
                // the cross-feed side here.
                labelWidth = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * horizontalScale);
                labelHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * verticalScale);
                if(labelWidth > maxWidth){
                    labelWidth = maxWidth;
                }
                maxHeight = labelHeight;//实际打印高度
                labelWidth += (maxSendWidth - labelWidth % maxSendWidth) % maxSendWidth;
            }
            // Clears no flags and adds anti-aliasing and bitmap filtering to every canvas that
            // uses it.
            PaintFlagsDrawFilter pfdFilter = new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            //生成标签画布
            if(labelParam.getBackground() != null){
                // A background is stretched to the padded size. Without one, a blank ARGB bitmap
                // is made and filled white below.
                labelBitmap = Bitmap.createScaledBitmap(labelParam.getBackground(), labelWidth, labelHeight, true);
            }
            else{
                labelBitmap = Bitmap.createBitmap(labelWidth, labelHeight, Bitmap.Config.ARGB_8888);
            }
            //根据方向来旋转画布
            labelMatrix = new Matrix();
            // Rotating about the centre with createBitmap gives the rotated bounds, so directions
            // 1 and 3 swap the sides. For example, 150x104 becomes 104 wide and 150 tall, which
            // puts the padded cross-feed side along the bitmap width.
            labelMatrix.setRotate(90 * labelDirect, labelBitmap.getWidth() / 2, labelBitmap.getHeight() / 2);
            labelBitmap = Bitmap.createBitmap(labelBitmap, 0, 0, labelBitmap.getWidth(), labelBitmap.getHeight(), labelMatrix, true);

            labelCanvas = new Canvas(labelBitmap);
            // Drawing transparent uses the default source-over mode and leaves the background
            // pixels unchanged. Only a bitmap with no background gets painted white.
            if(labelParam.getBackground() == null){
                labelCanvas.drawColor(Color.WHITE);
            }
            else{
                labelCanvas.drawColor(Color.TRANSPARENT);
            }
            labelCanvas.setDrawFilter(pfdFilter);

            // Each block is handled on its own. A block that fails a check is skipped with
            // continue, and the rest of the label still renders.
            for(i=0; i<labelParam.getBlockParamList().size(); i++){
                ixvodorPrinterBlockParamHelper blockParam = (ixvodorPrinterBlockParamHelper) labelParam.getBlockParamList().get(i);
                Paint mPaint = blockParam.getPaint();
                // Folds any rotation into 0 up to 360. For example, -90 gives 270 and 450 gives
                // 90.
                float degree = (blockParam.getRotation() % 360 + 360) % 360;
                float width = blockParam.getWidth();
                float height = blockParam.getHeight();
                float left = blockParam.getLeft();
                float top = blockParam.getTop();

                if(blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text){
                    //校验文本参数类型
                    String[] tempStringList = blockParam.getBlockTextParamList();
                    if(tempStringList == null){
                        continue;
                    }
                    //计算文本框的实际宽度
                    for(String tempText : tempStringList){
                        // Index 0 of the measurement is used as the width. The box widens to the
                        // longest line and never shrinks below the template width.
                        width = Math.max(width, ixvodorPrinterManager.getPaintMeasureTextSize(tempText, blockParam.isVerticalText(), mPaint)[0]);
                    }
                }
                //生成的块图片宽高（原比例像素，不带缩放）
                int blockWidth = ixvodorPrinterManager.getInstance().MathFloat(width);
                int blockHeight = ixvodorPrinterManager.getInstance().MathFloat(height);
                //按照实际图片的大小重写截取块的宽高初始信息（原比例像素，不带缩放）
                int blockInitialWidth = blockWidth, blockInitialHeight = blockHeight;
                //生成的块需放置的位置（原比例像素，不带缩放）
                int blockLeft = ixvodorPrinterManager.getInstance().MathFloat(left);
                int blockTop = ixvodorPrinterManager.getInstance().MathFloat(top);

                // Positions use the same axis pairing as the label size so that blocks stay
                // aligned with the scaled label.
                if(labelDirect == 1 || labelDirect == 3){
                    blockLeft = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * verticalScale);
                    blockTop = ixvodorPrinterManager.getInstance().MathFloat(blockTop * horizontalScale);
                }
                else{
                    blockLeft = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * horizontalScale);
                    blockTop = ixvodorPrinterManager.getInstance().MathFloat(blockTop * verticalScale);
                }

                // When block rotation plus label direction makes a quarter turn, the factors swap.
                // Example: direction 1 with a 0° block gives 90, so the width takes the vertical
                // factor.
                if((labelDirect * 90 + degree) % 360 == 90 || (labelDirect * 90 + degree) % 360 == 270){
                    //旋转90或者270度，高宽调换
                    blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * verticalScale);
                    blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * horizontalScale);
                }
                else{
                    blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * horizontalScale);
                    blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * verticalScale);
                }

                // Rounding can bring a tiny block to zero. createBitmap does not accept a
                // non-positive size, so such a block is dropped here.
                if(blockWidth <= 0 || blockHeight <= 0){
                    continue;
                }

                //坐标系未旋转状态的打印块为矩形
                Bitmap temp_print_bitmap = Bitmap.createBitmap(blockWidth, blockHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(temp_print_bitmap);
                canvas.drawColor(Color.TRANSPARENT);
                // The same factor pairing as the bitmap size, so content drawn in unscaled units
                // fills the scaled bitmap.
                if((labelDirect * 90 + degree) % 360 == 90 || (labelDirect * 90 + degree) % 360 == 270){
                    canvas.scale(verticalScale, horizontalScale);
                }
                else{
                    canvas.scale(horizontalScale, verticalScale);
                }
                // Text gets no filter, and its paint has anti-aliasing and dithering switched off
                // below, so glyph edges stay hard before the threshold at 128.
                if(blockParam.getViewType() != ixvodorPrinterBlockParamHelper.ViewTypeEnum.text){//文本不使用pfdFilter
                    canvas.setDrawFilter(pfdFilter);
                }

                if(blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text){
                    //重绘文本
                    try{
                        if(blockParam.getBlockTextParamList() == null){
                            continue;
                        }
                        mPaint.setAntiAlias(false);
                        mPaint.setDither(false);
                        Paint.FontMetrics fm = mPaint.getFontMetrics();
                        //限高
                        int totalLine = Math.round(blockInitialHeight / ixvodorPrinterManager.getPaintMeasureTextSize(blockParam.getBlockTextParamList()[0], blockParam.isVerticalText(), mPaint)[1]);
                        if(totalLine < 1){
                            totalLine = 1;
                        }
                        if(totalLine > blockParam.getBlockTextParamList().length){
                            totalLine = blockParam.getBlockTextParamList().length;
                        }
                        // Each line gets a band of equal height. The baseline centres the glyphs
                        // in that band: half the band height minus the mean of ascent (negative)
                        // and descent.
                        Rect targetRect = new Rect(0, 0, blockInitialWidth, blockInitialHeight / totalLine);
                        float baseline = targetRect.height() / 2 - (fm.ascent + fm.descent) / 2F;
                        float contentLeft = 0, contentTop = 0;
                        for(int x = 0; x < totalLine; ++x){
                            float centerOffset = 0;
                            String tempText = blockParam.getBlockTextParamList()[x];
                            if(tempText == null){
                                continue;
                            }
                            if(blockParam.isVerticalText()){
                                //绘制垂直文本
                                Paint.Align tempTextAlign = blockParam.getPaintTextAlign();
                                // The paint is forced to left alignment and centre or right
                                // alignment is rebuilt through centerOffset. The original
                                // alignment is put back after the column is drawn.
                                if(tempTextAlign != Paint.Align.LEFT){
                                    mPaint.setTextAlign(Paint.Align.LEFT);
                                    if(tempTextAlign == Paint.Align.CENTER){
                                        centerOffset = (blockInitialWidth - ixvodorPrinterManager.getPaintMeasureTextSize(tempText, blockParam.isVerticalText(), mPaint)[0]) / 2f;
                                    }
                                    else{
                                        centerOffset = blockInitialWidth - ixvodorPrinterManager.getPaintMeasureTextSize(tempText, blockParam.isVerticalText(), mPaint)[0];
                                    }
                                }

                                canvas.save();
                                //将画布左转90度
                                canvas.rotate(-90, contentLeft, contentTop);
                                canvas.translate(-targetRect.height(), centerOffset);
                                float letterWidth = 0;
                                for (int ii = 0; ii < tempText.length(); ii++) {
                                    char letterChar = tempText.charAt(ii);
                                    float[] fontSize = ixvodorPrinterManager.getPaintMeasureFontSize(letterChar, blockParam.isVerticalText(), mPaint);
                                    // The baseline is recomputed for each character, which centres
                                    // each glyph within its own cell.
                                    baseline = fontSize[0] / 2f - (fm.ascent + fm.descent) / 2f;
                                    String letterStr = String.valueOf(letterChar);
                                    canvas.drawText(letterStr, contentLeft, contentTop + letterWidth + baseline, mPaint);
                                    letterWidth += fontSize[0];
                                }
                                //将画布旋转回来
                                canvas.restore();
                                mPaint.setTextAlign(tempTextAlign);
                            }
                            else{
                                //绘制水平文本
                                float italicOffset = 0;
                                // For skewed text the slant adds band height × tan(|skew|) of
                                // horizontal extent. Centre and right alignment subtract it from
                                // x. Example: band 20 and skew 0.25 give about 5.1.
                                if (mPaint.getTextSkewX() != 0) {
                                    italicOffset = (float) targetRect.height() * (float) Math.tan(Math.abs(mPaint.getTextSkewX()));
                                }
                                Paint.Align tempTextAlign = blockParam.getPaintTextAlign();
                                // With a centre or right paint alignment, drawText treats x as the
                                // centre or the right end, so the block midpoint or full width is
                                // the anchor. Left alignment leaves x at 0.
                                switch (tempTextAlign) {
                                    case CENTER:
                                        contentLeft = blockInitialWidth / 2 - italicOffset / 2f;
                                        break;
                                    case RIGHT:
                                        contentLeft = blockInitialWidth - italicOffset;
                                        break;
                                    default:
                                        break;
                                }
                                canvas.drawText(tempText, contentLeft, contentTop + baseline, mPaint);
                            }
                            // Moves to the next band. A null string hits continue before this
                            // step, so it uses no band and the lines after it move up.
                            contentTop += targetRect.height();
                        }
                    }
                    catch (Exception ex){
                        System.out.println("重写文本至图片异常，原因：" + ex.toString());
                    }
                }

                // Matches every view type whose name ends in "line", which includes
                // rectangle_line.
                if(blockParam.getViewType().toString().endsWith("line")){
                    //重绘线框
                    try{
                        Paint linePaint = new Paint();
                        linePaint.setStrokeWidth(blockParam.getLineWidth());
                        linePaint.setAntiAlias(true);
                        linePaint.setStyle(Paint.Style.STROKE);
                        // A stroke spreads equally on both sides of its path. Moving the path in
                        // by half the width keeps the top edge inside the block. Example: width 4
                        // puts the path at y=2, and the stroke covers 0 to 4.
                        float offsetLength = blockParam.getLineWidth() / 2f;
                        float contentLeft = 0, contentTop = offsetLength;
                        Path mPath = new Path();
                        if(blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line){
                            //绘制矩形线框（注意特性：线宽向外扩张，需要考虑block高度的问题）
                            int point_x = ixvodorPrinterManager.getInstance().MathFloat(contentLeft + width - offsetLength);
                            int point_y = ixvodorPrinterManager.getInstance().MathFloat(contentTop + height - (offsetLength * 2f));
                            mPath.moveTo(contentLeft, contentTop);
                            mPath.lineTo(point_x, contentTop);
                            mPath.lineTo(point_x, point_y);
                            mPath.lineTo(contentLeft + offsetLength, point_y);
                            mPath.lineTo(contentLeft + offsetLength, contentTop);
                        }
                        else{
                            // Any other line type is one horizontal stroke along the top, as wide
                            // as the initial block width.
                            mPath.moveTo(contentLeft, contentTop);
                            mPath.lineTo(contentLeft + blockInitialWidth, contentTop);
                        }
                        canvas.drawPath(mPath, linePaint);
                    }
                    catch (Exception ex){
                        System.out.println("重绘线、线框至图片异常，原因：" + ex.toString());
                    }
                }

                if(blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image){
                    Paint imgPaint = new Paint();
                    imgPaint.setStrokeWidth(1);
                    imgPaint.setAntiAlias(true);
                    imgPaint.setStyle(Paint.Style.FILL);
                    boolean drawImageSuccess = true;
                    if(blockParam.getBitmap() == null){
                        continue;
                    }
                    // Draws from a mutable ARGB copy, so the recycle in finally frees only the
                    // copy and leaves the block's own bitmap usable.
                    Bitmap show_Img = blockParam.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                    if(show_Img == null){
                        continue;
                    }
                    try {
                        Matrix matrix = new Matrix();
                        // Scales the image by 1/multiple and centres it in the block: move =
                        // (block − image/multiple) / 2. Example: block 200, image 300 and multiple
                        // 2 give a move of 25.
                        matrix.postScale(1f / blockParam.getImageScaleMultiple(), 1f / blockParam.getImageScaleMultiple());
                        float bitmapMoveX = (blockInitialWidth - show_Img.getWidth() / blockParam.getImageScaleMultiple()) / 2f;
                        float bitmapMoveY = (blockInitialHeight - show_Img.getHeight() / blockParam.getImageScaleMultiple()) / 2f;
                        matrix.postTranslate(bitmapMoveX, bitmapMoveY);
                        canvas.drawBitmap(show_Img, matrix, imgPaint);
                        matrix.postTranslate(-bitmapMoveX, -bitmapMoveY);
                    }
                    catch (Exception ex){
                        System.out.println("重写图像至图片异常，原因：" + ex.toString());
                        drawImageSuccess = false;
                    }
                    finally {
                        if (!show_Img.isRecycled()) {
                            show_Img.recycle();
                        }
                        show_Img = null;
                    }
                    if(!drawImageSuccess){
                        continue;
                    }
                }

                //对打印块进行角度旋转
                Matrix m1 = new Matrix();
                // Rotating about the centre gives a bitmap sized to the rotated bounds. For
                // example, 100x40 turned 90° becomes 40x100.
                m1.setRotate(degree, temp_print_bitmap.getWidth() / 2, temp_print_bitmap.getHeight() / 2);
                temp_print_bitmap = Bitmap.createBitmap(temp_print_bitmap, 0, 0, temp_print_bitmap.getWidth(), temp_print_bitmap.getHeight(), m1, true);

                // The label rectangle is the padded size before rotation. A block wholly outside
                // it gives an empty intersection and is dropped.
                Rect newBlockRect = getNewBlockRect(new Rect(0, 0, labelWidth, labelHeight), new Rect(blockLeft, blockTop, blockLeft + temp_print_bitmap.getWidth(), blockTop + temp_print_bitmap.getHeight()));
                if(newBlockRect.isEmpty()){
                    if (!temp_print_bitmap.isRecycled()) {
                        temp_print_bitmap.recycle();
                    }
                    temp_print_bitmap = null;
                }
                else {
                    // Crop offsets are relative to the block's own origin. For example, blockLeft
                    // −20 makes the crop start 20 pixels in, which removes the part that was off
                    // the label.
                    Bitmap print_bitmap = Bitmap.createBitmap(temp_print_bitmap,
                            newBlockRect.left - blockLeft,
                            newBlockRect.top - blockTop,
                            newBlockRect.width(),
                            newBlockRect.height(), null, true);
                    if (temp_print_bitmap != null && !temp_print_bitmap.isRecycled()) {
                        temp_print_bitmap.recycle();
                        temp_print_bitmap = null;
                    }

                    //对打印块进行方向旋转
                    Matrix m2 = new Matrix();
                    // Turns the clipped block by the label direction so it lines up with the
                    // rotated label canvas.
                    m2.setRotate(90 * labelDirect, print_bitmap.getWidth() / 2, print_bitmap.getHeight() / 2);
                    print_bitmap = Bitmap.createBitmap(print_bitmap, 0, 0, print_bitmap.getWidth(), print_bitmap.getHeight(), m2, true);

                    // One origin per direction maps the clipped position into the rotated canvas.
                    // Negative coordinates count as 0 because the clipped part starts at the edge.
                    // Example for direction 2: labelWidth 200, left 30 and clipped width 50 give x
                    // = 200 − 30 − 50 = 120.
                    int[] xy1 = {blockLeft < 0 ? 0 : blockLeft, blockTop < 0 ? 0 : blockTop};
                    int[] xy2 = {blockTop < 0 ? 0 : blockTop, labelWidth - (blockLeft < 0 ? 0 : blockLeft) - newBlockRect.width()};
                    int[] xy3 = {labelWidth - (blockLeft < 0 ? 0 : blockLeft) - newBlockRect.width(), labelHeight - (blockTop < 0 ? 0 : blockTop) - newBlockRect.height()};
                    int[] xy4 = {labelHeight - (blockTop < 0 ? 0 : blockTop) - newBlockRect.height(), blockLeft < 0 ? 0 : blockLeft};
                    Point point = new Point(0, 0);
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
                    if(isDdfLabel){
                        // Example: a horizontal factor of 1.5 moves the block 24 dots left.
                        point.x -= ixvodorPrinterManager.getInstance().MathFloat(16f * horizontalScale);
                    }
                    // Clamped so the block never starts outside the canvas. A shift or mapping
                    // that goes negative pins the block to the edge.
                    if (point.x < 0) {
                        point.x = 0;
                    }
                    if (point.y < 0) {
                        point.y = 0;
                    }
                    //对标签纸进行合并块标签
                    labelCanvas.drawBitmap(print_bitmap, point.x, point.y, null);

                    // Runs before the recycle, because a recycled bitmap can no longer be read.
                    ixvodorPrinterManager.getInstance().saveDebugImage(print_bitmap, "block_" + (i + 1));
                    if (!print_bitmap.isRecycled()) {
                        print_bitmap.recycle();
                        print_bitmap = null;
                    }
                }
            }

            //合并块后的标签图片
            printLabelBitmap = Bitmap.createBitmap(maxWidth, labelBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            printCanvas = new Canvas(printLabelBitmap);
            printCanvas.drawColor(Color.TRANSPARENT);
            printCanvas.setDrawFilter(pfdFilter);
            printCanvas.drawBitmap(labelBitmap, 0, 0, null);
            if(labelBitmap != null && !labelBitmap.isRecycled()){
                labelBitmap.recycle();
                labelBitmap = null;
            }
            // Only one image is added here, and the loop below handles any number of images in
            // order.
            imgList.add(printLabelBitmap);

            //将标签进行字节
            for (i = 0; i < imgList.size(); i++) {
                Bitmap image = imgList.get(i);
                ixvodorPrinterManager.getInstance().saveDebugImage(image, "label_" + (i + 1));
                tempImageWidth = image.getWidth() > maxWidth ? maxWidth : image.getWidth();
                // The height is capped at the unpadded feed length, so no padding rows are sent
                // along the feed.
                tempImageHeight = image.getHeight() > maxHeight ? maxHeight : image.getHeight();

                // Rounds up to whole bytes. Example: 384 dots give 48 bytes, 4096 / 48 gives 85
                // rows per band, and 300 rows need 4 bands.
                lineByte = tempImageWidth / maxSendWidth;//把一行的点数分成8个点1个字节，lineByte为一行的字节数
                if (tempImageWidth % maxSendWidth > 0) {
                    lineByte++;
                }
                // A zero printerOneLineBytes makes lineByte 0, so this division throws and the
                // outer catch returns null.
                maxSendHeight = maxLineByte / lineByte;//算出每一包发送的行数
                currPrintBlocks = tempImageHeight / maxSendHeight;//一共需要分多少包发送
                if (tempImageHeight % maxSendHeight > 0) {
                    currPrintBlocks++;
                }

                for (currSendNum = 0; currSendNum < currPrintBlocks; currSendNum++) {
                    currSendHeight = maxSendHeight;
                    //最后一包
                    if (currSendNum == currPrintBlocks - 1) {
                        // The last band takes the remainder: 300 − 3 × 85 = 45 rows.
                        currSendHeight = tempImageHeight - currSendNum * maxSendHeight;
                    }

                    Bitmap tempImage = Bitmap.createBitmap(image, 0, currSendNum * maxSendHeight, tempImageWidth, currSendHeight);//对即将需要发送的图片源进行分包处理
                    // Bands always start at column 0, and their top is the band index times the
                    // full band height.
                    int blockLeft = 0, blockTop = currSendNum * maxSendHeight;
                    byte[] tempByte = new byte[lineByte * currSendHeight];

                    int[] pixels = new int[tempImageWidth * currSendHeight];
                    tempImage.getPixels(pixels, 0, tempImageWidth, 0, 0, tempImageWidth, tempImage.getHeight());//获得即将需要发送的图片源的像素点数组

                    int p_A = 0xff000000, p_R, p_G, p_B;//alpha参数
                    int v; //临时值
                    String tempIntStr;

                    int tempPixel;
                    tmp = 128;//灰度对比参数值
                    for (int k = 0; k < currSendHeight; k++) {
                        tempIntStr = "";
                        for (j = 0; j < tempImageWidth; j++) {
                            v = k * tempImageWidth + j;
                            if (v > pixels.length) {
                                break;
                            }
                            tempPixel = pixels[v];

                            // The shift is arithmetic, so opaque alpha becomes −1. Shifting it
                            // back left by 24 restores 0xFF in the top byte.
                            p_A = (tempPixel & 0xff000000) >> 24;
                            p_R = (tempPixel & 0xff0000) >> 16;
                            p_G = (tempPixel & 0xff00) >> 8;
                            p_B = (tempPixel & 0xff);

                            //黑白处理
                            p_R = p_R >= tmp ? 255 : 0;
                            p_B = p_B >= tmp ? 255 : 0;
                            p_G = p_G >= tmp ? 255 : 0;

                            tempPixel = p_A << 24 | p_R << 16 | p_G << 8 | p_B;

                            if (tempPixel != 0 && tempPixel != 0xFFFFFFFF) {
                                tempIntStr += "1";
                            } else {
                                tempIntStr += "0";
                            }

                            // At the row's end a partial byte is padded with zero low bits. For
                            // example, five leftover bits 10110 become 10110000.
                            if (j == tempImageWidth - 1 && tempIntStr.length() < 8) {
                                int offsetLength = 8 - tempIntStr.length();
                                for(int z = 0; z < offsetLength; z++){
                                    tempIntStr += "0";
                                }
                            }
                            if (tempIntStr.length() == 8) {
                                // Parsed base-2 with the first pixel of the group as the most
                                // significant bit.
                                int tempInt = Integer.parseInt(tempIntStr, 2);
                                // This works out to j/8 within the row plus the row's offset. For
                                // example, j=7 gives byte 0, j=15 gives byte 1, and a padded end
                                // at j=12 gives byte 1.
                                int tempK = (j + 7) / 8 * 8;//向上取整
                                v = (tempK + 1) / 8 - 1 + lineByte * k;//算出一边点阵的byte位置
                                tempByte[v] = (byte) (tempInt & 0xff);
                                //每两个字节交换顺序
                                if ((v + 1) % 2 == 0) {
                                    byte saveByte = tempByte[v - 1];
                                    tempByte[v - 1] = tempByte[v];
                                    tempByte[v] = saveByte;
                                }
                                tempIntStr = "";
                            }
                        }
                    }

                    ixvodorPrinterByteArrayHelper getBackBlockParam = new ixvodorPrinterByteArrayHelper();
                    getBackBlockParam.setWidth(tempImageWidth);
                    getBackBlockParam.setHeight(currSendHeight);
                    getBackBlockParam.setLeft(blockLeft);
                    getBackBlockParam.setTop(blockTop);

                    //压缩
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

            if(imgList != null){
                imgList.clear();
                imgList = null;
            }
            // The template's background is freed and cleared. A later call with the same
            // labelParam therefore draws on a white canvas.
            if(labelParam.getBackground() != null && !labelParam.getBackground().isRecycled()){
                labelParam.getBackground().recycle();
                labelParam.setBackground(null);
            }
            if(printLabelBitmap != null && !printLabelBitmap.isRecycled()){
                printLabelBitmap.recycle();
                printLabelBitmap = null;
            }
        } catch (Exception ex) {
            System.out.println("生成块点阵内容异常，原因：" + ex.toString());
            return null;
        }
        return printGetBack;
    }

    /**
     * Returns the overlap of block and label. Empty input, no overlap or an exception all give an
     * empty rectangle, because setIntersect leaves it unchanged when there is no overlap. Example:
     * label 0–200 and block 190–250 give 190–200.
     */
    private Rect getNewBlockRect(Rect labelRect, Rect blockRect){
        Rect newRect = new Rect(0, 0, 0, 0);
        try{
            if(labelRect.isEmpty() || blockRect.isEmpty()){
                return newRect;
            }
            newRect.setIntersect(labelRect, blockRect);
        }
        catch (Exception ex){
            System.out.println("获取块在模板中的区域异常，原因：" + ex.getMessage());
        }
        return newRect;
    }

    /**********************************单例*******************************************/
    private volatile static CreateP51DotArray instance = null;
    /**
     * Double-checked lazy creation. The volatile field makes a fully built instance visible to
     * other threads after the locked check.
     */
    public static CreateP51DotArray getInstance() {
        if (instance == null) {
            synchronized (CreateP51DotArray.class) {
                if (instance == null) {
                    instance = new CreateP51DotArray();
                }
            }
        }
        return instance;
    }

    /**
     * Starts at a fixed default and is overwritten by each getDotArrayFromPixelsForP51 call. Being
     * static, it holds one value shared by every instance and thread.
     */
    public static float verticalScale = 1.4778326F;
}
