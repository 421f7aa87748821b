/*
 * Runs a label printer session: it keeps the job settings, renders each label into dot arrays on a
 * background producer, sends command frames through the ixvodorPrinterConnectionHelper singleton,
 * and turns status bytes and error ids into localized text and listener calls. A job starts in
 * doOperatePrinter, which runs the job body either on a plain thread or inside a progress dialog.
 * Either way the job takes printLock, pauses the heartbeat, starts MyDotArrayThread and runs the
 * runnable from ixvodorPrinterManager on that same thread. Outcomes come back through
 * callbackPrinterOperateInterface, which stops the producer, calls doClearPrinterParam and
 * notifies the registered listeners. Threads coordinate through shared stop, pause, printing and
 * checking flags that the loops poll between sleeps. sendMessage and sendMessagePro are
 * synchronized, so exchanges on one helper take turns.
 */
package com.ixvodor.wewinprinter_api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixvodor.wewinprinter_api.printer.ixvodorPrinterManager;
import com.ixvodor.wewinprinter_api.printer.ixvodorPrinterParsingProtocol;
import com.ixvodor.wewinprinter_api.ixvodorPrinterConnectionHelper.IPropertyAutoCheckStatusListener;
import com.ixvodor.wewinprinter_api.ixvodorPrinterConnectionHelper.IPropertyConnectedListener;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.IPrinterAutoCheckStatusInterface;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.IPrinterAutoPauseInterface;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.IPrinterCheckStatusInterface;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.IPrinterConnectionInterface;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.IPrinterOperationInterface;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.IPrinterSetDateInterface;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.IPrinterSetLabelParamInterface;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.IPrinterUpdateFirmwareInterface;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.LableClearanceType;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.OperateCheckStatus;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.OperatePrinterType;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.PrinterDPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.PrinterDisconnectReason;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.RFIDStorageByteType;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.RFIDStorageLocation;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.SaveLabelType;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType;
import com.ixvodor.wewinprinter_connect.bluetooth.BluetoothBLESearchHelper;
import com.ixvodor.wewinprinter_connect.bluetooth.BluetoothSearchHelper;
import com.ixvodor.wewinprinter_connect.wifi.WifiSearchHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterCommonUtil;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterLanguageHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterMessageBox;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The constructor registers this helper with the connection singleton as both its connected
 * listener and its auto-check listener. The singleton is fetched through getInstance on every use
 * and is never kept in a field.
 */
public class ixvodorPrinterOperateHelper implements IPropertyConnectedListener, IPropertyAutoCheckStatusListener {

    /**
     * Holds whatever ixvodorPrinterCommonUtil.getApplicationContext returned for the context given
     * to setContext. It is also the context passed to almost every
     * ixvodorPrinterConnectionHelper.getInstance call in this class; the search methods are the
     * exception and use the context they receive.
     */
    private Context mContext;

    private Context getContext() { return mContext; }

    /**
     * Replaces the handler as well, so a handler made earlier without a context is swapped for one
     * that can show toasts. With a null context, the new handler keeps no reference and shows
     * nothing.
     */
    public void setContext(Context _mContext) {
        this.mContext = ixvodorPrinterCommonUtil.getApplicationContext(_mContext);

        if (mContext != null) {
            myHandler = new MyHandler(mContext, Looper.getMainLooper());
        } else {
            myHandler = new MyHandler(Looper.getMainLooper());
        }
    }


    /**
     * Bound to the main looper, so toasts appear on the UI thread whichever thread posts the id.
     * sendMessage and sendMessagePro use this field directly, while the other paths go through
     * getMyHandler.
     */
    private Handler myHandler;
    /**
     * Turns a posted message id into a toast. msg.what must be one of the message-number
     * constants. Ids with no text in getFindMessageById, such as Printer_Pause, produce nothing.
     */
    class MyHandler extends Handler {
        /**
         * The reference is weak, so a queued message does not keep the context alive. Once the
         * context has been collected, messages are dropped without any toast.
         */
        private WeakReference<Context> reference;

        /**
         * Context-free variant: reference stays null, so handleMessage never shows anything.
         */
        public MyHandler(Looper looper) {
            super(looper);
        }

        @SuppressLint("HandlerLeak")
        public MyHandler(Context _context, Looper looper) {
            super(looper);
            if(_context == null) { return; }
            reference = new WeakReference<Context>(_context);
        }

        public void handleMessage(Message msg) {
            // Index 1 is the message text; toasts ignore the title and the solution.
            String getMessage = getFindMessageById(msg.what)[1];
            if (!getMessage.isEmpty() && reference != null && reference.get() != null) {
                if (isPopupToastMessage()) {
                    ixvodorPrinterMessageBox.ToastMessage(getMessage, reference.get(), ixvodorPrinterMessageBox.timeType.shortTime);
                }
            }
        }
    }

    /**
     * Creates a context-free handler only if none exists. Because the constructor always calls
     * setContext, this normally returns the handler made there.
     */
    public Handler getMyHandler() {
        if (myHandler == null) {
            myHandler = new MyHandler(Looper.getMainLooper());
        }
        return myHandler;
    }


    /**
     * One instance is created per helper and reused across jobs. doClearPrinterParam clears its
     * lists in place rather than replacing it.
     */
    private MyDotArrayThread dotArrayThreadClass;
    public synchronized MyDotArrayThread getDotArrayThreadClass() {
        if (dotArrayThreadClass == null) {
            dotArrayThreadClass = new MyDotArrayThread();
        }
        return dotArrayThreadClass;
    }

    /**
     * Producer side of a print job. For each label index it asks the caller for parameters,
     * renders them with ixvodorPrinterManager.CreateDotArray, and appends the result to parallel
     * lists exposed through the public getters. Those lists hold the dot arrays, the label sizes
     * and, for RFID printers, the RFID data. Pause and stop come from the outer helper's flags,
     * not from this object.
     */
    public class MyDotArrayThread {

        /**
         * True only while the per-label loop in DotArrayThread runs.
         * callbackPrinterOperateInterface spins on it before clearing the lists.
         */
        private boolean isDotArrayThreadRunning = false;
        public boolean isDotArrayThreadRunning() { return isDotArrayThreadRunning; }

        /**
         * Counts labels rendered successfully. It is raised after each successful
         * PrivateDotArrayThread call and set back to 0 by doClearPrinterParam.
         */
        private int printWaitCount = 0;
        public int getPrintWaitCount() { return printWaitCount; }
        public void setPrintWaitCount(int printWaitCount) { this.printWaitCount = printWaitCount; }

        /**
         * One entry per rendered label, in label order. An entry is null when rendering that label
         * threw.
         */
        private ArrayList<ArrayList<ixvodorPrinterByteArrayHelper>> currDotByteArrayList = null;
        public ArrayList<ArrayList<ixvodorPrinterByteArrayHelper>> getCurrDotByteArrayList() {
            if (currDotByteArrayList == null) {
                currDotByteArrayList = new ArrayList<>();
            }
            return currDotByteArrayList;
        }
        public void addCurrDotByteArray(ArrayList<ixvodorPrinterByteArrayHelper> dotByteArrayList) {
            getCurrDotByteArrayList().add(dotByteArrayList);
        }

        /**
         * Holds the trimmed RFID text for each label and is filled only for RFID printers. A
         * failed label gets an empty string, so its index still matches currDotByteArrayList.
         */
        private ArrayList<String> rfidStringList = null;
        public ArrayList<String> getRfidStringList() {
            if (rfidStringList == null) {
                rfidStringList = new ArrayList<>();
            }
            return rfidStringList;
        }
        private void addRfidString(String rfidString) {
            getRfidStringList().add(rfidString.trim());
        }

        private ArrayList<RFIDStorageLocation> rfidStorageLocationList = null;
        public ArrayList<RFIDStorageLocation> getRfidStorageLocationList() {
            if (rfidStorageLocationList == null) {
                rfidStorageLocationList = new ArrayList<>();
            }
            return rfidStorageLocationList;
        }
        private void addRfidStorageLocation(RFIDStorageLocation rfidStorageLocation) {
            getRfidStorageLocationList().add(rfidStorageLocation);
        }

        private ArrayList<RFIDStorageByteType> rfidStorageByteTypeList = null;
        public ArrayList<RFIDStorageByteType> getRfidStorageByteTypeList() {
            if (rfidStorageByteTypeList == null) {
                rfidStorageByteTypeList = new ArrayList<>();
            }
            return rfidStorageByteTypeList;
        }
        private void addRfidStorageByteType(RFIDStorageByteType rfidStorageByteType) {
            getRfidStorageByteTypeList().add(rfidStorageByteType);
        }

        /**
         * Each entry is {labelWidth, labelHeight}. It is added before rendering, so it is present
         * even when rendering that label then fails.
         */
        private ArrayList<int[]> labelRectangleList = null;
        public ArrayList<int[]> getLabelRectangleList() {
            if (labelRectangleList == null) {
                labelRectangleList = new ArrayList<>();
            }
            return labelRectangleList;
        }
        private void addLabelRectangle(int[] labelRectangle) {
            getLabelRectangleList().add(labelRectangle);
        }

        /**
         * The dot list is created eagerly; the other lists are created on first access by their
         * getters.
         */
        public MyDotArrayThread() {
            currDotByteArrayList = new ArrayList<ArrayList<ixvodorPrinterByteArrayHelper>>();
        }

        /**
         * Set true before the re-render thread starts and back to false in its finally block. A
         * caller polling isDotArrayReseting therefore sees true until the head entry has been
         * replaced or marked null.
         */
        private boolean DotArrayReseting = false;
        /**
         * Re-renders labelParam on a new thread and puts the result in place of the head of
         * currDotByteArrayList. If the list is empty, remove(0) throws, and the catch inserts null
         * at index 0, so the list gains one entry.
         */
        public void DotArrayReSetThreadStart(final ixvodorPrinterLabelParamHelper labelParam, final PrinterDPI tempType) {
            DotArrayReseting = true;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Removing first and inserting afterwards keeps the list length unchanged
                        // once the thread ends. While rendering runs in between, the list is one
                        // entry shorter.
                        getCurrDotByteArrayList().remove(0);

                        ArrayList<ixvodorPrinterByteArrayHelper> blockByteArray = ixvodorPrinterManager.getInstance().CreateDotArray(ixvodorPrinterOperateHelper.this, labelParam);
                        getCurrDotByteArrayList().add(0, blockByteArray);

                    } catch (Exception ex) {
                        System.out.println("生成打印点阵队列异常，原因："+ex.getMessage());
                        // A null head marks a label that could not be rendered, the same marker
                        // PrivateDotArrayThread stores on failure.
                        getCurrDotByteArrayList().add(0, null);
                    } finally {
                        DotArrayReseting = false;
                    }
                }
            }).start();
        }

        public boolean isDotArrayReseting() { return DotArrayReseting; }

        private Thread dotArrayThread;
        /**
         * Each call creates and starts a new thread and overwrites the reference, so
         * StopDotArrayThread can interrupt only the most recently started one.
         */
        public void DotArrayThreadStart() {
            dotArrayThread = DotArrayThread();
            dotArrayThread.start();
        }
        /**
         * An interrupt only cuts a sleep short, and the loops catch and log that exception. The
         * producer actually ends through isStopPrintThread or when its loop finishes.
         */
        public void StopDotArrayThread() {
            if (dotArrayThread != null) {
                dotArrayThread.interrupt();
            }
            dotArrayThread = null;
        }
        /**
         * Builds the producer thread without starting it; DotArrayThreadStart starts it.
         */
        private Thread DotArrayThread() {
            return new Thread(new Runnable() {
                @Override
                public void run() {

                    // Gives a running heartbeat check or attribute query up to 5000 ms to finish,
                    // polling every 10 ms, before rendering begins. On timeout the job is failed
                    // with code -1.
                    int waitMilliseconds = 5000;
                    long startTime = new Date().getTime();
                    while (isCheckingConnection() || isCheckingPrinterAttribute()) {
                        if (new Date().getTime() - startTime > waitMilliseconds) {

                            if (isCheckingConnection()) {
                                System.out.println("等待心跳结束超时，超时时间" + waitMilliseconds / 1000 + "秒！");
                            } else {
                                System.out.println("获取打印机属性超时，超时时间" + waitMilliseconds / 1000 + "秒！");
                            }

                            callbackPrinterOperateInterface(-1);
                            return;
                        }
                        // A stop request during this wait ends the thread with no callback, unlike
                        // the timeout above.
                        if (isStopPrintThread()) {
                            System.out.println("取消点阵换算！");
                            return;
                        }
                        try {
                            Thread.sleep(10);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    //检测DPI
                    byte[] receiveByte;
                    // The probe runs here only when either DPI field is null. A null reply aborts
                    // the job with -1; a non-null reply has already stored both DPI values.
                    if (getPrinterHorizontalDPI() == null || getPrinterVerticalDPI() == null) {

                        receiveByte = CheckPrinterAttributeOperate();
                        if (receiveByte == null) {
                            callbackPrinterOperateInterface(-1);
                            return;
                        }
                    }
                    System.out.println("当前打印头分辨率为："+"======>"+getPrinterHorizontalDPI()+" * "+getPrinterVerticalDPI());

                    // setPrintListCount does not clamp its value. A count of 0 or less set by the
                    // caller ends the job here with code -1.
                    if (getPrintListCount() <= 0) {
                        System.out.println("未设置待打印标签总张数！======>setPrintListCount");

                        callbackPrinterOperateInterface(-1);
                        return;
                    }

                    //进度条设置
                    ixvodorPrinterAsyncProgress.showTitle = showAsyncProcessTitle(AsyncProcessTitle.printing);
                    // These progress texts are static fields of ixvodorPrinterAsyncProgress and
                    // are shared by every helper. They are the first texts shown while labels are
                    // generated.
                    ixvodorPrinterAsyncProgress.showMessage = showAsyncProcessMessage(AsyncProcessMessage.preprint);
                    ixvodorPrinterAsyncProgress.showRemark = showAsyncProcessMessage(AsyncProcessMessage.totalCount);
                    ixvodorPrinterAsyncProgress.showIntro = "";

                    // Set only after every precondition has passed. An early return above leaves
                    // it false, so callbackPrinterOperateInterface(-1) does not wait on it.
                    isDotArrayThreadRunning = true;
                    // getPrintListCount is re-read on each pass. With printListCount 3, the loop
                    // renders indexes 0, 1 and 2, which the label-parameter callback receives as
                    // 1, 2 and 3.
                    for (int tempInt = 0; tempInt < getPrintListCount(); tempInt++) {
                        try {

                            // While paused, the thread sleeps in 100 ms steps. A stop request
                            // breaks the wait so that the check below can exit.
                            while (isPauseDotArrayThread() && !isStopPrintThread()) {
                                try {
                                    Thread.sleep(100);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // The memory figures are only logged, in whole megabytes; for example,
                            // 268435456 bytes prints as 256M.
                            long maxMemory = Runtime.getRuntime().maxMemory();  //最大内存
                            long totalMemory = Runtime.getRuntime().totalMemory();  //当前获取内存
                            long freeMemory = Runtime.getRuntime().freeMemory();  //空闲内存
                            System.out.println("======> maxMemory=" + (maxMemory / 1024 / 1024) + "M,totalMemory=" + (totalMemory / 1024 / 1024) + "M,freeMemory=" + (freeMemory / 1024 / 1024)+"M");

                            // Clearing the running flag before returning releases any caller
                            // spinning on isDotArrayThreadRunning.
                            if (isStopPrintThread()) {
                                isDotArrayThreadRunning = false;
                                System.out.println("取消点阵换算！");
                                return;
                            }

                            //印刷矢量换位图点阵队列
                            boolean isProcessStatus = PrivateDotArrayThread(tempInt, getPrinterHorizontalDPI());
                            // A false result means this label was not queued. The loop stops, and
                            // later labels are never rendered.
                            if (!isProcessStatus) { break; }
                        } catch (Exception ex) {
                            System.out.println("启动线程失败，原因："+ex.getMessage());
                            break;
                        }
                    }
                    // Reached after the last label or after a break. No completion callback is
                    // sent from here.
                    isDotArrayThreadRunning = false;
                }
            });
        }

        /**
         * Synchronized on the MyDotArrayThread instance, not on the outer helper, so it never
         * overlaps itself but does not block sendMessage. It returns true only when one label was
         * rendered and queued.
         */
        private synchronized boolean PrivateDotArrayThread(int tempInt, PrinterDPI tempType) {
            ixvodorPrinterLabelParamHelper labelParam = new ixvodorPrinterLabelParamHelper();

            try {
                // Without a label-parameter callback nothing can be rendered, so the job fails
                // with -1 at once.
                if (iPrinterSetLabelParamInterface == null) {
                    System.out.println("未设置标签参数列表回调对象！======>setIPrinterSetLabelParamInterface");

                    isDotArrayThreadRunning = false;
                    callbackPrinterOperateInterface(-1);
                    return false;
                }

                // The callback fills the new labelParam in place; the index it receives is
                // 1-based.
                iPrinterSetLabelParamInterface.SetLabelParamThread(labelParam, tempInt + 1);

                boolean isGoOn = true;
                // On an RFID printer, a label with a non-empty RFID string and zero blocks is
                // accepted. Any other printer needs at least one block.
                if (isRFIDPrinter()) {
                    if (labelParam.getRfidString().isEmpty() && labelParam.getBlockParamList().size() == 0) {
                        isGoOn = false;
                    }
                } else {
                    if (labelParam.getBlockParamList().size() == 0) {
                        isGoOn = false;
                    }
                }

                if (!isGoOn) {
                    System.out.println("未设置标签参数列表！======>ixvodorPrinterBlockParamHelper");

                    isDotArrayThreadRunning = false;
                    callbackPrinterOperateInterface(-1);
                    return false;
                }

                // Recorded before rendering, so labelRectangleList advances even when
                // CreateDotArray throws.
                addLabelRectangle(new int[]{labelParam.getLabelWidth(), labelParam.getLabelHeight()});

                ArrayList<ixvodorPrinterByteArrayHelper> blockByteArray = ixvodorPrinterManager.getInstance().CreateDotArray(ixvodorPrinterOperateHelper.this, labelParam);
                addCurrDotByteArray(blockByteArray);

                // The RFID lists are filled only for RFID printers and move in step with the dot
                // list.
                if (isRFIDPrinter()) {
                    addRfidString(labelParam.getRfidString());
                    addRfidStorageLocation(labelParam.getRFIDStorageLocation());
                    addRfidStorageByteType(labelParam.getRFIDStorageByteType());
                }

            } catch (Exception ex) {
                // The failure is queued as a null dot array plus default RFID entries (empty text,
                // epc, single_byte) so per-label indexes stay aligned. Returning false then stops
                // the producer loop; no failure callback is sent from here.
                System.out.println("生成打印点阵队列异常，原因："+ex.getMessage());
                addCurrDotByteArray(null);

                if (isRFIDPrinter()) {
                    addRfidString("");
                    addRfidStorageLocation(RFIDStorageLocation.epc);
                    addRfidStorageByteType(RFIDStorageByteType.single_byte);
                }

                return false;
            }

            // Raised only for successfully rendered labels.
            setPrintWaitCount(getPrintWaitCount()+1);

            labelParam = null;
            return true;
        }
    }


    //region 参数设置

    private ixvodorPrinterParsingProtocol.ResponseResult CheckStatusResult = null;

    /**
     * Connection type set in doOpenConnection. sendMessage checks it for wifi, and
     * doUpdatePrinterFirmware refuses to run while it is none.
     */
    public ixvodorPrinterOperatePrinterType operatePrinterType = ixvodorPrinterOperatePrinterType.none;
    /**
     * Last device object passed to doOpenConnection, kept as given.
     */
    public Object deviceObject = null;

    //提示消息编号
    public static final int Message_Empty = 1;
    /**
     * The message ids run from 1 to 42 and are the keys of getFindMessageById. They are posted to
     * the handler as msg.what and passed as callback codes, so they stay clear of the special
     * codes -1, 0, 777 and 999 handled in callbackPrinterOperateInterface.
     */
    public static final int OperateError = 2;
    public static final int Connect_Error = 3;
    public static final int Address_Error = 4;
    public static final int Socket_Error = 5;
    public static final int Switch_Not_In_Place_Error = 6;
    public static final int EEPRom_Failed_Error = 7;
    public static final int Ribbon_Lost_Error = 8;
    public static final int Ribbon_Over_Error = 9;
    public static final int Label_Lost_Error = 10;
    public static final int Printer_Error = 11;
    public static final int Printer_Busy_Error = 12;
    public static final int Printing_Error = 13;
    public static final int No_Printing_Content = 14;
    public static final int Label_Over_Error = 15;
    public static final int Label_Template_Error = 16;
    public static final int Label_Input_Error = 17;
    public static final int MemoryCard_Error = 18;
    public static final int Label_Fake_Error = 19;
    public static final int Label_Unlock_Error = 20;
    public static final int Chip_Wrong_Error = 21;
    public static final int Ribbon_Fake_Error = 22;
    public static final int Check_Connect_Error = 23;
    public static final int Cutter_Error = 24;
    public static final int Cover_Error = 25;
    public static final int Paper_Thick_Error = 26;
    public static final int Adapter_Mismatch_Error = 27;
    public static final int Motor_Overheating_Error = 28;
    public static final int Print_Head_Overheating_Error = 29;
    public static final int Cancel_Printing_Error = 30;
    public static final int No_Memory_Error = 31;
    public static final int Pause_Printing_Error = 32;
    public static final int Paper_Back_Error = 33;
    /**
     * Printer_Pause and Printer_Restore have no text in getFindMessageById.
     * callbackPrinterOperateInterface treats them as pause and resume signals rather than errors.
     */
    public static final int Printer_Pause = 34;
    public static final int Printer_Unknow_Error = 35;
    public static final int Printer_Restore = 36;
    public static final int Printer_Paper_Jam = 37;
    public static final int Printer_Closed_Or_Standby = 38;
    public static final int Label_Check_Error = 39;
    public static final int Printer_SerialPort_Busy_Error = 40;
    public static final int Print_Rfid_Error = 41;
    public static final int Security_Line_Fault_Error = 42;

    //根据消息编号返回标题、内容、解决方法
    private String[] getFindMessageById(int messageId) {
        // Returns {title, message, solution}, and any part not set stays an empty string. Only
        // some ids set a title, and doOperatePrinter uses a non-empty title to choose an alert box
        // over a toast. The language is chosen on each call: traditional Chinese, simplified
        // Chinese or English.
        String[] getMessageList = new String[3];
        String getTitle = "", getMessage = "", getSolution = "";

        switch (messageId) {
            case Message_Empty:
                getMessage = isChinese() ? (isTraditionalChineseLanguage() ? "請輸入您要打印的內容！" : "请输入您要打印的内容！") : "Input contents to print!";
                break;
            case OperateError:
                getMessage = isChinese() ? (isTraditionalChineseLanguage() ? "發送控制指令至打印機失敗！" : "发送控制指令至打印机失败！") : "Failure of sending control instruction to the printer!";
                break;
            case Connect_Error:
                getMessage = isChinese() ? (isTraditionalChineseLanguage() ? "打印機已斷開！" : "打印机已断开！") : "Printer disconnected!";
                break;
            case Address_Error:
                getMessage = isChinese() ? (isTraditionalChineseLanguage() ? "系統檢測到尚未與打印機連接，現在進入系統設置？" : "系统检测到尚未与打印机连接，现在进入系统设置？") : "System doesn't connect to printer. Access to system for setting now?";
                break;
            case Socket_Error:
                getMessage = isChinese() ? (isTraditionalChineseLanguage() ? "打印機通信錯誤，請重啟打印機！" : "打印机通信错误，请重启打印机！") : "Printer communication error. Restart it!";
                break;
            case Switch_Not_In_Place_Error:
                getTitle = isChinese() ? (isTraditionalChineseLanguage() ? "打印機異常" : "打印机异常") : "Printer exception";
                getMessage = isChinese() ? (isTraditionalChineseLanguage() ? "倉蓋/鎖緊桿異常" : "仓盖/锁紧杆异常") : "Cover/locking lever is exceptional";
                getSolution = isChinese() ? (isTraditionalChineseLanguage() ? "請關閉倉蓋或合上鎖緊桿！" : "请关闭仓盖或合上锁紧杆！") : "Please close it!";
                break;
            case EEPRom_Failed_Error:
                getMessage = isChinese() ? (isTraditionalChineseLanguage() ? "數據存儲器失效，請重試！" : "数据存储器失效，请重试！") : "RAM is out of service. Try again!";
                break;
            case Ribbon_Lost_Error:
                getMessage = isChinese() ? (isTraditionalChineseLanguage() ? "沒有插入碳帶，請插入碳帶後重試！" : "没有插入碳带，请插入碳带后重试！") : "No ribbon. Please insert ribbon, and then try again!";
                break;
            case Ribbon_Over_Error:
                getMessage = isChinese() ? (isTraditionalChineseLanguage() ? "碳帶已用完或碳帶檢測出錯，請嘗試更換碳帶或整理碳帶後重新插入！" : "碳带已用完或碳带检测出错，请尝试更换碳带或整理碳带后重新插入！") : "Ribbons are used up or detected error. Please replace ribbon or re-insert it again after treatment!";
                break;
            case Label_Lost_Error:
                getMessage = isChinese() ? (isTraditionalChineseLanguage() ? "沒有放入標簽，請放入標簽後重試！" : "没有放入标签，请放入标签后重试！") : "No label. Please insert it and try again!";
                break;
            case Printer_Error:
                getMessage = isChinese() ? (isTraditionalChineseLanguage() ? "操作打印機異常！" : "操作打印机异常！") : "Printer operates exceptionally!";
                break;
            case Printer_Busy_Error:
                getTitle = isChinese() ? (isTraditionalChineseLanguage() ? "打印機異常" : "打印机异常") : "Printer exception";
                getMessage = isChinese() ? (isTraditionalChineseLanguage() ? "打印機忙" : "打印机忙") : "Printer is busy";
                getSolution = isChinese() ? (isTraditionalChineseLanguage() ? "請按打印“確定”鍵退出模式選擇！" : "请按打印“确定”键退出模式选择！") : "Please press \"Confirm\" to exit!";
                break;
            case Printing_Error:
                getMessage = isChinese() ? (isTraditionalChineseLanguage() ? "打印機正在打印，請稍候重試！" : "打印机正在打印，请稍候重试！") : "Printer is working. Please try again later!";
                break;
            case No_Printing_Content:
                getMessage = isChinese() ? (isTraditionalChineseLanguage() ? "無打印內容！" : "无打印内容！") : "No content to print!";
                break;
            case Label_Over_Error:
                getTitle = isChinese() ? (isTraditionalChineseLanguage() ? "標簽異常" : "标签异常") : "Label exception";
                getMessage = isChinese() ? (isTraditionalChineseLanguage() ? "標簽用完" : "标签用完") : "Labels are used up";
                getSolution = isChinese() ? (isTraditionalChineseLanguage() ? "請重新放入標簽！" : "请重新放入标签！") : "Re-insert label!";
                break;
            case Label_Template_Error:
                getTitle = isChinese() ? (isTraditionalChineseLanguage() ? "標簽異常" : "标签异常") : "Label exception";
                getMessage = isChinese() ? (isTraditionalChineseLanguage() ? "標簽與模板不相符！" : "标签与模板不相符！") : "Discrepancy between label and template!";
                getSolution = isChinese() ? (isTraditionalChineseLanguage() ? "請重新放入標簽！" : "请重新放入标签！") : "Re-insert label!";
                break;
            // Two ids share one text: Label_Input_Error and Label_Unlock_Error both report a
            // missing label box.
            case Label_Input_Error:
            case Label_Unlock_Error:
                getTitle = isChinese() ? (isTraditionalChineseLanguage() ? "標簽異常" : "标签异常") : "Label exception";
                getMessage = isChinese() ? (isTraditionalChineseLanguage() ? "無標簽盒" : "无标签盒") : "No label box";
                getSolution = isChinese() ? (isTraditionalChineseLanguage() ? "請放入標簽盒！" : "请放入标签盒！") : "Insert label box!";
                break;
            case MemoryCard_Error:
                getMessage = isChinese() ? (isTraditionalChineseLanguage() ? "存儲卡檢測出問題！" : "存储卡检测出问题！") : "SD card exception!";
                break;
            // Security_Line_Fault_Error reuses the label-identification text of Label_Fake_Error.
            case Label_Fake_Error:
            case Security_Line_Fault_Error:
                getTitle = isChinese() ? (isTraditionalChineseLanguage() ? "標簽異常" : "标签异常") : "Label exception";
                getMessage = isChinese() ? (isTraditionalChineseLanguage() ? "標簽識別失敗" : "标签识别失败") : "Label identification failed";
                getSolution = isChinese() ? (isTraditionalChineseLanguage() ? "請更換正品耗材/返廠維修！" : "请更换正品耗材/返厂维修！") : "Please replace with genuine consumables/return to depot!";
                break;
            case Chip_Wrong_Error:
                getMessage = isChinese() ? (isTraditionalChineseLanguage() ? "芯片故障請聯系客服！" : "芯片故障请联系客服！") : "If chip error, contact customer service!";
                break;
            case Ribbon_Fake_Error:
                getTitle = isChinese() ? (isTraditionalChineseLanguage() ? "碳帶異常" : "碳带异常") : "Ribbon exception";
                getMessage = isChinese() ? (isTraditionalChineseLanguage() ? "碳帶異常" : "碳带异常") : "Ribbon exception";
                getSolution = isChinese() ? (isTraditionalChineseLanguage() ? "請重新放入碳帶！" : "请重新放入碳带！") : "Insert ribbon again!";
                break;
            case Check_Connect_Error:
                getMessage = isChinese() ? (isTraditionalChineseLanguage() ? "請檢查當前打印連接模式！" : "请检查当前打印连接模式！") : "Check connection mode!";
                break;
            case Cutter_Error:
                getTitle = isChinese() ? (isTraditionalChineseLanguage() ? "配件異常" : "配件异常") : "Parts exception";
                getMessage = isChinese() ? (isTraditionalChineseLanguage() ? "切刀卡住" : "切刀卡住") : "Cutter jam";
                getSolution = isChinese() ? (isTraditionalChineseLanguage() ? "手動清理切刀/返廠維修！" : "手动清理切刀/返厂维修！") : "Manually clean cutter/return to depot!";
                break;
            case Cover_Error:
                getMessage = isChinese() ? (isTraditionalChineseLanguage() ? "出紙口蓋板未打開！" : "出纸口盖板未打开！") : "Paper-out cover is closed!";
                break;
            case Paper_Thick_Error:
                getMessage = isChinese() ? (isTraditionalChineseLanguage() ? "標簽紙太厚！" : "标签纸太厚！") : "Too thick paper!";
                break;
            case Adapter_Mismatch_Error:
                getTitle = isChinese() ? (isTraditionalChineseLanguage() ? "配件異常" : "配件异常") : "Parts exception";
                getMessage = isChinese() ? (isTraditionalChineseLanguage() ? "適配器錯誤" : "适配器错误") : "Adapter error";
                getSolution = isChinese() ? (isTraditionalChineseLanguage() ? "請更換正確伏數適配器！" : "请更换正确伏数适配器！") : "Please replace with correct adapter!";
                break;
            case Motor_Overheating_Error:
                getMessage = isChinese() ? (isTraditionalChineseLanguage() ? "電機過熱！" : "电机过热！") : "Motor overheating!";
                break;
            case Print_Head_Overheating_Error:
                getTitle = isChinese() ? (isTraditionalChineseLanguage() ? "配件異常" : "配件异常") : "Parts exception";
                getMessage = isChinese() ? (isTraditionalChineseLanguage() ? "打印頭異常" : "打印头异常") : "Printer head exception";
                getSolution = isChinese() ? (isTraditionalChineseLanguage() ? "打印頭溫度過高，請降溫後重試！" : "打印头温度过高，请降温后重试！") : "Printer head has high temperature. Cool it and try again!";
                break;
            case Cancel_Printing_Error:
                getMessage = isChinese() ? (isTraditionalChineseLanguage() ? "取消打印！" : "取消打印！") : "Cancel!";
                break;
            case No_Memory_Error:
                getMessage = isChinese() ? (isTraditionalChineseLanguage() ? "內存不足，請稍候！" : "内存不足，请稍候！") : "Out of RAM. Please wait!";
                break;
            case Pause_Printing_Error:
                getMessage = isChinese() ? (isTraditionalChineseLanguage() ? "暫停打印！" : "暂停打印！") : "Pause!";
                break;
            case Paper_Back_Error:
                getMessage = isChinese() ? (isTraditionalChineseLanguage() ? "標簽紙回退未到位！" : "标签纸回退未到位！") : "Label paper does not fall back in place!";
                break;
            case Printer_Unknow_Error:
                getMessage = isChinese() ? (isTraditionalChineseLanguage() ? "未知狀態！" : "未知状态！") : "Unknown status!";
                break;
            case Printer_Paper_Jam:
                getTitle = isChinese() ? (isTraditionalChineseLanguage() ? "標簽異常" : "标签异常") : "Label exception";
                getMessage = isChinese() ? (isTraditionalChineseLanguage() ? "卡紙" : "卡纸") : "Paper jam";
                getSolution = isChinese() ? (isTraditionalChineseLanguage() ? "請在“設置>參數設置”中正確設置間隙類型後重新放入標簽！" : "请在“设置>参数设置”中正确设置间隙类型后重新放入标签！") : "Set gap in \"Setting - Parameters\" and re-insert label!";
                break;
            case Printer_Closed_Or_Standby:
                getMessage = isChinese() ? (isTraditionalChineseLanguage() ? "打印機已關機或待機，輕按開機鍵喚醒打印機！" : "打印机已关机或待机，轻按开机键唤醒打印机！") : "Printer shutdown or standby. Press power button to wake up it!";
                break;
            case Label_Check_Error:
                getTitle = isChinese() ? (isTraditionalChineseLanguage() ? "標簽異常" : "标签异常") : "Label exception";
                getMessage = isChinese() ? (isTraditionalChineseLanguage() ? "標簽異常" : "标签异常") : "Label exception";
                getSolution = isChinese() ? (isTraditionalChineseLanguage() ? "請在“設置>參數設置”中正確設置間隙類型後重新放入標簽！" : "请在“设置>参数设置”中正确设置间隙类型后重新放入标签！") : "Set gap in \"Setting - Parameters\" and re-insert label!";
                break;
            case Printer_SerialPort_Busy_Error:
                getMessage = isChinese() ? (isTraditionalChineseLanguage() ? "請先斷開與打印機連接的其他設備！" : "请先断开与打印机连接的其他设备！") : "Firstly disconnect other devices and printer!";
                break;
            case Print_Rfid_Error:
                getMessage = isChinese() ? (isTraditionalChineseLanguage() ? "打印RFID異常，內容可能過長，或者存儲設置有誤！" : "打印RFID异常，内容可能过长，或者存储设置有误！") : "RFID printing exception due to long contents or wrong storage setting!";
                break;
            // Unlisted ids, including Printer_Pause and Printer_Restore, get an empty message.
            // MyHandler skips an empty message, and the callers replace it with an unknown-reasons
            // text.
            default:
                getMessage = "";
                break;
        }

        getMessageList[0] = getTitle;
        getMessageList[1] = getMessage;
        getMessageList[2] = getSolution;
        return getMessageList;
    }

    /**
     * These flags are written and polled by the UI thread, the job thread and the producer thread;
     * every loop that reads them sleeps between checks.
     */
    private boolean isOutputDebugMessage = false;
    private boolean isHiddenPauseButton = false;
    /**
     * Defaults to true, so MyHandler shows toasts until setPopupToastMessage(false) is called.
     */
    private boolean isPopupToastMessage = true;
    private boolean isPrinting = false;
    /**
     * Set when doCloseConnection is called during a print. doClearPrinterParam then closes the
     * socket once the job ends.
     */
    private boolean isCloseConnectionByPrintOver = false;
    /**
     * currPrintNum starts at 1 and sendPrintNum at 0. They feed progress texts such as "1/5" and
     * are reset to these values when the last queued job ends.
     */
    private int currPrintNum = 1;
    private int sendPrintNum = 0;
    /**
     * printListCount is the number of distinct labels and printCounts the copies of each. The
     * total shown to the user is their product.
     */
    private int printListCount = 1;
    private int printCounts = 1;
    private int printDirect = 0;
    /**
     * -1 means unset. getDdfGap multiplies non-negative values by 8.
     */
    private int ddfGap = -1;
    private LableClearanceType labelClearanceType = LableClearanceType.none;
    private String labelName = "";
    private int darkness = 0;
    private int modelId = 0;
    private int labelCutType = -1;
    private SaveLabelType saveLabelType = SaveLabelType.none;
    private int cardThickMode = -1;
    /**
     * Package-visible defaults of 203 DPI, kept until CheckPrinterAttributeOperate stores the
     * probed values.
     */
    PrinterDPI printerHorizontalDPI = PrinterDPI.DPI_203;
    PrinterDPI printerVerticalDPI = PrinterDPI.DPI_203;
    /**
     * True while CheckPrinterAttributeOperate runs; the producer waits for it to clear before
     * rendering.
     */
    private boolean isCheckingPrinterAttribute = false;
    private boolean isRFIDPrinter = false;
    private boolean isPauseDotArrayThread = false;
    /**
     * Set by doStopOperatePrinter and cleared by doClearPrinterParam. The polling loops in this
     * class check it to end early.
     */
    private boolean isStopPrintThread = false;
    //正在停止打印线程
    private boolean isStoppingPrintThread = false;
    //暂停打印线程
    private boolean isPausePrintThread = false;
    //自动暂停打印任务
    private boolean isPrinterAutoPause = false;
    /**
     * The dialog listeners run each of these hooks once and then clear it, so a hook set once
     * fires at most once.
     */
    private Runnable dismissRunnable = null;
    private Runnable cancalRunnable = null;
    /**
     * While true, sendMessage and sendMessagePro leave the heartbeat paused and
     * CheckPrinterAttributeEvent answers null.
     */
    private boolean isUpdatingFirmware = false;

    private IPrinterSetLabelParamInterface iPrinterSetLabelParamInterface = null;
    private IPrinterOperationInterface iPrinterOperationInterface = null;
    private IPrinterAutoPauseInterface iPrinterAutoPauseInterface = null;
    private IPrinterConnectionInterface iPrinterConnectionInterface = null;
    private IPrinterAutoCheckStatusInterface iPrinterAutoCheckStatusInterface = null;

    /**
     * Forwards to the ixvodorPrinterManager singleton, so the setting is shared by every helper.
     */
    public void setSaveDebugImage(boolean isSaveDebugImage) {
        ixvodorPrinterManager.getInstance().setSaveDebugImage(isSaveDebugImage);
    }

    public boolean isOutputDebugMessage() {
        return isOutputDebugMessage;
    }
    /**
     * Also forwarded to the connection singleton, so its logging follows the same switch.
     */
    public void setOutputDebugMessage(boolean isOutputDebugMessage) {
        this.isOutputDebugMessage = isOutputDebugMessage;
        ixvodorPrinterConnectionHelper.getInstance(getContext()).setOutputDebugMessage(isOutputDebugMessage);
    }

    public boolean isHiddenPrintButton() {
        return isHiddenPauseButton;
    }
    public void setHiddenPrintButton(boolean isHiddenPauseButton) {
        this.isHiddenPauseButton = isHiddenPauseButton;
    }

    private boolean isPopupToastMessage() {
        return isPopupToastMessage;
    }
    public void setPopupToastMessage(boolean isPopupToastMessage) {
        this.isPopupToastMessage = isPopupToastMessage;
    }

    /**
     * Synchronized on the helper, the same lock that doOperatePrinter and doClearPrinterParam
     * hold. The getter is not synchronized; the job threads poll it in a sleep loop.
     */
    private synchronized void setPrinting(boolean isPrinting) { this.isPrinting = isPrinting; }
    public boolean isPrinting() { return isPrinting; }

    private boolean isCloseConnectionByPrintOver() {
        return isCloseConnectionByPrintOver;
    }
    private void setCloseConnectionByPrintOver(boolean isCloseConnectionByPrintOver) {
        this.isCloseConnectionByPrintOver = isCloseConnectionByPrintOver;
    }

    public int getCurrPrintNum() {
        return currPrintNum;
    }
    public void setCurrPrintNum(int currPrintNum) { this.currPrintNum = currPrintNum; }

    public int getSendPrintNum() { return sendPrintNum; }
    public void setSendPrintNum(int sendPrintNum) { this.sendPrintNum = sendPrintNum; }

    /**
     * The language is read from the shared ixvodorPrinterLanguageHelper on every call, so messages
     * follow a language change right away.
     */
    public boolean isChinese() { return ixvodorPrinterLanguageHelper.getInstance().isChineseLanguage(); }
    public boolean isTraditionalChineseLanguage() { return ixvodorPrinterLanguageHelper.getInstance().isTraditionalChineseLanguage(); }

    public int getPrintListCount() {
        return printListCount;
    }
    /**
     * Not clamped: a value of 0 or less lets a job start, but the producer then fails it with code
     * -1.
     */
    public void setPrintListCount(int printListCount) {
        this.printListCount = printListCount;
    }

    public int getPrintCounts() {
        return printCounts;
    }
    /**
     * Clamped to at least 1, so setPrintCounts(0) or a negative value stores 1.
     */
    public void setPrintCounts(int printCounts) {
        this.printCounts = printCounts >= 1 ? printCounts : 1;
    }

    public int getPrintDirect() {
        return printDirect;
    }
    public void setPrintDirect(int printDirect) {
        this.printDirect = printDirect;
    }

    /**
     * Non-negative gaps are returned multiplied by 8, so 3 becomes 24. The unset value -1, like
     * any negative value, is returned unchanged.
     */
    public int getDdfGap() {

        if(ddfGap >= 0 ){
            return ddfGap * 8;
        }else {
            return ddfGap;
        }

    }
    public void setDdfGap(int ddfGap) {

        this.ddfGap = ddfGap;

    }

    public LableClearanceType getLabelClearanceType() {
        return labelClearanceType;
    }
    public void setLabelClearanceType(LableClearanceType labelClearanceType) {
        this.labelClearanceType = labelClearanceType;
    }

    public String getLabelName() {
        return labelName;
    }
    /**
     * A null name is stored as an empty string, so getLabelName never returns null.
     */
    public void setLabelName(String labelName) {
        if (labelName == null) { labelName = ""; }
        this.labelName = labelName;
    }

    public int getDarkness() {
        return darkness;
    }
    public void setDarkness(int darkness) {
        this.darkness = darkness;
    }

    public int getModelId() {
        return modelId;
    }
    public void setModelId(int modelId) {
        this.modelId = modelId;
    }

    public int getLabelCutType() {
        return labelCutType;
    }
    public void setLabelCutType(int labelCutType) {
        this.labelCutType = labelCutType;
    }

    public SaveLabelType getLabelSaveType() {
        return saveLabelType;
    }
    public void setLabelSaveType(SaveLabelType saveLabelType) {
        this.saveLabelType = saveLabelType;
    }

    public int getCardThickMode() { return cardThickMode; }
    public void setCardThickMode(int cardThickMode) { this.cardThickMode = cardThickMode; }

    /**
     * Only CheckPrinterAttributeOperate calls these private setters, and it writes both DPI values
     * together after the probe.
     */
    private void setPrinterHorizontalDPI(PrinterDPI _printerHorizontalDPI) { printerHorizontalDPI = _printerHorizontalDPI; }
    public PrinterDPI getPrinterHorizontalDPI() { return printerHorizontalDPI; }
    private void setPrinterVerticalDPI(PrinterDPI _printerVerticalDPI) { printerVerticalDPI = _printerVerticalDPI; }
    public PrinterDPI getPrinterVerticalDPI() { return printerVerticalDPI; }

    private boolean isCheckingPrinterAttribute() { return isCheckingPrinterAttribute; }
    private void setCheckingPrinterAttribute(boolean isCheckingPrinterAttribute) { this.isCheckingPrinterAttribute = isCheckingPrinterAttribute; }

    /**
     * Read from the connection singleton on every call. sendMessage and the producer spin on it
     * before using the connection.
     */
    public boolean isCheckingConnection() { return ixvodorPrinterConnectionHelper.getInstance(getContext()).isCheckingConnection(); }

    public boolean isRFIDPrinter() { return isRFIDPrinter; }
    /**
     * Logs the change. doOpenConnection resets the field to false directly, without this log, and
     * the probe result is applied through here.
     */
    private void setRFIDPrinter(boolean isRFIDPrinter) {
        if (isRFIDPrinter) {
            System.out.println("设置打印机为RFID打印机！");
        } else {
            System.out.println("设置打印机为非RFID打印机！");
        }
        this.isRFIDPrinter = isRFIDPrinter;
    }

    private boolean isPauseDotArrayThread() { return isPauseDotArrayThread; }
    private void setPauseDotArrayThread(boolean isPauseDotArrayThread) { this.isPauseDotArrayThread = isPauseDotArrayThread; }

    public boolean isStopPrintThread() { return isStopPrintThread; }
    /**
     * Public, so callers can request a stop directly; doStopOperatePrinter reaches it only after
     * setting the stopping guard.
     */
    public void setStopPrintThread(boolean isStopPrintThread) {
        this.isStopPrintThread = isStopPrintThread;
    }


    /**
     * Keeps doStopOperatePrinter from running twice before doClearPrinterParam resets it.
     */
    public boolean isStoppingPrintThread() { return isStoppingPrintThread; }
    private void setStoppingPrintThread(boolean isStoppingPrintThread) {
        this.isStoppingPrintThread = isStoppingPrintThread; }

    public boolean isPausePrintThread() {
        return isPausePrintThread;
    }
    private void setPausePrintThread(boolean isPausePrintThread) { this.isPausePrintThread = isPausePrintThread; }

    public boolean isPrinterAutoPause() { return isPrinterAutoPause; }
    /**
     * When true, errors other than OperateError pause the job instead of ending it; see the
     * default branch of callbackPrinterOperateInterface. doClearPrinterParam sets it back to false
     * after every job.
     */
    public void setPrinterAutoPause(boolean isPrinterAutoPause) {
        this.isPrinterAutoPause = isPrinterAutoPause;
    }

    public void setDismissRunnable(Runnable dismissRunnable) { this.dismissRunnable = dismissRunnable; }
    public void setCancalRunnable(Runnable cancalRunnable) { this.cancalRunnable = cancalRunnable; }

    public boolean isUpdatingFirmware() { return isUpdatingFirmware; }
    public void setUpdatingFirmware(boolean isUpdatingFirmware) { this.isUpdatingFirmware = isUpdatingFirmware; }

    /**
     * Lets callers pause or resume the singleton's heartbeat; sendMessage, sendMessagePro and
     * doClearPrinterParam also toggle it.
     */
    public void setPausedCheckConnection(boolean isPausedCheckConnection){
        ixvodorPrinterConnectionHelper.getInstance(getContext()).setPausedCheckConnection(isPausedCheckConnection);
    }

    //endregion


    public ixvodorPrinterOperateHelper(Context _context) {

        // setContext runs first because the code below uses the context and the handler that it
        // sets.
        setContext(_context);

        // Registering both listeners routes connection changes, attribute checks and heartbeat
        // data from the singleton back to this instance.
        ixvodorPrinterConnectionHelper.getInstance(_context).setIPropertyConnectedListener(this);
        ixvodorPrinterConnectionHelper.getInstance(_context).setIPropertyAutoCheckStatusListener(this);

        // Starts from the reset state: empty lists, default job settings and the heartbeat
        // resumed.
        doClearPrinterParam();
    }


    /**
     * Entry point for a print job. It fails fast if the last parsed heartbeat reported an error.
     * Otherwise it runs the job on a new thread, or inside a progress dialog when called on the
     * main thread with a live Activity. The method only dispatches, so its lock is released before
     * the job's work begins.
     */
    public synchronized void doOperatePrinter(final Context context) {

        try {

            // For example, a call on the main thread with a finishing Activity or an application
            // context runs the job on a plain thread, and errors become toasts. A call on any
            // other thread does the same whatever the context.
            boolean isThreadOperate = false;
            if (Looper.myLooper() == Looper.getMainLooper()) {
                if (context == null || !(context instanceof Activity) || ((Activity)context).isFinishing()) { isThreadOperate = true; }
            } else {
                isThreadOperate = true;
            }

            //心跳检测异常参数描述
            if (CheckStatusResult != null && CheckStatusResult.responseType == ixvodorPrinterParsingProtocol.ResponseType.error) {
                // CheckStatusResult is refreshed only by OnPrinterAutoCheckStatusEvent, which
                // returns early when no auto-check listener is set. An error stored there stops
                // every new job here until a later parse replaces it.
                String getTitle = "", getMessage = "", getSolution = "";
                String[] getMessageList = getFindMessageById(CheckStatusResult.reError);
                getTitle = getMessageList[0];
                getMessage = getMessageList[1];
                getSolution = getMessageList[2];

                if (getMessage == null || getMessage.isEmpty()) {
                    getMessage = isChinese() ? (isTraditionalChineseLanguage() ? "未知原因！" : "未知原因！") : "Unknown reasons!";
                }

                //异常提示
                if (isThreadOperate || getTitle.isEmpty()) {
                    // A dialog is shown only on the UI path and only for ids whose text has a
                    // title; everything else goes to the handler's toast.
                    getMyHandler().sendEmptyMessage(CheckStatusResult.reError);
                } else {
                    ixvodorPrinterMessageBox.showAlertBox(context, getTitle, getMessage, "", getSolution, null, null, false);
                }

                System.out.println("打印任务异常终止！======>［"+ CheckStatusResult.reError +"］："+getMessage);

                // Flags and lists are reset before the failure listener runs, so the helper is
                // idle when OnPrinterOperateFailedEvent is called.
                doClearPrinterParam();
                try {
                    if (iPrinterOperationInterface != null) {
                        iPrinterOperationInterface.OnPrinterOperateFailedEvent(CheckStatusResult.reError, getCurrPrintNum(), getMessage);
                    }
                } catch (Exception ex) {
                    System.out.println("打印单张标签失败时，回调异常，原因："+ex.getMessage());
                }

                return;
            }

            if (isThreadOperate) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Registering in printThreadList before taking printLock tells
                        // doClearPrinterParam whether other jobs are still queued. It resets the
                        // job settings only when the list becomes empty.
                        synchronized (ixvodorPrinterOperateHelper.this) {
                            printThreadList.add(Thread.currentThread());
                        }
                        // printLock runs jobs one at a time. A second request waits here until the
                        // previous job's thread unlocks, then waits until isPrinting turns false.
                        printLock.lock();

                        while (isPrinting()) {
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        //打印时暂停心跳检测
                        ixvodorPrinterConnectionHelper.getInstance(context).setPausedCheckConnection(true);
                        // Setting printing before the producer starts makes sendMessage keep the
                        // heartbeat paused for the whole job.
                        setPrinting(true);

                        // The producer renders labels on its own thread while the
                        // ixvodorPrinterManager runnable runs synchronously on this one. The lock
                        // is released only after that runnable returns.
                        getDotArrayThreadClass().DotArrayThreadStart();
                        Runnable printRunnable = ixvodorPrinterManager.getInstance().OperatePrinterRunnable(ixvodorPrinterOperateHelper.this);
                        printRunnable.run();

                        printLock.unlock();
                    }
                }).start();
            } else {

                // The dialog variant runs the same job body as its work runnable and also wires
                // cancel, pause and resume hooks. Cancel requests a stop; pause and resume call
                // doPauseOperatePrinter and doRestoreOperatePrinter.
                ixvodorPrinterAsyncProgress.progressRingShowAllButton(
                        context,
                        myHandler,
                        showAsyncProcessTitle(AsyncProcessTitle.printing),
                        showAsyncProcessMessage(AsyncProcessMessage.preprint),
                        showAsyncProcessMessage(AsyncProcessMessage.totalCount),
                        "",
                        new Runnable() {
                            @Override
                            public void run() {

                                synchronized (ixvodorPrinterOperateHelper.this) {
                                    printThreadList.add(Thread.currentThread());
                                }
                                printLock.lock();

                                while (isPrinting()) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                //打印时暂停心跳检测
                                ixvodorPrinterConnectionHelper.getInstance(context).setPausedCheckConnection(true);
                                setPrinting(true);

                                getDotArrayThreadClass().DotArrayThreadStart();
                                Runnable printRunnable = ixvodorPrinterManager.getInstance().OperatePrinterRunnable(ixvodorPrinterOperateHelper.this);
                                printRunnable.run();

                                printLock.unlock();
                            }
                        },
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // The caller's dismiss hook fires once and is then cleared.
                                if (dismissRunnable != null) {
                                    dismissRunnable.run();
                                    setDismissRunnable(null);
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Cancelling only raises the stop flags; the producer and job
                                // loops notice them on their next poll.
                                doStopOperatePrinter();

                                if (cancalRunnable != null) {
                                    cancalRunnable.run();
                                    setCancalRunnable(null);
                                }
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                doPauseOperatePrinter();
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                doRestoreOperatePrinter();
                            }
                        }
                );
            }
        } catch (Exception ex) {
            System.out.println("操作打印机失败，原因："+ex.getMessage());
        }
    }

    /**
     * Holds one entry per job that has reached its thread, and entries are added under the
     * helper's lock. doClearPrinterParam removes one entry per call.
     */
    private ArrayList<Thread> printThreadList = new ArrayList<Thread>();
    private final Lock printLock = new ReentrantLock();
    /**
     * The first call sets both flags; later calls return at once until doClearPrinterParam resets
     * the guard. It does not wait for any thread to end.
     */
    public void doStopOperatePrinter() {

        if (isStoppingPrintThread()) { return; }

        setStoppingPrintThread(true);

        setStopPrintThread(true);
    }

    public void doPauseOperatePrinter() {
        doPauseOperatePrinter("", "", "");
    }
    /**
     * Sets both pause flags and updates the shared progress texts. An empty title or message falls
     * back to the standard pausing texts, and a non-empty message hides the total-count remark. On
     * the error path the intro carries the solution text, so the dialog shows what to do.
     */
    private void doPauseOperatePrinter(String title, String message, String intro) {
        setPauseDotArrayThread(true);
        setPausePrintThread(true);

        ixvodorPrinterAsyncProgress.showTitle = title.isEmpty() ? showAsyncProcessTitle(AsyncProcessTitle.pausing) : title;

        String _showMessage = "";
        if (message.isEmpty()) {
            // New-protocol printers show the count being prepared; others show the count already
            // sent.
            if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                _showMessage = showAsyncProcessMessage(AsyncProcessMessage.preprint);
            } else {
                _showMessage = showAsyncProcessMessage(AsyncProcessMessage.printed);
            }
            ixvodorPrinterAsyncProgress.showRemark = showAsyncProcessMessage(AsyncProcessMessage.totalCount);
        } else {
            _showMessage = message;
            ixvodorPrinterAsyncProgress.showRemark = "";
        }
        ixvodorPrinterAsyncProgress.showMessage = _showMessage;
        ixvodorPrinterAsyncProgress.showIntro = intro;

        // Passes the new pause state, true here, to the progress dialog's button refresh.
        ixvodorPrinterAsyncProgress.refreshProgressButton(isPausePrintThread());
    }
    /**
     * Clears both pause flags. The polling loops resume within their sleep interval: 100 ms in the
     * producer and 500 ms in pausedPrintThread.
     */
    public void doRestoreOperatePrinter() {
        setPauseDotArrayThread(false);
        setPausePrintThread(false);

        ixvodorPrinterAsyncProgress.showTitle = showAsyncProcessTitle(AsyncProcessTitle.printing);

        ixvodorPrinterAsyncProgress.showMessage = showAsyncProcessMessage(AsyncProcessMessage.preprint);
        ixvodorPrinterAsyncProgress.showRemark = showAsyncProcessMessage(AsyncProcessMessage.totalCount);
        ixvodorPrinterAsyncProgress.showIntro = "";

        ixvodorPrinterAsyncProgress.refreshProgressButton(isPausePrintThread());
    }

    /**
     * Shorthand that passes 0 as operateInt.
     */
    public byte[] doOperatePrinterCommand(OperatePrinterType operateType) { return doOperatePrinterCommand(operateType, 0); }
    /**
     * Builds and sends one control frame, chosen by operateType and the printer-name prefix, and
     * returns the reply or null. Unsupported model and type pairs return null without sending. The
     * check and printer-name branches read the reply without toasts; the other sending branches
     * fall through to sendMessage(reSendByte), which can toast. A type that matches no branch
     * reaches that final call with null, which posts OperateError.
     */
    public byte[] doOperatePrinterCommand(OperatePrinterType operateType, int operateInt) {

        byte[] reSendByte = null;

        // Lower-cased with Locale.US, so prefix checks such as "p70" do not depend on the device
        // locale.
        String printerName = getPrinterName().toLowerCase(Locale.US);

        //进纸或退纸
        if (operateType == OperatePrinterType.operateIntoPaper || operateType == OperatePrinterType.operateBackPaper) {
            if (ixvodorPrinterManager.IsNewProtocolPrinter(printerName)) { return null; }
            // Both guards must pass, so their order, which differs between branches, does not
            // change the result.
            if (printerName.startsWith("p70")) { return null; }

            reSendByte = operatePaper(operateInt, operateType);
        }
        //设置打印浓度
        if (operateType == OperatePrinterType.operateDarkness) {
            if (ixvodorPrinterManager.IsNewProtocolPrinter(printerName)) { return null; }
            if (printerName.startsWith("p70")) { return null; }

            reSendByte = operateDarkness(operateInt);
        }
        //操作打印机握手
        if (operateType == OperatePrinterType.operateShakeHand) {
            if (printerName.startsWith("p70")) { return null; }
            if (ixvodorPrinterManager.IsNewProtocolPrinter(printerName)) { return null; }

            reSendByte = operateA0ShakeHand();
        }
        //操作检测打印机
        if (operateType == OperatePrinterType.operateCheck) {
            // "p70s" also starts with "p70", so the S model is tested inside the p70 branch.
            if (printerName.startsWith("p70")) {
                if (printerName.startsWith("p70s")) {
                    reSendByte = operateP70S_A1Check();
                } else {
                    // The plain P70 needs two exchanges: an A1 reply of at least 13 bytes and a B5
                    // reply of at least 16. Bytes 9 to 15 of the B5 reply are appended to the A1
                    // reply. With a 13-byte A1 reply, the merged array is 20 bytes, and its
                    // indexes 13 to 19 come from B5. This merged form is what
                    // CheckPrinterAttributeOperate reads at 17 and 19 and parsePrinterStatus reads
                    // at 9, 10 and 17.
                    byte[] receiveA1Byte = sendMessage(operateP70_A1Check(), 13, false, 0);
                    if (receiveA1Byte != null) {
                        byte[] receiveB5Byte = sendMessage(operateP70_B5Check(), 16, false, 0);
                        if (receiveB5Byte != null) {
                            byte[] tempReceiveB5Byte = new byte[7];
                            System.arraycopy(receiveB5Byte, 9, tempReceiveB5Byte, 0, tempReceiveB5Byte.length);
                            return ixvodorPrinterByteHelper.byteArrayMerger(receiveA1Byte, tempReceiveB5Byte);
                        }
                    }
                    return null;
                }
            } else {
                if (ixvodorPrinterManager.IsNewProtocolPrinter(printerName)) {
                    reSendByte = operate10Check();
                } else {
                    reSendByte = operateCheck();
                }
            }

            // Check replies are read without error toasts, so a failed probe stays silent.
            return sendMessage(reSendByte, 0, false, 0);
        }

        //操作获取打印机型号
        if (operateType == OperatePrinterType.operatePrinterName) {
            if (ixvodorPrinterManager.IsNewProtocolPrinter(printerName)) { return null; }
            if (printerName.startsWith("p70")) { return null; }

            reSendByte = operatePrinterName();

            return sendMessage(reSendByte, 0, false, 0);
        }
        //操作打印机充电状态切换
        if (operateType == OperatePrinterType.operatePrinterCharge) {
            // Only H50-series printers get this frame; its layout then depends on the protocol, as
            // built in operatePrinterCharge.
            if (!ixvodorPrinterManager.IsH50SeriesPrinter(printerName)) { return null; }

            reSendByte = operatePrinterCharge();

        }
        //操作发送型号指令
        if (operateType == OperatePrinterType.operateSendModelId) {
            // Sent only to p50 printers with a positive model id, through sendMessagePro, which
            // reads no reply. This branch returns null in every case.
            if (printerName.startsWith("p50") && operateInt > 0) {
                reSendByte = operateSendModelID(operateInt);
                sendMessagePro(reSendByte);
            }

            return null;
        }


        //切纸方式
        if (operateType == OperatePrinterType.operateTearPaper || operateType == OperatePrinterType.operateManualCuttingPaper || operateType == OperatePrinterType.operateAutoCuttingPaper) {
            if (ixvodorPrinterManager.IsNewProtocolPrinter(printerName)) { return null; }
            if (printerName.startsWith("p70")) { return null; }

            //设置切纸方式
            reSendByte = operateCuttingPaper(operateType, 1);
            // The set path passes 1 as the frame's fourth byte and reads no reply; the check
            // branch below passes 0.
            sendMessagePro(reSendByte);

            return null;
        }

        //检测切纸方式
        if (operateType == OperatePrinterType.operateCheckCuttingPaperType) {
            if (ixvodorPrinterManager.IsNewProtocolPrinter(printerName)) { return null; }
            if (printerName.startsWith("p70")) { return null; }

            // The check type is neither tear nor manual, so operateCuttingPaper writes 0x02 as the
            // mode byte, giving 66 06 E5 00 02 plus the checksum.
            reSendByte = operateCuttingPaper(operateType, 0);
        }

        //获取打印机固件
        if (operateType == OperatePrinterType.operatePrinterFirmware) {
            // Only new-protocol printers get the firmware query; doOperateCheckPrinterFirmware
            // splits the reply.
            if (!ixvodorPrinterManager.IsNewProtocolPrinter(printerName)) { return null; }

            reSendByte = operatePrinterFirmware();
        }

        return sendMessage(reSendByte);
    }

    /**
     * Asynchronous variant: the query, the parsing and the listener call all run on a new thread,
     * so the listener is not called on the UI thread.
     */
    public void doOperateCheckPrinter(final List<OperateCheckStatus> operateCheckStatusList, final IPrinterCheckStatusInterface iPrinterCheckStatusInterface) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] resultByteArray = null;
                // This printer family reports its status in the handshake reply, so the handshake
                // is sent instead of the check command.
                if (getPrinterName().toLowerCase(Locale.US).startsWith("p30")) {
                    resultByteArray = doOperatePrinterCommand(OperatePrinterType.operateShakeHand);
                } else {
                    resultByteArray = doOperatePrinterCommand(OperatePrinterType.operateCheck);
                }
                HashMap<OperateCheckStatus, Object> resultHash = parsePrinterStatus(operateCheckStatusList, resultByteArray);
                if (iPrinterCheckStatusInterface != null) { iPrinterCheckStatusInterface.OnPrinterCheckStatusEvent(resultHash); }
            }
        }).start();
    }

    /**
     * Blocking variant; the caller waits through the whole exchange, including any wait for a
     * running heartbeat check.
     */
    public HashMap<OperateCheckStatus, Object> doOperateCheckPrinter(List<OperateCheckStatus> operateCheckStatusList) {
        byte[] resultByteArray = null;
        if (getPrinterName().toLowerCase(Locale.US).startsWith("p30")) {
            resultByteArray = doOperatePrinterCommand(OperatePrinterType.operateShakeHand);
        } else {
            resultByteArray = doOperatePrinterCommand(OperatePrinterType.operateCheck);
        }
        return parsePrinterStatus(operateCheckStatusList, resultByteArray);
    }
    /**
     * Maps each requested status to a value taken from the reply bytes, with the layout chosen by
     * printer family: new protocol, p70, p70s or p30. Every requested key appears in the result.
     * When the family does not report a status or the reply is too short, its value is an empty
     * string instead of a number. A null reply or a null list gives an empty map.
     */
    private HashMap<OperateCheckStatus, Object> parsePrinterStatus(List<OperateCheckStatus> operateCheckStatusList, byte[] resultByteArray) {
        HashMap<OperateCheckStatus, Object> resultHash = new HashMap<>();

        if (resultByteArray == null || operateCheckStatusList == null) { return resultHash; }

        boolean isCheckSuccess = false;
        //解析打印机状态
        for (OperateCheckStatus operateCheckStatus : operateCheckStatusList) {
            isCheckSuccess = false;

            switch (operateCheckStatus) {
                case printerStatus:

                    //打印机状态
                    if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                        if (resultByteArray.length >= 5) {
                            isCheckSuccess = true;
                            // Takes the low 6 bits of byte 4; for example, 0xC5 gives 5.
                            byte tempByte = (byte)(resultByteArray[4] & 0x3F);
                            resultHash.put(operateCheckStatus, tempByte &0xFF);
                        }
                    }
                    // For P70 models the status comes from cleared bits. The first cleared bit
                    // whose position maps to a non-zero code wins, and the second status byte is
                    // read only when the first yields 0.
                    if (getPrinterName().toLowerCase(Locale.US).startsWith("p70")) {
                        if (getPrinterName().toLowerCase(Locale.US).startsWith("p70s")) {
                            if (resultByteArray.length >= 5) {
                                isCheckSuccess = true;
                                byte tempByte = 0;
                                // Bytes2Bin gives a bit string; here character i maps through 7-i,
                                // and the first non-zero code ends the scan. For example, if only
                                // the character at index 7 is '0', then 7-i is 0 and the code is
                                // 6.
                                String binString = ixvodorPrinterByteHelper.Bytes2Bin(resultByteArray[3]);
                                if (binString.indexOf("0") >= 0) {
                                    String singleBin = "";
                                    for (int i = 0; i < binString.length(); i++) {
                                        singleBin = binString.substring(i, i+1);
                                        if (!singleBin.equals("1")) {
                                            switch (7-i) {
                                                case 0: tempByte = 6; break;
                                                case 1: tempByte = 3; break;
                                                case 2: tempByte = 10; break;
                                                case 3: tempByte = 10; break;
                                                case 4: tempByte = 0; break;
                                                case 5: tempByte = 13; break;
                                                case 6: tempByte = 13; break;
                                                case 7: tempByte = 9; break;
                                            }

                                            if (tempByte != 0) { break; }
                                        }
                                    }
                                }
                                // Reached when byte 3 had no cleared bit, or only ones mapped to
                                // 0. Byte 4 is scanned the same way, and positions where 7-i is 6
                                // or 7 map to nothing, leaving 0.
                                if (tempByte == 0) {
                                    binString = ixvodorPrinterByteHelper.Bytes2Bin(resultByteArray[4]);
                                    if (binString.indexOf("0") >= 0) {
                                        String singleBin = "";
                                        for (int i = 0; i <8; i++) {
                                            singleBin = binString.substring(i, i+1);
                                            if (!singleBin.equals("1")) {
                                                switch (7-i) {
                                                    case 0: tempByte = 8; break;
                                                    case 1: tempByte = 13; break;
                                                    case 2: tempByte = 12; break;
                                                    case 3: tempByte = 8; break;
                                                    case 4: tempByte = 0; break;
                                                    case 5: tempByte = 0; break;
                                                }

                                                if (tempByte != 0) { break; }
                                            }
                                        }
                                    }
                                }
                                // Stored as a boxed byte, unlike the int values stored for the
                                // other statuses.
                                resultHash.put(operateCheckStatus, tempByte);
                            }
                        } else {
                            // The plain P70 reads the merged A1/B5 array and maps bit positions
                            // directly by i, byte 9 first and byte 10 second.
                            if (resultByteArray.length >= 11) {
                                isCheckSuccess = true;
                                byte tempByte = 0;
                                String binString = ixvodorPrinterByteHelper.Bytes2Bin(resultByteArray[9]);
                                if (binString.indexOf("0") >= 0) {
                                    String singleBin = "";
                                    for (int i = 0; i < binString.length(); i++) {
                                        singleBin = binString.substring(i, i+1);
                                        if (!singleBin.equals("1")) {
                                            switch (i) {
                                                case 0: tempByte = 9; break;
                                                case 1: tempByte = 13; break;
                                                case 2: tempByte = 13; break;
                                                case 3: tempByte = 0; break;
                                                case 4: tempByte = 10; break;
                                                case 5: tempByte = 10; break;
                                                case 6: tempByte = 3; break;
                                                case 7: tempByte = 6; break;
                                            }

                                            if (tempByte != 0) { break; }
                                        }
                                    }
                                }
                                if (tempByte == 0) {
                                    binString = ixvodorPrinterByteHelper.Bytes2Bin(resultByteArray[10]);
                                    if (binString.indexOf("0") >= 0) {
                                        String singleBin = "";
                                        for (int i = 0; i <8; i++) {
                                            singleBin = binString.substring(i, i+1);
                                            if (!singleBin.equals("1")) {
                                                switch (i) {
                                                    case 4: tempByte = 8; break;
                                                    case 5: tempByte = 12; break;
                                                    case 6: tempByte = 13; break;
                                                    case 7: tempByte = 8; break;
                                                }

                                                if (tempByte != 0) { break; }
                                            }
                                        }
                                    }
                                }
                                resultHash.put(operateCheckStatus, tempByte);
                            }
                        }
                    }
                    break;
                case electricityPercent:

                    //电池剩余电量，出参是int类型
                    if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                        if (resultByteArray.length >= 6) {
                            isCheckSuccess = true;
                            // The low 7 bits of byte 5 are the percentage, and the all-ones value
                            // 0x7F is reported as 100. For example, 0x85 gives 5; its top bit is
                            // the charging flag that isCharging reads.
                            int electricityNum = (resultByteArray[5] & 0x7F);
                            resultHash.put(operateCheckStatus, electricityNum == 0X7F ? 100 : electricityNum);
                        }
                    }
                    // p30 printers report status in the handshake reply. Byte 25 is returned
                    // unsigned, so 0xFF becomes 255.
                    if (getPrinterName().toLowerCase(Locale.US).startsWith("p30")) {
                        if (resultByteArray.length >= 26) {
                            isCheckSuccess = true;
                            resultHash.put(operateCheckStatus, resultByteArray[25] & 0xFF);
                        }
                    }
                    break;
                case printerBlackness:

                    //打印机设置的打印浓度，出参是int类型(0-31)
                    if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                        if (resultByteArray.length >= 8) {
                            isCheckSuccess = true;
                            // The low 5 bits of byte 7 give 0 to 31; for example, 0x7A yields 26.
                            byte tempByte = (byte)(resultByteArray[7] & 0x1F);
                            resultHash.put(operateCheckStatus, tempByte &0xFF);
                        }
                    }
                    break;
                // labelThickness falls through to printerShearMode, so both read the top three
                // bits of byte 7. For example, 0xA3 masked with 0xE0 is 0xA0, and shifting right
                // by 5 gives 5.
                case labelThickness:
                    //标签纸厚度，出参是int类型(0-7)
                case printerShearMode:
                    //打印机切标模式，出参是int类型(0-7)
                    if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                        if (resultByteArray.length >= 8) {
                            isCheckSuccess = true;
                            byte tempByte = (byte)(resultByteArray[7] & 0xE0);
                            resultHash.put(operateCheckStatus, (tempByte &0xFF) >> 5);
                        }
                    }
                    break;
                case isCharging:

                    //返回打印机是否充电状态
                    if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                        if (resultByteArray.length >= 6) {
                            isCheckSuccess = true;
                            // The top bit of byte 5; for example, 0x85 gives 1.
                            resultHash.put(operateCheckStatus, (resultByteArray[5] & 0x80) == 0x80 ? 1 : 0);
                        }
                    }
                    if (getPrinterName().toLowerCase(Locale.US).startsWith("p30")) {
                        if (resultByteArray.length >= 25) {
                            isCheckSuccess = true;
                            resultHash.put(operateCheckStatus, resultByteArray[24] & 0xFF);
                        }
                    }
                    break;
                case labelRemainingCount:

                    //返回标签余量，出参是int类型
                    if (getPrinterName().toLowerCase(Locale.US).startsWith("p30")) {
                        if (resultByteArray.length >= 22) {
                            isCheckSuccess = true;
                            // A little-endian 16-bit value from bytes 20 and 21; for example, 0x10
                            // then 0x02 gives 0x0210, which is 528. Masking the shifted high byte
                            // with 0xff00 removes the sign extension of a negative byte.
                            resultHash.put(operateCheckStatus, (resultByteArray[20] & 0x00ff) | (resultByteArray[21] << 8 & 0xff00));
                        }
                    }
                    break;
                case labelTotalCount:
                    //返回标签总量，出参是int类型
                    if (getPrinterName().toLowerCase(Locale.US).startsWith("p30")) {
                        if (resultByteArray.length >= 24) {
                            isCheckSuccess = true;
                            // The same little-endian decoding, from bytes 22 and 23.
                            resultHash.put(operateCheckStatus, (resultByteArray[22] & 0x00ff) | (resultByteArray[23] << 8 & 0xff00));
                        }
                    }
                    break;
                case labelRemainingLength:
                    //返回标签余长度，出参是int类型
                    if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                        if (resultByteArray.length >= 18) {
                            isCheckSuccess = true;
                            // New-protocol remaining and total lengths use bytes 16-17 and 18-19,
                            // low byte first.
                            resultHash.put(operateCheckStatus, (resultByteArray[16] & 0x00ff) | (resultByteArray[17] << 8 & 0xff00));
                        }
                    }
                    break;
                case labelTotalLength:
                    if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                        if (resultByteArray.length >= 20) {
                            isCheckSuccess = true;
                            resultHash.put(operateCheckStatus, (resultByteArray[18] & 0x00ff) | (resultByteArray[19] << 8 & 0xff00));
                        }
                    }
                    break;
                case labelHeight:
                    //返回标签纸张高度，出参是int类型
                    if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                        if (resultByteArray.length >= 10) {
                            isCheckSuccess = true;
                            // Bytes 8 and 9, low byte first; for example, 0x58 then 0x02 gives
                            // 600.
                            resultHash.put(operateCheckStatus, (resultByteArray[8] & 0x00ff) | (resultByteArray[9] << 8 & 0xff00));
                        }
                    }
                    break;
                case labelTypeNumber:
                    //返回标签类型号，出参是String类型
                    if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                        // Reads the 14 bytes at indexes 20 to 33 and turns zero padding into
                        // spaces before trimming. A length of 34 is exactly enough to reach index
                        // 33.
                        if (resultByteArray.length >= 34) {
                            isCheckSuccess = true;

                            byte[] tempByteArray = new byte[14];
                            for (int x = 0; x < tempByteArray.length; x++) {
                                byte tempByte = resultByteArray[20+x];
                                tempByte = (tempByte == 0 ? 0x20 : tempByte);
                                tempByteArray[x] = tempByte;
                            }
                            String labelTypeNumber = ixvodorPrinterByteHelper.Bytes2String(tempByteArray, "utf-8").trim();
                            resultHash.put(operateCheckStatus, labelTypeNumber);
                        }
                    }
                    if (getPrinterName().toLowerCase(Locale.US).startsWith("p30")) {
                        if (resultByteArray.length >= 26) {

                            // For p30, byte 5 holds the name length, and 0xFF means no name, which
                            // leaves the key as an empty string. The copy stops at index 25, so at
                            // most 20 bytes are taken even when byte 5 is larger.
                            if (resultByteArray[5] != (byte)0xFF) {
                                isCheckSuccess = true;

                                byte[] tempByteArray = new byte[resultByteArray[5] & 0xFF];
                                for (int x = 0; x < tempByteArray.length; x++) {
                                    if (6+x > 25) { break; }
                                    byte tempByte = resultByteArray[6+x];
                                    tempByte = (tempByte == 0 ? 0x20 : tempByte);
                                    tempByteArray[x] = tempByte;
                                }
                                String labelTypeNumber = ixvodorPrinterByteHelper.Bytes2String(tempByteArray, "utf-8").trim();
                                resultHash.put(operateCheckStatus, labelTypeNumber);
                            }
                        }
                    }
                    break;
                case ribbonNumber:
                    //返回碳带序列号，出参是int类型
                    if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                        if (resultByteArray.length >= 35) {
                            isCheckSuccess = true;
                            //碳带序列号无效时返回0
                            if (resultByteArray[34] == (byte)0xFF) {
                                resultHash.put(operateCheckStatus, 0X00);
                            } else {
                                // Otherwise only the low 7 bits are kept, so 0x83 gives 3.
                                resultHash.put(operateCheckStatus, resultByteArray[34] & 0X7F);
                            }
                        }
                    }
                    break;
                case printSpeed:
                    //返回打印机速率，出参是int类型
                    if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                        if (resultByteArray.length >= 36) {
                            isCheckSuccess = true;
                            // The low nibble of byte 35, giving 0 to 15.
                            resultHash.put(operateCheckStatus, resultByteArray[35] & 0X0F);
                        }
                    }
                    break;
                case hasCutter:
                    //返回是否有切刀,出参是int类型
                    if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                        if (resultByteArray.length >= 7) {
                            isCheckSuccess = true;
                            // The new-protocol feature flags share byte 6: 0x08 cutter, 0x10
                            // Bluetooth, 0x20 Wi-Fi, 0x40 RFID and 0x80 M2M, each reported as 1 or
                            // 0. The low three bits of the same byte are the horizontal DPI code.
                            resultHash.put(operateCheckStatus, (resultByteArray[6] & 0X08) == 0X08 ? 1 : 0);
                        }
                    }
                    if (getPrinterName().toLowerCase(Locale.US).startsWith("p70")) {
                        if (getPrinterName().toLowerCase(Locale.US).startsWith("p70s")) {
                            if (resultByteArray.length >= 13) {
                                isCheckSuccess = true;
                                // P70 models read their feature flags as characters of one byte's
                                // bit string: byte 12 on the p70s, byte 17 of the merged array
                                // otherwise. Index 5 is the cutter, 7 Bluetooth, 6 Wi-Fi, 4 RFID
                                // and 3 M2M.
                                String binString = ixvodorPrinterByteHelper.Bytes2Bin(resultByteArray[12]);
                                resultHash.put(operateCheckStatus, binString.charAt(5) == '1' ? 1 : 0);
                            }
                        } else {
                            if (resultByteArray.length >= 18) {
                                isCheckSuccess = true;
                                String binString = ixvodorPrinterByteHelper.Bytes2Bin(resultByteArray[17]);
                                resultHash.put(operateCheckStatus, binString.charAt(5) == '1' ? 1 : 0);
                            }
                        }
                    }
                    break;
                case hasBluetooth:
                    //返回是否有蓝牙,出参是int类型
                    if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                        if (resultByteArray.length >= 7) {
                            isCheckSuccess = true;
                            resultHash.put(operateCheckStatus, (resultByteArray[6] & 0X10) == 0X10 ? 1 : 0);
                        }
                    }
                    if (getPrinterName().toLowerCase(Locale.US).startsWith("p70")) {
                        if (getPrinterName().toLowerCase(Locale.US).startsWith("p70s")) {
                            if (resultByteArray.length >= 13) {
                                isCheckSuccess = true;
                                String binString = ixvodorPrinterByteHelper.Bytes2Bin(resultByteArray[12]);
                                resultHash.put(operateCheckStatus, binString.charAt(7) == '1' ? 1 : 0);
                            }
                        } else {
                            if (resultByteArray.length >= 18) {
                                isCheckSuccess = true;
                                String binString = ixvodorPrinterByteHelper.Bytes2Bin(resultByteArray[17]);
                                resultHash.put(operateCheckStatus, binString.charAt(7) == '1' ? 1 : 0);
                            }
                        }
                    }
                    break;
                case hasWifi:
                    //返回是否有WIFI,出参是int类型
                    if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                        if (resultByteArray.length >= 7) {
                            isCheckSuccess = true;
                            resultHash.put(operateCheckStatus, (resultByteArray[6] & 0X20) == 0X20 ? 1 : 0);
                        }
                    }
                    if (getPrinterName().toLowerCase(Locale.US).startsWith("p70")) {
                        if (getPrinterName().toLowerCase(Locale.US).startsWith("p70s")) {
                            if (resultByteArray.length >= 13) {
                                isCheckSuccess = true;
                                String binString = ixvodorPrinterByteHelper.Bytes2Bin(resultByteArray[12]);
                                resultHash.put(operateCheckStatus, binString.charAt(6) == '1' ? 1 : 0);
                            }
                        } else {
                            if (resultByteArray.length >= 18) {
                                isCheckSuccess = true;
                                String binString = ixvodorPrinterByteHelper.Bytes2Bin(resultByteArray[17]);
                                resultHash.put(operateCheckStatus, binString.charAt(6) == '1' ? 1 : 0);
                            }
                        }
                    }
                    break;
                case hasRfid:
                    //返回是否有RFID,出参是int类型
                    if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                        if (resultByteArray.length >= 7) {
                            isCheckSuccess = true;
                            resultHash.put(operateCheckStatus, (resultByteArray[6] & 0X40) == 0X40 ? 1 : 0);
                        }
                    }
                    if (getPrinterName().toLowerCase(Locale.US).startsWith("p70")) {
                        if (getPrinterName().toLowerCase(Locale.US).startsWith("p70s")) {
                            if (resultByteArray.length >= 13) {
                                isCheckSuccess = true;
                                String binString = ixvodorPrinterByteHelper.Bytes2Bin(resultByteArray[12]);
                                resultHash.put(operateCheckStatus, binString.charAt(4) == '1' ? 1 : 0);
                            }
                        } else {
                            if (resultByteArray.length >= 18) {
                                isCheckSuccess = true;
                                String binString = ixvodorPrinterByteHelper.Bytes2Bin(resultByteArray[17]);
                                resultHash.put(operateCheckStatus, binString.charAt(4) == '1' ? 1 : 0);
                            }
                        }
                    }
                    break;
                case hasM2M:
                    //返回是否有M2M,出参是int类型
                    if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                        if (resultByteArray.length >= 7) {
                            isCheckSuccess = true;
                            resultHash.put(operateCheckStatus, (resultByteArray[6] & 0X80) == 0X80 ? 1 : 0);
                        }
                    }
                    if (getPrinterName().toLowerCase(Locale.US).startsWith("p70")) {
                        if (getPrinterName().toLowerCase(Locale.US).startsWith("p70s")) {
                            if (resultByteArray.length >= 13) {
                                isCheckSuccess = true;
                                String binString = ixvodorPrinterByteHelper.Bytes2Bin(resultByteArray[12]);
                                resultHash.put(operateCheckStatus, binString.charAt(3) == '1' ? 1 : 0);
                            }
                        } else {
                            if (resultByteArray.length >= 18) {
                                isCheckSuccess = true;
                                String binString = ixvodorPrinterByteHelper.Bytes2Bin(resultByteArray[17]);
                                resultHash.put(operateCheckStatus, binString.charAt(3) == '1' ? 1 : 0);
                            }
                        }
                    }
                    break;
                case printerHorizontalDpi:
                    //打印机横向DPI类型,出参是int类型
                    if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                        if (resultByteArray.length >= 7) {
                            isCheckSuccess = true;
                            // The raw code, not a PrinterDPI value. CheckPrinterAttributeOperate
                            // maps codes 0 to 4 to 203, 300, 600, 178 and 288.
                            resultHash.put(operateCheckStatus, resultByteArray[6] & 0X07);
                        }
                    }
                    break;
                case printerVerticalDpi:
                    //打印机纵向DPI类型,出参是int类型
                    if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                        if (resultByteArray.length >= 16) {
                            isCheckSuccess = true;
                            // The raw vertical code; CheckPrinterAttributeOperate shows how 0 to 5
                            // are mapped.
                            resultHash.put(operateCheckStatus, resultByteArray[15] & 0X0F);
                        }
                    }
                    break;
                default:
                    break;
            }

            // A status the reply cannot supply holds a String rather than an Integer.
            if (!isCheckSuccess) {
                resultHash.put(operateCheckStatus, "");
            }
        }

        return resultHash;
    }

    /**
     * Drops the first 4 bytes and the last byte of the reply, then cuts the rest at each zero
     * byte; any bytes after the last zero are discarded. For example, a 12-byte reply whose bytes
     * 4 to 10 are 'A','B',0,'C','D','E',0 yields ["AB", "CDE"]. A null reply, or one shorter than
     * 6 bytes, gives an empty list.
     */
    public List<String> doOperateCheckPrinterFirmware() {
        List<String> stringList = new ArrayList<String>();

        byte[] resultByteArray = doOperatePrinterCommand(OperatePrinterType.operatePrinterFirmware);
        if (resultByteArray == null || resultByteArray.length < 6) { return stringList; }
        byte[] tempResultByteArray = new byte[resultByteArray.length-5];
        System.arraycopy(resultByteArray, 4, tempResultByteArray, 0, tempResultByteArray.length);

        //以0分隔的字符串
        int arrayLength = 0, arrayIndex = 0;
        for (byte tempByte : tempResultByteArray) {
            if (tempByte == 0) {
                byte[] bufferArray = new byte[arrayLength];
                System.arraycopy(tempResultByteArray, arrayIndex, bufferArray, 0, arrayLength);
                String tempString = ixvodorPrinterByteHelper.Bytes2String(bufferArray, "utf-8").trim();
                stringList.add(tempString);
                // Moves past the current segment and its zero terminator, so two zeros in a row
                // yield an empty string.
                arrayIndex = arrayIndex+arrayLength+1;
                arrayLength = 0;
            } else {
                arrayLength++;
            }
        }

        return stringList;
    }

    public boolean isScanning() { return ixvodorPrinterConnectionHelper.getInstance(getContext()).isScanning(); }
    public boolean isConnected() { return ixvodorPrinterConnectionHelper.getInstance(getContext()).isConnected(); }
    public boolean isConnecting() { return ixvodorPrinterConnectionHelper.getInstance(getContext()).isConnecting(); }
    public boolean isSerialWorking() { return ixvodorPrinterConnectionHelper.getInstance(getContext()).isSerialPortWorking(); }
    /**
     * Supplied by the connection singleton, and every model check in this class is based on it. An
     * empty name makes CheckPrinterAttributeOperate skip its probe loop.
     */
    public String getPrinterName() {
        return ixvodorPrinterConnectionHelper.getInstance(getContext()).getPrinterName();
    }

    /**
     * Passes -1 on as the milliseconds value given to openSocket.
     */
    public void doOpenConnection(ixvodorPrinterOperatePrinterType _operatePrinterType, Object deviceObject) {
        doOpenConnection(_operatePrinterType, deviceObject, -1);
    }
    /**
     * The BLE search flag is set only for bluetooth_ble connections, and before the socket is
     * opened.
     */
    public void doOpenConnection(ixvodorPrinterOperatePrinterType _operatePrinterType, Object deviceObject, int milliseconds, boolean isDoSearchBLEDevice) {
        if (_operatePrinterType == ixvodorPrinterOperatePrinterType.bluetooth_ble) {
            ixvodorPrinterConnectionHelper.getInstance(getContext()).setDoSearchBLEDevice(isDoSearchBLEDevice);
        }
        doOpenConnection(_operatePrinterType, deviceObject, milliseconds);
    }
    public void doOpenConnection(ixvodorPrinterOperatePrinterType _operatePrinterType, Object deviceObject, int milliseconds) {

        this.deviceObject = deviceObject;

        // Reset without the log in setRFIDPrinter; it stays false until
        // CheckPrinterAttributeOperate stores a probe result.
        isRFIDPrinter = false;

        operatePrinterType = _operatePrinterType;
        // The known connection types are kept as they are, and any other value becomes none, which
        // later makes doUpdatePrinterFirmware refuse to run.
        switch (operatePrinterType) {
            case bluetooth:
                operatePrinterType = ixvodorPrinterOperatePrinterType.bluetooth;
                break;
            case bluetooth_ble:
                operatePrinterType = ixvodorPrinterOperatePrinterType.bluetooth_ble;
                break;
            case wifi:
                operatePrinterType = ixvodorPrinterOperatePrinterType.wifi;
                break;
            case serialport:
                operatePrinterType = ixvodorPrinterOperatePrinterType.serialport;
                break;
            default:
                operatePrinterType = ixvodorPrinterOperatePrinterType.none;
                break;
        }

        ixvodorPrinterConnectionHelper.getInstance(getContext()).openSocket(operatePrinterType, deviceObject, milliseconds);
    }

    /**
     * While a connection attempt runs, it is stopped. While connected and printing, the close is
     * deferred until doClearPrinterParam ends the job. While connected and idle, the socket closes
     * at once; if neither connecting nor connected, nothing happens.
     */
    public void doCloseConnection() {

        if (isConnecting()) {

            System.out.println("========>执行停止连接操作！");

            doStopConnection();
        } else if (isConnected()) {

            if (isPrinting()) {

                System.out.println("========>打印结束断开连接操作！");

                setCloseConnectionByPrintOver(true);
            } else {

                System.out.println("========>执行断开连接操作！");

                ixvodorPrinterConnectionHelper.getInstance(getContext()).closeSocket();
            }
        }
    }

    public void doStopConnection() {
        System.out.println("停止连接打印机！");

        ixvodorPrinterConnectionHelper.getInstance(getContext()).setStopConnection(true);
    }

    public void doOpenBluetooth() {
        ixvodorPrinterConnectionHelper.getInstance(getContext()).openBluetooth();
    }

    public void doCloseBluetooth() {
        System.out.println("关闭蓝牙设备！");

        ixvodorPrinterConnectionHelper.getInstance(getContext()).closeBluetooth();
    }

    public void doOpenWifi() {
        System.out.println("启动WIFI设备！");

        ixvodorPrinterConnectionHelper.getInstance(getContext()).openWifi();
    }

    public void doCloseWifi() {
        System.out.println("关闭WIFI设备！");

        ixvodorPrinterConnectionHelper.getInstance(getContext()).closeWifi();
    }

    public void doStopSearch() {
        ixvodorPrinterConnectionHelper.getInstance(getContext()).doStopSearch();
    }

    /**
     * These search methods get the singleton with the context passed in, not with the stored one.
     */
    public void doSearchBluetooth(Context context, BluetoothSearchHelper.SearchBluetoothListener searchBluetoothListener) {
        ixvodorPrinterConnectionHelper.getInstance(context).doSearchBluetooth(searchBluetoothListener);
    }

    public void doSearchBluetoothBLE(Context context, BluetoothBLESearchHelper.SearchBluetoothBLEListener searchBluetoothBLEListener) {
        ixvodorPrinterConnectionHelper.getInstance(context).doSearchBluetoothBLE(searchBluetoothBLEListener);
    }

    public void doSearchWifi(Context context, WifiSearchHelper.SearchWifiListener searchWifiListener) {
        ixvodorPrinterConnectionHelper.getInstance(context).doSearchWifi(searchWifiListener);
    }

    /**
     * The updating flag is set before validation, so heartbeat resumption and attribute probes
     * stay off. If any check fails, the flag is cleared and the failure listener fires once. When
     * the checks pass, the flag stays set as the work goes to ixvodorPrinterManager.
     */
    public void doUpdatePrinterFirmware(final byte[] fileByteArray, final IPrinterUpdateFirmwareInterface iPrinterUpdateFirmwareInterface) {
        setUpdatingFirmware(true);

        boolean isContinue = true;
        if (!isConnected()) {
            System.out.println("升级打印机固件失败，未连接打印机！");
            isContinue = false;
        }
        if (fileByteArray == null || fileByteArray.length <= 0) {
            System.out.println("升级打印机固件失败，升级文件内容为空！");
            isContinue = false;
        }
        if (operatePrinterType == ixvodorPrinterOperatePrinterType.none) {
            System.out.println("升级打印机固件失败，未获取到打印机连接类型！");
            isContinue = false;
        }

        if (!isContinue) {
            setUpdatingFirmware(false);
            if (iPrinterUpdateFirmwareInterface != null) {
                iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();
            }
            return;
        }

        ixvodorPrinterManager.getInstance().OperatePrinterFirmware(this, fileByteArray, iPrinterUpdateFirmwareInterface);
    }

    public void doOperatePrinterSetDate(final Date date, final int operateType, final IPrinterSetDateInterface iPrinterSetDateInterface) {

        // All four checks run and log, so several reasons can be printed, but the failure listener
        // is called only once.
        boolean isContinue = true;
        if (date == null) {
            System.out.println("打印机设置日期失败，日期对象为null！");
            isContinue = false;
        }
        if (!isConnected()) {
            System.out.println("打印机设置日期失败，未连接打印机！");
            isContinue = false;
        }
        if (isPrinting()) {
            System.out.println("打印机设置日期失败，打印机正在打印！");
            isContinue = false;
        }
        if (!ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
            System.out.println("打印机设置日期失败，非新协议打印机不支持此操作！");
            isContinue = false;
        }

        if (!isContinue) {
            if (iPrinterSetDateInterface != null) {
                iPrinterSetDateInterface.OnPrinterSetDateFailedEvent();
            }
            return;
        }

        // The frame is built and sent on a new thread, and both listener callbacks run on that
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);

                //周日为7，周一至周六为1-6
                int[] weekList = new int[]{7, 1, 2, 3, 4, 5, 6};
                // DAY_OF_WEEK runs from 1 to 7, starting with Sunday, so index 0 is Sunday; for
                // example, Wednesday (4) becomes index 3 and value 3.
                int weekIndex = calendar.get(Calendar.DAY_OF_WEEK)-1;
                weekIndex = (weekIndex < 0) ? 0 : weekIndex;
                int week = weekList[weekIndex];

                //Calendar.MONTH返回值0-11，所以得加1
                int month = calendar.get(Calendar.MONTH)+1;
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                // Keeps the last two digits of a four-digit year by dropping its first two
                // characters.
                int year = Integer.parseInt(String.valueOf(calendar.get(Calendar.YEAR)).substring(2));
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                int second = calendar.get(Calendar.SECOND);

                byte[] sendDataByte = new byte[14];

                int byteIndex = 0;
                // The frame is 14 bytes: 0x66, the length 14, 0x00 and command 0x1C, then seven
                // date and time fields, a 0x00 pad, the flags byte and the checksum.
                sendDataByte[byteIndex++] = 0x66;
                sendDataByte[byteIndex++] = (byte)(sendDataByte.length & 0xFF);
                sendDataByte[byteIndex++] = 0x00;
                sendDataByte[byteIndex++] = 0x1C;
                //Week
                sendDataByte[byteIndex++] = (byte)(week & 0xFF);
                //Month
                sendDataByte[byteIndex++] = (byte)(month & 0xFF);
                //Day
                sendDataByte[byteIndex++] = (byte)(day & 0xFF);
                //Year
                sendDataByte[byteIndex++] = (byte)(year & 0xFF);
                //Hour
                sendDataByte[byteIndex++] = (byte)(hour & 0xFF);
                //Minute
                sendDataByte[byteIndex++] = (byte)(minute & 0xFF);
                //Second
                sendDataByte[byteIndex++] = (byte)(second & 0xFF);
                // The flags byte that follows carries operateType only when it is 1 or 2; any
                // other value is sent as 0xFF.
                sendDataByte[byteIndex++] = 0x00;
                //flags
                sendDataByte[byteIndex++] = (byte)((operateType == 1 || operateType == 2) ? (operateType & 0xFF) : 0xFF);
                //Checksum
                sendDataByte[byteIndex++] = getCheckNum(sendDataByte);

                byte[] reByte = sendMessage(sendDataByte);
                // A valid answer is at least 6 bytes and echoes 0x1C in byte 3. Byte 4 is passed,
                // unsigned, to the success listener.
                if (reByte == null || reByte.length < 6 || reByte[3] != 0x1C) {
                    if (iPrinterSetDateInterface != null) {
                        iPrinterSetDateInterface.OnPrinterSetDateFailedEvent();
                    }
                    return;
                }

                if (iPrinterSetDateInterface != null) {
                    iPrinterSetDateInterface.OnPrinterSetDateSuccessEvent(reByte[4] & 0xFF);
                }
            }
        }).start();
    }

    //进度条设置
    public enum AsyncProcessTitle {
        printing,
        waiting,
        pausing,
    }
    /**
     * Both Chinese variants use the same characters for these titles, so only the English text
     * differs.
     */
    public String showAsyncProcessTitle(AsyncProcessTitle asyncProcessTitle) {
        String reTitleString = "";

        switch (asyncProcessTitle) {
            case printing:
                reTitleString = isChinese() ? (isTraditionalChineseLanguage() ? "打印中" : "打印中") : "Printing";
                break;
            case waiting:
                reTitleString = isChinese() ? (isTraditionalChineseLanguage() ? "等待中" : "等待中") : "Waiting";
                break;
            case pausing:
                reTitleString = isChinese() ? (isTraditionalChineseLanguage() ? "暫停中" : "暂停中") : "Pausing";
                break;
        }

        return reTitleString;
    }
    public enum AsyncProcessMessage {
        waiting,
        preprint,
        printed,
        totalCount,
    }
    /**
     * preprint shows the current label number over the total, and new-protocol printers count
     * every copy. For example, currPrintNum 2, printListCount 5 and printCounts 3 give "2/15" on a
     * new-protocol printer and "2/5" on others. printed uses sendPrintNum raised to at least 1, so
     * 0 shows as 1. totalCount always multiplies, giving "(Total of 15)".
     */
    public String showAsyncProcessMessage(AsyncProcessMessage asyncProcessMessage) {
        String reMessageString = "";

        switch (asyncProcessMessage) {
            case preprint:
                if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                    reMessageString = new StringBuilder().append(getCurrPrintNum()).append("/").append(getPrintListCount() * getPrintCounts()).toString();
                } else {
                    reMessageString = new StringBuilder().append(getCurrPrintNum()).append("/").append(getPrintListCount()).toString();
                }
                break;
            case printed:
                if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                    reMessageString = new StringBuilder().append(getSendPrintNum() < 1 ? 1 : getSendPrintNum()).append("/").append(getPrintListCount() * getPrintCounts()).toString();
                } else {
                    reMessageString = new StringBuilder().append(getSendPrintNum() < 1 ? 1 : getSendPrintNum()).append("/").append(getPrintListCount()).toString();
                }
                break;
            case totalCount:
                reMessageString = isChinese() ? (isTraditionalChineseLanguage() ? "(共**張)" : "(共**张)") : "(Total of **)";

                int totalSheet = getPrintListCount() * getPrintCounts();
                reMessageString = reMessageString.replace("**", String.valueOf(totalSheet));
                break;
            case waiting:
                reMessageString = isChinese() ? (isTraditionalChineseLanguage() ? "等待生成..." : "等待生成...") : "Waiting for generation...";
                break;
        }

        return reMessageString;
    }


    //回调通知，状态码-1通用异常，状态码0为正常打印结束，状态码777为取消，状态码999为单张打印完成，其它为提示消息编号
    public void callbackPrinterOperateInterface(int callbackInt) {

        // Central outcome handler. Codes 0, 777 and -1 end the job: each raises the stop flag,
        // waits until the producer leaves its loop, clears all job state and then notifies, except
        // 777, which notifies no one. 999 reports one label done with sendPrintNum, and
        // Printer_Pause and Printer_Restore drive the pause state. Any other code is treated as a
        // message id.
        String getMessage = "";

        switch (callbackInt) {
            case 0:
                if (!isStopPrintThread()) { doStopOperatePrinter(); }
                // StopDotArrayThread is repeated every 50 ms until isDotArrayThreadRunning drops.
                // The producer clears that flag only when it leaves its loop, at its next
                // stop-flag check.
                while (getDotArrayThreadClass().isDotArrayThreadRunning()) {
                    getDotArrayThreadClass().StopDotArrayThread();
                    try { Thread.sleep(50); } catch (Exception e) { e.printStackTrace(); }
                }
                // A further 50 ms wait after the producer has stopped, before the state is
                // cleared.
                try { Thread.sleep(50); } catch (Exception e) { e.printStackTrace(); }

                System.out.println("打印任务正常结束！======>［"+ callbackInt +"］：打印完成！");

                // Because state is cleared first, the listener already sees isPrinting false, and
                // default settings if this was the last queued job.
                doClearPrinterParam();
                try {
                    if (iPrinterOperationInterface != null) {
                        iPrinterOperationInterface.OnPrinterOperateOverEvent();
                    }
                } catch (Exception ex) {
                    System.out.println("打印任务结束时，回调异常，原因："+ex.getMessage());
                }
                break;
            case 777:
                if (!isStopPrintThread()) { doStopOperatePrinter(); }
                while (getDotArrayThreadClass().isDotArrayThreadRunning()) {
                    getDotArrayThreadClass().StopDotArrayThread();
                    try { Thread.sleep(50); } catch (Exception e) { e.printStackTrace(); }
                }
                try { Thread.sleep(50); } catch (Exception e) { e.printStackTrace(); }

                System.out.println("打印任务取消！======>［" + callbackInt +"］：正常取消！");

                doClearPrinterParam();
                break;
            // Used for internal failures such as a timeout, missing label parameters or a failed
            // DPI probe. The listener gets -1 with a generic text.
            case -1:
                if (!isStopPrintThread()) { doStopOperatePrinter(); }
                while (getDotArrayThreadClass().isDotArrayThreadRunning()) {
                    getDotArrayThreadClass().StopDotArrayThread();
                    try { Thread.sleep(50); } catch (Exception e) { e.printStackTrace(); }
                }
                try { Thread.sleep(50); } catch (Exception e) { e.printStackTrace(); }

                //直接取消的异常返回
                System.out.println("打印任务失败告终！======>［"+ callbackInt +"］：异常终止！");

                doClearPrinterParam();
                try {
                    if (iPrinterOperationInterface != null) {
                        getMessage = isChinese() ? (isTraditionalChineseLanguage() ? "打印操作終止，或沒有通信應答！" : "打印操作终止，或没有通信应答！") : "Printing ended or no correspondence!";
                        iPrinterOperationInterface.OnPrinterOperateFailedEvent(callbackInt, getCurrPrintNum(), getMessage);
                    }
                } catch (Exception ex) {
                    System.out.println("打印单张标签失败时，回调异常，原因："+ex.getMessage());
                }
                break;
            // Leaves the job state untouched; only the success listener is called.
            case 999:
                System.out.println("打印单张标签结束！======>［"+ callbackInt +"］：正常结束！");

                try {
                    if (iPrinterOperationInterface != null) {
                        iPrinterOperationInterface.OnPrinterOperateSuccessEvent(getSendPrintNum());
                    }
                } catch (Exception ex) {
                    System.out.println("打印单张标签成功时，回调异常，原因："+ex.getMessage());
                }
                break;
            // Pausing keeps the job alive. The auto-pause listener receives the text for this id,
            // which is empty.
            case Printer_Pause:
                System.out.println("打印任务暂停操作！======>［"+ callbackInt +"］：打印暂停！");

                doPauseOperatePrinter();

                try {
                    if (iPrinterAutoPauseInterface != null) {
                        iPrinterAutoPauseInterface.OnPrinterPausedEvent(callbackInt, getCurrPrintNum(), getFindMessageById(callbackInt)[1]);
                    }
                } catch (Exception ex) {
                    System.out.println("打印任务暂停时，回调异常，原因："+ex.getMessage());
                }
                break;
            case Printer_Restore:
                System.out.println("打印任务恢复操作！======>［"+ callbackInt +"］：打印恢复！");

                doRestoreOperatePrinter();

                try {
                    if (iPrinterAutoPauseInterface != null) {
                        iPrinterAutoPauseInterface.OnPrinterRestoredEvent();
                    }
                } catch (Exception ex) {
                    System.out.println("打印任务恢复时，回调异常，原因："+ex.getMessage());
                }
                break;
            default: {
                // The toast is posted before the isPrinting check, so an error outside a job is
                // still shown but causes no callback.
                getMyHandler().sendEmptyMessage(callbackInt);
                if (!isPrinting()) { return; }

                String[] getMessageList = getFindMessageById(callbackInt);
                String getTitle = getMessageList[0];
                getMessage = getMessageList[1];
                String getSolution = getMessageList[2];
                if (getMessage == null || getMessage.isEmpty()) {
                    getMessage = isChinese() ? (isTraditionalChineseLanguage() ? "未知原因！" : "未知原因！") : "Unknown reasons!";
                }

                // With auto-pause on, any error except OperateError pauses the job and shows its
                // title, text and solution on the dialog. OperateError, or auto-pause off, ends
                // the job like -1, but with the specific id and text.
                if (isPrinterAutoPause() && callbackInt != OperateError) {
                    System.out.println("打印机异常，请检查打印机！======>［"+ callbackInt +"］："+getMessage);

                    try {
                        if (iPrinterAutoPauseInterface != null) {
                            iPrinterAutoPauseInterface.OnPrinterPausedEvent(callbackInt, getCurrPrintNum(), getMessage);
                        }
                    } catch (Exception ex) {
                        System.out.println("打印任务暂停时，回调异常，原因："+ex.getMessage());
                    }

                    doPauseOperatePrinter(getTitle, getMessage, getSolution);
                } else {
                    if (!isStopPrintThread()) { doStopOperatePrinter(); }
                    while (getDotArrayThreadClass().isDotArrayThreadRunning()) {
                        getDotArrayThreadClass().StopDotArrayThread();
                        try { Thread.sleep(50); } catch (Exception e) { e.printStackTrace(); }
                    }
                    try { Thread.sleep(50); } catch (Exception e) { e.printStackTrace(); }

                    System.out.println("打印任务异常终止！======>［"+ callbackInt +"］："+getMessage);

                    doClearPrinterParam();
                    try {
                        if (iPrinterOperationInterface != null) {
                            iPrinterOperationInterface.OnPrinterOperateFailedEvent(callbackInt, getCurrPrintNum(), getMessage);
                        }
                    } catch (Exception ex) {
                        System.out.println("打印单张标签失败时，回调异常，原因："+ex.getMessage());
                    }
                }
                break;
            }
        }
    }


    /**
     * Used by pausedPrintThread; returning true from onPausedStateChangeEvent ends the wait early.
     */
    public interface IPausedPrintThreadListener {
        boolean onPausedStateChangeEvent();
    }
    /**
     * Blocks the calling thread while the pause flag is set, polling every 500 ms and refreshing
     * the progress texts. It returns early on a stop request or when the listener returns true,
     * and in those cases the printing texts are not restored. When the pause ends normally after
     * having been active, the texts switch back to printing.
     */
    public void pausedPrintThread(IPausedPrintThreadListener iPausedPrintThreadListener) {

        boolean isPaused = false;
        if (isPausePrintThread()) {
            System.out.println("程序请求暂停打印操作！");
            isPaused = true;
        }

        while (isPausePrintThread()) {

            if (isStopPrintThread()) { return; }

            if (iPausedPrintThreadListener != null) {
                if (iPausedPrintThreadListener.onPausedStateChangeEvent()) { return; }
            }

            ixvodorPrinterAsyncProgress.showTitle = showAsyncProcessTitle(AsyncProcessTitle.pausing);
            ixvodorPrinterAsyncProgress.showMessage = showAsyncProcessMessage(AsyncProcessMessage.printed);
            ixvodorPrinterAsyncProgress.showRemark = showAsyncProcessMessage(AsyncProcessMessage.totalCount);
            ixvodorPrinterAsyncProgress.showIntro = "";
            try {
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (isPaused) {
            System.out.println("程序请求恢复打印操作！");

            ixvodorPrinterAsyncProgress.showTitle = showAsyncProcessTitle(AsyncProcessTitle.printing);
            ixvodorPrinterAsyncProgress.showMessage = showAsyncProcessMessage(AsyncProcessMessage.preprint);
            ixvodorPrinterAsyncProgress.showRemark = showAsyncProcessMessage(AsyncProcessMessage.totalCount);
            ixvodorPrinterAsyncProgress.showIntro = "";
        }
    }


    /**
     * Resets the helper after a job or a failed start. Flags and the producer's lists are cleared
     * every time, and a deferred close is carried out. printThreadList loses one entry per call,
     * and the job settings and the heartbeat are reset only when no entry remains. For example,
     * with two jobs queued, the first job's call leaves one entry, so the second job keeps its
     * darkness and counts.
     */
    private synchronized void doClearPrinterParam() {
        setStoppingPrintThread(false);

        setStopPrintThread(false);
        setPauseDotArrayThread(false);
        setPausePrintThread(false);
        setPrinterAutoPause(false);

        getDotArrayThreadClass().setPrintWaitCount(0);
        // Stops the producer before clearing its lists. The lists are cleared in place, so the
        // next job reuses them.
        getDotArrayThreadClass().StopDotArrayThread();

        getDotArrayThreadClass().getCurrDotByteArrayList().clear();
        getDotArrayThreadClass().getRfidStringList().clear();
        getDotArrayThreadClass().getRfidStorageLocationList().clear();
        getDotArrayThreadClass().getRfidStorageByteTypeList().clear();
        getDotArrayThreadClass().getLabelRectangleList().clear();

        if (isCloseConnectionByPrintOver()) {
            setCloseConnectionByPrintOver(false);
            //打印结束断开连接
            ixvodorPrinterConnectionHelper.getInstance(getContext()).closeSocket();
        }
        // Removes by position, not by thread, so the list only counts how many jobs are still to
        // finish.
        if (printThreadList.size() > 0) { printThreadList.remove(0); }
        if (printThreadList.size() <= 0) {
            setLabelCutType(-1);
            setDdfGap(-1);
            setLabelClearanceType(LableClearanceType.none);
            setDarkness(0);
            setCardThickMode(-1);
            setPrintListCount(1);
            setCurrPrintNum(1);
            setSendPrintNum(0);
            setPrintCounts(1);

            //恢复心跳检测
            ixvodorPrinterConnectionHelper.getInstance(getContext()).setPausedCheckConnection(false);
        }

        // isPrinting goes false last, and a queued job's wait loop polls for exactly this.
        setPrinting(false);

        // Requests a collection to release the dot arrays just dropped; the VM may ignore the
        // request.
        System.gc();
    }


    //以下是打印机基本指令操作，没有做多线程处理

    //设置打印机走纸
    private byte[] operatePaper(int inputValue, OperatePrinterType operateType) {
        // A 7-byte frame: 0x66, the length, 0xA2, the direction byte, 0x01, the amount masked to
        // one byte, and the checksum. Amounts above 255 wrap, so 300 is sent as 44.
        byte[] sendDataByte = new byte[7];

        int byteIndex = 0;
        sendDataByte[byteIndex++] = 0X66;
        sendDataByte[byteIndex++] = (byte)(sendDataByte.length & 0xFF);
        sendDataByte[byteIndex++] = (byte)0XA2;
        if (operateType == OperatePrinterType.operateIntoPaper) {
            //front
            sendDataByte[byteIndex++] = 0X00;
        } else {
            //back
            sendDataByte[byteIndex++] = 0X01;
        }
        sendDataByte[byteIndex++] = 0X01;
        sendDataByte[byteIndex++] = (byte)(inputValue & 0xFF);
        sendDataByte[byteIndex++] = getCheckNum(sendDataByte);

        return sendDataByte;
    }

    //设置打印机打印浓度
    private byte[] operateDarkness(int darknessLevel) {

        // Clamped to the range 1 to 20, so 0 becomes 1 and 25 becomes 20. For example, level 5
        // gives 66 05 A5 05 EB: the first four bytes sum to 0x115, masking leaves 0x15, and 0x100
        // - 0x15 = 0xEB.
        if (darknessLevel < 1) { darknessLevel = 1; }
        if (darknessLevel > 20) { darknessLevel = 20; }

        byte[] sendDataByte = new byte[5];

        int byteIndex = 0;
        sendDataByte[byteIndex++] = 0X66;
        sendDataByte[byteIndex++] = (byte)(sendDataByte.length & 0xFF);
        sendDataByte[byteIndex++] = (byte)0XA5;
        sendDataByte[byteIndex++] = (byte)(darknessLevel & 0XFF);
        sendDataByte[byteIndex++] = getCheckNum(sendDataByte);

        return sendDataByte;
    }

    //设置打印机切纸方式
    private byte[] operateCuttingPaper(OperatePrinterType operateType, int operateInt) {
        // A 6-byte frame: 0x66, the length, 0xE5, operateInt, then the mode byte (0x00 for tear,
        // 0x01 for manual, 0x02 for any other type), and the checksum.
        byte[] sendDataByte = new byte[6];

        int byteIndex = 0;
        sendDataByte[byteIndex++] = 0X66;
        sendDataByte[byteIndex++] = (byte)(sendDataByte.length & 0xFF);
        sendDataByte[byteIndex++] = (byte)0XE5;
        sendDataByte[byteIndex++] = (byte)(operateInt & 0xFF);
        if (operateType == OperatePrinterType.operateTearPaper) {
            //不切
            sendDataByte[byteIndex++] = 0X00;
        } else if (operateType == OperatePrinterType.operateManualCuttingPaper) {
            //手动切
            sendDataByte[byteIndex++] = 0X01;
        } else {
            //自动切
            sendDataByte[byteIndex++] = 0X02;
        }
        sendDataByte[byteIndex++] = getCheckNum(sendDataByte);

        return sendDataByte;
    }

    //A0握手
    private byte[] operateA0ShakeHand() {
        // The last byte is a precomputed checksum: 0x66 + 0x05 + 0xA0 = 0x10B, masking leaves
        // 0x0B, and 0x100 - 0x0B = 0xF5, the same value getCheckNum gives.
        byte[] sendDataByte = new byte[5];

        int byteIndex = 0;
        sendDataByte[byteIndex++] = 0X66;
        sendDataByte[byteIndex++] = (byte)(sendDataByte.length & 0xFF);
        sendDataByte[byteIndex++] = (byte)0XA0;
        sendDataByte[byteIndex++] = (byte)0X00;
        sendDataByte[byteIndex++] = (byte)0XF5;

        return sendDataByte;
    }

    //新协议打印机操作检测
    private byte[] operate10Check() {
        // New-protocol frames put 0x00 before the command byte, here 0x10.
        // CheckPrinterAttributeOperate accepts a reply whose byte 3 is 16, the same command.
        byte[] send10Byte = new byte[6];

        int byteIndex = 0;
        send10Byte[byteIndex++] = 0X66;
        send10Byte[byteIndex++] = (byte)(send10Byte.length & 0xFF);
        send10Byte[byteIndex++] = (byte)0X00;
        send10Byte[byteIndex++] = (byte)0X10;
        send10Byte[byteIndex++] = (byte)0X00;
        send10Byte[byteIndex++] = getCheckNum(send10Byte);

        return send10Byte;
    }

    //操作检测打印机
    private byte[] operateCheck() {
        // A precomputed checksum: 0x66 + 0x05 + 0xA1 = 0x10C, so 0x100 - 0x0C = 0xF4.
        byte[] sendDataByte = new byte[5];

        int byteIndex = 0;
        sendDataByte[byteIndex++] = 0X66;
        sendDataByte[byteIndex++] = (byte)(sendDataByte.length & 0xFF);
        sendDataByte[byteIndex++] = (byte)0XA1;
        sendDataByte[byteIndex++] = (byte)0X00;
        sendDataByte[byteIndex++] = (byte)0XF4;

        return sendDataByte;
    }

    /**
     * The final byte follows getP70SCheckNum, which starts at index 2: 0x66 + 0xA1 + 0x06 = 0x10D,
     * masking leaves 0x0D, and 0x100 - 0x0D = 0xF3.
     */
    private byte[] operateP70S_A1Check() {

        byte[] sendA1Byte = new byte[8];

        int byteIndex = 0;
        sendA1Byte[byteIndex++] = 0X06;
        sendA1Byte[byteIndex++] = (byte)0X00;
        sendA1Byte[byteIndex++] = (byte)0X66;
        sendA1Byte[byteIndex++] = (byte)0XA1;
        //Payload len
        sendA1Byte[byteIndex++] = (byte)0X06;
        sendA1Byte[byteIndex++] = (byte)0X00;
        sendA1Byte[byteIndex++] = (byte)0X00;
        sendA1Byte[byteIndex++] = (byte)0XF3;

        return sendA1Byte;
    }
    /**
     * A fixed 9-byte frame ending in its command byte, with no checksum; the B5 query below
     * differs only in that last byte.
     */
    private byte[] operateP70_A1Check() {

        byte[] sendA1Byte = new byte[9];

        int byteIndex = 0;
        sendA1Byte[byteIndex++] = 0X06;
        sendA1Byte[byteIndex++] = (byte)0X0A;
        sendA1Byte[byteIndex++] = (byte)0X16;
        sendA1Byte[byteIndex++] = (byte)0X0F;
        sendA1Byte[byteIndex++] = (byte)0X00;
        sendA1Byte[byteIndex++] = (byte)0X00;
        sendA1Byte[byteIndex++] = (byte)0X00;
        sendA1Byte[byteIndex++] = (byte)0X00;
        sendA1Byte[byteIndex++] = (byte)0XA1;

        return sendA1Byte;
    }
    private byte[] operateP70_B5Check() {

        byte[] sendB5Byte = new byte[9];

        int byteIndex = 0;
        sendB5Byte[byteIndex++] = 0X06;
        sendB5Byte[byteIndex++] = (byte)0X0A;
        sendB5Byte[byteIndex++] = (byte)0X16;
        sendB5Byte[byteIndex++] = (byte)0X0F;
        sendB5Byte[byteIndex++] = (byte)0X00;
        sendB5Byte[byteIndex++] = (byte)0X00;
        sendB5Byte[byteIndex++] = (byte)0X00;
        sendB5Byte[byteIndex++] = (byte)0X00;
        sendB5Byte[byteIndex++] = (byte)0XB5;

        return sendB5Byte;
    }

    //操作获取打印机型号
    private byte[] operatePrinterName() {
        // A precomputed checksum: 0x66 + 0x05 + 0xB5 = 0x120, masking leaves 0x20, and 0x100 -
        // 0x20 = 0xE0.
        byte[] sendDataByte = new byte[5];

        int byteIndex = 0;
        sendDataByte[byteIndex++] = 0X66;
        sendDataByte[byteIndex++] = (byte)(sendDataByte.length & 0xFF);
        sendDataByte[byteIndex++] = (byte)0XB5;
        sendDataByte[byteIndex++] = (byte)0X00;
        sendDataByte[byteIndex++] = (byte)0XE0;

        return sendDataByte;
    }

    //操作打印机充电状态切换
    private byte[] operatePrinterCharge() {
        // New-protocol printers get a 6-byte frame with an extra 0x00 before the command byte, and
        // others get 5 bytes. The length byte is always written from the chosen array's length.
        byte[] sendDataByte = new byte[5];
        if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) { sendDataByte = new byte[6]; }

        int byteIndex = 0;
        sendDataByte[byteIndex++] = 0X66;
        sendDataByte[byteIndex++] = (byte)(sendDataByte.length & 0xFF);

        if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
            sendDataByte[byteIndex++] = (byte)0X00;
        }

        sendDataByte[byteIndex++] = (byte)0XB9;
        sendDataByte[byteIndex++] = (byte)0X00;
        sendDataByte[byteIndex++] = getCheckNum(sendDataByte);

        return sendDataByte;
    }

    //操作发送型号指令
    private byte[] operateSendModelID(int modelId) {
        byte[] sendDataByte = new byte[6];

        int byteIndex = 0;
        sendDataByte[byteIndex++] = 0X66;
        sendDataByte[byteIndex++] = (byte)(sendDataByte.length & 0xFF);
        sendDataByte[byteIndex++] = (byte)0XBD;

        // For example, 300 is 0x012C, so the frame carries 0x2C and then 0x01, given that the hex
        // helpers put the high byte at index 0. Ids up to 255 send their single byte followed by
        // 0x00.
        byte[] tempModelIdByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(modelId));
        //低字节在前，高字节在后
        if (modelId > 255) {
            sendDataByte[byteIndex++] = tempModelIdByteArray[1];
            sendDataByte[byteIndex++] = tempModelIdByteArray[0];
        } else {
            sendDataByte[byteIndex++] = tempModelIdByteArray[0];
            sendDataByte[byteIndex++] = 0X00;
        }

        sendDataByte[byteIndex++] = getCheckNum(sendDataByte);

        return sendDataByte;
    }

    //获取打印机固件
    private byte[] operatePrinterFirmware() {
        // A new-protocol frame: 0x66, the length 5, 0x00, command 0x50, and the checksum.
        byte[] sendDataByte = new byte[5];

        int byteIndex = 0;
        sendDataByte[byteIndex++] = 0X66;
        sendDataByte[byteIndex++] = (byte)(sendDataByte.length & 0xFF);
        sendDataByte[byteIndex++] = (byte)0X00;
        sendDataByte[byteIndex++] = (byte)0X50;
        sendDataByte[byteIndex++] = getCheckNum(sendDataByte);

        return sendDataByte;
    }


    /**
     * Shorthand with no minimum reply length and with error toasts on.
     */
    public synchronized byte[] sendMessage(byte[] sendByte) {
        return sendMessage(sendByte, 0);
    }

    public synchronized byte[] sendMessage(byte[] sendByte, int recLen) {
        return sendMessage(sendByte, recLen, true, 0);
    }

    /**
     * Sends one frame and waits for its reply. Without a connection or a connection attempt it
     * returns null at once. A reply shorter than recLen counts as a failure and returns null,
     * while recLen 0 accepts any non-null reply. isSendErrorMessage only controls the toasts,
     * never the result, and readTimeoutMillis is passed through unchanged.
     */
    public synchronized byte[] sendMessage(byte[] sendByte, int recLen, boolean isSendErrorMessage, int readTimeoutMillis) {
        byte[] _callbackByte = null;

        try {

            if (!isConnected() && !isConnecting()) {
                if (isSendErrorMessage) { myHandler.sendEmptyMessage(Connect_Error); }
                return _callbackByte;
            }

            // Pauses the heartbeat and lets any running check finish, polling every 10 ms, so
            // heartbeat traffic does not mix with this exchange.
            ixvodorPrinterConnectionHelper.getInstance(getContext()).setPausedCheckConnection(true);
            while (isCheckingConnection()) {
                try { Thread.sleep(10); } catch (Exception e) { e.printStackTrace(); }
            }

            if (sendByte == null) {
                if (isSendErrorMessage) { myHandler.sendEmptyMessage(OperateError); }
            } else {
                byte[] tempSendByte = null;
                // The copy of at most 32 bytes is used only for the debug hex dump; the full frame
                // is what gets sent.
                if (sendByte.length > 32) {
                    tempSendByte = new byte[32];
                    System.arraycopy(sendByte, 0, tempSendByte, 0, 32);
                } else {
                    tempSendByte = new byte[sendByte.length];
                    System.arraycopy(sendByte, 0, tempSendByte, 0, sendByte.length);
                }

                if (isOutputDebugMessage()) {
                    ixvodorPrinterByteHelper.printHexString(ixvodorPrinterByteHelper.PrintHexStringIntro.Send, tempSendByte);
                }

                // Android forbids network I/O on the main thread, which is why this path uses a
                // worker. The calling thread still blocks, polling every 30 ms, until the worker
                // ends.
                if (operatePrinterType == ixvodorPrinterOperatePrinterType.wifi && Looper.myLooper() == Looper.getMainLooper()) {
                    final List<byte[]> waitObject = new ArrayList<byte[]>();
                    Thread sendThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            byte[] _callbackByte = ixvodorPrinterConnectionHelper.getInstance(getContext()).SendByteData(sendByte, recLen, readTimeoutMillis);
                            waitObject.add(_callbackByte);
                        }
                    });

                    //WIFI连接在主线程时，另起线程收发数据并等待结果
                    sendThread.start();
                    while (sendThread.isAlive()) {
                        try {
                            Thread.sleep(30);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // If the worker ended without adding a reply, a null placeholder keeps get(0)
                    // from throwing.
                    if (waitObject.size() <= 0) {
                        waitObject.add(null);
                    }

                    _callbackByte = waitObject.get(0);
                } else {
                    _callbackByte = ixvodorPrinterConnectionHelper.getInstance(getContext()).SendByteData(sendByte, recLen, readTimeoutMillis);
                }

                if (isOutputDebugMessage()) {
                    ixvodorPrinterByteHelper.printHexString(ixvodorPrinterByteHelper.PrintHexStringIntro.Receive, _callbackByte);
                }

                if (_callbackByte == null || _callbackByte.length < recLen) {
                    if (isSendErrorMessage) { myHandler.sendEmptyMessage(Socket_Error); }

                    _callbackByte = null;
                }
            }
        } catch (Exception ee) {
            System.out.println("异步返回打印消息异常，原因："+ee.getMessage());
        }

        // The heartbeat resumes after a standalone command but stays paused during a job or a
        // firmware update.
        if (!isPrinting() && !isUpdatingFirmware()) {
            ixvodorPrinterConnectionHelper.getInstance(getContext()).setPausedCheckConnection(false);
        }

        return _callbackByte;
    }

    protected synchronized void sendMessagePro(byte[] sendByte) {
        sendMessagePro(sendByte, true);
    }
    /**
     * Send-only counterpart of sendMessage, with the same connection, heartbeat and Wi-Fi handling
     * but no reply and no length check.
     */
    protected synchronized void sendMessagePro(byte[] sendByte, boolean isSendErrorMessage) {
        try {
            if (!isConnected() && !isConnecting()) {
                if (isSendErrorMessage) { myHandler.sendEmptyMessage(Connect_Error); }
                return;
            }

            ixvodorPrinterConnectionHelper.getInstance(getContext()).setPausedCheckConnection(true);
            while (isCheckingConnection()) {
                try { Thread.sleep(10); } catch (Exception e) { e.printStackTrace(); }
            }

            if (sendByte == null) {
                if (isSendErrorMessage) { myHandler.sendEmptyMessage(OperateError); }
            } else {
                byte[] tempSendByte = null;
                if (sendByte.length > 32) {
                    tempSendByte = new byte[32];
                    System.arraycopy(sendByte, 0, tempSendByte, 0, 32);
                } else {
                    tempSendByte = new byte[sendByte.length];
                    System.arraycopy(sendByte, 0, tempSendByte, 0, sendByte.length);
                }

                if (isOutputDebugMessage()) {
                    ixvodorPrinterByteHelper.printHexString(ixvodorPrinterByteHelper.PrintHexStringIntro.Send, tempSendByte);
                }

                if (operatePrinterType == ixvodorPrinterOperatePrinterType.wifi && Looper.myLooper() == Looper.getMainLooper()) {
                    Thread sendThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ixvodorPrinterConnectionHelper.getInstance(getContext()).SendByteDataPro(sendByte);
                        }
                    });

                    //WIFI连接在主线程时，另起线程发送数据并等待结束
                    sendThread.start();
                    while (sendThread.isAlive()) {
                        try {
                            Thread.sleep(30);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    ixvodorPrinterConnectionHelper.getInstance(getContext()).SendByteDataPro(sendByte);
                }

            }
        } catch (Exception ee) {
            System.out.println("发送打印消息异常，原因："+ee.getMessage());
        }

        if (!isPrinting() && !isUpdatingFirmware()) {
            ixvodorPrinterConnectionHelper.getInstance(getContext()).setPausedCheckConnection(false);
        }
    }

    //校验和：除最后一个字节外各字节之和取补
    public byte getCheckNum(byte[] getByteNum) {
        // The result makes every byte of the finished frame sum to 0 modulo 256. The last slot
        // must be the one that receives it, since the loop skips it; operateDarkness shows a
        // worked value.
        int currTotalNum = 0;
        for (int i = 0; i < getByteNum.length-1; i++) {
            // Going through the hex string and back turns each byte into its unsigned value from 0
            // to 255.
            currTotalNum += Integer.parseInt(ixvodorPrinterByteHelper.Bytes2HexString(new byte[]{getByteNum[i]}), 16);
            currTotalNum = currTotalNum & 0xFF;
        }

        return ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString((256 - currTotalNum) & 0xFF))[0];
    }

    //P70S校验和：从索引2开始相加
    public byte getP70SCheckNum(byte[] getByteNum) {
        int currTotalNum = 0;
        for (int i = 2; i < getByteNum.length-1; i++) {
            currTotalNum += Integer.parseInt(ixvodorPrinterByteHelper.Bytes2HexString(new byte[]{getByteNum[i]}), 16);
            currTotalNum = currTotalNum & 0xFF;
        }

        return ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString((256 - currTotalNum) & 0xFF))[0];
    }

    @Override
    public byte[] CheckPrinterAttributeEvent() {
        if (isUpdatingFirmware()) { return null; }

        return CheckPrinterAttributeOperate();
    }

    /**
     * Probes RFID support and DPI, retrying until a horizontal DPI is known, with 200 ms between
     * attempts. Results are kept in locals and stored together at the end, and either DPI that is
     * still unknown defaults to 203. The connection listener then receives the last raw reply.
     * isCheckingPrinterAttribute stays true for the whole probe, so the producer waits.
     */
    private byte[] CheckPrinterAttributeOperate() {
        setCheckingPrinterAttribute(true);

        boolean isRFIDPrinter = false;
        PrinterDPI printerHorizontalDPI = null;
        PrinterDPI printerVerticalDPI = null;

        String printerName = getPrinterName().toLowerCase(Locale.US);
        byte[] reByte = null;
        int CheckPrinterDPITimes = 3;
        // The counter starts at 3, and the loop runs while it is at least 0, which gives up to
        // four attempts. An empty printer name skips the loop, leaving the defaults.
        while (CheckPrinterDPITimes >= 0 && !printerName.isEmpty()) {

            if (CheckPrinterDPITimes < 3) {
                System.out.println("获取打印头分辨率失败，执行第"+CheckPrinterDPITimes+"次！");
            }

            CheckPrinterDPITimes--;

            if (printerName.startsWith("p70")) {
                reByte = doOperatePrinterCommand(OperatePrinterType.operateCheck);
                if (printerName.startsWith("p70s")) {
                    // p70s replies need at least 15 bytes with 0xA1 at index 2. Bit-string index 4
                    // of byte 12 is the RFID flag, and byte 14 equal to 1 selects 300 DPI; any
                    // other value selects 203.
                    if (reByte != null && reByte.length >= 15 && reByte[2] == (byte)0xA1) {
                        byte tempByte = reByte[12];
                        String binString = ixvodorPrinterByteHelper.Bytes2Bin(tempByte);
                        if (binString.charAt(4) == '1') { isRFIDPrinter = true; }

                        tempByte = reByte[14];
                        if (tempByte == 1) {
                            printerHorizontalDPI = PrinterDPI.DPI_300;
                            printerVerticalDPI = PrinterDPI.DPI_300;
                        } else {
                            printerHorizontalDPI = PrinterDPI.DPI_203;
                            printerVerticalDPI = PrinterDPI.DPI_203;
                        }
                    }
                } else if (reByte != null && reByte.length >= 20 && reByte[8] == (byte)0xA1) {
                    byte tempByte = reByte[17];
                    String binString = ixvodorPrinterByteHelper.Bytes2Bin(tempByte);
                    if (binString.charAt(4) == '1') { isRFIDPrinter = true; }

                    tempByte = reByte[19];
                    if (tempByte == 2) {
                        printerHorizontalDPI = PrinterDPI.DPI_300;
                        printerVerticalDPI = PrinterDPI.DPI_300;
                    } else {
                        printerHorizontalDPI = PrinterDPI.DPI_203;
                        printerVerticalDPI = PrinterDPI.DPI_203;
                    }
                }
            } else if (ixvodorPrinterManager.IsNewProtocolPrinter(printerName)) {
                reByte = doOperatePrinterCommand(OperatePrinterType.operateCheck);
                // A new-protocol reply is accepted when byte 3 echoes the 0x10 command. Byte 6
                // gives the RFID flag and the horizontal code, and byte 15 gives the vertical
                // code.
                if (reByte != null && reByte.length >= 4 && reByte[3] == 16) {

                    if (reByte.length >= 7) {
                        String binString = ixvodorPrinterByteHelper.Bytes2Bin(reByte[6]);
                        if (binString.charAt(1) == '1') { isRFIDPrinter = true; }

                        // Codes 0 to 4 map to 203, 300, 600, 178 and 288. A code from 5 to 7
                        // leaves the value null, so the loop retries.
                        int byteInt = reByte[6] & 0x07;
                        if (byteInt == 0) { printerHorizontalDPI = PrinterDPI.DPI_203; }
                        if (byteInt == 1) { printerHorizontalDPI = PrinterDPI.DPI_300; }
                        if (byteInt == 2) { printerHorizontalDPI = PrinterDPI.DPI_600; }
                        if (byteInt == 3) { printerHorizontalDPI = PrinterDPI.DPI_178; }
                        if (byteInt == 4) { printerHorizontalDPI = PrinterDPI.DPI_288; }
                    }
                    if (reByte.length >= 16) {
                        int byteInt = reByte[15] & 0x0F;
                        // Vertical code 0 depends on the model prefix: 300 by default, 178 for c18
                        // and 288 for p31. Codes 1 to 5 map to 203, 300, 600, 178 and 288.
                        if (byteInt == 0) {
                            printerVerticalDPI = PrinterDPI.DPI_300;
                            if (printerName.startsWith("c18")) { printerVerticalDPI = PrinterDPI.DPI_178; }
                            if (printerName.startsWith("p31")) { printerVerticalDPI = PrinterDPI.DPI_288; }
                        }
                        if (byteInt == 1) { printerVerticalDPI = PrinterDPI.DPI_203; }
                        if (byteInt == 2) { printerVerticalDPI = PrinterDPI.DPI_300; }
                        if (byteInt == 3) { printerVerticalDPI = PrinterDPI.DPI_600; }
                        if (byteInt == 4) { printerVerticalDPI = PrinterDPI.DPI_178; }
                        if (byteInt == 5) { printerVerticalDPI = PrinterDPI.DPI_288; }
                    }
                }
            } else {

                // Older printers get a 4-byte 0xAE query built inline. In a reply of 6 bytes or
                // more, byte 4 picks one of four DPI values. A shorter non-null reply counts as
                // 203, and a null reply leaves the value unset, so the loop retries.
                byte[] sendByte = new byte[4];

                int byteIndex = 0;
                sendByte[byteIndex++] = 0X66;
                sendByte[byteIndex++] = (byte)(sendByte.length & 0xFF);
                sendByte[byteIndex++] = (byte)0XAE;
                sendByte[byteIndex++] = getCheckNum(sendByte);

                reByte = sendMessage(sendByte, 0, false, 0);
                if (reByte != null) {
                    if (reByte.length >= 6) {
                        if (reByte[4] == (byte) 0x01) { printerHorizontalDPI = PrinterDPI.DPI_203; }
                        if (reByte[4] == (byte) 0x04) { printerHorizontalDPI = PrinterDPI.DPI_203_FontArea; }
                        if (reByte[4] == (byte) 0x02) { printerHorizontalDPI = PrinterDPI.DPI_300; }
                        if (reByte[4] == (byte) 0x03) { printerHorizontalDPI = PrinterDPI.DPI_300_FontArea; }
                    } else {
                        printerHorizontalDPI = PrinterDPI.DPI_203;
                    }
                }
            }

            // Only the horizontal value ends the retries. The vertical value may still be null
            // here, and it defaults to 203 below.
            if (printerHorizontalDPI != null) { break; }

            try { Thread.sleep(200); } catch (Exception e) { e.printStackTrace(); }
        }

        if (printerHorizontalDPI == null) {
            printerHorizontalDPI = PrinterDPI.DPI_203;
            if (printerName.isEmpty()){
                System.out.println("获取打印机名称失败，将设置默认DPI为203！");
            } else {
                System.out.println("获取打印头分辨率失败，将设置默认DPI为203！");
            }
        }
        if (printerVerticalDPI == null) {
            printerVerticalDPI = PrinterDPI.DPI_203;
        }

        setRFIDPrinter(isRFIDPrinter);
        setPrinterHorizontalDPI(printerHorizontalDPI);
        setPrinterVerticalDPI(printerVerticalDPI);
        // The listener receives the last raw reply, which is null if every attempt failed.
        if (iPrinterConnectionInterface != null) {
            iPrinterConnectionInterface.OnPrinterGetDPIListener(reByte);
        }

        setCheckingPrinterAttribute(false);

        return reByte;
    }

    @Override
    public void UpdatePrinterConnection(boolean isConnected, Object deviceObject) {
        // Connection changes are passed on unchanged to the registered connection listener, if
        // there is one.
        if (iPrinterConnectionInterface != null) {
            iPrinterConnectionInterface.OnPrinterConnectionChangeListener(isConnected, deviceObject);
        }
    }
    @Override
    public void PrinterDisconnectReason(PrinterDisconnectReason printerDisconnectReason) {
        if (iPrinterConnectionInterface != null) {
            iPrinterConnectionInterface.OnPrinterDisconnectChangeListener(printerDisconnectReason);
        }
    }


    @Override
    public void OnPrinterAutoCheckStatusEvent(final byte[] callbackData) {
        // Heartbeat data is parsed only when an auto-check listener is registered; otherwise
        // CheckStatusResult keeps its last value.
        if (iPrinterAutoCheckStatusInterface == null) { return; }

        if (callbackData == null) { return; }

        ixvodorPrinterParsingProtocol parsingProtocol =  new ixvodorPrinterParsingProtocol(this);
        // doOperatePrinter checks this parsed result before starting a job.
        CheckStatusResult = parsingProtocol.parsingResponseByteArray(callbackData);
        //心跳回调事件
        List<OperateCheckStatus> operateCheckStatusList = new ArrayList<OperateCheckStatus>();
        // Every OperateCheckStatus value is requested, so the listener gets a full map in which
        // unsupported statuses hold empty strings.
        for (OperateCheckStatus status : OperateCheckStatus.values()) {
            operateCheckStatusList.add(status);
        }
        HashMap<OperateCheckStatus, Object> resultHash = parsePrinterStatus(operateCheckStatusList, callbackData);
        iPrinterAutoCheckStatusInterface.OnPrinterAutoCheckStatusEvent(resultHash);
    }


    //设置标签参数回调，未设置时不生成点阵队列
    public void setIPrinterSetLabelParamInterface(IPrinterSetLabelParamInterface _iPrinterSetLabelParamInterface) {
        this.iPrinterSetLabelParamInterface = _iPrinterSetLabelParamInterface;
    }
    //打印成功、失败回调
    public void setIPrinterOperationInterface(IPrinterOperationInterface _iPrinterOperationInterface) {
        this.iPrinterOperationInterface = _iPrinterOperationInterface;
    }
    //打印暂停、恢复回调
    public void setIPrinterAutoPauseInterface(IPrinterAutoPauseInterface _iPrinterAutoPauseInterface) {
        this.iPrinterAutoPauseInterface = _iPrinterAutoPauseInterface;
    }
    //打印机连接状态回调
    public void setIPrinterConnectionInterface(IPrinterConnectionInterface _iPrinterConnectionInterface) {
        this.iPrinterConnectionInterface = _iPrinterConnectionInterface;
    }
    public IPrinterConnectionInterface getIPrinterConnectionInterface() {return iPrinterConnectionInterface;}

    /**
     * Setting this listener lets OnPrinterAutoCheckStatusEvent parse heartbeat data and update
     * CheckStatusResult.
     */
    public void setIPrinterCheckStatusInterface(IPrinterAutoCheckStatusInterface iPrinterAutoCheckStatusInterface) {
        this.iPrinterAutoCheckStatusInterface = iPrinterAutoCheckStatusInterface;
    }



}
