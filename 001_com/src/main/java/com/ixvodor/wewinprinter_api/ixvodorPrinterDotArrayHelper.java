package com.ixvodor.wewinprinter_api;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.zenlavex.common.LZOUtil;

/**
 * Holds no per-call fields; every method works only on its arguments and locals, so the one shared
 * instance can serve repeated calls.
 */
class ixvodorPrinterDotArrayHelper {
    //region 单例获取内容助手类
    private volatile static ixvodorPrinterDotArrayHelper _instance = null;

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private ixvodorPrinterDotArrayHelper() {
    }

    /**
     * Double-checked locking: the unsynchronized first test keeps the common path lock-free, and
     * the volatile field makes sure a thread that sees a non-null reference also sees a fully
     * constructed object.
     */
    public static ixvodorPrinterDotArrayHelper getInstance() {
        if (_instance == null) {
            synchronized (ixvodorPrinterDotArrayHelper.class) {
                // Second test inside the lock stops two threads that both passed the first test
                // from creating two instances.
                if (_instance == null) {
                    _instance = new ixvodorPrinterDotArrayHelper();
                }
            }
        }
        return _instance;
    }
    //endregion 单例获取内容助手类

    //region  通过字库数据生成点阵内容
    /**
     * 通过字库数据生成点阵内容
     */
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromByteByFontArea(ixvodorPrinterLabelParamHelper labelParam, int labelWidth, int labelHeight, int labelDirect, float horizontalScale, float verticalScale, boolean isDdfLabel) {
        // Chooses between two outputs for a label: if every block is text in one of the listed
        // sizes and not in either special font, it returns text bytes with positions; otherwise
        // the whole label is rendered as bitmaps by getDotArrayFromByteByBlock. Any exception from
        // either path, including the nested call, ends in the catch below with a null result.
        try {
            // Set to true by the first block that cannot be sent as plain text; the loop stops at
            // that block because one such block is enough to send the whole label through the
            // bitmap path.
            boolean doCreateDotArrayByte = false;
            for (ixvodorPrinterBlockParamHelper blockParam : labelParam.getBlockParamList()) {
                // Image blocks, and every view type whose enum name ends in "line", can only be
                // produced as pixels, so they force the bitmap path.
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image || blockParam.getViewType().toString().endsWith("line")) {
                    doCreateDotArrayByte = true;
                    break;
                } else if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    // Text whose font path contains either of these two substrings is also
                    // rendered as pixels rather than sent as text.
                    if (blockParam.getPaintFontPath().indexOf("fzxh") >= 0 || blockParam.getPaintFontPath().indexOf("huakangshaonv") >= 0) {
                        doCreateDotArrayByte = true;
                        break;
                    } else {
                        // Text size is compared with exact float literals, so a size only matches
                        // when it was set to exactly one of these values; a size computed by
                        // arithmetic that lands near a value does not match.
                        float currTextSize = blockParam.getPaintTextSize();
                        byte currTextSizeByte = 0x00;
                        if (currTextSize == 21.126F) currTextSizeByte = 0x00;
                        if (currTextSize == 25.3944F) currTextSizeByte = 0x01;
                        if (currTextSize == 29.6268F) currTextSizeByte = 0x02;
                        if (currTextSize == 33.8592F) currTextSizeByte = 0x03;
                        if (currTextSize == 39.5024F) currTextSizeByte = 0x04;
                        if (currTextSize == 42.324F) currTextSizeByte = 0x05;
                        if (currTextSize == 50.7888F) currTextSizeByte = 0x06;
                        if (currTextSize == 62.0752F) currTextSizeByte = 0x07;
                        if (currTextSize == 67.7184F) currTextSizeByte = 0x08;
                        if (currTextSize == 73.3616F) currTextSizeByte = 0x09;
                        if (currTextSize == 101.5776F) currTextSizeByte = 0x0A;
                        if (currTextSize == 118.5072F) currTextSizeByte = 0x0B;
                        if (currTextSize == 135.4368F) currTextSizeByte = 0x0C;
                        if (currTextSize == 203.1552F) currTextSizeByte = 0x0D;
                        // Only the first listed size leaves the byte at 0x00 legitimately, so 0x00
                        // together with a different size means no match. Example: 30F matches none
                        // of the literals, keeps 0x00, differs from 21.126F, and sends the label
                        // to the bitmap path; 21.126F keeps 0x00 but passes.
                        if (currTextSizeByte == 0 && currTextSize != 21.126F) {
                            doCreateDotArrayByte = true;
                            break;
                        }
                    }
                }
            }
            // Text and bitmap output are never mixed in one result: a single bitmap-only block
            // makes every block, text included, go through the block renderer with the same
            // arguments.
            if (doCreateDotArrayByte) {
                return getDotArrayFromByteByBlock(labelParam, labelWidth, labelHeight, labelDirect, horizontalScale, verticalScale, isDdfLabel);
            } else {
                ArrayList<ixvodorPrinterByteArrayHelper> printGetBack = new ArrayList<ixvodorPrinterByteArrayHelper>();
                //模板宽高
                if (labelDirect == 1 || labelDirect == 3) {
                    // For directions 1 and 3 the label is turned a quarter, so its width runs
                    // along the axis scaled by verticalScale and its height along horizontalScale.
                    // Example: labelWidth 100 with verticalScale 1.125 gives 112.5, rounded half
                    // up to 113.
                    labelWidth = Integer.parseInt(MathFloat(labelWidth * verticalScale, 0).toString());
                    labelHeight = Integer.parseInt(MathFloat(labelHeight * horizontalScale, 0).toString());
                } else {
                    labelWidth = Integer.parseInt(MathFloat(labelWidth * horizontalScale, 0).toString());
                    labelHeight = Integer.parseInt(MathFloat(labelHeight * verticalScale, 0).toString());
                }
                for (int i = 0; i < labelParam.getBlockParamList().size(); i++) {
                    ixvodorPrinterBlockParamHelper blockParam = labelParam.getBlockParamList().get(i);
                    //画笔
                    Paint mPaint = blockParam.getPaint();
                    //方块角度
                    float degree = blockParam.getRotation() % 360;
                    //方块宽高
                    float width = blockParam.getWidth() / labelParam.getScaleMultiple();
                    float height = blockParam.getHeight() / labelParam.getScaleMultiple();
                    //方块位置
                    float left = blockParam.getLeft() / labelParam.getScaleMultiple();
                    float top = blockParam.getTop() / labelParam.getScaleMultiple();
                    //矫正方块宽度
                    /**
                     * 如果方块类型为文本类型，获取方块中的每行文本因素进行宽度的超出
                     * 做出调整避免宽度不够
                     */
                    if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                        // A null text list skips the block entirely, so it contributes nothing to
                        // the output.
                        String[] tempStringList = blockParam.getBlockTextParamList();
                        if (tempStringList == null) continue;
                        for (String tempText : tempStringList) {
                            // The stored width is widened to the widest measured line so no line
                            // is cut at the right edge; a narrower line leaves the width
                            // unchanged.
                            float tempWidth = mPaint.measureText(tempText);
                            if (tempWidth > width) width = tempWidth;
                        }
                    }
                    //方块实际宽高、位置
                    int blockWidth = Integer.parseInt(MathFloat(width, 0).toString());
                    int blockHeight = Integer.parseInt(MathFloat(height, 0).toString());
                    // The unscaled height is kept because the line count below divides it by font
                    // metrics that are also unscaled.
                    int blockInitialHeight = blockHeight;
                    int blockLeft = Integer.parseInt(MathFloat(left, 0).toString());
                    int blockTop = Integer.parseInt(MathFloat(top, 0).toString());
                    // Positions follow the same axis swap as the label size, so a quarter-turned
                    // label scales left by verticalScale and top by horizontalScale.
                    if (labelDirect == 1 || labelDirect == 3) {
                        blockLeft = Integer.parseInt(MathFloat(blockLeft * verticalScale, 0).toString());
                        blockTop = Integer.parseInt(MathFloat(blockTop * horizontalScale, 0).toString());
                    } else {
                        blockLeft = Integer.parseInt(MathFloat(blockLeft * horizontalScale, 0).toString());
                        blockTop = Integer.parseInt(MathFloat(blockTop * verticalScale, 0).toString());
                    }
                    // The total turn is the label's quarter turns plus the block's own rotation.
                    // When it ends at 90 or 270 the block's width lies on the vertical axis, so
                    // the two scales swap. Example: direction 1 with rotation 0 gives 90 and
                    // swaps; direction 1 with rotation 90 gives 180 and does not.
                    if ((labelDirect * 90 + degree) % 360 == 90 || (labelDirect * 90 + degree) % 360 == 270) {
                        blockWidth = Integer.parseInt(MathFloat(blockWidth * verticalScale, 0).toString());
                        blockHeight = Integer.parseInt(MathFloat(blockHeight * horizontalScale, 0).toString());
                    } else {
                        blockWidth = Integer.parseInt(MathFloat(blockWidth * horizontalScale, 0).toString());
                        blockHeight = Integer.parseInt(MathFloat(blockHeight * verticalScale, 0).toString());
                    }
                    //兼容数据
                    blockWidth = (blockWidth + 7) / 8 * 8;
                    blockHeight = (blockHeight + 7) / 8 * 8;
                    //计算上、右、下、左的生成x、y
                    int[] xy = new int[]{blockLeft, blockTop};
                    // The centre uses the block's extents swapped when the block alone is rotated
                    // 90 or 270, because such a block occupies height across and width down.
                    int[] center = new int[]{xy[0] + (degree == 90 || degree == 270 ? blockHeight : blockWidth) / 2, xy[1] + (degree == 90 || degree == 270 ? blockWidth : blockHeight) / 2};
                    // Remaps the block's top-left from label coordinates into the printer frame
                    // for each direction, using the label size already scaled above. Example for
                    // direction 1: labelHeight 400, blockTop 50 and an unrotated blockHeight 80
                    // give x = 400 - 50 - 80 = 270 and y = blockLeft.
                    switch (labelDirect) {
                        case 1:
                            xy = new int[]{labelHeight - blockTop - (degree == 90 || degree == 270 ? blockWidth : blockHeight), blockLeft};
                            center = new int[]{xy[0] + (degree == 90 || degree == 270 ? blockWidth : blockHeight) / 2, xy[1] + (degree == 90 || degree == 270 ? blockHeight : blockWidth) / 2};
                            break;
                        case 2:
                            // Direction 2 mirrors both axes, so the block's far corner is measured
                            // back from the label's right and bottom edges.
                            xy = new int[]{labelWidth - blockLeft - (degree == 90 || degree == 270 ? blockHeight : blockWidth), labelHeight - blockTop - (degree == 90 || degree == 270 ? blockWidth : blockHeight)};
                            center = new int[]{xy[0] + (degree == 90 || degree == 270 ? blockHeight : blockWidth) / 2, xy[1] + (degree == 90 || degree == 270 ? blockWidth : blockHeight) / 2};
                            break;
                        case 3:
                            // Direction 3 swaps the axes the other way: x comes from blockTop and
                            // y is measured back from the label's width.
                            xy = new int[]{blockTop, labelWidth - blockLeft - (degree == 90 || degree == 270 ? blockHeight : blockWidth)};
                            center = new int[]{xy[0] + (degree == 90 || degree == 270 ? blockWidth : blockHeight) / 2, xy[1] + (degree == 90 || degree == 270 ? blockHeight : blockWidth) / 2};
                            break;
                    }
                    //根据方块角度获取正确的生成位置
                    int xy_0[] = xy;
                    //兼容打印配置
                    int xy_90[] = new int[]{center[0] + blockHeight / 2, center[1] - blockWidth / 2};
                    int xy_180[] = new int[]{center[0] + blockWidth / 2, center[1] + blockHeight / 2};
                    int xy_270[] = new int[]{center[0] - blockHeight / 2, center[1] + blockWidth / 2};
                    int printX = 0, printY = 0;

                    // The rounded total turn picks the origin; a value that is not exactly 90, 180
                    // or 270, such as 45 or a negative remainder like -90, falls to the default
                    // and uses the unrotated top-left.
                    switch ((int) (Math.round(degree) + labelDirect * 90) % 360) {
                        case 90: {
                            printX = xy_90[0];
                            printY = xy_90[1];
                        }
                        break;
                        case 180: {
                            printX = xy_180[0];
                            printY = xy_180[1];
                        }
                        break;
                        case 270: {
                            printX = xy_270[0];
                            printY = xy_270[1];
                        }
                        break;
                        default: {
                            printX = xy_0[0];
                            printY = xy_0[1];
                        }
                        break;
                    }
                    //得到可打印宽高
                    int printMaxHeight = labelDirect == 1 || labelDirect == 3 ? labelWidth : labelHeight;
                    int printMaxWidth = labelDirect == 1 || labelDirect == 3 ? labelHeight : labelWidth;
                    //针对定位标签，X坐标减去16dots
                    if (isDdfLabel) printX = printX - 16;
                    //对方块的位置数据的合法校验
                    if (printX < 0) printX = 0;
                    if (printY < 0) printY = 0;
                    if (printX > printMaxWidth) printX = printMaxWidth;
                    if (printY > printMaxHeight) printY = printMaxHeight;
                    //如果是文本类型的方块，拼接需要打印的文本行
                    String printStr = "";
                    // Text is sent as lines joined with a newline, each line followed by one, so
                    // the receiver gets one string per block.
                    if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                        try {
                            if (blockParam.getBlockTextParamList() == null) continue;
                            Paint.FontMetrics fm = mPaint.getFontMetrics();
                            // Line count is the unscaled block height divided by one line's height
                            // (descent minus ascent plus leading), rounded, then kept between 1
                            // and the number of lines available. Example: height 60 and line
                            // height 24.5 give 2.45, which rounds to 2.
                            int totalLine = Math.round(blockInitialHeight / (fm.descent - fm.ascent + fm.leading));
                            if (totalLine < 1) totalLine = 1;
                            if (totalLine > blockParam.getBlockTextParamList().length)
                                totalLine = blockParam.getBlockTextParamList().length;
                            for (int x = 0; x < totalLine; x++) {
                                String tempText = blockParam.getBlockTextParamList()[x];
                                // Null lines are skipped without adding a newline, so they do not
                                // leave an empty row in the output string.
                                if (tempText != null)
                                    printStr = printStr + tempText + "\n";
                            }
                        } catch (Exception ex) {
                            // A failure here is only logged; whatever lines were already appended
                            // are still sent.
                            System.out.println("重写文本至图片异常，原因：" + ex.toString());
                        }
                    }
                    // Blocks that produced no text, such as non-text blocks or blocks whose
                    // selected lines are all null, add no entry to the result.
                    if (!printStr.isEmpty()) {
                        //创建byte参数对象获取方块信息
                        ixvodorPrinterByteArrayHelper getBackBlockParam = new ixvodorPrinterByteArrayHelper();
                        //传入宽高
                        getBackBlockParam.setWidth(blockWidth);
                        getBackBlockParam.setHeight(blockHeight);
                        //传入位置
                        getBackBlockParam.setLeft(printX);
                        getBackBlockParam.setTop(printY);
                        //获取 生成字库转成Byte数组
                        getBackBlockParam.setByteArray(printStr.getBytes("gb18030"));
                        printGetBack.add(getBackBlockParam);
                    }
                }
                return printGetBack;
            }
        } catch (Exception ex) {
            System.out.println("生成字库内容异常，原因：" + ex.toString());
            return null;
        }
    }

    //endregion  通过字库数据生成点阵内容

    //region 通过背景图片生成点阵内容
    /**
     * 通过背景图片生成点阵内容、、如果要打印背景图，则不需要传入标签参数
     * 只需要传入背景图的Bitmap、。并且对是否定位过滤器和是否基于每个方块不做考虑
     */
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromByteByBackground(Bitmap backgroundBitmap, int labelWidth, int labelHeight, int labelDirect, float horizontalScale, float verticalScale) {
        // Converts one bitmap covering the whole label into 1-bit strips: it rotates the bitmap by
        // the label direction, scales it when either scale is not 1, clips it to the printable
        // area and packs it 8 pixels per byte, at most 200 rows per entry. The block parameters,
        // the positioning filter and the per-block handling used elsewhere play no part here.
        try {
            ArrayList<ixvodorPrinterByteArrayHelper> printGetBack = new ArrayList<ixvodorPrinterByteArrayHelper>();
            // Holds the chosen print origin as "x_y"; it is split back into two integers when each
            // strip is built.
            String xyPoint = "";
            //模板宽度
            if (labelDirect == 1 || labelDirect == 3) {
                // Concatenating with an empty string gives the same integer text as toString, so
                // the parse behaves as in the other methods.
                labelWidth = Integer.parseInt(MathFloat(labelWidth * verticalScale, 0) + "");
                labelHeight = Integer.parseInt(MathFloat(labelHeight * horizontalScale, 0) + "");
            } else {
                labelWidth = Integer.parseInt(MathFloat(labelWidth * horizontalScale, 0) + "");
                labelHeight = Integer.parseInt(MathFloat(labelHeight * verticalScale, 0) + "");
            }
            //通过背景图片的大小和方向来确定图片实际大小以及左顶点位置
            Paint mPaint = new Paint();
            mPaint.setStrokeWidth(1);
            mPaint.setAntiAlias(false);
            mPaint.setStyle(Paint.Style.FILL);
            //标签宽高、位置
            float width = labelWidth;
            float height = labelHeight;
            float left = 0;
            float top = 0;
            int blockWidth = Integer.parseInt(MathFloat(width, 0).toString());
            int blockHeight = Integer.parseInt(MathFloat(height, 0).toString());
            int blockLeft = Integer.parseInt(MathFloat(left, 0).toString());
            int blockTop = Integer.parseInt(MathFloat(top, 0).toString());
            if (labelDirect == 1 || labelDirect == 3) {
                blockLeft = Integer.parseInt(MathFloat(blockLeft * verticalScale, 0).toString());
                blockTop = Integer.parseInt(MathFloat(blockTop * horizontalScale, 0).toString());
            } else {
                blockLeft = Integer.parseInt(MathFloat(blockLeft * horizontalScale, 0).toString());
                blockTop = Integer.parseInt(MathFloat(blockTop * verticalScale, 0).toString());
            }
            //兼容数据
            blockWidth = (blockWidth + 7) / 8 * 8;
            blockHeight = (blockHeight + 7) / 8 * 8;
            float degree = 0;
            // The bitmap is turned by the same quarter turns as the label direction; any other
            // direction value leaves it unturned.
            switch (labelDirect) {
                case 0:
                    degree = 0;
                    break;
                case 1:
                    degree = 90;
                    break;
                case 2:
                    degree = 180;
                    break;
                case 3:
                    degree = 270;
                    break;
            }
            //计算上、右、下、左的生成x、y
            int xy1[] = new int[]{blockLeft, blockTop};
            int xy2[] = new int[]{blockTop, labelWidth - blockLeft - blockWidth};
            int xy3[] = new int[]{labelWidth - blockLeft - (degree == 90 || degree == 270 ? blockHeight : blockWidth), labelHeight - blockTop - (degree == 90 || degree == 270 ? blockWidth : blockHeight)};
            int xy4[] = new int[]{labelHeight - blockTop - blockHeight, blockLeft};
            //根据方块角度获取方块图片
            Matrix m1 = new Matrix();
            // Rotating about the centre with createBitmap yields a bitmap sized to the rotated
            // bounds, so a 90 or 270 turn swaps its width and height.
            m1.setRotate(degree, backgroundBitmap.getWidth() / 2, backgroundBitmap.getHeight() / 2);
            Bitmap print_bitmap = Bitmap.createBitmap(backgroundBitmap, 0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight(), m1, true);
            //根据缩放进行图片大小调整
            if (!(horizontalScale == 1 && verticalScale == 1))
                //bitmap图片缩放
                print_bitmap = Bitmap.createScaledBitmap(
                        print_bitmap,
                        Integer.parseInt(MathFloat(print_bitmap.getWidth() * horizontalScale, 0) + ""),
                        Integer.parseInt(MathFloat(print_bitmap.getHeight() * verticalScale, 0) + ""),
                        true
                );
            //生成对应标签位置
            switch (labelDirect) {
                case 1:
                    xyPoint = xy4[0] + "_" + xy4[1];
                    break;
                case 2:
                    xyPoint = xy3[0] + "_" + xy3[1];
                    break;
                case 3:
                    xyPoint = xy2[0] + "_" + xy2[1];
                    break;
                default:
                    xyPoint = xy1[0] + "_" + xy1[1];
                    break;
            }
            //得到可打印宽高
            int printMaxHeight = labelDirect == 1 || labelDirect == 3 ? labelWidth : labelHeight;
            int printMaxWidth = labelDirect == 1 || labelDirect == 3 ? labelHeight : labelWidth;

            //判断宽高
            int tempImageWidth = print_bitmap.getWidth() > printMaxWidth ? printMaxWidth : print_bitmap.getWidth();
            int tempImageHeight = print_bitmap.getHeight() > printMaxHeight ? printMaxHeight : print_bitmap.getHeight();
            //获取打印dot数据
            //每行字节数
            int maxSendWidth = 8;
            // Bytes per row is the width divided by 8, rounded up. Example: width 203 gives 25
            // with remainder 3, so 26 bytes per row.
            int currLineByte = tempImageWidth / maxSendWidth;
            currLineByte = tempImageWidth % maxSendWidth > 0 ? currLineByte + 1 : currLineByte;
            //最大行数
            int maxSendHeight = 200;
            //需要打印的块数
            int currPrintBlocks = tempImageHeight / maxSendHeight;
            // Strip count rounds up. Example: a height of 450 gives 2 full strips of 200 plus 1 of
            // 50, so 3 strips.
            currPrintBlocks = tempImageHeight % maxSendHeight > 0 ? currPrintBlocks + 1 : currPrintBlocks;
            //当前生成块数
            for (int currSendNum = 0; currSendNum < currPrintBlocks; currSendNum++) {
                //当前生成块的总行数
                int currSendHeight = (currSendNum == (currPrintBlocks - 1) ? (tempImageHeight - (currSendNum * maxSendHeight)) : maxSendHeight);
                //Byte数组
                byte[] tempByte = new byte[currLineByte * currSendHeight];
                //像素数组
                int[] pixels = new int[tempImageWidth * currSendHeight];
                // Reads exactly this strip's rows with a stride equal to the clipped width, so
                // each row starts at i * tempImageWidth in the pixel array.
                print_bitmap.getPixels(pixels, 0, tempImageWidth, 0, (currSendNum * maxSendHeight), tempImageWidth, currSendHeight);

                int alpha = 0xFF << 24;
                //灰度阈值
                int tmp = 128;
                //行
                for (int i = 0; i < currSendHeight; i++) {
                    // Bits of the current row collect here as characters, most significant first,
                    // and are emptied every time 8 have been gathered.
                    StringBuilder tempIntStr = new StringBuilder();
                    //列
                    for (int k = 0; k < tempImageWidth; k++) {
                        int pixelsIndex = i * tempImageWidth + k;
                        if (pixelsIndex > pixels.length) {
                            break;
                        }
                        int tempPixel = pixels[pixelsIndex];
                        // The masked value is shifted arithmetically, so an opaque alpha of 0xFF
                        // becomes -1, and shifting it back by 24 restores 0xFF000000 in the
                        // rebuilt pixel.
                        alpha = ((tempPixel & 0xFF000000) >> 24);
                        int red = ((tempPixel & 0x00FF0000) >> 16);
                        int green = ((tempPixel & 0x0000FF00) >> 8);
                        int blue = (tempPixel & 0x000000FF);
                        red = red >= tmp ? 0xFF : 0x00;
                        blue = blue >= tmp ? 0xFF : 0x00;
                        green = green >= tmp ? 0xFF : 0x00;
                        tempPixel = alpha << 24 | red << 16 | green << 8 | blue;
                        // Only an opaque pixel whose three channels all reach 128 (white) or an
                        // all-zero pixel gives 0; everything else gives a printed dot. Example:
                        // 0xFF808080 becomes white and gives 0, while 0xFF7F7F7F becomes
                        // 0xFF000000 and gives 1; a half-transparent white also gives 1 because
                        // its alpha is neither 0 nor 0xFF.
                        if (tempPixel != 0x00 && tempPixel != 0xFFFFFFFF)
                            tempIntStr.append("1");
                        else
                            tempIntStr.append("0");
                        // At the last column the unfinished byte is padded with zero bits so the
                        // row ends on a whole byte. Example: width 203 leaves 3 bits, and 5 zeros
                        // are added.
                        if (k == tempImageWidth - 1 && tempIntStr.length() < 8) {
                            int offsetLength = 8 - tempIntStr.length();
                            for (int z = 0; z < offsetLength; z++) {
                                tempIntStr.append("0");
                            }
                        }
                        if (tempIntStr.length() == 8) {
                            // The bit string is read as binary, so the leftmost pixel of the group
                            // becomes the high bit of the byte.
                            int tempInt = Integer.parseInt(tempIntStr.toString(), 2);
                            int tempK = (k + 7) / 8 * 8;
                            // Maps the column that completed the byte to its index within the row,
                            // plus the row offset. Example: k = 7 gives byte 0, k = 15 gives byte
                            // 1, and the padded last column k = 202 gives byte 25, the last of 26.
                            int byteArrayNum = (tempK + 1) / 8 - 1 + currLineByte * i;
                            tempByte[byteArrayNum] = (byte) (tempInt & 0xFF);
                            tempIntStr = new StringBuilder();
                        }
                    }
                }
                //装入某一块打印内容
                ixvodorPrinterByteArrayHelper blockByte = new ixvodorPrinterByteArrayHelper();
                //对宽度进行实时控制
                blockByte.setWidth(tempImageWidth);
                //对高度进行实时控制
                blockByte.setHeight(currSendHeight);
                //因为打印背景图不需要定位所以 位置默认从0开始,做一次源参数转换，得到需要对照的参数
                int blockNewLeft = Integer.parseInt(xyPoint.split("_", 2)[0]);
                // Each strip sits 200 rows lower than the one before it, so strip n starts at the
                // origin's y plus n * 200.
                int blockNewTop = Integer.parseInt(xyPoint.split("_", 2)[1]) + currSendNum * maxSendHeight;
                // Negative origins, such as the -4 from the rounding above, are clamped to 0.
                blockByte.setLeft(blockNewLeft < 0 ? 0 : blockNewLeft);
                blockByte.setTop(blockNewTop < 0 ? 0 : blockNewTop);
                //对字节数组进行实时控制
                blockByte.setByteArray(tempByte);
                printGetBack.add(blockByte);
            }
            //检测释资源
            if (print_bitmap != null && !print_bitmap.isRecycled()) {
                print_bitmap.recycle();
                print_bitmap = null;
            }
            return printGetBack;
        } catch (Exception ex) {
            // Any exception discards the strips built so far and returns null.
            System.out.println("生成背景点阵内容异常，原因：" + ex.toString());
            return null;
        }
    }
    //endregion 通过背景生成点阵内容

    //region 通过方块对象生成点阵内容
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromByteByBlock(ixvodorPrinterLabelParamHelper labelParam, int labelWidth, int labelHeight, int labelDirect, float horizontalScale, float verticalScale, boolean isDdfLabel) {
        // Renders each block into its own white bitmap (text lines, line or rectangle outline, or
        // image), rotates it by the block rotation, crops it to the label, rotates it by the label
        // direction and records a print origin. A second pass packs each bitmap into 1-bit rows,
        // one entry per block. imgList and xyPoint are filled together for each block that
        // survives, so the same index identifies a block in both lists.
        try {
            ArrayList<ixvodorPrinterByteArrayHelper> printGetBack = new ArrayList<ixvodorPrinterByteArrayHelper>();
            //存储每块的Bitmap对象数组
            ArrayList<Bitmap> imgList = new ArrayList<Bitmap>();
            //存储每块的对应位置
            ArrayList<String> xyPoint = new ArrayList<String>();
            //标签宽度
            if (labelDirect == 1 || labelDirect == 3) {
                // Same quarter-turn axis swap as the other methods: for directions 1 and 3 the
                // label width is scaled vertically and the height horizontally.
                labelWidth = Integer.parseInt(MathFloat(labelWidth * verticalScale, 0).toString());
                labelHeight = Integer.parseInt(MathFloat(labelHeight * horizontalScale, 0).toString());
            } else {
                labelWidth = Integer.parseInt(MathFloat(labelWidth * horizontalScale, 0).toString());
                labelHeight = Integer.parseInt(MathFloat(labelHeight * verticalScale, 0).toString());
            }
            for (int i = 0; i < labelParam.getBlockParamList().size(); i++) {
                ixvodorPrinterBlockParamHelper blockParam = labelParam.getBlockParamList().get(i);
                //画笔
                Paint mPaint = blockParam.getPaint();
                //方块角度
                float degree = blockParam.getRotation() % 360;
                //方块宽高
                float width = blockParam.getWidth() / labelParam.getScaleMultiple();
                float height = blockParam.getHeight() / labelParam.getScaleMultiple();
                //方块位置
                float left = blockParam.getLeft() / labelParam.getScaleMultiple();
                float top = blockParam.getTop() / labelParam.getScaleMultiple();
                //矫正方块宽度
                /**
                 * 如果方块类型为文本类型，获取方块中的每行文本因素进行宽度的超出
                 * 做出调整避免宽度不够
                 */
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    String[] tempStringList = blockParam.getBlockTextParamList();
                    // A null text list drops the block before anything is allocated for it.
                    if (tempStringList == null) continue;
                    for (String tempText : tempStringList) {
                        float tempWidth = mPaint.measureText(tempText);
                        if (tempWidth > width) width = tempWidth;
                    }
                }

                // Per-block image scale factors, used only when drawing an image block below.
                float blockWidthScale = blockParam.getWidthScale();
                float blockHeightScale = blockParam.getHeightScale();

                //方块实际宽高、位置
                int blockWidth = Integer.parseInt(MathFloat(width, 0).toString());
                int blockHeight = Integer.parseInt(MathFloat(height, 0).toString());
                // The unscaled size is what gets drawn, because the canvas itself carries the
                // print scale; the scaled size sets only the bitmap dimensions.
                int blockInitialWidth = blockWidth;
                int blockInitialHeight = blockHeight;
                int blockLeft = Integer.parseInt(MathFloat(left, 0).toString());
                int blockTop = Integer.parseInt(MathFloat(top, 0).toString());
                if (labelDirect == 1 || labelDirect == 3) {
                    blockLeft = Integer.parseInt(MathFloat(blockLeft * verticalScale, 0).toString());
                    blockTop = Integer.parseInt(MathFloat(blockTop * horizontalScale, 0).toString());
                } else {
                    blockLeft = Integer.parseInt(MathFloat(blockLeft * horizontalScale, 0).toString());
                    blockTop = Integer.parseInt(MathFloat(blockTop * verticalScale, 0).toString());
                }

                // When the total turn lands at 90 or 270 the block's width lies on the vertical
                // axis, so verticalScale sizes the width and horizontalScale the height.
                if ((labelDirect * 90 + degree) % 360 == 90 || (labelDirect * 90 + degree) % 360 == 270) {
                    blockWidth = Integer.parseInt(MathFloat(blockWidth * verticalScale, 0).toString());
                    blockHeight = Integer.parseInt(MathFloat(blockHeight * horizontalScale, 0).toString());
                } else {
                    blockWidth = Integer.parseInt(MathFloat(blockWidth * horizontalScale, 0).toString());
                    blockHeight = Integer.parseInt(MathFloat(blockHeight * verticalScale, 0).toString());
                }

                //Bitmap对象-绘制到方块到这里
                Bitmap temp_print_bitmap = Bitmap.createBitmap(blockWidth, blockHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(temp_print_bitmap);
                // A white background packs to 0 bits, so only drawn content produces dots.
                canvas.drawColor(Color.WHITE);
                //根据当前标签方向和方块角度设置画布缩放
                if ((labelDirect * 90 + degree) % 360 == 90 || (labelDirect * 90 + degree) % 360 == 270)
                    canvas.scale(verticalScale, horizontalScale);//bitmap图片缩放
                else
                    canvas.scale(horizontalScale, verticalScale);//bitmap图片缩放

                //如果方块类型为文本，则绘制对应文本信息到Bitmap
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    try {
                        if (blockParam.getBlockTextParamList() == null) continue;
                        Paint.FontMetrics fm = mPaint.getFontMetrics();
                        // Line count is the unscaled height over one line height, rounded and kept
                        // between 1 and the number of lines available.
                        int totalLine = Math.round(blockInitialHeight / (fm.descent - fm.ascent + fm.leading));
                        if (totalLine < 1) totalLine = 1;
                        if (totalLine > blockParam.getBlockTextParamList().length)
                            totalLine = blockParam.getBlockTextParamList().length;
                        // Each line gets an equal slot of blockInitialHeight / totalLine, using
                        // integer division.
                        Rect targetRect = new Rect(0, 0, blockInitialWidth, blockInitialHeight / totalLine);
                        // Baseline that centres the glyph box vertically in the first slot.
                        // Example: slot 30 with fm.top -22 and fm.bottom 6 gives (30 - 28) / 2 +
                        // 22 = 23.
                        float baseline = targetRect.top + (targetRect.bottom - targetRect.top - fm.bottom + fm.top) / 2 - fm.top;
                        // Baseline plus this margin equals the slot height, so each following line
                        // moves down by exactly one slot; for the example above 23 + 7 = 30.
                        float margin = targetRect.height() - baseline;
                        float contentLeft = 0;
                        float contentTop = baseline;
                        for (int x = 0; x < totalLine; x++) {
                            String tempText = blockParam.getBlockTextParamList()[x];
                            if (tempText != null) {
                                // The x anchor is 0, half the width or the full width of the
                                // unscaled block, depending on the block's text alignment; any
                                // other alignment keeps 0.
                                switch (blockParam.getPaintTextAlign()) {
                                    case CENTER:
                                        contentLeft = blockInitialWidth / 2;
                                        break;
                                    case RIGHT:
                                        contentLeft = blockInitialWidth;
                                        break;
                                    default:
                                        break;
                                }
                                canvas.drawText(tempText, contentLeft, contentTop, mPaint);
                                // A null line is skipped before this step, so the next non-null
                                // line takes its slot instead of leaving a gap.
                                contentTop += baseline + margin;
                            }
                        }
                    } catch (Exception ex) {
                        // A drawing failure is only logged; the block still goes on with whatever
                        // was drawn.
                        System.out.println("重写文本至图片异常，原因：" + ex.toString());
                    }
                }
                // Every view type whose enum name ends in "line" is drawn with a stroked path in
                // an anti-aliased paint of the block's line width.
                if (blockParam.getViewType().toString().endsWith("line")) {
                    try {
                        Paint linePaint = new Paint();
                        linePaint.setStrokeWidth(blockParam.getLineWidth());
                        linePaint.setAntiAlias(true);
                        linePaint.setStyle(Paint.Style.STROKE);
                        // Half the stroke is the inset that keeps a stroke centred on the path
                        // inside the bitmap edge.
                        float offsetLength = blockParam.getLineWidth() / 2.0F;
                        float contentLeft = 0;
                        float contentTop = offsetLength;
                        Path mPath = new Path();
                        // The rectangle outline is inset on all sides. Example: lineWidth 4 gives
                        // offset 2 and corners at (0, 2), (w - 2, 2), (w - 2, h - 2) and (2, h -
                        // 2), returning to (2, 2).
                        if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line) {
                            mPath.moveTo(contentLeft, contentTop);
                            mPath.lineTo(contentLeft + blockInitialWidth - offsetLength, contentTop);
                            mPath.lineTo(contentLeft + blockInitialWidth - offsetLength, contentTop + blockInitialHeight - (offsetLength * 2));
                            mPath.lineTo(contentLeft + offsetLength, contentTop + blockInitialHeight - (offsetLength * 2));
                            mPath.lineTo(contentLeft + offsetLength, contentTop);
                        } else {
                            // Other line types draw one horizontal segment at y equal to half the
                            // stroke, running blockWidth units from x = 0.
                            mPath.moveTo(contentLeft, contentTop);
                            mPath.lineTo(contentLeft + blockWidth, contentTop);
                        }
                        canvas.drawPath(mPath, linePaint);
                    } catch (Exception ex) {
                        System.out.println("重绘线、线框至图片异常，原因：" + ex.toString());
                    }
                }
                //如果是图片类型的方块，则绘制图片到Bitmap
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image) {
                    Paint imgPaint = new Paint();
                    imgPaint.setStrokeWidth(1);
                    imgPaint.setAntiAlias(true);
                    imgPaint.setStyle(Paint.Style.FILL);
                    Bitmap show_Img = blockParam.getBitmap();
                    // A block with no bitmap is dropped.
                    if (show_Img == null) continue;
                    boolean drawImageSuccess = true;
                    try {
                        Matrix matrix = new Matrix();
                        // The image is scaled by the block's scale factors reduced by the label's
                        // scale multiple, then moved so it is centred in the unscaled block.
                        matrix.postScale(blockWidthScale / labelParam.getScaleMultiple(), blockHeightScale / labelParam.getScaleMultiple());
                        // Centring offset from the image size in label units. Example: a block 100
                        // wide and an image 240 pixels wide with scale multiple 3 give (100 - 80)
                        // / 2 = 10.
                        float bitmapMoveX = (blockInitialWidth - (show_Img.getWidth() / labelParam.getScaleMultiple())) / 2.0F;
                        float bitmapMoveY = ((blockInitialHeight - (show_Img.getHeight() / labelParam.getScaleMultiple())) / 2.0F);
                        matrix.postTranslate(bitmapMoveX, bitmapMoveY);
                        canvas.drawBitmap(show_Img, matrix, imgPaint);
                        matrix.postTranslate(-bitmapMoveX, -bitmapMoveY);
                    } catch (Exception ex) {
                        System.out.println("重写图像至图片异常，原因：" + ex.toString());
                        drawImageSuccess = false;
                    } finally {
                        // The bitmap obtained from the block is recycled whether or not drawing
                        // succeeded, so it cannot be drawn from again afterwards.
                        if (!show_Img.isRecycled()) {
                            show_Img.recycle();
                        }
                        show_Img = null;
                    }
                    // A failed image draw drops the whole block, unlike text and line failures,
                    // which only log.
                    if (!drawImageSuccess) continue;
                }
                Matrix m1 = new Matrix();
                // Rotates by the block's own rotation about the centre; the new bitmap grows to
                // the rotated bounds. Example: 100x40 at 90 becomes 40x100, and at 45 becomes a
                // larger box.
                m1.setRotate(degree, temp_print_bitmap.getWidth() / 2, temp_print_bitmap.getHeight() / 2);
                temp_print_bitmap = Bitmap.createBitmap(temp_print_bitmap, 0, 0, temp_print_bitmap.getWidth(), temp_print_bitmap.getHeight(), m1, true);

                //得到方块显示区域，以此优化方块到图片占用的空间
                Rect newBlockRect = getNewBlockRect(new Rect(0, 0, labelWidth, labelHeight), new Rect(blockLeft, blockTop, blockLeft + temp_print_bitmap.getWidth(), blockTop + temp_print_bitmap.getHeight()));
                if (newBlockRect.isEmpty()) {
                    //检测释资源
                    if (!temp_print_bitmap.isRecycled()) {
                        temp_print_bitmap.recycle();
                    }
                    temp_print_bitmap = null;
                    continue;
                }
                //裁剪旋转后多余的位置
                Bitmap print_bitmap = Bitmap.createBitmap(temp_print_bitmap,
                        newBlockRect.left - blockLeft,
                        newBlockRect.top - blockTop,
                        newBlockRect.width(),
                        newBlockRect.height(), null, true);
                //检测释资源
                if (temp_print_bitmap != null && !temp_print_bitmap.isRecycled()) {
                    temp_print_bitmap.recycle();
                    temp_print_bitmap = null;
                }
                //根据标签方向旋转方块图片
                Matrix m2 = new Matrix();
                // The cropped block is turned by the label's quarter turns so its pixels are in
                // the printer frame.
                m2.setRotate(labelDirect * 90, print_bitmap.getWidth() / 2, print_bitmap.getHeight() / 2);
                print_bitmap = Bitmap.createBitmap(print_bitmap, 0, 0, print_bitmap.getWidth(), print_bitmap.getHeight(), m2, true);

                // Candidate origins per direction, using the cropped size and the block position
                // clamped to 0. Example for direction 1: labelHeight 400, blockTop 50 and crop
                // height 80 give x = 270 and y = blockLeft.
                int xy1[] = new int[]{blockLeft < 0 ? 0 : blockLeft, blockTop < 0 ? 0 : blockTop};
                int xy2[] = new int[]{blockTop < 0 ? 0 : blockTop, labelWidth - (blockLeft < 0 ? 0 : blockLeft) - newBlockRect.width()};
                int xy3[] = new int[]{labelWidth - (blockLeft < 0 ? 0 : blockLeft) - newBlockRect.width(), labelHeight - (blockTop < 0 ? 0 : blockTop) - newBlockRect.height()};
                int xy4[] = new int[]{labelHeight - (blockTop < 0 ? 0 : blockTop) - newBlockRect.height(), blockLeft < 0 ? 0 : blockLeft};
                // Prints the four candidate origins to standard output for each block.
                System.out.println("a1:" + xy1[0] + "===" + xy1[1]);
                System.out.println("a2:" + xy2[0] + "===" + xy2[1]);
                System.out.println("a3:" + xy3[0] + "===" + xy3[1]);
                System.out.println("a4:" + xy4[0] + "===" + xy4[1]);
                //得到对照时所需的位置参数

                switch (labelDirect) {
                    default:
                        xyPoint.add(xy1[0] + "_" + xy1[1]);
                        break;
                    case 1:
                        xyPoint.add(xy4[0] + "_" + xy4[1]);
                        break;
                    case 2:
                        xyPoint.add(xy3[0] + "_" + xy3[1]);
                        break;
                    case 3:
                        xyPoint.add(xy2[0] + "_" + xy2[1]);
                        break;
                }
                // Added right after its origin, so the bitmap and its position share an index.
                imgList.add(print_bitmap);

            }

            //得到可打印宽高
            int printMaxHeight = labelDirect == 1 || labelDirect == 3 ? labelWidth : labelHeight;
            int printMaxWidth = labelDirect == 1 || labelDirect == 3 ? labelHeight : labelWidth;
            //需要打印的块数
            int currPrintBlocks = 0;

            for (int imageIndex = 0; imageIndex < imgList.size(); imageIndex++) {
                Bitmap image = imgList.get(imageIndex);
                //判断宽高
                int tempImageWidth = image.getWidth() > printMaxWidth ? printMaxWidth : image.getWidth();
                int tempImageHeight = image.getHeight() > printMaxHeight ? printMaxHeight : image.getHeight();
                //每行字节数
                int maxSendWidth = 8;
                // Bytes per row is the width divided by 8, rounded up. Example: width 203 needs 26
                // bytes.
                int currLineByte = tempImageWidth / maxSendWidth;
                currLineByte = tempImageWidth % maxSendWidth > 0 ? currLineByte + 1 : currLineByte;
                //最大行数
                int maxSendHeight = tempImageHeight;
                //需要打印的块数
                currPrintBlocks = tempImageHeight / maxSendHeight;
                currPrintBlocks = tempImageHeight % maxSendHeight > 0 ? currPrintBlocks + 1 : currPrintBlocks;
                //当前生成块数
                for (int currSendNum = 0; currSendNum < currPrintBlocks; currSendNum++) {
                    //当前生成块的总行数
                    int currSendHeight = (currSendNum == (currPrintBlocks - 1) ? (tempImageHeight - (currSendNum * maxSendHeight)) : maxSendHeight);
                    //截取当前块的图片
                    Bitmap tempImage = Bitmap.createBitmap(image, 0, currSendNum * maxSendHeight, tempImageWidth, currSendHeight);
                    // For the positioning label type the origin moves 16 dots left before any
                    // clamping.
                    int blockLeft = Integer.parseInt(xyPoint.get(imageIndex).split("_", 2)[0]) - (isDdfLabel ? 16 : 0);
                    int blockTop = Integer.parseInt(xyPoint.get(imageIndex).split("_", 2)[1]);
                    if (blockLeft < 0) blockLeft = 0;

                    // Left is rounded to the nearest multiple of 8, with a remainder of 4 going
                    // up. Example: 13 becomes 16, 11 becomes 8, 12 becomes 16 and 16 stays 16.
                    int offsetLeft = blockLeft % 8;
                    if (offsetLeft > 0) {
                        //坐标按四舍五入的方式对齐到8的倍数
                        blockLeft = offsetLeft >= 4 ? (blockLeft + 7) / 8 * 8 : blockLeft - offsetLeft;
                    }
                    if (blockTop < 0) blockTop = 0;
                    blockTop = blockTop + (currSendNum * maxSendHeight);
                    byte[] tempByte = new byte[currLineByte * currSendHeight];
                    int[] pixels = new int[tempImageWidth * currSendHeight];
                    // Reads the whole sub-bitmap into the pixel array, one row of tempImageWidth
                    // values after another.
                    tempImage.getPixels(pixels, 0, tempImageWidth, 0, 0, tempImageWidth, tempImage.getHeight());

                    int alpha = 0xFF << 24;
                    //灰度阈值
                    int tmp = 128;
                    //行
                    for (int i = 0; i < currSendHeight; i++) {
                        StringBuilder tempIntStr = new StringBuilder();
                        //列
                        for (int k = 0; k < tempImageWidth; k++) {
                            int pixelsIndex = i * tempImageWidth + k;
                            if (pixelsIndex > pixels.length) {
                                break;
                            }
                            int tempPixel = pixels[pixelsIndex];
                            alpha = ((tempPixel & 0xFF000000) >> 24);
                            int red = ((tempPixel & 0x00FF0000) >> 16);
                            int green = ((tempPixel & 0x0000FF00) >> 8);
                            int blue = (tempPixel & 0x000000FF);
                            red = red >= tmp ? 0xFF : 0x00;
                            blue = blue >= tmp ? 0xFF : 0x00;
                            green = green >= tmp ? 0xFF : 0x00;
                            tempPixel = alpha << 24 | red << 16 | green << 8 | blue;
                            // Only opaque white after thresholding, or an all-zero pixel, gives 0;
                            // every other pixel prints a dot.
                            if (tempPixel != 0x00 && tempPixel != 0xFFFFFFFF)
                                tempIntStr.append("1");
                            else
                                tempIntStr.append("0");
                            // At the last column the unfinished byte is padded with zeros so each
                            // row ends on a whole byte.
                            if (k == tempImageWidth - 1 && tempIntStr.length() < 8) {
                                int offsetLength = 8 - tempIntStr.length();
                                for (int z = 0; z < offsetLength; z++) {
                                    tempIntStr.append("0");
                                }
                            }
                            if (tempIntStr.length() == 8) {
                                int tempInt = Integer.parseInt(tempIntStr.toString(), 2);
                                int tempK = (k + 7) / 8 * 8;
                                // Maps the column that completed the byte to its index in the row
                                // plus the row offset; columns 0 to 7 land in byte 0, 8 to 15 in
                                // byte 1.
                                int byteArrayNum = (tempK + 1) / 8 - 1 + currLineByte * i;
                                tempByte[byteArrayNum] = (byte) (tempInt & 0xFF);
                                tempIntStr = new StringBuilder();
                            }
                        }
                    }
                    //创建byte参数对象获取方块信息
                    ixvodorPrinterByteArrayHelper getBackBlockParam = new ixvodorPrinterByteArrayHelper();
                    //传入宽高
                    getBackBlockParam.setWidth(tempImageWidth);
                    getBackBlockParam.setHeight(currSendHeight);
                    //传入位置
                    getBackBlockParam.setLeft(blockLeft < 0 ? 0 : blockLeft);
                    getBackBlockParam.setTop(blockTop < 0 ? 0 : blockTop);
                    //传入点阵Byte数组
                    getBackBlockParam.setByteArray(tempByte);
                    printGetBack.add(getBackBlockParam);
                    //清除每次生成的参与块
                    if (tempImage != null && !tempImage.isRecycled()) {
                        tempImage.recycle();
                        tempImage = null;
                    }
                }
                //检测释资源
                if (image != null && !image.isRecycled()) {
                    image.recycle();
                    image = null;
                }
            }
            // Every bitmap in the list was recycled in the loop above, so only the references
            // remain to clear.
            if (imgList != null) {
                imgList.clear();
                imgList = null;
            }
            return printGetBack;
        } catch (Exception ex) {
            // Any exception, including one from the first pass, returns null rather than the
            // entries built so far.
            System.out.println("生成块点阵内容异常，原因：" + ex.toString());
            return null;
        }
    }
    //endregion 通过方块对象

    //region 通过全局标签块生成点阵内容
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromByteByWholeBlock(ixvodorPrinterLabelParamHelper labelParam, int labelWidth, int labelHeight, int labelDirect, float horizontalScale, float verticalScale) {
        // Draws every block onto one white canvas as wide as the printer's dot width, centring the
        // label horizontally, then cuts it into horizontal strips packed 16 columns at a time by
        // getBitmapByteArray and compresses each with LZOUtil.lzo1xCompress. The strips carry
        // width and height but no position, so their list order decides where they print.
        try {
            ArrayList<ixvodorPrinterByteArrayHelper> printGetBack = new ArrayList<ixvodorPrinterByteArrayHelper>();
            //打印机可打印宽度点数
            int printerDot = Integer.parseInt(MathFloat(108 * horizontalScale, 0).toString()) * 8;
            int xStart = 0;
            int printLabelWidh = 0;
            int printLabelHeight = 0;

            // The print size takes the label's height as the printed width for quarter-turned
            // directions, the reverse of the swap applied to labelWidth and labelHeight further
            // down.
            if (labelDirect == 1 || labelDirect == 3) {
                printLabelWidh = Integer.parseInt(MathFloat(labelHeight * horizontalScale, 0).toString());
                printLabelHeight = Integer.parseInt(MathFloat(labelWidth * verticalScale, 0).toString());
            } else {
                printLabelWidh = Integer.parseInt(MathFloat(labelWidth * horizontalScale, 0).toString());
                printLabelHeight = Integer.parseInt(MathFloat(labelHeight * verticalScale, 0).toString());
            }
            // A label narrower than the printer is centred. Example: printerDot 864 and a printed
            // width of 600 give xStart 132; a label as wide as the printer or wider starts at 0.
            if (printerDot > printLabelWidh) {
                xStart = (printerDot - printLabelWidh) / 2;
            } else {
                xStart = 0;
            }

            // The bounding box starts inverted (min at the far edges, max at 0) so the first drawn
            // block sets it; with no drawn blocks it stays inverted and getBitmapByteArray packs
            // no columns.
            int minX = printerDot;
            int minY = printLabelHeight;
            int maxX = 0;
            int maxY = 0;

            // One canvas covers the whole label height at the full printer width; every block is
            // drawn into it before any strip is packed.
            Bitmap BackBitmap = Bitmap.createBitmap(printerDot, printLabelHeight, Bitmap.Config.ARGB_8888);
            Canvas backCanvas = new Canvas(BackBitmap);
            backCanvas.drawColor(Color.WHITE);

            //模板宽度
            if (labelDirect == 1 || labelDirect == 3) {
                // Recomputed from the unmodified arguments, since the values above went into
                // separate variables.
                labelWidth = Integer.parseInt(MathFloat(labelWidth * verticalScale, 0).toString());
                labelHeight = Integer.parseInt(MathFloat(labelHeight * horizontalScale, 0).toString());
            } else {
                labelWidth = Integer.parseInt(MathFloat(labelWidth * horizontalScale, 0).toString());
                labelHeight = Integer.parseInt(MathFloat(labelHeight * verticalScale, 0).toString());
            }


            for (int i = 0; i < labelParam.getBlockParamList().size(); i++) {
                ixvodorPrinterBlockParamHelper blockParam = labelParam.getBlockParamList().get(i);
                //画笔
                Paint mPaint = blockParam.getPaint();
                //方块角度
                float degree = blockParam.getRotation() % 360;
                //方块宽高
                float width = blockParam.getWidth() / labelParam.getScaleMultiple();
                float height = blockParam.getHeight() / labelParam.getScaleMultiple();
                //方块位置
                float left = blockParam.getLeft() / labelParam.getScaleMultiple();
                float top = blockParam.getTop() / labelParam.getScaleMultiple();
                //矫正方块宽度
                /**
                 * 如果方块类型为文本类型，获取方块中的每行文本因素进行宽度的超出
                 * 做出调整避免宽度不够
                 */
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    String[] tempStringList = blockParam.getBlockTextParamList();
                    // A null text list drops the block before any bitmap is created for it.
                    if (tempStringList == null) continue;
                    for (String tempText : tempStringList) {
                        float tempWidth = mPaint.measureText(tempText);
                        if (tempWidth > width) width = tempWidth;
                    }
                }

                float blockWidthScale = blockParam.getWidthScale();
                float blockHeightScale = blockParam.getHeightScale();

                //方块实际宽高、位置
                int blockWidth = Integer.parseInt(MathFloat(width, 0).toString());
                int blockHeight = Integer.parseInt(MathFloat(height, 0).toString());
                // The unscaled size is what is drawn, because the canvas carries the print scale.
                int blockInitialWidth = blockWidth;
                int blockInitialHeight = blockHeight;
                int blockLeft = Integer.parseInt(MathFloat(left, 0).toString());
                int blockTop = Integer.parseInt(MathFloat(top, 0).toString());
                if (labelDirect == 1 || labelDirect == 3) {
                    blockLeft = Integer.parseInt(MathFloat(blockLeft * verticalScale, 0).toString());
                    blockTop = Integer.parseInt(MathFloat(blockTop * horizontalScale, 0).toString());
                } else {
                    blockLeft = Integer.parseInt(MathFloat(blockLeft * horizontalScale, 0).toString());
                    blockTop = Integer.parseInt(MathFloat(blockTop * verticalScale, 0).toString());
                }

                // When the total turn lands at 90 or 270 the scales swap between width and height.
                if ((labelDirect * 90 + degree) % 360 == 90 || (labelDirect * 90 + degree) % 360 == 270) {
                    blockWidth = Integer.parseInt(MathFloat(blockWidth * verticalScale, 0).toString());
                    blockHeight = Integer.parseInt(MathFloat(blockHeight * horizontalScale, 0).toString());
                } else {
                    blockWidth = Integer.parseInt(MathFloat(blockWidth * horizontalScale, 0).toString());
                    blockHeight = Integer.parseInt(MathFloat(blockHeight * verticalScale, 0).toString());
                }

                //Bitmap对象-绘制到方块到这里
                Bitmap temp_print_bitmap = Bitmap.createBitmap(blockWidth, blockHeight, Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(temp_print_bitmap);
                canvas.drawColor(Color.WHITE);

                //根据当前标签方向和方块角度设置画布缩放
                if ((labelDirect * 90 + degree) % 360 == 90 || (labelDirect * 90 + degree) % 360 == 270)
                    canvas.scale(verticalScale, horizontalScale);//bitmap图片缩放
                else
                    canvas.scale(horizontalScale, verticalScale);//bitmap图片缩放

                //如果方块类型为文本，则绘制对应文本信息到Bitmap
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    try {
                        if (blockParam.getBlockTextParamList() == null) continue;
                        Paint.FontMetrics fm = mPaint.getFontMetrics();
                        // Line count is the unscaled height over one line height, rounded and kept
                        // between 1 and the number of lines.
                        int totalLine = Math.round(blockInitialHeight / (fm.descent - fm.ascent + fm.leading));
                        if (totalLine < 1) totalLine = 1;
                        if (totalLine > blockParam.getBlockTextParamList().length)
                            totalLine = blockParam.getBlockTextParamList().length;
                        Rect targetRect = new Rect(0, 0, blockInitialWidth, blockInitialHeight / totalLine);
                        // Baseline centring the glyph box in one slot; baseline plus margin equals
                        // the slot height, so each line moves down one slot.
                        float baseline = targetRect.top + (targetRect.bottom - targetRect.top - fm.bottom + fm.top) / 2 - fm.top;
                        float margin = targetRect.height() - baseline;
                        float contentLeft = 0;
                        float contentTop = baseline;
                        for (int x = 0; x < totalLine; x++) {
                            String tempText = blockParam.getBlockTextParamList()[x];
                            if (tempText != null) {
                                // The x anchor is 0, half the width or the full width depending on
                                // the block's alignment.
                                switch (blockParam.getPaintTextAlign()) {
                                    case CENTER:
                                        contentLeft = blockInitialWidth / 2;
                                        break;
                                    case RIGHT:
                                        contentLeft = blockInitialWidth;
                                        break;
                                    default:
                                        break;
                                }
                                canvas.drawText(tempText, contentLeft, contentTop, mPaint);
                                contentTop += baseline + margin;
                            }
                        }
                    } catch (Exception ex) {
                        System.out.println("重写文本至图片异常，原因：" + ex.toString());
                    }
                }
                if (blockParam.getViewType().toString().endsWith("line")) {
                    try {
                        Paint linePaint = new Paint();
                        linePaint.setStrokeWidth(blockParam.getLineWidth());
                        linePaint.setAntiAlias(true);
                        linePaint.setStyle(Paint.Style.STROKE);
                        // Half the stroke keeps the centred stroke inside the bitmap edge.
                        float offsetLength = blockParam.getLineWidth() / 2.0F;
                        float contentLeft = 0;
                        float contentTop = offsetLength;
                        Path mPath = new Path();
                        // Rectangles are drawn as an outline inset by half the stroke; other line
                        // types draw one horizontal segment at that inset.
                        if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line) {
                            mPath.moveTo(contentLeft, contentTop);
                            mPath.lineTo(contentLeft + blockInitialWidth - offsetLength, contentTop);
                            mPath.lineTo(contentLeft + blockInitialWidth - offsetLength, contentTop + blockInitialHeight - (offsetLength * 2));
                            mPath.lineTo(contentLeft + offsetLength, contentTop + blockInitialHeight - (offsetLength * 2));
                            mPath.lineTo(contentLeft + offsetLength, contentTop);
                        } else {
                            mPath.moveTo(contentLeft, contentTop);
                            mPath.lineTo(contentLeft + blockWidth, contentTop);
                        }
                        canvas.drawPath(mPath, linePaint);
                    } catch (Exception ex) {
                        System.out.println("重绘线、线框至图片异常，原因：" + ex.toString());
                    }
                }


                //如果是图片类型的方块，则绘制图片到Bitmap
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image) {
                    // Unlike the per-block method, this sets stroke, anti-aliasing and style on
                    // the Paint returned by the block instead of a new one.
                    mPaint.setStrokeWidth(1);
                    mPaint.setAntiAlias(true);
                    mPaint.setStyle(Paint.Style.FILL);
                    Bitmap show_Img = blockParam.getBitmap();
                    if (show_Img == null) continue;
                    boolean drawImageSuccess = true;
                    try {
                        Matrix matrix = new Matrix();
                        // The image is scaled by the block's factors over the label's scale
                        // multiple and centred in the unscaled block.
                        matrix.postScale(blockWidthScale / labelParam.getScaleMultiple(), blockHeightScale / labelParam.getScaleMultiple());
                        float bitmapMoveX = (blockInitialWidth - (show_Img.getWidth() / labelParam.getScaleMultiple())) / 2.0F;
                        float bitmapMoveY = ((blockInitialHeight - (show_Img.getHeight() / labelParam.getScaleMultiple())) / 2.0F);
                        matrix.postTranslate(bitmapMoveX, bitmapMoveY);
                        canvas.drawBitmap(show_Img, matrix, mPaint);
                        matrix.postTranslate(-bitmapMoveX, -bitmapMoveY);
                    } catch (Exception ex) {
                        System.out.println("重写图像至图片异常，原因：" + ex.toString());
                        drawImageSuccess = false;
                    } finally {
                        // The block's bitmap is recycled whether or not drawing succeeded.
                        if (!show_Img.isRecycled()) {
                            show_Img.recycle();
                        }
                        show_Img = null;
                    }
                    // A failed image draw drops the block; text and line failures only log.
                    if (!drawImageSuccess) continue;
                }
                Matrix m1 = new Matrix();
                // Rotates by the block's own rotation about the centre; the result grows to the
                // rotated bounds.
                m1.setRotate(degree, temp_print_bitmap.getWidth() / 2, temp_print_bitmap.getHeight() / 2);
                temp_print_bitmap = Bitmap.createBitmap(temp_print_bitmap, 0, 0, temp_print_bitmap.getWidth(), temp_print_bitmap.getHeight(), m1, true);

                //得到方块显示区域，以此优化方块到图片占用的空间
                Rect newBlockRect = getNewBlockRect(new Rect(0, 0, labelWidth, labelHeight), new Rect(blockLeft, blockTop, blockLeft + temp_print_bitmap.getWidth(), blockTop + temp_print_bitmap.getHeight()));
                if (newBlockRect.isEmpty()) {
                    //检测释资源
                    if (!temp_print_bitmap.isRecycled()) {
                        temp_print_bitmap.recycle();
                    }
                    temp_print_bitmap = null;
                    continue;
                }

                //裁剪旋转后多余的位置
                Bitmap print_bitmap = Bitmap.createBitmap(temp_print_bitmap,
                        newBlockRect.left - blockLeft,
                        newBlockRect.top - blockTop,
                        newBlockRect.width(),
                        newBlockRect.height(), null, true);
                //检测释资源
                if (temp_print_bitmap != null && !temp_print_bitmap.isRecycled()) {
                    temp_print_bitmap.recycle();
                    temp_print_bitmap = null;
                }

                //根据标签方向旋转方块图片
                Matrix m2 = new Matrix();
                // The cropped block is turned by the label's quarter turns before it is drawn onto
                // the canvas.
                m2.setRotate(labelDirect * 90, print_bitmap.getWidth() / 2, print_bitmap.getHeight() / 2);
                print_bitmap = Bitmap.createBitmap(print_bitmap, 0, 0, print_bitmap.getWidth(), print_bitmap.getHeight(), m2, true);

                // Same candidate origins as the per-block method, with xStart added to x so the
                // label sits centred on the printer-wide canvas.
                int xy1[] = new int[]{(blockLeft < 0 ? 0 : blockLeft) + xStart, blockTop < 0 ? 0 : blockTop};
                int xy2[] = new int[]{(blockTop < 0 ? 0 : blockTop) + xStart, labelWidth - (blockLeft < 0 ? 0 : blockLeft) - newBlockRect.width()};
                int xy3[] = new int[]{labelWidth - (blockLeft < 0 ? 0 : blockLeft) - newBlockRect.width() + xStart, labelHeight - (blockTop < 0 ? 0 : blockTop) - newBlockRect.height()};
                int xy4[] = new int[]{labelHeight - (blockTop < 0 ? 0 : blockTop) - newBlockRect.height() + xStart, blockLeft < 0 ? 0 : blockLeft};
                // Prints the four candidate origins to standard output for each block.
                System.out.println("a1:" + xy1[0] + "===" + xy1[1]);
                System.out.println("a2:" + xy2[0] + "===" + xy2[1]);
                System.out.println("a3:" + xy3[0] + "===" + xy3[1]);
                System.out.println("a4:" + xy4[0] + "===" + xy4[1]);
                //得到对照时所需的位置参数
                String Point = "";
                // Directions outside 1 to 3 use the unturned origin.
                switch (labelDirect) {
                    default:
                        Point = xy1[0] + "_" + xy1[1];
                        break;
                    case 1:
                        Point = xy4[0] + "_" + xy4[1];
                        break;
                    case 2:
                        Point = xy3[0] + "_" + xy3[1];
                        break;
                    case 3:
                        Point = xy2[0] + "_" + xy2[1];
                        break;
                }


                // The string is split back into numbers and negatives are clamped so the block
                // never starts left of or above the canvas.
                int BlockLeft = Integer.parseInt(Point.split("_", 2)[0]);
                if (BlockLeft < 0) BlockLeft = 0;
                int BlockTop = Integer.parseInt(Point.split("_", 2)[1]);
                if (BlockTop < 0) BlockTop = 0;
                int BlockWidth = newBlockRect.width();
                int BlockHeight = newBlockRect.height();

                // The bounding box uses the cropped size before the direction rotation, so for
                // quarter turns its width and height are taken from the unturned crop.
                if (maxX < BlockLeft + BlockWidth) maxX = BlockLeft + BlockWidth;
                if (maxY < BlockTop + BlockHeight) maxY = BlockTop + BlockHeight;
                if (minX > BlockLeft) minX = BlockLeft;
                if (minY > BlockTop) minY = BlockTop;

                // DARKEN keeps the darker of two overlapping pixels, so the white background of
                // one block does not erase dots drawn by another.
                mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
                // Anything drawn past the canvas edge is clipped by the canvas.
                backCanvas.drawBitmap(print_bitmap, BlockLeft, BlockTop, mPaint);
                //检测释资源
                if (print_bitmap != null && !print_bitmap.isRecycled()) {
                    print_bitmap.recycle();
                    print_bitmap = null;
                }
            }
            // minX is floored and maxX rounded up to multiples of 16 to match the 16-column
            // groups. Example: minX 133 becomes 128, maxX 601 becomes 608.
            minX = (minX / 16) * 16;
            maxX = ((maxX + 15) / 16) * 16;
            int BackBitmapWidth = BackBitmap.getWidth();
            int BackBitmapHeight = BackBitmap.getHeight();

            // Strip height depends only on whether the canvas width equals this one value: 600
            // rows if it does, 400 otherwise.
            int blockHeight = 600;
            if (BackBitmapWidth != 864) blockHeight = 400;
            // Strip count rounds up. Example: a height of 1000 with 400-row strips gives 2 full
            // strips and 1 of 200 rows, so 3.
            int maxBlockNum = BackBitmapHeight / blockHeight;
            if (BackBitmapHeight % blockHeight > 0)
                maxBlockNum++;

            int startX = 0, startY = 0, endY = 0;
            //1行
            int currentBlockHeigth = blockHeight;
            // One pixel buffer sized for a full strip is reused; a shorter last strip fills only
            // its first rows, and only those rows are packed.
            int[] pixels = new int[BackBitmapWidth * blockHeight];
            for (int i = 0; i < maxBlockNum; i++) {
                byte[] tempByte = new byte[BackBitmapWidth / 8 * blockHeight];
                // Only the last strip can be shorter, holding the remainder of the height.
                if (i == maxBlockNum - 1 && BackBitmapHeight % blockHeight > 0)
                    currentBlockHeigth = BackBitmapHeight % blockHeight;
                else
                    currentBlockHeigth = blockHeight;
                endY = startY + currentBlockHeigth;
                // Reads this strip's rows across the full canvas width.
                BackBitmap.getPixels(pixels, 0, BackBitmapWidth, startX, startY, BackBitmapWidth, currentBlockHeigth);

                // Only columns from minX up to maxX are packed; bytes outside that range stay 0.
                tempByte = getBitmapByteArray(pixels, currentBlockHeigth, BackBitmapWidth, BackBitmapWidth / 8, minX, maxX);
                // Each strip is compressed on its own, so the entries' byte arrays are compressed
                // data rather than raw rows.
                byte[] compressOut = LZOUtil.lzo1xCompress(tempByte);


                ixvodorPrinterByteArrayHelper blockByte = new ixvodorPrinterByteArrayHelper();
                // Width is the full canvas width in dots and height the strip's rows; no left or
                // top is set on these entries.
                blockByte.setWidth(BackBitmapWidth);
                blockByte.setHeight(currentBlockHeigth);
                blockByte.setByteArray(compressOut);
                printGetBack.add(blockByte);

                compressOut = new byte[1];
                compressOut = null;

                // The next strip starts where this one ended.
                startY = endY;
            }

            //检测释资源
            if (BackBitmap != null && !BackBitmap.isRecycled()) {
                BackBitmap.recycle();
                BackBitmap = null;
            }


            // Strips come back top to bottom, one entry per strip.
            return printGetBack;
        } catch (Exception ex) {
            // Any exception discards the strips built so far and returns null.
            System.out.println("生成块点阵内容异常，原因：" + ex.toString());
            return null;
        }
    }
    //endregion 通过标签块

    //region 根据像素产成对应byte数组
    private byte[] getBitmapByteArray(int pixels[], int tempImageHeight, int tempImageWidth, int currLineByte, int minX, int maxX) {
        // Packs 1-bit rows 16 columns at a time, writing the two bytes of each group in swapped
        // order. The column range is clamped to the row width; columns outside it stay zero in the
        // returned array of currLineByte bytes per row.
        if (minX < 0) minX = 0;
        if (maxX > tempImageWidth) maxX = tempImageWidth;
        //Byte数组
        byte[] tempByte = new byte[currLineByte * tempImageHeight];


        int alpha = 0xFF << 24;
        //灰度阈值
        int tmp = 128;
        //行
        for (int i = 0; i < tempImageHeight; i++) {
            StringBuilder tempIntStr = new StringBuilder();
            //列
            for (int k = minX; k < maxX; k++) {
                int pixelsIndex = i * tempImageWidth + k;
                if (pixelsIndex > pixels.length) {
                    break;
                }
                int tempPixel = pixels[pixelsIndex];
                alpha = ((tempPixel & 0xFF000000) >> 24);
                int red = ((tempPixel & 0x00FF0000) >> 16);
                int green = ((tempPixel & 0x0000FF00) >> 8);
                int blue = (tempPixel & 0x000000FF);
                red = red >= tmp ? 0xFF : 0x00;
                blue = blue >= tmp ? 0xFF : 0x00;
                green = green >= tmp ? 0xFF : 0x00;
                tempPixel = alpha << 24 | red << 16 | green << 8 | blue;
                // An opaque white pixel after thresholding, or an all-zero pixel, gives 0;
                // anything else prints a dot.
                if (tempPixel != 0x00 && tempPixel != 0xFFFFFFFF)
                    tempIntStr.append("1");
                else
                    tempIntStr.append("0");
                // Padding to 16 happens only at the row's last column, so it applies only when
                // maxX reaches the full width.
                if (k == tempImageWidth - 1 && tempIntStr.length() < 16) {
                    int offsetLength = 16 - tempIntStr.length();
                    for (int z = 0; z < offsetLength; z++) {
                        tempIntStr.append("0");
                    }
                }
                if (tempIntStr.length() == 16) {
                    //每16个像素为一组，两个字节交换顺序写入
                    String FristByteStr = tempIntStr.substring(0, 8);
                    String SecendByteStr = tempIntStr.substring(8, 16);
                    int tempK = (k + 7) / 8 * 8;
                    // The column that completes a group maps to the group's second byte. Example:
                    // with minX 128, k = 143 gives byte 17; pixels 128 to 135 go to byte 17 and
                    // pixels 136 to 143 to byte 16.
                    int byteArrayNum = (tempK + 1) / 8 - 1 + currLineByte * i;
                    int tempInt = Integer.parseInt(FristByteStr, 2);
                    tempByte[byteArrayNum] = (byte) (tempInt & 0xFF);
                    // A group completed by padding can end at a column whose offset from minX mod
                    // 16 is below 8; then only the first byte is written.
                    if ((k - minX) % 16 >= 8) {
                        tempInt = Integer.parseInt(SecendByteStr, 2);
                        tempByte[byteArrayNum - 1] = (byte) (tempInt & 0xFF);
                    }
                    tempIntStr = new StringBuilder();
                }
            }
        }
        return tempByte;
    }
    //endregion 根据像素产成对应byte数组

    //region 技术方法
    //region 获得方块在模板中的区域
    private Rect getNewBlockRect(Rect labelRect, Rect blockRect) {
        // An empty input, or two rectangles that do not overlap, leaves this zero-size rectangle,
        // which callers treat as a block to drop.
        Rect newRect = new Rect(0, 0, 0, 0);
        try {
            if (labelRect.isEmpty() || blockRect.isEmpty()) return newRect;
            // setIntersect changes newRect only when the two rectangles overlap, so no overlap
            // keeps the empty rectangle.
            newRect.setIntersect(labelRect, blockRect);
            return newRect;
        } catch (Exception ex) {
            System.out.println("获取块在模板中的区域异常，原因：" + ex.getMessage());
            return newRect;
        }
    }

    //endregion 获得方块在模板中的区域

    //region 数据处理
    private BigDecimal MathFloat(float number, int scaleMultiple) {
        // Building the BigDecimal from the float's decimal string rounds its printed value, so
        // 2.5f becomes 3, -2.5f becomes -3 under HALF_UP, and 0.1f stays 0.1 instead of its longer
        // binary expansion. Callers parse the result with Integer.parseInt, so a rounded value
        // outside int range throws and sends the caller to its catch.
        return new BigDecimal(number + "").setScale(scaleMultiple, BigDecimal.ROUND_HALF_UP);
    }
    //endregion 数据处理
    //endregion 技术方法
}
