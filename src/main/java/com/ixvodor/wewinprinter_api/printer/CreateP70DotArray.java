/*
 * Builds one XML label document for a P70 printer from a label's background bitmap and its list of
 * block parameters, and returns it as UTF-8 bytes wrapped in a one-element list. One method drives
 * everything. It writes an info section with the label size in printer pixels and the gap value,
 * then a data section with one content element per emitted block. Text blocks go out as text with
 * font, style, size and rotation fields, while lines, rectangles, images and the background are
 * drawn into bitmaps, turned for the label direction and sent as type 6 content with encoded pixel
 * data. Callers reach the shared instance through getInstance.
 */
package com.ixvodor.wewinprinter_api.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.util.Xml;

import com.ixvodor.wewinprinter_api.ixvodorPrinterBlockParamHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterLabelParamHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterBitmapHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterTTFAttributesParser;

import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

/**
* @Description: 生成P70打印机使用的标签XML指令数据
*/
public class CreateP70DotArray {
    /**
     * Static and shared by every caller; each call to getXmlDataArrayFromParamsForP70 overwrites
     * it with its verticalScale argument, so concurrent calls with different scales leave
     * whichever value was written last. Inside that method the parameter of the same name shadows
     * this field.
     */
    public static float verticalScale = 1;//纵向放大倍数
    /**
     * volatile so a thread that sees a non-null reference in the unsynchronized first check also
     * sees a fully constructed object.
     */
    private static volatile CreateP70DotArray instance;//单例对象

    /**
     * Double-checked locking: the outer null check avoids taking the class lock once the instance
     * exists, and the inner check stops two threads that both passed the outer check from each
     * creating an object.
     */
    public static CreateP70DotArray getInstance() {
        //DCL机制
        if (instance == null){
            synchronized (CreateP70DotArray.class){
                if (instance == null)
                    instance = new CreateP70DotArray();
            }
        }
        return instance;
    }

    /**
     * 从打印图层参数列表中获取P70打印指令数组
     * @param labelParam                 原始模版参数，不变
     * @param labelWidth                    标签宽度
     * @param labelHeight                    标签高度
     * @param labelDirect                   标签方向，0、1、2、3，每一级旋转90度
     * @param horizontalScale             一个水平毫米变成【horizontalScale】个像素
     * @param verticalScale               一个垂直毫米变成【verticalScale】个像素
     * @param printerOneLineBytes    一行数据的字节数
     * @param ddfGap   间隙类型，写入gap节点
     * @return 包含标签XML数据的数组，异常时返回null
     */
    public ArrayList<ixvodorPrinterByteArrayHelper> getXmlDataArrayFromParamsForP70(ixvodorPrinterLabelParamHelper labelParam, int labelWidth, int labelHeight, int labelDirect, float horizontalScale, float verticalScale, int printerOneLineBytes, int ddfGap) {
        // Every failure, whether from serialization, bitmap work or encoding, lands in the catch
        // at the end, which prints the message and returns null rather than a partial list, so
        // callers must check for null.
        try {
            CreateP70DotArray.verticalScale = verticalScale;
            ArrayList<ixvodorPrinterByteArrayHelper> printGetBack = new ArrayList<ixvodorPrinterByteArrayHelper>();
            byte[] reByteArray = null;
            // Written as a text node after tags so the XML comes out one element per line; it only
            // affects layout, not the tag structure.
            String enterString = System.getProperty("line.separator");//这个方法可以返回系统的换行符

            // The serializer writes into this in-memory buffer, which is read back only after
            // flush at the end.
            StringWriter stringWriter = new StringWriter();  //writer可以用来作为xml文档的缓存
            XmlSerializer serializer = Xml.newSerializer();//android.util.Xml
            serializer.setOutput(stringWriter);//将writer对象赋值给xmlSerializer的output

            // The declared UTF-8 encoding matches the getBytes("UTF-8") conversion of the finished
            // text.
            serializer.startDocument("UTF-8", null);//设置文件头部
            serializer.text(enterString);
            serializer.startTag(null, "label");//设置标记头
            serializer.text(enterString);

            serializer.startTag(null, "info");
            serializer.text(enterString);

            //标签宽高，先换算成像素，再换成打印指令用的宽高
            int printerMaxWidth = printerOneLineBytes * 8;//单位为像素
            // printerMaxWidth is one print line in pixels, at 8 dots per byte. For directions 1
            // and 3 the label is turned a quarter, so the label height feeds the horizontal pixel
            // count, the width feeds the vertical one, and the clamp to the print-line width falls
            // on the height; otherwise it falls on the width. Example: direction 0, width 60,
            // horizontalScale 8 and 48 bytes per line give MathFloat(480.0) against a limit of
            // 384, so the width becomes 384.
            int printLabelWidth = 0;
            int printLabelHeight = 0;
            if (labelDirect == 1 || labelDirect == 3) {
                printLabelWidth = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * horizontalScale);
                printLabelHeight = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * verticalScale);
                if (printLabelHeight > printerMaxWidth) printLabelHeight = printerMaxWidth;
            } else {
                printLabelWidth = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * horizontalScale);
                printLabelHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * verticalScale);
                if (printLabelWidth > printerMaxWidth) printLabelWidth = printerMaxWidth;
            }
            // From here labelWidth and labelHeight hold printer pixels, not the values passed in;
            // the corner mapping below subtracts from these pixel sizes.
            labelWidth = printLabelWidth;
            labelHeight = printLabelHeight;
            serializer.startTag(null, "width");
            serializer.text(labelWidth + "");
            serializer.endTag(null, "width");
            serializer.text(enterString);
            serializer.startTag(null, "height");
            serializer.text(labelHeight + "");
            serializer.endTag(null, "height");
            serializer.text(enterString);

            // ddfGap is written exactly as passed, with no range check.
            serializer.startTag(null, "gap");
            serializer.text(ddfGap + "");
            serializer.endTag(null, "gap");
            serializer.text(enterString);

            serializer.endTag(null, "info");
            serializer.text(enterString);

            serializer.startTag(null, "data");
            serializer.text(enterString);

            //背景图片输出
            if (labelParam.getBackground() != null) {
                // The background is turned a quarter turn per direction step around its centre,
                // with filtering on, and placed at the origin; the turned bitmap's own size is
                // written as w and h.
                int blockWidth = labelParam.getBackground().getWidth();
                int blockHeight = labelParam.getBackground().getHeight();
                Matrix matrix = new Matrix();
                matrix.setRotate(90 * labelDirect, blockWidth / 2, blockHeight / 2);
                Bitmap print_bitmap = Bitmap.createBitmap(labelParam.getBackground(), 0, 0, blockWidth, blockHeight, matrix, true);

                serializer.startTag(null, "content");
                serializer.text(enterString);
                serializer.startTag(null, "type");
                serializer.text("6");
                serializer.endTag(null, "type");
                serializer.text(enterString);
                serializer.startTag(null, "x");
                serializer.text("0");
                serializer.endTag(null, "x");
                serializer.text(enterString);
                serializer.startTag(null, "y");
                serializer.text("0");
                serializer.endTag(null, "y");
                serializer.text(enterString);

                serializer.startTag(null, "w");
                serializer.text(print_bitmap.getWidth() + "");
                serializer.endTag(null, "w");
                serializer.text(enterString);
                serializer.startTag(null, "h");
                serializer.text(print_bitmap.getHeight() + "");
                serializer.endTag(null, "h");
                serializer.text(enterString);


                serializer.startTag(null, "msg");
                serializer.text(ixvodorPrinterBitmapHelper.Bitmap2Base64String(print_bitmap));
                serializer.endTag(null, "msg");
                serializer.text(enterString);

                serializer.endTag(null, "content");
                serializer.text(enterString);
                // Both the turned copy and the label's background are recycled, and the background
                // is cleared on labelParam, so the caller's label object is changed by this method
                // and a second call with it emits no background.
                if (print_bitmap != null && !print_bitmap.isRecycled()) {
                    print_bitmap.recycle();
                    print_bitmap = null;
                }
                if (!labelParam.getBackground().isRecycled()) {
                    labelParam.getBackground().recycle();
                }
                labelParam.setBackground(null);
            }

            //重写图层，重写文字和线框，重写图片
            PaintFlagsDrawFilter pfdFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            // Blocks are emitted in list order. A block that fails to draw, or a text block with
            // no lines, is skipped with continue and leaves no content element.
            for (int i = 0; i < labelParam.getBlockParamList().size(); i++) {
                //单个模块参数
                ixvodorPrinterBlockParamHelper blockParam = labelParam.getBlockParamList().get(i);

                //一些通用的参数
                Paint mPaint = blockParam.getPaint();

                // Rotation is reduced modulo 360. The quarter-turn checks below compare against
                // exact 90 and 270, so any other angle takes the unswapped branch in the size and
                // corner calculations.
                float degree = blockParam.getRotation() % 360;
                float width = blockParam.getWidth();
                float height = blockParam.getHeight();
                float left = blockParam.getLeft();
                float top = blockParam.getTop();

                //按真实文字宽高来
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    String[] tempStringList = blockParam.getBlockTextParamList();
                    if (tempStringList == null || tempStringList.length <= 0) continue;
                    for (String tempText : tempStringList) {
                        float tempWidth = mPaint.measureText(tempText);
                        if (tempWidth > width) width = tempWidth;
                    }
                }

                //宽高提前+5
                int blockWidth = ixvodorPrinterManager.getInstance().MathFloat(width) + 5;
                int blockHeight = ixvodorPrinterManager.getInstance().MathFloat(height) + 5;
                int blockInitialWidth = blockWidth;
                int blockInitialHeight = blockHeight;
                int blockLeft = ixvodorPrinterManager.getInstance().MathFloat(left);
                int blockTop = ixvodorPrinterManager.getInstance().MathFloat(top);

                //按放大倍数换算坐标和宽高
                if (labelDirect == 1 || labelDirect == 3) {
                    blockLeft = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * verticalScale);
                    blockTop = ixvodorPrinterManager.getInstance().MathFloat(blockTop * horizontalScale);
                } else {
                    blockLeft = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * horizontalScale);
                    blockTop = ixvodorPrinterManager.getInstance().MathFloat(blockTop * verticalScale);
                }
                // The size scales follow the block's total turn, label direction plus its own
                // rotation: at 90 or 270 the block's width lies along the vertical axis. Example:
                // direction 1, rotation 0, a 45 by 25 block after slack, verticalScale 10 and
                // horizontalScale 8 give width MathFloat(450.0) and height MathFloat(200.0).
                if ((labelDirect * 90 + degree) % 360 == 90 || (labelDirect * 90 + degree) % 360 == 270) {
                    blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * verticalScale);
                    blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * horizontalScale);
                } else {
                    blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * horizontalScale);
                    blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * verticalScale);
                }

                //根据标签方向换算图层左上角坐标
                int[] xy1 = new int[]{blockLeft < 0 ? 0 : blockLeft, blockTop < 0 ? 0 : blockTop};
                int[] xy2 = new int[]{blockTop < 0 ? 0 : blockTop, labelHeight - (blockLeft < 0 ? 0 : blockLeft) - ((degree == 90 || degree == 270) ? blockHeight : blockWidth)};
                int[] xy3 = new int[]{labelWidth - (blockLeft < 0 ? 0 : blockLeft) - ((degree == 90 || degree == 270) ? blockHeight : blockWidth), labelHeight - (blockTop < 0 ? 0 : blockTop) - ((degree == 90 || degree == 270) ? blockWidth : blockHeight)};
                int[] xy4 = new int[]{labelWidth - (blockTop < 0 ? 0 : blockTop) - ((degree == 90 || degree == 270) ? blockWidth : blockHeight), blockLeft < 0 ? 0 : blockLeft};
                int[] xyPoint = xy1;
                // Any direction other than 1, 2 or 3 falls to the default and uses the unmapped
                // position.
                switch (labelDirect) {
                    case 1:
                        xyPoint = xy4;
                        break;
                    case 2:
                        xyPoint = xy3;
                        break;
                    case 3:
                        xyPoint = xy2;
                        break;
                    default:
                        xyPoint = xy1;
                        break;
                }
                //坐标不能小于0
                int tempX = xyPoint[0];
                int tempY = xyPoint[1];
                if (tempX < 0) tempX = 0;
                if (tempY < 0) tempY = 0;

                xyPoint = new int[]{tempX, tempY};

                //生成图片，打印指令
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    if (blockParam.getBlockTextParamList() == null) continue;
                    // 文字方向调整
                    int rotation = (int) (degree + 90 * labelDirect) / 90;

                    float contentLeft = xyPoint[0];
                    float contentTop = xyPoint[1];

                    serializer.startTag(null, "content");
                    serializer.text(enterString);
                    serializer.startTag(null, "type");
                    serializer.text("1");
                    serializer.endTag(null, "type");
                    serializer.text(enterString);
                    serializer.startTag(null, "x");
                    // x and y are written from float copies, so they appear with a decimal part
                    // such as 290.0, unlike the integer coordinates in the image content elements.
                    serializer.text(contentLeft + "");
                    serializer.endTag(null, "x");
                    serializer.text(enterString);
                    serializer.startTag(null, "y");
                    serializer.text(contentTop + "");
                    serializer.endTag(null, "y");
                    serializer.text(enterString);

                    // w and h are the scaled sizes, including the 5 units of slack.
                    serializer.startTag(null, "w");
                    serializer.text(blockWidth + "");
                    serializer.endTag(null, "w");
                    serializer.text(enterString);
                    serializer.startTag(null, "h");
                    serializer.text(blockHeight + "");
                    serializer.endTag(null, "h");
                    serializer.text(enterString);
                    serializer.startTag(null, "center");

                    /*
                     * 对齐方向：1：左对齐 2：居中 3：居右
                     * */
                    switch (blockParam.getPaintTextAlign()) {
                        case CENTER://左右居中
                            serializer.text("2");
                            break;
                        case RIGHT://右对齐
                            serializer.text("3");
                            break;
                        default://左对齐
                            serializer.text("1");
                            break;
                    }
                    serializer.endTag(null, "center");
                    serializer.text(enterString);
                    // The font name comes from the TTF parser when it yields a non-empty name.
                    // Otherwise a code is picked from substrings of the font path, checked in the
                    // order shown, and a path matching none of them gets "3".
                    String fontPath = blockParam.getPaintFontPath();
                    ixvodorPrinterTTFAttributesParser ttfParser = new ixvodorPrinterTTFAttributesParser();
                    ttfParser.parse(fontPath);
                    String fontName = ttfParser.getFontName();
                    if (fontName == null || fontName.isEmpty()) {
                        if (fontPath.indexOf("songti") >= 0) fontName = "1";
                        else if (fontPath.indexOf("fzxh") >= 0) fontName = "2";
                        else if (fontPath.indexOf("heiti") >= 0) fontName = "3";
                        else if (fontPath.indexOf("huakangshaonv") >= 0) fontName = "4";
                        else fontName = "3";
                    }
                    serializer.startTag(null, "fontName");
                    serializer.text(fontName);
                    serializer.endTag(null, "fontName");
                    serializer.text(enterString);

                    serializer.startTag(null, "style");
                    String textStyle = "0";
                    //0为常规，1为加粗，2为斜体，3为加粗+斜体
                    if (blockParam.getPaintTextBold() && !blockParam.getPaintTextItalic())
                        textStyle = "1";
                    else if (!blockParam.getPaintTextBold() && blockParam.getPaintTextItalic())
                        textStyle = "2";
                    else if (blockParam.getPaintTextBold() && blockParam.getPaintTextItalic())
                        textStyle = "3";
                    else textStyle = "0";
                    serializer.text(textStyle);
                    serializer.endTag(null, "style");
                    serializer.text(enterString);
                    serializer.startTag(null, "size");
                    // Text size is scaled by verticalScale for directions 0 and 2 and by
                    // horizontalScale for 1 and 3, the same axis choice used for the block
                    // position. For example size 24 at direction 0 with verticalScale 8 writes
                    // "192.0".
                    serializer.text("" + mPaint.getTextSize() * (labelDirect == 1 || labelDirect == 3 ? horizontalScale : verticalScale));//实际的字体大小
                    serializer.endTag(null, "size");
                    serializer.text(enterString);
                    serializer.startTag(null, "rotation");
                    serializer.text(rotation + "");
                    serializer.endTag(null, "rotation");
                    serializer.text(enterString);

                    //计算一下，能打印几行
                    Paint.FontMetrics fm = mPaint.getFontMetrics();
                    int totalLine = Math.round(blockInitialHeight / (fm.descent - fm.ascent + fm.leading));
                    if (totalLine < 1) totalLine = 1;//最少也打印一行
                    if (totalLine > blockParam.getBlockTextParamList().length)
                        totalLine = blockParam.getBlockTextParamList().length;//最多能打印的行数

                    //跳过空行，各行之间用\r\n分隔
                    StringBuilder textString = new StringBuilder();
                    for (int x = 0; x < totalLine; x++) {
                        String tempText = blockParam.getBlockTextParamList()[x];
                        if (tempText != null && !tempText.isEmpty()) {
                            if (textString.length() > 0) textString.append("\r\n");
                            textString.append(tempText);
                        }
                    }
                    serializer.startTag(null, "msg");
                    serializer.text(textString.toString());
                    serializer.endTag(null, "msg");
                    serializer.text(enterString);
                    serializer.endTag(null, "content");
                    serializer.text(enterString);
                }
                // The name test catches both line and rectangle_line. They are drawn on a fresh
                // transparent bitmap of the scaled size whose canvas is scaled up, so path
                // coordinates stay in unscaled block units.
                if (blockParam.getViewType().toString().endsWith("line")) {
                    //线条统一转换为图片
                    Bitmap print_bitmap = Bitmap.createBitmap(blockWidth, blockHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(print_bitmap);
                    if (labelDirect == 1 || labelDirect == 3) canvas.scale(verticalScale, horizontalScale);
                    else canvas.scale(horizontalScale, verticalScale);
                    canvas.setDrawFilter(pfdFilter);
                    //follow:画笔初始化
                    Paint linePaint = new Paint();
                    float lineWidth = blockParam.getLineWidth();
                    // A plain line is stroked at half its stored width. Any width under 1 becomes
                    // 1, so a zero width still draws.
                    if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.line) {//直线转换，粗细是画笔宽的一半
                        lineWidth = lineWidth / 2f;
                    }
                    if (lineWidth < 1) lineWidth = 1;
                    linePaint.setStrokeWidth(lineWidth);
                    linePaint.setAntiAlias(true);
                    linePaint.setStyle(Paint.Style.STROKE);

                    boolean drawImageSuccess = true;
                    try {
                        float contentLeft = 0;
                        // The path starts half a stored line width down, so the stroke, which is
                        // centred on the path, stays inside the top edge.
                        float contentTop = blockParam.getLineWidth() / 2f;
                        //follow:开始画普通的直线、矩形
                        Path mPath = new Path();
                        // The rectangle is an open four-segment path: across the top to point_x,
                        // down to point_y, back along the bottom, and up the left side at half a
                        // line width in. Example: width 100, height 40 and line width 4 give
                        // contentTop 2, point_x from MathFloat(98.0) and point_y from
                        // MathFloat(38.0).
                        if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line) {
                            int point_x = ixvodorPrinterManager.getInstance().MathFloat(contentLeft - blockParam.getLineWidth() / 2f + width);
                            int point_y = ixvodorPrinterManager.getInstance().MathFloat(contentTop - blockParam.getLineWidth() + height);
                            mPath.moveTo(contentLeft, contentTop);

                            mPath.lineTo(point_x, contentTop);
                            mPath.lineTo(point_x, point_y);

                            mPath.lineTo(contentLeft + blockParam.getLineWidth() / 2f, point_y);
                            mPath.lineTo(contentLeft + blockParam.getLineWidth() / 2f, contentTop);
                        } else {
                            // A plain line runs horizontally across the full unscaled width, slack
                            // included; any slant comes from turning the bitmap afterwards.
                            mPath.moveTo(contentLeft, contentTop);
                            mPath.lineTo(contentLeft + blockInitialWidth, contentTop);
                        }
                        canvas.drawPath(mPath, linePaint);
                    } catch (Exception ex) {
                        System.out.println("重写线、线框至图片异常，原因：" + ex.toString());
                        drawImageSuccess = false;
                    }
                    // On a drawing failure the bitmap is released and the block is skipped without
                    // output.
                    if (!drawImageSuccess) {
                        print_bitmap.recycle();
                        continue;
                    }

                    //从Bitmap对象中获取旋转后的图片
                    Matrix matrix = new Matrix(); //图片
                    // The bitmap is turned by the label direction plus the block rotation around
                    // its centre. createBitmap can hand back the source itself when nothing
                    // changes, so the source is recycled only when a new bitmap came back.
                    matrix.setRotate(90 * labelDirect + degree, print_bitmap.getWidth() / 2, print_bitmap.getHeight() / 2);
                    Bitmap rotated_bitmap = Bitmap.createBitmap(print_bitmap, 0, 0, print_bitmap.getWidth(), print_bitmap.getHeight(), matrix, true);
                    if (rotated_bitmap != print_bitmap) print_bitmap.recycle();
                    print_bitmap = rotated_bitmap;

                    serializer.startTag(null, "content");
                    serializer.text(enterString);
                    serializer.startTag(null, "type");
                    serializer.text("6");
                    serializer.endTag(null, "type");
                    serializer.text(enterString);
                    // Placement uses the clamped corner from xyPoint, while w and h come from the
                    // turned bitmap, whose sides swap for a quarter turn.
                    serializer.startTag(null, "x");
                    serializer.text(xyPoint[0] + "");
                    serializer.endTag(null, "x");
                    serializer.text(enterString);
                    serializer.startTag(null, "y");
                    serializer.text(xyPoint[1] + "");
                    serializer.endTag(null, "y");
                    serializer.text(enterString);

                    serializer.startTag(null, "w");
                    serializer.text(print_bitmap.getWidth() + "");
                    serializer.endTag(null, "w");
                    serializer.text(enterString);
                    serializer.startTag(null, "h");
                    serializer.text(print_bitmap.getHeight() + "");
                    serializer.endTag(null, "h");
                    serializer.text(enterString);

                    serializer.startTag(null, "msg");
                    serializer.text(ixvodorPrinterBitmapHelper.Bitmap2Base64String(print_bitmap));
                    serializer.endTag(null, "msg");
                    serializer.text(enterString);

                    serializer.endTag(null, "content");
                    serializer.text(enterString);

                    // Released once its encoded text has been written.
                    if (print_bitmap != null) {
                        print_bitmap.recycle();
                        print_bitmap = null;
                    }
                }
                // An image block needs a bitmap; without one the block produces no output.
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image && blockParam.getBitmap() != null) {
                    // The block's bitmap is copied to a mutable ARGB_8888 bitmap. Only the copy is
                    // recycled in the finally below, so the block's own bitmap stays usable.
                    Bitmap show_Img = blockParam.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                    if (show_Img != null) {
                        boolean drawImageSuccess = true;
                        Bitmap print_bitmap = Bitmap.createBitmap(blockWidth, blockHeight, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(print_bitmap);
                        if (labelDirect == 1 || labelDirect == 3) canvas.scale(verticalScale, horizontalScale);
                        else canvas.scale(horizontalScale, verticalScale);
                        canvas.setDrawFilter(pfdFilter);
                        //follow:画笔初始化
                        Paint imgPaint = new Paint();
                        imgPaint.setStrokeWidth(1);
                        imgPaint.setAntiAlias(true);
                        imgPaint.setStyle(Paint.Style.FILL);
                        try {
                            Matrix matrix = new Matrix();
                            // The image is shrunk by the block's scale multiple and centred inside
                            // the unscaled block size. Example: a 200 by 100 image with multiple 2
                            // in a 105 by 55 block is drawn at 100 by 50 and shifted by 2.5 on
                            // each axis.
                            matrix.postScale(1f / blockParam.getImageScaleMultiple(), 1f / blockParam.getImageScaleMultiple());
                            float bitmapMoveX = (blockInitialWidth - show_Img.getWidth() / blockParam.getImageScaleMultiple()) / 2f;
                            float bitmapMoveY = (blockInitialHeight - show_Img.getHeight() / blockParam.getImageScaleMultiple()) / 2f;
                            matrix.postTranslate(bitmapMoveX, bitmapMoveY);
                            canvas.drawBitmap(show_Img, matrix, imgPaint);
                            matrix.postTranslate(-bitmapMoveX, -bitmapMoveY);
                        } catch (Exception ex) {//出现——重写过程中画图片出现异常
                            System.out.println("重写图像至图片异常，原因：" + ex.toString());
                            drawImageSuccess = false;
                        } finally {
                            if (!show_Img.isRecycled()) show_Img.recycle();
                            show_Img = null;
                        }

                        // A failed draw releases the target bitmap and skips the block. The turn
                        // and output below follow the same steps as the line branch.
                        if (!drawImageSuccess) print_bitmap.recycle();
                        if (drawImageSuccess) {
                            //从Bitmap对象中获取旋转后的图片
                            Matrix matrix = new Matrix(); //图片
                            matrix.setRotate(90 * labelDirect + degree, print_bitmap.getWidth() / 2, print_bitmap.getHeight() / 2);
                            Bitmap rotated_bitmap = Bitmap.createBitmap(print_bitmap, 0, 0, print_bitmap.getWidth(), print_bitmap.getHeight(), matrix, true);
                            if (rotated_bitmap != print_bitmap) print_bitmap.recycle();
                            print_bitmap = rotated_bitmap;

                            serializer.startTag(null, "content");
                            serializer.text(enterString);
                            serializer.startTag(null, "type");
                            serializer.text("6");
                            serializer.endTag(null, "type");
                            serializer.text(enterString);
                            serializer.startTag(null, "x");
                            serializer.text(xyPoint[0] + "");
                            serializer.endTag(null, "x");
                            serializer.text(enterString);
                            serializer.startTag(null, "y");
                            serializer.text(xyPoint[1] + "");
                            serializer.endTag(null, "y");
                            serializer.text(enterString);

                            serializer.startTag(null, "w");
                            serializer.text(print_bitmap.getWidth() + "");
                            serializer.endTag(null, "w");
                            serializer.text(enterString);
                            serializer.startTag(null, "h");
                            serializer.text(print_bitmap.getHeight() + "");
                            serializer.endTag(null, "h");
                            serializer.text(enterString);

                            serializer.startTag(null, "msg");
                            serializer.text(ixvodorPrinterBitmapHelper.Bitmap2Base64String(print_bitmap));
                            serializer.endTag(null, "msg");
                            serializer.text(enterString);

                            serializer.endTag(null, "content");
                            serializer.text(enterString);

                            if (print_bitmap != null) {
                                print_bitmap.recycle();
                                print_bitmap = null;
                            }
                        }
                    }
                }
            }

            // Closing tags come in reverse order of opening, data then label, before endDocument.
            serializer.endTag(null, "data");
            serializer.text(enterString);

            serializer.endTag(null, "label");
            serializer.endDocument();

            // flush pushes any buffered serializer output into the StringWriter before its text is
            // read.
            serializer.flush();
            String temp = stringWriter.toString();    //stringWriter.toString()方法返回xml文档字符串
            // The whole label ends up as one byte array in a single list entry.
            reByteArray = temp.getBytes("UTF-8");
            ixvodorPrinterByteArrayHelper blockByte = new ixvodorPrinterByteArrayHelper();
            blockByte.setByteArray(reByteArray);
            printGetBack.add(blockByte);
            return printGetBack;
        } catch (Exception ex) {
            System.out.println("生成标签Xml内容异常，原因：" + ex.getMessage());
            return null;
        }
    }
}
