/*
 * Turns a printer name into model-specific work: a print Runnable, the dot data for a label, or a
 * firmware update thread. Each dispatch lowercases the name from ixvodorPrinterOperateHelper with
 * Locale.US and takes the first matching prefix from the constants below. Branch order therefore
 * matters where one prefix extends another (p70 and p70s). Names that match nothing get the common
 * implementation, or a failure callback for firmware. CreateDotArray also turns label DPI and
 * printer DPI into scale factors and picks the bytes per printed line for each model. Static
 * helpers sort names into protocol and series groups and measure text with an Android Paint, and
 * the shared instance holds only the debug-image switch.
 */
package com.ixvodor.wewinprinter_api.printer;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Environment;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterLabelParamHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterBitmapHelper;

import java.io.File;
import java.lang.ref.SoftReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 打印机数据初始化管理
 * 可以快速创建打印机打印线程
 *
 */
public class ixvodorPrinterManager {

    /**
     * Lowercase model prefixes, matched with startsWith against a lowercased printer name, so any
     * name that begins with one, such as p70-abc, counts as that model. Because p70s itself begins
     * with p70, callers test p70 first and then test p70s inside that branch.
     */
    public static final String P70_PRINTER = "p70";//P70打印机标识
    public static final String P70S_PRINTER = "p70s";//P70S打印机标识
    public static final String P30_PRINTER = "p30";//P30打印机标识

    public static final String P50_PRINTER = "p50";//P50打印机标识
    public static final String P1200_PRINTER = "p1200";//P1200打印机标识
    public static final String CS18_PRINTER = "cs18";//CS18打印机标识
    public static final String C18_PRINTER = "c18";//C18打印机标识
    public static final String H50_PRINTER = "h50";//H50打印机标识
    /**
     * PT models match either tp60 or ds60, and both prefixes reach the same PT code in the
     * runnable, dot-array and protocol checks below.
     */
    public static final String PT_PRINTER = "tp60";//PT打印机标识
    public static final String PT_PRINTER_NEWNAME_1 = "ds60";//新PT打印机标识
    /**
     * WD models match hs50, ds50, wd or ds51. The bare wd prefix accepts any name that begins with
     * those two letters.
     */
    public static final String WD_PRINTER = "hs50";//WD打印机标识
    public static final String WD_PRINTER_RENAME = "ds50";//新WD打印机标识
    public static final String WD_PRINTER_OLDNAME = "wd";//旧WD打印机标识
    public static final String WD_PRINTER_NEWNAME_1 = "ds51";//新WD打印机标识
    public static final String P51_PRINTER = "p51";//P51打印机标识
    public static final String P52_PRINTER = "p52";//P52打印机标识
    public static final String CP50_PRINTER = "cp50";//CP50打印机标识
    public static final String P31_PRINTER = "p31";//P31打印机标识
    public static final String P20_PRINTER = "p20";//P20打印机标识
    public static final String H51_PRINTER = "h51";//H51打印机标识
    public static final String S1_PRINTER = "s1";//S1打印机标识
    public static final String M1_PRINTER = "m1";//M1打印机标识

    //初始化单例模式
    private volatile static ixvodorPrinterManager instance;

    /**
     * Private so that getInstance is the only way to obtain the shared manager.
     */
    private ixvodorPrinterManager() {
    }

    /**
     * Double-checked locking: the outer null test skips the lock once the instance exists. The
     * inner test, inside the class lock, stops two threads that both saw null from each building
     * one. The volatile field publishes the fully built object to other threads.
     */
    public static ixvodorPrinterManager getInstance() {
        if (instance == null) {
            synchronized (ixvodorPrinterManager.class) {
                if (instance == null) {
                    instance = new ixvodorPrinterManager();
                }
            }
        }
        return instance;
    }

    /**
     * 是否保存图片，方便调试使用打印机时查看打印的内容
     */
    private boolean isSaveDebugImage = false;

    public boolean isSaveDebugImage() {
        return isSaveDebugImage;
    }

    /**
     * The manager is a singleton, so this switch is process-wide; saveDebugImage returns at once
     * while it is false.
     */
    public void setSaveDebugImage(boolean saveDebugImage) {
        isSaveDebugImage = saveDebugImage;
    }

    /**
     * Writes the bitmap as a PNG into an ixvodorPrinterDebug folder. The file name is the current
     * epoch milliseconds, then _debug_, then saveName and .png, for example
     * <millis>_debug_label.png. Two saves with the same name in the same millisecond target one
     * path.
     */
    public void saveDebugImage(Bitmap image, String saveName) {
        if (!isSaveDebugImage()) {
            return;
        }
        File savePath;
        //判断内置存储空间是否存在
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // External storage is used only when its state equals MEDIA_MOUNTED; any other state
            // falls back to the system root directory.
            savePath = Environment.getExternalStorageDirectory();
        } else {
            savePath = Environment.getRootDirectory();
        }
        if (savePath != null && savePath.exists()) {
            savePath = new File(savePath.getAbsolutePath() + "/" + "ixvodorPrinterDebug");
            boolean isMkdirs = true;
            // isMkdirs stays true when the folder already exists, so only a failed mkdirs ends the
            // call, silently and with no image written.
            if (!savePath.exists()) {
                isMkdirs = savePath.mkdirs();
            }
            if (!isMkdirs) {
                return;
            }
            // The full path is built here, and the actual encoding and writing are left to
            // ixvodorPrinterBitmapHelper.savePic.
            ixvodorPrinterBitmapHelper.savePic(image, savePath.getAbsolutePath() + "/" + (new Date().getTime()) + "_debug_" + saveName + ".png");
        }
    }

    //初始化打印机操作线程
    public Runnable OperatePrinterRunnable(ixvodorPrinterOperateHelper operateHelper) {
        // Chooses a model-specific Runnable by name prefix and returns it; nothing in this method
        // runs it. Each branch wraps the new object in a SoftReference and reads it straight back,
        // so printRunnable holds the strong reference from then on.
        Runnable printRunnable = null;
        String tempPrinterName = operateHelper.getPrinterName().toLowerCase(Locale.US);
        if (tempPrinterName.startsWith(ixvodorPrinterManager.P70_PRINTER)) {
            // Nested because p70s names also start with p70. Testing p70s inside the p70 branch
            // sends P70S printers to their own runnable and all other p70 names to the P70 one.
            if (tempPrinterName.startsWith(ixvodorPrinterManager.P70S_PRINTER)) {
                SoftReference<OperateP70SPrinterRunnable> operateP70SPrinterRunnable =
                        new SoftReference<>(new OperateP70SPrinterRunnable(operateHelper));
                printRunnable = operateP70SPrinterRunnable.get();
            } else {
                SoftReference<OperateP70PrinterRunnable> operateP70PrinterRunnable =
                        new SoftReference<>(new OperateP70PrinterRunnable(operateHelper));
                printRunnable = operateP70PrinterRunnable.get();
            }
        } else if (tempPrinterName.startsWith(ixvodorPrinterManager.CS18_PRINTER)) {
            SoftReference<OperateCS18PrinterRunnable> operateCS18PrinterRunnable =
                    new SoftReference<>(new OperateCS18PrinterRunnable(operateHelper));
            printRunnable = operateCS18PrinterRunnable.get();
        } else if (tempPrinterName.startsWith(ixvodorPrinterManager.C18_PRINTER)) {
            SoftReference<OperateC18PrinterRunnable> operateC18PrinterRunnable =
                    new SoftReference<>(new OperateC18PrinterRunnable(operateHelper));
            printRunnable = operateC18PrinterRunnable.get();
        } else if (tempPrinterName.startsWith(ixvodorPrinterManager.PT_PRINTER) || tempPrinterName.startsWith(ixvodorPrinterManager.PT_PRINTER_NEWNAME_1)) {
            SoftReference<OperatePTPrinterRunnable> operatePTPrinterRunnable =
                    new SoftReference<>(new OperatePTPrinterRunnable(operateHelper));
            printRunnable = operatePTPrinterRunnable.get();
        } else if (tempPrinterName.startsWith(ixvodorPrinterManager.WD_PRINTER) || tempPrinterName.startsWith(ixvodorPrinterManager.WD_PRINTER_RENAME)|| tempPrinterName.startsWith(ixvodorPrinterManager.WD_PRINTER_OLDNAME)
                || tempPrinterName.startsWith(ixvodorPrinterManager.WD_PRINTER_NEWNAME_1)) {//WD打印机
            SoftReference<OperateWDPrinterRunnable> operateWDPrinterRunnable =
                    new SoftReference<>(new OperateWDPrinterRunnable(operateHelper));
            printRunnable = operateWDPrinterRunnable.get();
        } else if (tempPrinterName.startsWith(ixvodorPrinterManager.P51_PRINTER)) {//P51
            SoftReference<OperateP51PrinterRunnable> operateP51PrinterRunnable =
                    new SoftReference<>(new OperateP51PrinterRunnable(operateHelper));
            printRunnable = operateP51PrinterRunnable.get();
        } else if (tempPrinterName.startsWith(ixvodorPrinterManager.P52_PRINTER)) {//P52
            SoftReference<OperateP52PrinterRunnable> operateP52PrinterRunnable =
                    new SoftReference<>(new OperateP52PrinterRunnable(operateHelper));
            printRunnable = operateP52PrinterRunnable.get();
        } else if (tempPrinterName.startsWith(ixvodorPrinterManager.CP50_PRINTER)) {//CP50
            SoftReference<OperateCP50PrinterRunnable> operateCP50PrinterRunnable =
                    new SoftReference<>(new OperateCP50PrinterRunnable(operateHelper));
            printRunnable = operateCP50PrinterRunnable.get();
        } else if (tempPrinterName.startsWith(ixvodorPrinterManager.P31_PRINTER)) {//P31
            SoftReference<OperateP31PrinterRunnable> operateP31PrinterRunnable =
                    new SoftReference<>(new OperateP31PrinterRunnable(operateHelper));
            printRunnable = operateP31PrinterRunnable.get();
        } else if (tempPrinterName.startsWith(ixvodorPrinterManager.H51_PRINTER)) {//H51
            SoftReference<OperateH51PrinterRunnable> operateH51PrinterRunnable =
                    new SoftReference<>(new OperateH51PrinterRunnable(operateHelper));
            printRunnable = operateH51PrinterRunnable.get();
        } else if (tempPrinterName.startsWith(ixvodorPrinterManager.P20_PRINTER)) {//P20
            SoftReference<OperateP20PrinterRunnable> operateP20PrinterRunnable =
                    new SoftReference<>(new OperateP20PrinterRunnable(operateHelper));
            printRunnable = operateP20PrinterRunnable.get();
        } else if (tempPrinterName.startsWith(ixvodorPrinterManager.S1_PRINTER)) {//S1
            SoftReference<OperateS1PrinterRunnable> operateS1PrinterRunnable =
                    new SoftReference<>(new OperateS1PrinterRunnable(operateHelper));
            printRunnable = operateS1PrinterRunnable.get();
        } else if (tempPrinterName.startsWith(ixvodorPrinterManager.M1_PRINTER)) {//M1
            SoftReference<OperateM1PrinterRunnable> operateM1PrinterRunnable =
                    new SoftReference<>(new OperateM1PrinterRunnable(operateHelper));
            printRunnable = operateM1PrinterRunnable.get();
        } else {
            // Every name not matched above, including names that start with p30, p50, h50 or
            // p1200, gets the common runnable.
            SoftReference<OperateCommonPrinterRunnable> operateCommonPrinterRunnable =
                    new SoftReference<>(new OperateCommonPrinterRunnable(operateHelper));
            printRunnable = operateCommonPrinterRunnable.get();
        }
        return printRunnable;
    }

    //生成打印点阵数据
    public ArrayList<ixvodorPrinterByteArrayHelper> CreateDotArray(ixvodorPrinterOperateHelper operateHelper, ixvodorPrinterLabelParamHelper labelParam) {
        // Builds the printer-ready dot data for one label in three steps. It derives horizontal
        // and vertical scale factors from label DPI to printer DPI, chooses the bytes per printed
        // line for the model, and passes both to that model's generator. The generator's list is
        // returned unchanged.
        ArrayList<ixvodorPrinterByteArrayHelper> dotArray = null;
        String printerName = operateHelper.getPrinterName().toLowerCase(Locale.US);
        // Drops the first four characters of the label DPI's string form and anything after an
        // underscore. A value that prints as DPI_300_FontArea gives 300_FontArea and then 300. A
        // form with no parseable number there makes Float.parseFloat throw NumberFormatException.
        String labelHDPI = labelParam.getHorizontalDPI().toString().substring(4);
        if(labelHDPI.contains("_")) labelHDPI = labelHDPI.split("_",2)[0];
        // Example: a label designed at 203 on a 300 DPI printer gives 300 / 203 ≈ 1.478, so
        // content is enlarged by about 48% across; the same label on a 203 DPI printer gives 1.
        float bitmapHScale = getPrinterDPIScale(operateHelper.getPrinterHorizontalDPI(), Float.parseFloat(labelHDPI));
        String labelVDPI = labelParam.getVerticalDPI().toString().substring(4);
        if(labelVDPI.contains("_")) labelVDPI = labelVDPI.split("_",2)[0];
        // The vertical factor is computed on its own, from the printer's vertical DPI, so the two
        // axes can scale by different amounts.
        float bitmapVScale = getPrinterDPIScale(operateHelper.getPrinterVerticalDPI(), Float.parseFloat(labelVDPI));
        // Each byte carries 8 dots, so this value fixes the dot width of a line: 48 bytes is 384
        // dots and 72 bytes is 576. The initial 1 is replaced in every branch below.
        int printerOneLineBytes = 1;//打印机一行的字节数 大部分打印宽度为384点，则为48个字节
        if (printerName.startsWith(ixvodorPrinterManager.P70_PRINTER)) {
            // At either 300 DPI variant a P70 line is 160 bytes; any other DPI uses 108.
            if(operateHelper.getPrinterHorizontalDPI() == ixvodorPrinterOperateAPI.PrinterDPI.DPI_300 || operateHelper.getPrinterHorizontalDPI() == ixvodorPrinterOperateAPI.PrinterDPI.DPI_300_FontArea)
                printerOneLineBytes = 160;
            else printerOneLineBytes = 108;
            // The 160 or 108 chosen above applies to both P70 and P70S (1280 or 864 dots).
            if (printerName.startsWith(ixvodorPrinterManager.P70S_PRINTER)) {
                SoftReference<CreateP70SDotArray> createP70SDotArray = new SoftReference<>(new CreateP70SDotArray());
                dotArray = createP70SDotArray.get()
                        .getDotArrayFromPixelsForP70S(labelParam, labelParam.getLabelWidth(),
                                labelParam.getLabelHeight(), operateHelper.getPrintDirect(),
                                bitmapHScale, bitmapVScale, printerOneLineBytes);
            } else {
                // Plain P70 uses a different generator entry, getXmlDataArrayFromParamsForP70, and
                // is the only branch that receives the raw DDF gap rather than a boolean.
                SoftReference<CreateP70DotArray> createP70DotArray = new SoftReference<>(new CreateP70DotArray());
                dotArray  =
                        createP70DotArray.get().getXmlDataArrayFromParamsForP70(labelParam, labelParam.getLabelWidth(),
                                labelParam.getLabelHeight(), operateHelper.getPrintDirect(), bitmapHScale,
                                bitmapVScale, printerOneLineBytes, operateHelper.getDdfGap());
            }
        } else if (printerName.startsWith(ixvodorPrinterManager.C18_PRINTER)) {
            // C18 and CS18 both use 16-byte lines, which is 128 dots.
            printerOneLineBytes = 16;
            SoftReference<CreateC18DotArray> createC18DotArray = new SoftReference<>(new CreateC18DotArray());
            dotArray  = createC18DotArray.get().getDotArrayFromPixelsForC18
                    (labelParam, labelParam.getLabelWidth(), labelParam.getLabelHeight(),
                            operateHelper.getPrintDirect(), bitmapHScale, bitmapVScale, printerOneLineBytes);
        } else if (printerName.startsWith(ixvodorPrinterManager.CS18_PRINTER)) {
            printerOneLineBytes = 16;
            SoftReference<CreateCS18DotArray> createCS18DotArray = new SoftReference<>(new CreateCS18DotArray());
            dotArray  = createCS18DotArray.get().getDotArrayFromPixelsForCS18
                    (labelParam, labelParam.getLabelWidth(), labelParam.getLabelHeight(),
                            operateHelper.getPrintDirect(), bitmapHScale, bitmapVScale, printerOneLineBytes);
        } else if (printerName.startsWith(ixvodorPrinterManager.PT_PRINTER) || printerName.startsWith(PT_PRINTER_NEWNAME_1)) {
            // PT lines are 120 bytes (960 dots) for either 300 DPI variant and 80 bytes (640 dots)
            // otherwise.
            if(operateHelper.getPrinterHorizontalDPI() == ixvodorPrinterOperateAPI.PrinterDPI.DPI_300 || operateHelper.getPrinterHorizontalDPI() == ixvodorPrinterOperateAPI.PrinterDPI.DPI_300_FontArea)
                printerOneLineBytes = 120;
            else printerOneLineBytes = 80;
            SoftReference<CreateTP60DotArray> createTP60DotArray = new SoftReference<>(new CreateTP60DotArray());
            dotArray  = createTP60DotArray.get().getDotArrayFromPixelsForTP60
                    (labelParam, labelParam.getLabelWidth(), labelParam.getLabelHeight(),
                            operateHelper.getPrintDirect(), bitmapHScale, bitmapVScale, printerOneLineBytes);
        } else if (printerName.startsWith(ixvodorPrinterManager.WD_PRINTER) || printerName.startsWith(ixvodorPrinterManager.WD_PRINTER_RENAME) || printerName.startsWith(WD_PRINTER_OLDNAME)
                || printerName.startsWith(ixvodorPrinterManager.WD_PRINTER_NEWNAME_1)) {//WD打印机
                // WD lines are 80 bytes (640 dots) for either 300 DPI variant and 56 bytes (448
                // dots) otherwise.
                if(operateHelper.getPrinterHorizontalDPI() == ixvodorPrinterOperateAPI.PrinterDPI.DPI_300 || operateHelper.getPrinterHorizontalDPI() == ixvodorPrinterOperateAPI.PrinterDPI.DPI_300_FontArea)
                    printerOneLineBytes = 80;
                else printerOneLineBytes = 56;
                SoftReference<CreateWDDotArray> createWDDotArray = new SoftReference<>(new CreateWDDotArray());
                dotArray  = createWDDotArray.get().getDotArrayFromPixelsForWD
                        (labelParam, labelParam.getLabelWidth(), labelParam.getLabelHeight(),
                                operateHelper.getPrintDirect(), bitmapHScale, bitmapVScale, printerOneLineBytes);
        } else if (printerName.startsWith(ixvodorPrinterManager.P51_PRINTER)) {//P51
            // P51 lines are a fixed 72 bytes (576 dots) whatever the DPI.
            printerOneLineBytes = 72;
            boolean isDDFLabel = false;
            // A DDF gap of zero or more marks the label as DDF, and a negative gap means a plain
            // label. The P52 and H51 branches use the same test.
            if(operateHelper.getDdfGap() >= 0) isDDFLabel = true;
            SoftReference<CreateP51DotArray> createP51DotArray = new SoftReference<>(new CreateP51DotArray());
            dotArray  = createP51DotArray.get().getDotArrayFromPixelsForP51
                    (labelParam, labelParam.getLabelWidth(), labelParam.getLabelHeight(),
                            operateHelper.getPrintDirect(), bitmapHScale, bitmapVScale, printerOneLineBytes, isDDFLabel);
        } else if (printerName.startsWith(ixvodorPrinterManager.P52_PRINTER)) {//P52
            // P52 lines are 48 bytes, 384 dots.
            printerOneLineBytes = 48;
            boolean isDDFLabel = false;
            if(operateHelper.getDdfGap() >= 0) isDDFLabel = true;
            SoftReference<CreateP52DotArray> createP52DotArray = new SoftReference<>(new CreateP52DotArray());
            dotArray  = createP52DotArray.get().getDotArrayFromPixelsForP52
                    (labelParam, labelParam.getLabelWidth(), labelParam.getLabelHeight(),
                            operateHelper.getPrintDirect(), bitmapHScale, bitmapVScale, printerOneLineBytes, isDDFLabel);
        } else if (printerName.startsWith(ixvodorPrinterManager.H51_PRINTER)) {//H51
            printerOneLineBytes = 72;
            boolean isDDFLabel = false;
            if(operateHelper.getDdfGap() >= 0) isDDFLabel = true;
            SoftReference<CreateH51DotArray> createH51DotArray = new SoftReference<>(new CreateH51DotArray());
            dotArray  = createH51DotArray.get().getDotArrayFromPixelsForH51
                    (labelParam, labelParam.getLabelWidth(), labelParam.getLabelHeight(),
                            operateHelper.getPrintDirect(), bitmapHScale, bitmapVScale, printerOneLineBytes, isDDFLabel);
        } else if (printerName.startsWith(ixvodorPrinterManager.CP50_PRINTER)) {//CP50
            // CP50 lines are 84 bytes, 672 dots.
            printerOneLineBytes = 84;
            SoftReference<CreateCP50DotArray> createCP50DotArray = new SoftReference<>(new CreateCP50DotArray());
            dotArray  = createCP50DotArray.get().getDotArrayFromPixelsForCP50
                    (labelParam, labelParam.getLabelWidth(), labelParam.getLabelHeight(),
                            operateHelper.getPrintDirect(), bitmapHScale, bitmapVScale, printerOneLineBytes);
        } else if (printerName.startsWith(ixvodorPrinterManager.P31_PRINTER)) {//P31
            // P31 lines are 36 bytes, 288 dots.
            printerOneLineBytes = 36;
            SoftReference<CreateP31DotArray> createP31DotArray = new SoftReference<>(new CreateP31DotArray());
            dotArray  = createP31DotArray.get().getDotArrayFromPixelsForP31
                    (labelParam, labelParam.getLabelWidth(), labelParam.getLabelHeight(),
                            operateHelper.getPrintDirect(), bitmapHScale, bitmapVScale, printerOneLineBytes);
        } else if (printerName.startsWith(ixvodorPrinterManager.P20_PRINTER)) {//P20
            // P20 lines are 16 bytes, 128 dots.
            printerOneLineBytes = 16;
            SoftReference<CreateP20DotArray> createP20DotArray = new SoftReference<>(new CreateP20DotArray());
            dotArray  = createP20DotArray.get().getDotArrayFromPixelsForP20
                    (labelParam, labelParam.getLabelWidth(), labelParam.getLabelHeight(),
                            operateHelper.getPrintDirect(), bitmapHScale, bitmapVScale, printerOneLineBytes);
        } else if (printerName.startsWith(ixvodorPrinterManager.S1_PRINTER)) {//S1
            // S1 lines are 228 bytes, 1824 dots.
            printerOneLineBytes = 228;
            SoftReference<CreateS1DotArray> createS1DotArray = new SoftReference<>(new CreateS1DotArray());
            dotArray  = createS1DotArray.get().getDotArrayFromPixelsForS1
                    (labelParam, labelParam.getLabelWidth(), labelParam.getLabelHeight(),
                            operateHelper.getPrintDirect(), bitmapHScale, bitmapVScale, printerOneLineBytes);
        } else if (printerName.startsWith(ixvodorPrinterManager.M1_PRINTER)) {//M1
            // M1 lines are 12 bytes, 96 dots.
            printerOneLineBytes = 12;
            SoftReference<CreateM1DotArray> createM1DotArray = new SoftReference<>(new CreateM1DotArray());
            dotArray  = createM1DotArray.get().getDotArrayFromPixelsForM1
                    (labelParam, labelParam.getLabelWidth(), labelParam.getLabelHeight(),
                            operateHelper.getPrintDirect(), bitmapHScale, bitmapVScale, printerOneLineBytes);
        } else {
            // Names that match no model above, such as p30, p50, h50 or p1200, use 72 bytes per
            // line for either 300 DPI variant and 48 bytes (384 dots) otherwise.
            if(operateHelper.getPrinterHorizontalDPI() == ixvodorPrinterOperateAPI.PrinterDPI.DPI_300 || operateHelper.getPrinterHorizontalDPI() == ixvodorPrinterOperateAPI.PrinterDPI.DPI_300_FontArea)
                printerOneLineBytes = 72;
            else printerOneLineBytes = 48;
            // Here a non-negative DDF gap sets the flag only when the name also does not start
            // with p30; a negative gap leaves it false for every model.
            boolean isDDFLabel = false;
            //P30打印机不按DDF标签处理
            if(!printerName.toLowerCase(Locale.US).startsWith(P30_PRINTER) && operateHelper.getDdfGap() >= 0) isDDFLabel = true;
            SoftReference<CreateCommonDotArray> createCommonDotArray = new SoftReference<>(new CreateCommonDotArray());
            dotArray  = createCommonDotArray.get().getDotArrayFromPixelsForCommon
                    (labelParam, labelParam.getLabelWidth(), labelParam.getLabelHeight(),
                            operateHelper.getPrintDirect(), bitmapHScale, bitmapVScale, printerOneLineBytes, isDDFLabel);
        }
        // System.gc is only a request to the VM; the returned list does not depend on whether a
        // collection runs.
        System.gc();
        return dotArray;
    }

    /**
     * 升级对应打印机固件
     * @param operateHelper 打印机参数辅助类
     * @param fileByteArray 预处理过的固件字节数组
     * @param iPrinterUpdateFirmwareInterface 回调
     */
    public void OperatePrinterFirmware(ixvodorPrinterOperateHelper operateHelper, byte[] fileByteArray, ixvodorPrinterOperateAPI.IPrinterUpdateFirmwareInterface iPrinterUpdateFirmwareInterface) {
        // Only names starting with c18, cs18 or p20 get an update thread. Any other name leaves it
        // null and takes the failure path below.
        Thread updateFirmwareThread = null;
        String tempPrinterName = operateHelper.getPrinterName().toLowerCase(Locale.US);
        if (tempPrinterName.startsWith(ixvodorPrinterManager.C18_PRINTER)) {
            updateFirmwareThread = new UpdateC18PrinterFirmware(operateHelper, fileByteArray,  iPrinterUpdateFirmwareInterface);
        } if (tempPrinterName.startsWith(ixvodorPrinterManager.CS18_PRINTER)) {
            updateFirmwareThread = new UpdateCS18PrinterFirmware(operateHelper, fileByteArray,  iPrinterUpdateFirmwareInterface);
        } else if(tempPrinterName.startsWith(ixvodorPrinterManager.P20_PRINTER)){
            updateFirmwareThread = new UpdateP20PrinterFirmware(operateHelper, fileByteArray,  iPrinterUpdateFirmwareInterface);
        }
        // Before the update starts, connection checking is paused and the calling thread polls
        // every 10 ms until no check is in progress. The update thread therefore starts only once
        // no check is running, and the caller blocks for as long as that takes.
        if(updateFirmwareThread != null) {
            //停止检测
            operateHelper.setPausedCheckConnection(true);
            //检测通道是否还在检测，如果是则先等待完成
            while (operateHelper.isCheckingConnection()) {
                // An interruption is printed and the loop keeps polling, so an interrupt does not
                // end the wait.
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The thread starts here and runs on its own; this method returns without waiting for
            // it.
            updateFirmwareThread.start();
        } else {
            // For an unsupported model, the updating-firmware flag is cleared and failure is
            // reported through the callback when one is given. A null callback leaves only the
            // console message.
            operateHelper.setUpdatingFirmware(false);
            System.out.println("升级打印机固件失败，该打印机不支持固件升级！");
            if (iPrinterUpdateFirmwareInterface != null) {
                iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();
            }
        }
    }

    /**
     * 是否新协议的打印机
     *
     * @param printerName
     * @return
     */
    public static boolean IsNewProtocolPrinter(String printerName) {
        // True for every prefix that has its own runnable except p70 and p70s. Names starting with
        // p30, p50, h50 or p1200, and any unmatched name, return false. A null name throws
        // NullPointerException.
        boolean isNewProtocolPrinter = false;
        printerName = printerName.toLowerCase(Locale.US);
        if (printerName.startsWith(ixvodorPrinterManager.C18_PRINTER)
                || printerName.startsWith(ixvodorPrinterManager.CS18_PRINTER)
                || printerName.startsWith(ixvodorPrinterManager.PT_PRINTER)
                || printerName.startsWith(ixvodorPrinterManager.PT_PRINTER_NEWNAME_1)
                || printerName.startsWith(ixvodorPrinterManager.WD_PRINTER)
                || printerName.startsWith(ixvodorPrinterManager.WD_PRINTER_RENAME)
                || printerName.startsWith(ixvodorPrinterManager.WD_PRINTER_OLDNAME)
                || printerName.startsWith(ixvodorPrinterManager.WD_PRINTER_NEWNAME_1)
                || printerName.startsWith(P51_PRINTER) || printerName.startsWith(P52_PRINTER)
                || printerName.startsWith(CP50_PRINTER) || printerName.startsWith(P31_PRINTER)
                || printerName.startsWith(H51_PRINTER) || printerName.startsWith(P20_PRINTER)
                || printerName.startsWith(S1_PRINTER) || printerName.startsWith(M1_PRINTER)) {
            isNewProtocolPrinter = true;
        }
        return isNewProtocolPrinter;
    }

    /**
     * 判断是否是H50系列打印机
     * @param printerName
     * @return
     */
    public static boolean IsH50SeriesPrinter(String printerName) {
        // Both h50 and h51 count as the H50 series, though only h51 is also reported as a
        // new-protocol printer.
        boolean isH50SeriesPrinter = false;
        printerName = printerName.toLowerCase(Locale.US);
        if (printerName.startsWith(ixvodorPrinterManager.H50_PRINTER) || printerName.startsWith(H51_PRINTER)) {
            isH50SeriesPrinter = true;
        }
        return isH50SeriesPrinter;
    }

    /**
     * 判断是否是P30系列打印机
     * @param printerName
     * @return
     */
    public static boolean IsP30SeriesPrinter(String printerName) {
        // The P30 series covers names starting with p30, p31 or p20.
        boolean isP30SeriesPrinter = false;
        printerName = printerName.toLowerCase(Locale.US);
        if (printerName.startsWith(ixvodorPrinterManager.P30_PRINTER) || printerName.startsWith(P31_PRINTER) || printerName.startsWith(P20_PRINTER)) {
            isP30SeriesPrinter = true;
        }
        return isP30SeriesPrinter;
    }

    /**
     * 判断是否是P30系列打印机打vd、wd、ljd开头的标签
     * @param printerName
     * @return
     */
    public static boolean IsDDFAndP30SeriesPrinter(String printerName, String labelName) {
        // True only when both conditions hold: the printer is in the P30 series, and the label
        // name, lowercased, begins with vd, wd or ljd. For example, a p31 printer with label
        // WD-40x30 gives true, while a p50 printer with the same label gives false. labelName is
        // read only on the P30 path, so a null label name throws only for P30-series printers.
        if (IsP30SeriesPrinter(printerName)) {
            labelName = labelName.toLowerCase(Locale.US);
            if (labelName.startsWith("vd") || labelName.startsWith("wd") || labelName.startsWith("ljd")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 数值精准
     *
     * @param value
     * @param s     小数点后保留多少位
     * @return
     */
    public float MathFloat(float value, int s) {
        // Going through the float's decimal string gives BigDecimal the short form Java prints. So
        // 2.345f becomes exactly 2.345 and rounds half-up at s = 2 to 2.35, without binary error.
        // NaN or an infinite value makes the BigDecimal constructor throw NumberFormatException.
        return Float.parseFloat(
                new BigDecimal(value + "").setScale(s, BigDecimal.ROUND_HALF_UP).toString());
    }

    /**
     * 数值精准为Int型
     *
     * @param value 四舍五入
     * @return
     */
    public int MathFloat(float value) {
        // Half-up rounding sends ties away from zero, so 2.5 gives 3 and -2.5 gives -3. A rounded
        // value outside int range, such as 3.0E9, makes Integer.parseInt throw
        // NumberFormatException.
        return Integer.parseInt(
                new BigDecimal(value + "").setScale(0, BigDecimal.ROUND_HALF_UP).toString());
    }

    /**
     * 获取字符串绘制时的宽和高
     * @param measureString 测量的字符串
     * @param isVerticalText 是否垂直文字
     * @param mPaint 要获取宽高的Paint
     * @return float[2] (宽，高）
     */
    public static float[] getPaintMeasureTextSize(String measureString, boolean isVerticalText, Paint mPaint) {
        // In vertical mode, element 0 is the font spacing times the character count and element 1
        // is the widest single character; four characters at spacing 20 give 80 for element 0. A
        // skewed Paint adds tan(|skewX|) times one dimension to the other. A horizontal string
        // with spacing 20 and skew -0.25 gains about 20 × 0.255 ≈ 5.1 in width.
        float[] mSizeF = new float[2];
        // A null Paint is replaced by a default Paint, so the sizes then follow its default text
        // settings.
        if (mPaint == null) mPaint = new Paint();
        // Any nonzero skew, of either sign, counts as italic.
        boolean isItalic = mPaint.getTextSkewX() == 0.0F ? false : true;
        if(isVerticalText) {//垂直文字
            float maxWidth = 0f;
            // An empty string gives 0 for both elements in vertical mode, since the count and the
            // widest character are both 0.
            for (char tempChar:measureString.toCharArray()) {
                maxWidth = Math.max(mPaint.measureText(String.valueOf(tempChar)), maxWidth);
            }
            mSizeF[0] = mPaint.getFontSpacing() * measureString.toCharArray().length;
            mSizeF[1] = maxWidth;
            if (isItalic) mSizeF[1] += maxWidth * Math.tan(Math.abs(mPaint.getTextSkewX()));
        } else {//水平文字
            mSizeF[0] = mPaint.measureText(measureString);
            mSizeF[1] = mPaint.getFontSpacing();
            if (isItalic) mSizeF[0] += mSizeF[1] * Math.tan(Math.abs(mPaint.getTextSkewX()));
        }
        return mSizeF;
    }

    /**
     * 获取实际文字大小（xmlFontInfo）
     * @param measureChar 测量文字
     * @param isVerticalText 是否垂直文字
     * @param mPaint 要获取宽高的Paint
     * @return float[2] (宽，高）
     */
    public static float[] getPaintMeasureFontSize(char measureChar, boolean isVerticalText, Paint mPaint) {
        // Measures one character with no skew allowance. Vertical mode swaps the pair, putting the
        // font spacing in element 0 and the character's measured width in element 1.
        float[] mSizeF = new float[2];
        if (mPaint == null) mPaint = new Paint();
        float mWidth, mHeight;
        if (isVerticalText) {//垂直文字
            mWidth = mPaint.getFontSpacing();
            mHeight = mPaint.measureText(String.valueOf(measureChar));
        } else {
            mWidth = mPaint.measureText(String.valueOf(measureChar));
            mHeight = mPaint.getFontSpacing();
        }
        mSizeF[0] = mWidth;
        mSizeF[1] = mHeight;
        return mSizeF;
    }

    /**
     * 根据打印机分辨率获取打印倍率
     * @param printerDPI 打印机当前DPI
     * @param baseDPI 基本分辨率
     * @return 打印倍率
     */
    private float getPrinterDPIScale(ixvodorPrinterOperateAPI.PrinterDPI printerDPI, float baseDPI) {
        // Starts at 1, baseDPI over itself, and is replaced only when printerDPI is 203 (either
        // variant), 178, 288, 300 (either variant) or 600; any other printer DPI keeps 1. Example:
        // a DPI_600 printer with base 300 gives 2.0.
        float printerDPIScale = baseDPI / baseDPI;
        if (printerDPI == ixvodorPrinterOperateAPI.PrinterDPI.DPI_203 || printerDPI == ixvodorPrinterOperateAPI.PrinterDPI.DPI_203_FontArea) {
            printerDPIScale = 203.0F / baseDPI;
        }
        if (printerDPI == ixvodorPrinterOperateAPI.PrinterDPI.DPI_178) {
            printerDPIScale = 178.0F / baseDPI;
        }
        if (printerDPI == ixvodorPrinterOperateAPI.PrinterDPI.DPI_288) {
            printerDPIScale = 288.0F / baseDPI;
        }
        if (printerDPI == ixvodorPrinterOperateAPI.PrinterDPI.DPI_300 || printerDPI == ixvodorPrinterOperateAPI.PrinterDPI.DPI_300_FontArea) {
            printerDPIScale = 300.0F / baseDPI;
        }
        if (printerDPI == ixvodorPrinterOperateAPI.PrinterDPI.DPI_600) {
            printerDPIScale = 600.0F / baseDPI;
        }
        return printerDPIScale;
    }
}
