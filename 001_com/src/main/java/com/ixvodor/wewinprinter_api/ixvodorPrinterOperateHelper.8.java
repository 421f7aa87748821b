/*
 * Turns numeric message codes into Chinese or English printer error texts, shows them as a short
 * toast and passes the count of prints already sent to a registered error listener. It also runs a
 * background producer that turns each entry of the label parameter list into an XML byte array,
 * plus an RFID string on RFID printers, and queues them for printing. XmlDataArrayThreadStart
 * first starts the thread that fills the parameter list, then the producer. The producer waits for
 * that list, for any connection check in progress and for the printer type before it builds the
 * labels in order. Stop and pause flags steer the producer, and a failure sets the stop-print
 * state, which also makes the queues refuse new items.
 */
package com.ixvodor.wewinprinter_api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/*
 * Message handler for printer error texts and a helper that builds and queues XML data
 * arrays for printing on a background thread.
 */
class ixvodorPrinterOperateHelper implements ixvodorPrinterConnectionHelper.IPropertyConnectedListener {
    /**
     * Passed to ixvodorPrinterConnectionHelper.getInstance by the producer thread while it waits
     * for a connection check to finish.
     */
    private Context context;
    private boolean isChinese = false;
    //标签参数设置队列异步处理开关
    private boolean isStopDotArrayThread = false, isPauseDotArrayThread = false;
    private boolean isStopPrintThread = false;
    //RFID打印机标识
    private boolean isRFIDPrinter = false;
    //打印错误返回信息
    private static String getMessage = "";

    /**
     * Supplies the thread that fills the label parameter list; without it XmlDataArrayThreadStart
     * only prints a notice and starts nothing.
     */
    private ixvodorPrinterOperateAPI.ISetLabelParamListThread iSetLabelParamListThread = null;
    /**
     * UI接口设置<br />
     * 发送到打印机的打印数量(包含设置打印)!
     */
    private ixvodorPrinterOperateAPI.IPrintErrorInterface iPrintErrorInterface = null;


    /**
     * Inner, non-static handler: it reads the enclosing helper's language choice, error listener
     * and sent print count when it handles a message.
     */
    class MyHandler extends Handler {
        /**
         * Held weakly so a queued message does not keep the Context alive; if the Context is gone,
         * no toast is shown.
         */
        private WeakReference<Context> context;

        /**
         * With no Context stored, handleMessage never toasts and only notifies the error listener.
         */
        public MyHandler() {
            super();
        }

        @SuppressLint("HandlerLeak")
        public MyHandler(Context _context, Looper looper) {
            super(looper);
            if (_context != null) {
                this.context = new WeakReference<Context>(_context);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Codes 1 to 32 each pick a text in the current language; any other code leaves the
            // shared text from an earlier message in place, and that text is still toasted if it
            // is not empty.
            switch (msg.what) {
                case 1:
                    getMessage = isChinese() ? "请输入您要打印的内容！" : "Please enter the content you want to print!";
                    break;
                case 2:
                    getMessage = isChinese() ? "发送控制指令至打印机失败！" : "Failed to send control commands to the printer!";
                    break;
                case 3:
                    getMessage = isChinese() ? "打印机已断开！" : "Printer is disconnected!";
                    break;
                case 4:
                    getMessage = isChinese() ? "系统检测到尚未与打印机连接，现在进入系统设置？" :
                            "The system detects the printer has not been connected, and now enter the system settings?";
                    break;
                case 5:
                    getMessage = isChinese() ? "打印机通信错误，请重启打印机！" : "Printer communication error, please reboot printer!";
                    break;
                case 6:
                    getMessage = isChinese() ? "请合上锁紧杆！" : "Please Close the lock lever!";
                    break;
                case 7:
                    getMessage = isChinese() ? "数据存储器失效，请重试！" : "Data memory lapse, please try again!";
                    break;
                case 8:
                    getMessage = isChinese() ? "没有插入碳带，请插入碳带后重试！" : "No insert with carbon, with carbon insert retry!";
                    break;
                case 9:
                    getMessage = isChinese() ? "碳带已用完或碳带检测出错，请尝试更换碳带或整理碳带后重新插入！" :
                            "Carbon with carbon tape has run out or detect an error, please try reinsert or replace charcoal with charcoal belt after finishing!";
                    break;
                case 10:
                    getMessage = isChinese() ? "没有放入标签，请放入标签后重试！" : "Do not put the label, place the label retry!";
                    break;
                case 11:
                    getMessage = isChinese() ? "操作打印机异常！" : "Abnormal operation of the printer!";
                    break;
                case 12:
                    getMessage = isChinese() ? "打印机繁忙，请稍候重试！" : "Printer is busy, please try again!";
                    break;
                case 13:
                    getMessage = isChinese() ? "打印机正在打印，请稍候重试！" : "Printer is printing, please try again later!";
                    break;
                case 14:
                    getMessage = isChinese() ? "无打印内容！" : "No print content!";
                    break;
                case 15:
                    getMessage = isChinese() ? "标签用完请解锁更换！" : "Label has been exhausted, please replace after unlock!";
                    break;
                case 16:
                    getMessage = isChinese() ? "标签与模板不相符，请更换模板！" : "Label does not match with the template, please replace the template!";
                    break;
                case 17:
                    getMessage = isChinese() ? "请放入标签盒！" : "Please put the label cassette!";
                    break;
                case 18:
                    getMessage = isChinese() ? "存储卡检测出问题！" : "Memory card detected problems!";
                    break;
                case 19:
                    getMessage = isChinese() ? "不能识别标签！" : "Unrecognized tag!";
                    break;
                case 20:
                    getMessage = isChinese() ? "请解锁放入标签盒！" : "Unlock, and put the cassette!";
                    break;
                case 21:
                    getMessage = isChinese() ? "芯片故障请联系客服！" : "Chip Error, contact customer service!";
                    break;
                case 22:
                    getMessage = isChinese() ? "碳带检测异常！" : "Ribbon detect abnormal!";
                    break;
                case 23:
                    getMessage = isChinese() ? "请检查当前打印连接模式！" : "Please check the current print mode of connection!";
                    break;
                case 24:
                    getMessage = isChinese() ? "切刀未到位！" : "The cutter is not in place!";
                    break;
                case 25:
                    getMessage = isChinese() ? "盖板未打开！" : "The cover is not open!";
                    break;
                case 26:
                    getMessage = isChinese() ? "标签纸太厚！" : "The paper is too thick!";
                    break;
                case 27:
                    getMessage = isChinese() ? "适配器不匹配！" : "The adapter mismatch!";
                    break;
                case 28:
                    getMessage = isChinese() ? "电机过热！" : "The motor overheating!";
                    break;
                case 29:
                    getMessage = isChinese() ? "打印头过热！" : "The print head overheating!";
                    break;
                case 30:
                    getMessage = isChinese() ? "取消打印！" : "The printer is canceled!";
                    break;
                case 31:
                    getMessage = isChinese() ? "内存不足，请稍候！" : "Memory is over, please wait!";
                    break;
                case 32:
                    getMessage = isChinese() ? "暂停打印！" : "The printer is paused!";
                    break;
            }

            // A toast needs a live Context and a non-empty text, so nothing shows before the first
            // known code has been handled.
            if (context != null && context.get() != null && getMessage.length() > 0) {
                ixvodorPrinterMessageBox.ToastMessage(getMessage, context.get(), ixvodorPrinterMessageBox.timeType.shortTime);
            }
            //通知打印错误，返回已发送至打印机的打印数量
            if (iPrintErrorInterface != null) {
                // Called for every handled message, whether or not a toast was shown.
                iPrintErrorInterface.printErrorInterface(getSendPrintNum());
            }
        }
    }


    /**
     * Holds the queues of generated XML byte arrays and RFID strings, and runs the thread that
     * fills them from the label parameter list.
     * Non-static, so every instance holds a reference to its enclosing helper.
     */
    class MyXmlDataArrayThread {
        //打印等待计数
        private int printWaitCount = 0;
        //Xml字符数组生成线程
        private Thread xmlDataArrayThread = null;
        private Thread labelParamThread = null;
        /**
         * Becomes true once the producer knows there is at least one label to build, and false
         * when the count turns out to be zero.
         */
        private boolean startXmlDataArrayThread = false;
        //设置异步返回XmlDataArrayList打印队列
        private ArrayList<byte[]> xmlDataArrayList = null;
        //RFID Code
        private ArrayList<String> rfidStringList = null;

        public synchronized int getPrintWaitCount() {
            return printWaitCount;
        }

        public synchronized void setPrintWaitCount(int printWaitCount) {
            this.printWaitCount = printWaitCount;
        }

        public Thread getXmlDataArrayThread() {
            return xmlDataArrayThread;
        }

        public Thread getLabelParamThread() {
            return labelParamThread;
        }

        public boolean isStartXmlDataArrayThread() {
            return startXmlDataArrayThread;
        }

        /**
         * Created on first use, so callers never get null, even after setXmlDataArrayList(null).
         */
        public ArrayList<byte[]> getXmlDataArrayList() {
            if (xmlDataArrayList == null)
                xmlDataArrayList = new ArrayList<byte[]>();
            return xmlDataArrayList;
        }

        public void setXmlDataArrayList(ArrayList<byte[]> _xmlDataArrayList) {
            this.xmlDataArrayList = _xmlDataArrayList;
        }

        /**
         * While the stop-print state is set, the array is dropped instead of queued.
         */
        public void addXmlDataArray(byte[] _xmlDataArray) {
            if (isStopPrintThread()) return;
            getXmlDataArrayList().add(_xmlDataArray);
        }

        public ArrayList<String> getRfidStringList() {
            if (rfidStringList == null)
                rfidStringList = new ArrayList<String>();
            return rfidStringList;
        }

        public void setRfidStringList(ArrayList<String> rfidStringList) {
            this.rfidStringList = rfidStringList;
        }

        /**
         * Dropped as well while printing is stopped, so this list and the XML list can fall out of
         * step with the labels.
         */
        public void addRfidString(String _rfidString) {
            if (isStopPrintThread()) return;
            getRfidStringList().add(_rfidString);
        }


        public MyXmlDataArrayThread() {

        }

        /**
         * The parameter thread is started first, so the producer can wait on it when no print
         * count has been set beforehand.
         */
        public void XmlDataArrayThreadStart() {
            if (iSetLabelParamListThread != null) {
                labelParamThread = iSetLabelParamListThread.setLabelParamListThread(getLabelParamList());
                labelParamThread.start();
                xmlDataArrayThread = XmlDataArrayThread();
                xmlDataArrayThread.start();
            } else {
                System.out.println("未设置标签参数列表回调对象！");
            }
        }

        /**
         * Both references are cleared after the interrupt. The producer's sleeps catch and ignore
         * the interruption, so it is the stop flag that ends its loops.
         */
        public void StopXmlDataArrayThread() {
            if (xmlDataArrayThread != null) {
                //停止线程
                xmlDataArrayThread.interrupt();
            }
            xmlDataArrayThread = null;
            if (labelParamThread != null) {
                labelParamThread.interrupt();
            }
            labelParamThread = null;
        }

        /**
         * Builds the producer thread; it is started only from XmlDataArrayThreadStart.
         */
        private Thread XmlDataArrayThread() {
            return new Thread(new Runnable() {
                @Override
                public void run() {
                    //尝试在标签参数回调中设置
                    if (getPrintListCount() <= 0) {
                        while (labelParamThread != null && labelParamThread.isAlive()) {
                            try {
                                Thread.sleep(100);
                            } catch (Exception ex) {
                            }
                        }
                        setPrintListCount(getLabelParamList().size());
                    }
                    // Still zero after that wait, for example when the callback added no labels,
                    // so nothing is built.
                    if (getPrintListCount() <= 0) {
                        startXmlDataArrayThread = false;
                        System.out.println("待打印标签数为0！");
                        return;
                    }

                    startXmlDataArrayThread = true;
                    ixvodorPrinterAsyncProgress.showMessage = showAsyncProcess();
                    //等待请求连接完成
                    while (ixvodorPrinterConnectionHelper.getInstance(context).isCheckingConnection()) {
                        try {
                            Thread.sleep(10);
                        } catch (Exception ex) {
                        }
                    }
                    //开始获取打印机类型
                    ixvodorPrinterOperateAPI.CheckPrinterType tempType = doCheckP70PrinterType();
                    // Without a known printer type no label can be scaled, so printing is stopped
                    // and no XML is built.
                    if (tempType == null) {
                        //设置终止打印loop
                        setStopPrintThread(true);
                        return;
                    }

                    // The count is read again on each pass, so a change to it during the loop
                    // changes how many labels are built.
                    for (int tempInt = 0; tempInt < getPrintListCount(); tempInt++) {
                        try {
                            //判定是否取消生成线程
                            if (isStopDotArrayThread()) {
                                System.out.println("取消Xml内容换算！");
                                return;
                            }
                            //等待解锁生成线程
                            while (isPauseDotArrayThread() && !isStopDotArrayThread()) {
                                try {
                                    Thread.sleep(500);
                                } catch (Exception ex) {
                                }
                            }
                            //异步回调待打印项数量与实际数量不一致时等待
                            while (getLabelParamList().size() <= tempInt && !isStopDotArrayThread()) {
                                try {
                                    Thread.sleep(100);
                                } catch (Exception ex) {
                                }
                            }
                            //判定是否取消生成线程
                            if (isStopDotArrayThread()) {
                                System.out.println("取消Xml内容换算！");
                                return;
                            }
                            PrivateXmlDataArrayThread(tempInt, tempType);
                        } catch (Exception ex) {
                            System.out.println("启动线程失败，原因：" + ex.getMessage());
                        }
                    }
                }
            });
        }

        /**
         * 生成单个标签的打印Xml字符数组并加入队列
         *
         * @param tempInt  标签参数列表索引
         * @param tempType 打印机类型
         */
        private void PrivateXmlDataArrayThread(int tempInt, ixvodorPrinterOperateAPI.CheckPrinterType tempType) {
            try {
                /*
                CASE1:[启动线程，开始生成待打印标签Xml字符数组]
                判定标签参数列表项是否有效
                */
                if (getLabelParamList().size() <= tempInt) {
                    System.out.println("待生成标签数不足！");
                    return;
                }

                //判定标签参数项否生成
                ixvodorPrinterLabelParamHelper labelParam = getLabelParamList().get(tempInt);
                // An RFID printer can print a label that has only an RFID code and no blocks; any
                // other printer skips labels without blocks. Skipped labels are neither queued nor
                // counted.
                boolean isGoOn = true;
                if (isRFIDPrinter()) {
                    if (labelParam.getRfidString().isEmpty() && labelParam.getBlockParamList().size() == 0) {
                        isGoOn = false;
                    }
                } else {
                    if (labelParam.getBlockParamList().size() == 0) {
                        isGoOn = false;
                    }
                }
                if (!isGoOn) return;

                //保存打印Xml字符内容
                byte[] tempXmlDataArray = null;
                float horizontalScale = 1.0f, verticalScale = 1.0f;
                //300点打印机按300/203比例缩放
                if (tempType == ixvodorPrinterOperateAPI.CheckPrinterType.check_300point) {
                    horizontalScale = 1.4778326f;
                    verticalScale = 1.4778326f;
                }
                tempXmlDataArray = getXmlDataArray(labelParam, horizontalScale, verticalScale);

                /*
                CASE1.1:[生成待打印标签Xml字符数组成功，Add队列]
                */
                addXmlDataArray(tempXmlDataArray);

                //RFID
                if (isRFIDPrinter()) {
                    // Only non-empty RFID codes are queued, so on RFID printers the RFID list can
                    // hold fewer entries than the XML list.
                    if (!labelParam.getRfidString().isEmpty()) {
                        addRfidString(labelParam.getRfidString());
                    }
                }
                // Incremented even if addXmlDataArray dropped the array because printing had
                // stopped.
                setPrintWaitCount(getPrintWaitCount() + 1);
            } catch (Exception ex) {
                System.out.println("生成打印XML内容队列异常，原因：" + ex.getMessage());
                // The print thread sees the stop and reports the error through the handler.
                setStopPrintThread(true);
            }
        }
    }

}
