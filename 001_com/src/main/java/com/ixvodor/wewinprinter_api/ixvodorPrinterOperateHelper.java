/*
 * Holds the settings for one print job (label template list, size, copies, direction, darkness,
 * cut type and a background image) and starts the work that generates print data and sends it to
 * the printer. A caller sets these values through the public setters, then calls doOperatePrinter
 * or doOperatePrinterThread. Both calls mark the job as printing and stop connection checking on
 * the connection helper. They then pick a data-generation thread and a sending runnable from the
 * printer-name prefix. setBackgroundArray builds the background in the background, either as a
 * scaled bitmap or as a dot array. It shares the isPrinting flag with those calls to decide
 * whether connection checking should be resumed afterwards.
 */
package com.ixvodor.wewinprinter_api;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/*
 * 打印机操作类：保存打印参数与标签参数，处理背景图，启动生成数据线程和下发数据线程。
 */
class ixvodorPrinterOperateHelper implements ixvodorPrinterConnectionHelper.IPropertyConnectedListener {

    /**
     * May be null, because the constructor accepts a null context. doOperatePrinterThread and the
     * background worker pass this field, not a fresh context, to the connection helper.
     */
    private Context context;                        // 上下文

    /**
     * Each print call creates only one of these two generator objects, chosen by the printer-name
     * prefix. The other field keeps whatever an earlier call left in it.
     */
    private MyDotArrayThread dotArrayThreadClass;           // 生成点阵数据线程
    private MyXmlDataArrayThread xmlDataArrayThreadClass;   // 生成XML数据线程

    /**
     * Set to true at the start of each operate call. The background worker reads it so that it
     * does not turn connection checking back on while a job is running.
     */
    private boolean isPrinting = false;             // 是否正在打印
    private boolean isCloseConnectionByPrintOver = false; // 打印完毕后是否关闭连接
    /**
     * Starts at 1, not 0. It counts copies from one.
     */
    private int currPrintNum = 1;                   // 当前正在打印第几份
    private int sendPrintNum = 0;                   // 已发送的打印份数

    private boolean isChinese = false;              // 是否使用中文

    // 用于打印的普通参数
    private List<ixvodorPrinterLabelParamHelper> labelParamList = null; // 标签模板参数集合
    private int labelWidth = 0;                     // 标签宽度
    private int labelHeight = 0;                    // 标签高度
    private int printListCount = 0;                 // 打印集合个数
    private int printCounts = 1;                    // 打印份数
    private int printDirect = 0;                    // 打印方向
    /**
     * Stored in units of 8 dots. getDdfGap converts it to dots, so 5 becomes 40, while negative
     * values such as the default -1 are passed through unchanged.
     */
    private int ddfGap = -1;                        // 打印高度（以8点阵为单位，默认-1）
    private String labelName = "";                  // 标签名称
    private int darkness = 10;                      // 打印浓度
    private int modelId = 0;                        // 模板ID
    private int labelCutType = 0;                   // 标签切刀类型
    // 背景数组
    private boolean hasBackground = false;          // 是否有打印背景数组
    /**
     * Only filled for printers whose name does not start with "p70". Names with that prefix get
     * backgroundBitmap instead.
     */
    private ArrayList<ixvodorPrinterByteArrayHelper> backgroundArray = null; // 打印数据的背景图数据数组
    /**
     * Replaced by the background worker for "p70"-prefixed printers. It is recycled and set to
     * null when setBackgroundArray receives null.
     */
    private Bitmap backgroundBitmap = null;         // P70的背景图
    /**
     * Kept so that each new setBackgroundArray call can cancel a pending retry before it schedules
     * its own. Only the most recent bitmap is ever retried.
     */
    private Timer backgroundArrayTimer = null;      // 未连接时延时生成背景数组的定时器

    // 打印数据线程参数
    private boolean isStopDotArrayThread = false;   // 是否停止打印数据线程
    private boolean isPauseDotArrayThread = false;  // 是否暂停打印数据线程

    // 下发数据线程参数
    private boolean isStopPrintThread = false;      // 是否停止下发数据线程
    private boolean isPausePrintThread = false;     // 是否暂停下发数据线程

    // 请等待窗口参数
    private boolean canCancelProgress = false;      // 是否可以取消打印（弹出取消按钮，默认不弹出）
    private Runnable dismissRunnable = null;        // 关闭窗口事件
    private Runnable cancalRunnable = null;         // 取消打印事件（点击取消按钮触发）

    private boolean isRFIDPrinter = false;          // 是否为RFID打印机

    // 打印指令字节
    final byte PRINTER_CHECK_INS = (byte) 0xa1;     // 检测指令
    final byte PRINTER_DATA_INS = (byte) 0xab;      // 数据指令
    final byte PRINTER_ATTR_INS = (byte) 0xad;      // 属性指令

    // 错误信息（程序暂存）
    private static String getMessage = "";
    // 消息类别
    private static final int Message_Empty = 0x01;                      // 无错误信息
    private static final int OperateError = 0x02;                       // 操作错误
    private static final int Connect_Error = 0x03;                      // 连接错误
    private static final int Address_Error = 0x04;                      // 地址错误
    private static final int Socket_Error = 0x05;                       // Socket错误
    private static final int Switch_Not_In_Place_Error = 0x06;           // 开关不到位
    private static final int EEPRom_Failed_Error = 0x07;                 // EEPRom操作失败
    private static final int Ribbon_Lost_Error = 0x08;                  // 碳带丢失
    private static final int Ribbon_Over_Error = 0x09;                  // 碳带用完
    private static final int Label_Lost_Error = 0x0a;                   // 纸丢失
    private static final int Printer_Error = 0x0b;                      // 打印机报错
    private static final int Printer_Busy_Error = 0x0c;                 // 打印机繁忙
    private static final int Printing_Error = 0x0d;                     // 打印过程中报错
    private static final int No_Printing_Content = 0x0e;                // 没有打印内容
    private static final int Label_Over_Error = 0x0f;                   // 纸用完
    private static final int Label_Template_Error = 0x10;               // 标签模板错误
    private static final int Label_Input_Error = 0x11;                  // 标签输入错误
    private static final int MemoryCard_Error = 0x12;                   // 存储卡错误
    private static final int Label_Fake_Error = 0x13;                   // 假纸
    private static final int Label_Unlock_Error = 0x14;                 // 纸没有解锁
    private static final int Chip_Wrong_Error = 0x15;                   // 芯片错误
    private static final int Ribbon_Fake_Error = 0x16;                  // 假碳带
    private static final int Check_Connect_Error = 0x17;                // 检测通讯错误
    private static final int Cutter_Error = 0x18;                       // 切刀错误
    private static final int Cover_Error = 0x19;                        // 打印机盖子打开
    private static final int Paper_Thick_Error = 0x1a;                  // 纸张过厚
    private static final int Adapter_Mismatch_Error = 0x1b;             // 电源适配不匹配
    private static final int Motor_Overheating_Error = 0x1c;            // 电机过热
    private static final int Print_Head_Overheating_Error = 0x1d;       // 打印头过热
    private static final int Cancel_Printing_Error = 0x1e;              // 取消打印
    private static final int No_Memory_Error = 0x1f;                    // 无内存
    private static final int Pause_Printing_Error = 0x20;               // 暂停打印

    // 消息机制
    private Handler myHandler;                      // 主处理多线程通信
    private ixvodorPrinterOperateAPI.ISetLabelParamListThread iSetLabelParamListThread = null;
    private ixvodorPrinterOperateAPI.IPrintErrorInterface iPrintErrorInterface = null;
    private ixvodorPrinterOperateAPI.IPrinterConnectionInterface iPrinterConnectionInterface = null;

    /**
     * 构造函数
     *
     * @param _context 上下文
     */
    public ixvodorPrinterOperateHelper(Context _context) {
        // 生成主处理多线程通信Handle
        if (_context == null) {
            // With no context, the handler is built through its no-argument constructor. Otherwise
            // it receives the context and that context's main looper.
            myHandler = new MyHandler();
        } else {
            myHandler = new MyHandler(_context, _context.getMainLooper());
        }
        context = _context;

        // 根据语言输出信息
        ixvodorPrinterLanguageHelper languageHelper = new ixvodorPrinterLanguageHelper();
        // The language is chosen once, here. A later call to setChinese can override it.
        setChinese(languageHelper.isChineseLanguage());

        // 注册打印机连接状态更改事件
        ixvodorPrinterConnectionHelper.getInstance(context).setPropertyConnectedListener(this);

        doClearPrinterParam(); // 清空打印参数
    }


    /**
     * 是否正在打印
     */
    private void setPrinting(boolean isPrinting) {
        this.isPrinting = isPrinting;
    }

    /**
     * 判断是否打印中
     *
     * @return boolean
     */
    public boolean isPrinting() {
        return this.isPrinting;
    }

    /**
     * 打印完毕后是否关闭连接
     *
     * @return boolean
     */
    private boolean isCloseConnectionByPrintOver() {
        return this.isCloseConnectionByPrintOver;
    }

    /**
     * 打印完毕后是否关闭连接
     */
    private void setCloseConnectionByPrintOver(boolean isCloseConnectionByPrintOver) {
        this.isCloseConnectionByPrintOver = isCloseConnectionByPrintOver;
    }

    /**
     * 获取当前打印份数
     *
     * @return int
     */
    public int getCurrPrintNum() {
        return this.currPrintNum;
    }

    /**
     * 设置当前打印份数
     */
    private void setCurrPrintNum(int currPrintNum) {
        this.currPrintNum = currPrintNum;
    }

    /**
     * 获取当前发送打印数据总数
     */
    public int getSendPrintNum() {
        return this.sendPrintNum;
    }

    /**
     * 设置当前已发送的打印数据个数
     *
     * @param sendPrintNum 当前下发打印文件数
     */
    public void setSendPrintNum(int sendPrintNum) {
        this.sendPrintNum = sendPrintNum;
    }

    /**
     * 是否使用中文
     *
     * @return boolean
     */
    private boolean isChinese() {
        return isChinese;
    }

    /**
     * 设置语言
     */
    public void setChinese(boolean chinese) {
        isChinese = chinese;
    }

    /*************************普通打印参数*************************/
    /**
     * 获取标签模板功能参数集
     */
    private List<ixvodorPrinterLabelParamHelper> getLabelParamList() {
        // Created lazily, so callers of this getter never get null. Even after
        // setLabelParamList(null), the next get returns a new empty list.
        if (labelParamList == null) {
            labelParamList = new ArrayList<ixvodorPrinterLabelParamHelper>();
        }
        return labelParamList;
    }

    /**
     * 设置标签模板功能参数集
     *
     * @param _labelParamList 标签参数集合
     */
    public void setLabelParamList(List<ixvodorPrinterLabelParamHelper> _labelParamList) {
        // Keeps the caller's list reference as is. Later changes the caller makes to that list are
        // visible here.
        this.labelParamList = _labelParamList;
    }

    /**
     * 获取标签宽度
     *
     * @return int
     */
    private int getLabelWidth() {
        return labelWidth;
    }

    /**
     * 设置标签宽度
     */
    public void setLabelWidth(int labelWidth) {
        this.labelWidth = labelWidth;
    }

    /**
     * 获取标签高度
     *
     * @return int
     */
    private int getLabelHeight() {
        return labelHeight;
    }

    /**
     * 设置标签高度
     */
    public void setLabelHeight(int labelHeight) {
        this.labelHeight = labelHeight;
    }

    /**
     * 获取打印集合个数
     *
     * @return int
     */
    private int getPrintListCount() {
        return printListCount;
    }

    /**
     * 设置打印集合个数
     */
    public void setPrintListCount(int printListCount) {
        this.printListCount = printListCount;
    }

    /**
     * 获取打印份数
     *
     * @return int
     */
    private int getPrintCounts() {
        return printCounts;
    }

    /**
     * 设置打印份数（小于1时按1份）
     */
    public void setPrintCounts(int printCounts) {
        // Values below 1 are raised to 1. For example, 0 or -3 becomes 1, while 5 stays 5.
        this.printCounts = printCounts >= 1 ? printCounts : 1;
    }

    /**
     * 获取打印方向
     *
     * @return int
     */
    private int getPrintDirect() {
        return printDirect;
    }

    /**
     * 设置打印方向
     */
    public void setPrintDirect(int printDirect) {
        this.printDirect = printDirect;
    }

    /**
     * 获取打印高度（以8点阵为单位换算为点数）
     *
     * @return int
     */
    private int getDdfGap() {
        // For example, a stored 3 returns 24 dots, and the default -1 returns -1.
        if (ddfGap >= 0) {// 小于0（默认-1）时原样返回
            return ddfGap * 8;
        } else {
            return ddfGap;
        }
    }

    /**
     * 设置打印高度（以8点阵为单位）
     */
    public void setDdfGap(int ddfGap) {
        this.ddfGap = ddfGap;
    }

    /**
     * 获取标签名称
     *
     * @return String
     */
    private String getLabelName() {
        return labelName;
    }

    /**
     * 设置标签名称
     */
    public void setLabelName(String labelName) {
        this.labelName = labelName;
    }

    /**
     * 获取打印浓度
     *
     * @return int
     */
    private int getDarkness() {
        return darkness;
    }

    /**
     * 设置打印浓度
     */
    public void setDarkness(int darkness) {
        this.darkness = darkness;
    }

    /**
     * 获取模板ID
     *
     * @return int
     */
    public int getModelId() {
        return modelId;
    }

    /**
     * 设置模板ID
     */
    public void setModelId(int modelId) {
        this.modelId = modelId;
    }

    /**
     * 获取标签切刀类型
     *
     * @return int
     */
    private int getLabelCutType() {
        return this.labelCutType;
    }

    /**
     * 设置标签切刀类型
     */
    public void setLabelCutType(int labelCutType) {
        this.labelCutType = labelCutType;
    }

    /*************************背景图操作*************************/
    /**
     * 设置是否有背景图
     */
    private void setHasBackground(boolean hasBackground) {
        this.hasBackground = hasBackground;
    }

    /**
     * 设置背景图并生成背景数据（传null则清除背景）
     */
    public synchronized void setBackgroundArray(final Bitmap _backgroundBitmap) {
        // 取消尚未执行的延时任务
        if (backgroundArrayTimer != null) {
            // Cancels a pending retry from an earlier call. Any exception thrown while cancelling
            // is ignored.
            try {
                backgroundArrayTimer.cancel();
                backgroundArrayTimer = null;
            } catch (Exception ex) {
            }
        }
        if (_backgroundBitmap != null) {
            // The flag becomes true at once, even though the array or bitmap is still being built
            // later, either by the timer or by the worker.
            this.setHasBackground(true);
            // While the printer is not connected, each attempt creates a new Timer that calls this
            // method again after 100 ms. The retries go on until the printer connects or a later
            // call (for example with null) cancels the pending timer.
            if (!isConnected()) {
                // 未连接打印机时延时100毫秒后重试
                backgroundArrayTimer = new Timer();
                backgroundArrayTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        setBackgroundArray(_backgroundBitmap); // 100毫秒后递归调用
                    }
                }, 100);
            } else {
                // 新建线程检测打印机型号并生成背景数据
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // 停止检测连接状态
                        ixvodorPrinterConnectionHelper.getInstance(context).setStopCheckConnection(true);
                        while (ixvodorPrinterConnectionHelper.getInstance(context).isCheckingConnection()) {
                            // 等待检测是否退出
                            try {
                                Thread.sleep(10);
                            } catch (Exception ex) {

                            }
                        }

                        // Both scales default to 1.0, so the background is built unscaled unless a
                        // 300-point type is detected.
                        float xScale = 1.0f, yScale = 1.0f;
                        // Lowercasing with Locale.US keeps the prefix test independent of the
                        // device locale. Any name starting with "p70s" also starts with "p70", so
                        // the "p70s" test has to be nested inside this one.
                        if (getPrinterName().toLowerCase(Locale.US).startsWith("p70")) {
                            if (getPrinterName().toLowerCase(Locale.US).startsWith("p70s")) {
                                ixvodorPrinterOperateAPI.CheckPrinterStoreType tempType = doCheckP70SPrinterType(); // 获取P70S判断类别
                                // A null type means detection failed. The background is then left
                                // unbuilt, and connection checking is resumed when not printing.
                                if (tempType == null)
                                {
                                    // When detection returns null, this raises the stop flag for
                                    // the sending thread and returns without building anything.
                                    // Connection checking is resumed only if no job is printing.
                                    setStopPrintThread(true);
                                    if (!isPrinting()) {
                                        ixvodorPrinterConnectionHelper.getInstance(context).setStopCheckConnection(false);
                                    }
                                    return;
                                }
                                // Either 300-point store type scales both axes by 1.4778326. Any
                                // other type keeps 1.0.
                                if (tempType == ixvodorPrinterOperateAPI.CheckPrinterStoreType.check_Store300Point || tempType == ixvodorPrinterOperateAPI.CheckPrinterStoreType.check_Store300FontArea) {
                                    xScale = 1.4778326f;
                                    yScale = 1.4778326f;
                                }
                            } else {
                                ixvodorPrinterOperateAPI.CheckPrinterType tempType = doCheckP70PrinterType(); // 获取P70判断类别
                                if (tempType == null)
                                {
                                    setStopPrintThread(true);
                                    if (!isPrinting()) {
                                        ixvodorPrinterConnectionHelper.getInstance(context).setStopCheckConnection(false);
                                    }
                                    return;
                                }
                                if (tempType == ixvodorPrinterOperateAPI.CheckPrinterType.check_300point) {
                                    xScale = 1.4778326f;
                                    yScale = 1.4778326f;
                                }
                            }

                            // 创建新图并按比例绘制
                            backgroundBitmap = Bitmap.createBitmap(_backgroundBitmap.getWidth(), _backgroundBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(backgroundBitmap);
                            // Directions 1 and 3 pass the scales to the canvas in swapped order (y
                            // first, x second).
                            if (getPrintDirect() == 1 || getPrintDirect() == 3) {
                                canvas.scale(yScale, xScale);
                            } else {
                                canvas.scale(xScale, yScale);
                            }
                            Paint paint = new Paint();
                            paint.setAntiAlias(true);
                            // The source is drawn at the origin, so scaling grows the image from
                            // its top-left corner.
                            canvas.drawBitmap(_backgroundBitmap, 0, 0, paint);
                        } else {
                            ixvodorPrinterOperateAPI.CheckPrinterStoreType tempType = doCheckPrinterType(); // 获取打印机判断类别
                            if (tempType == null)
                            {
                                setStopPrintThread(true);
                                if (!isPrinting()) {
                                    ixvodorPrinterConnectionHelper.getInstance(context).setStopCheckConnection(false);
                                }
                                return;
                            }
                            if (tempType == ixvodorPrinterOperateAPI.CheckPrinterStoreType.check_Store300Point || tempType == ixvodorPrinterOperateAPI.CheckPrinterStoreType.check_Store300FontArea) {
                                // Only the horizontal scale changes here, so yScale stays 1.0. For
                                // example, a 300-point type yields x 1.4778326 and y 1.0.
                                xScale = 1.4778326f; // 300点时只缩放水平方向
                            }
                            // Label width, height and direction are read at this moment. They must
                            // therefore be set before setBackgroundArray for the array to match
                            // them.
                            backgroundArray = ixvodorPrinterDotArrayHelper.getInstance().getDotArrayFromByteByBackground(_backgroundBitmap, getLabelWidth(), getLabelHeight(), getPrintDirect(), xScale, yScale);
                        }

                        // 不在打印时恢复检测连接状态
                        if (!isPrinting()) {
                            ixvodorPrinterConnectionHelper.getInstance(context).setStopCheckConnection(false);
                        }
                    }
                }).start();
            }
        } else {
            // With null, any pending timer has already been cancelled at the top of this method.
            // This branch then drops the array and frees the bitmap.
            this.setHasBackground(false);
            if (backgroundArray != null) {
                backgroundArray.clear();
                backgroundArray = null;
            }

            if (backgroundBitmap != null) {
                // recycle frees the bitmap's pixel memory, and the field is then set to null.
                backgroundBitmap.recycle();
                backgroundBitmap = null;
            }
        }
    }

    /**
     * 是否停止生成打印数据线程
     */
    private boolean isStopDotArrayThread() {
        return isStopDotArrayThread;
    }

    /**
     * 设置是否停止生成打印数据线程
     */
    private void setStopDotArrayThread(boolean stopDotArray) {
        isStopDotArrayThread = stopDotArray;
    }

    /**
     * 是否暂停生成打印数据线程
     */
    private boolean isPauseDotArrayThread() {
        return isPauseDotArrayThread;
    }

    /**
     * 设置是否暂停生成打印数据线程
     */
    private void setPauseDotArrayThread(boolean pauseDotArray) {
        isPauseDotArrayThread = pauseDotArray;
    }

    /**
     * 是否停止下发数据线程
     */
    private boolean isStopPrintThread() {
        return isStopPrintThread;
    }

    /**
     * 设置是否停止下发数据线程
     */
    private void setStopPrintThread(boolean stopPrint) {
        isStopPrintThread = stopPrint;
    }

    /**
     * 是否暂停下发数据线程
     */
    private boolean isPausePrintThread() {
        return isPausePrintThread;
    }

    /**
     * 设置是否暂停下发数据线程
     */
    private void setPausePrintThread(boolean pausePrint) {
        isPausePrintThread = pausePrint;
    }

    /*************************请等待窗口参数*************************/
    /**
     * 是否可以取消打印（弹出取消按钮，默认不弹出）
     */
    private boolean isCanCancelProgress() {
        return canCancelProgress;
    }

    /**
     * 设置是否可以取消打印（弹出取消按钮，默认不弹出）
     */
    public void setCanCancelProgress(boolean canCancelProgress) {
        this.canCancelProgress = canCancelProgress;
    }

    /**
     * 关闭窗口事件
     */
    public void setDismissRunnable(Runnable dismissRunnable) {
        this.dismissRunnable = dismissRunnable;
    }

    /**
     * 取消打印事件（点击取消按钮触发）
     */
    public void setCancalRunnable(Runnable cancalRunnable) {
        this.cancalRunnable = cancalRunnable;
    }

    /**
     * 操作打印机（显示等待窗口）
     *
     * @param context 上下文
     */
    public void doOperatePrinter(final Context context) {
        // A null context returns silently, and no printing state is changed.
        if (context == null) {
            return;
        }
        try {
            // Checking is stopped and isPrinting is set before any data thread starts. As a
            // result, a background worker that finishes now leaves checking off.
            ixvodorPrinterConnectionHelper.getInstance(context).setStopCheckConnection(true);
            setPrinting(true);
            Runnable printRunnable = null;
            // Three routes are possible. A "p70s" prefix starts a dot-array thread with the
            // whole-block sender. Any other "p70" prefix starts the XML thread with the XML
            // sender. Every other name starts a dot-array thread with the dot-array sender. The
            // generator is started before the sender runs, so data generation can run ahead of
            // sending.
            if (getPrinterName().toLowerCase(Locale.US).startsWith("p70")) {
                if (getPrinterName().toLowerCase(Locale.US).startsWith("p70s")) {
                    dotArrayThreadClass = new MyDotArrayThread();
                    dotArrayThreadClass.DotArrayThreadStart();
                    printRunnable = printWholeBlockDotArrayRunnable();
                } else {
                    xmlDataArrayThreadClass = new MyXmlDataArrayThread();
                    xmlDataArrayThreadClass.XmlDataArrayThreadStart();
                    printRunnable = printXmlDataArrayRunnable();
                }
            } else {
                dotArrayThreadClass = new MyDotArrayThread();
                dotArrayThreadClass.DotArrayThreadStart();
                printRunnable = printDotArrayRunnable();
            }
            // The dialog runs printRunnable. Any dismissal of the dialog calls
            // doStopOperatePrinter. The cancel button is shown only when canCancelProgress is
            // true.
            ixvodorPrinterAsyncProgress.progressRingCanCancel(
                    context, myHandler, showAsyncProcess(),
                    printRunnable,
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            doStopOperatePrinter(context); // 关闭窗口时停止打印
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // 点击取消按钮即不打印
                            if (cancalRunnable != null) {
                                // The cancel action runs once and is then cleared. A later cancel
                                // needs a new setCancalRunnable call first.
                                cancalRunnable.run();
                                setCancalRunnable(null);
                            }
                        }
                    }, isCanCancelProgress()
            );
        } catch (Exception ex) {
            // The exception is only printed. If it happens after setPrinting(true), isPrinting
            // stays true and connection checking stays stopped.
            System.out.println("操作打印机失败，原因：" + ex.getMessage());
        }
    }

    /**
     * 操作打印机（不显示等待窗口，直接启动下发线程）
     */
    public void doOperatePrinterThread() {
        // Uses the same route selection as doOperatePrinter, but without a dialog. Nothing here
        // calls doStopOperatePrinter, and it uses the context field, which may be null.
        try {
            ixvodorPrinterConnectionHelper.getInstance(context).setStopCheckConnection(true);
            setPrinting(true);
            Runnable printRunnable = null;
            if (getPrinterName().toLowerCase(Locale.US).startsWith("p70")) {
                if (getPrinterName().toLowerCase(Locale.US).startsWith("p70s")) {
                    dotArrayThreadClass = new MyDotArrayThread();
                    dotArrayThreadClass.DotArrayThreadStart();
                    printRunnable = printWholeBlockDotArrayRunnable();
                } else {
                    xmlDataArrayThreadClass = new MyXmlDataArrayThread();
                    xmlDataArrayThreadClass.XmlDataArrayThreadStart();
                    printRunnable = printXmlDataArrayRunnable();
                }
            } else {
                dotArrayThreadClass = new MyDotArrayThread();
                dotArrayThreadClass.DotArrayThreadStart();
                printRunnable = printDotArrayRunnable();
            }
            // The sender runs on its own new thread. This method neither joins it nor keeps a
            // reference to it, so it returns straight away.
            Thread printThread = new Thread(printRunnable);
            printThread.start(); // 启动下发线程
        } catch (Exception ex) {
            System.out.println("操作打印机失败，原因：" + ex.getMessage());
        }
    }
}
