/*
 * Serves as the front end for a label printer: it forwards connection, Bluetooth and Wi-Fi
 * requests to the shared ixvodorPrinterConnectionHelper, and builds command byte arrays for status
 * queries and paper operations. doOperatePrinter picks a per-operation builder and then sends the
 * bytes either through sendMessage, which returns the printer's reply, or through sendMessagePro,
 * whose result is ignored. Stopping a print first raises the stop flags on the dot-array and XML
 * print workers, then waits for their threads behind a cancelable progress ring before clearing
 * print parameters. The two status queries are synchronized so their request and reply exchanges
 * on the same instance do not interleave.
 */
package com.ixvodor.wewinprinter_api;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import java.util.Date;

/**
 * Front end for printer operations; connection state lives in the ixvodorPrinterConnectionHelper
 * instance fetched with this context on every call, so this class only holds print state and
 * flags.
 */
class ixvodorPrinterOperateHelper implements ixvodorPrinterConnectionHelper.IPropertyConnectedListener {

    private Context context;
    private boolean isPrinting = false;
    private boolean isChinese = false;
    /**
     * Handler passed to the progress ring when cancelling; all of its pending callbacks and
     * messages are dropped once cancellation finishes.
     */
    private android.os.Handler myHandler;
    /**
     * Optional callback run once when the cancel dialog is dismissed, then reset to null so a
     * later dismissal does not repeat it.
     */
    private Runnable dismissRunnable = null;

    /**
     * 点阵打印线程处理类
     */
    private MyDotArrayThread dotArrayThreadClass;

    /**
     * 该类执行xml数据打印处理
     */
    private MyXmlDataArrayThread xmlDataArrayThreadClass;

    /**
     * 停止打印，有进度界面
     *
     * @param context 当前界面对象
     */
    public void doStopOperatePrinter(Context context) {
        // Flags are raised before any waiting so the worker loops can notice the stop on their
        // own; the loops below only force threads that are still alive.
        setStopDotArrayThread(true);
        setStopPrintThread(true);

        // With no context there is no dialog to show, so parameters are cleared at once without
        // waiting for the worker threads.
        if (context == null) {
            doClearPrinterParam();
            return;
        }

        ixvodorPrinterAsyncProgress.progressRingCanCancel(context, myHandler,
                isChinese() ? "正在取消打印..." : "Canceling Printing...",
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            //取消打印之后等待点阵打印的线程
                            if (dotArrayThreadClass != null) {
                                // Each of the four wait loops has its own 2000 ms budget and
                                // retries interrupt and stop every 100 ms, so in the worst case
                                // cancellation blocks about 8 seconds before clearing.
                                Date startTime = new Date();
                                //等待生成点阵打印的线程结束，最多2秒
                                while (dotArrayThreadClass.getLabelParamThread() != null
                                        && dotArrayThreadClass.getLabelParamThread().isAlive()
                                        && (new Date().getTime() - startTime.getTime() <= 2000)) {
                                    try {
                                        dotArrayThreadClass.getLabelParamThread().interrupt();
                                        dotArrayThreadClass.getLabelParamThread().stop();
                                        Thread.sleep(100);
                                    } catch (Exception e) {
                                        //退出线程可能会无效退出
                                    }
                                }

                                // The timer restarts here so the send thread gets a full 2 seconds
                                // even if the generation thread used up its budget.
                                startTime = new Date();
                                //等待发送点阵打印的线程结束，最多2秒
                                while (dotArrayThreadClass.getDotArrayThread() != null
                                        && dotArrayThreadClass.getDotArrayThread().isAlive()
                                        && (new Date().getTime() - startTime.getTime() <= 2000)) {
                                    try {
                                        dotArrayThreadClass.getDotArrayThread().interrupt();
                                        dotArrayThreadClass.getDotArrayThread().stop();
                                        Thread.sleep(100);
                                    } catch (Exception e) {
                                        //退出线程可能会无效退出
                                    }
                                }
                            }

                            //取消打印之后等待XML数据打印的线程
                            if (xmlDataArrayThreadClass != null) {
                                Date startTime = new Date();
                                //退出生成数据
                                while (xmlDataArrayThreadClass.getLabelParamThread() != null
                                        && xmlDataArrayThreadClass.getLabelParamThread().isAlive()
                                        && (new Date().getTime() - startTime.getTime() <= 2000)) {
                                    try {
                                        xmlDataArrayThreadClass.getLabelParamThread().interrupt();
                                        xmlDataArrayThreadClass.getLabelParamThread().stop();
                                        Thread.sleep(100);
                                    } catch (Exception e) {
                                        //退出线程可能会无效退出
                                    }
                                }

                                startTime = new Date();
                                //退出发送数据
                                while (xmlDataArrayThreadClass.getXmlDataArrayThread() != null
                                        && xmlDataArrayThreadClass.getXmlDataArrayThread().isAlive()
                                        && (new Date().getTime() - startTime.getTime() <= 2000)) {
                                    try {
                                        xmlDataArrayThreadClass.getXmlDataArrayThread().interrupt();
                                        xmlDataArrayThreadClass.getXmlDataArrayThread().stop();
                                        Thread.sleep(100);
                                    } catch (Exception e) {
                                        //退出线程可能会无效退出
                                    }
                                }
                            }
                        } catch (Exception e) {
                            //线程退出中抛出的异常
                        }

                        // Clearing runs after the wait loops whether or not the threads actually
                        // ended, and the broad catch above ensures it is reached even if a getter
                        // throws.
                        doClearPrinterParam();
                        // Passing null removes every pending callback and message on the handler,
                        // not just those posted by this method.
                        myHandler.removeCallbacksAndMessages(null);
                    }
                },
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (dismissRunnable != null) {
                            dismissRunnable.run();
                            setDismissRunnable(null);
                        }
                    }
                }, null, true);
    }

    /**
     * 暂停打印
     */
    public void doPauseOperatePrinter() {
        // Only pause flags are set; threads are not interrupted, so pausing depends on the workers
        // checking these flags.
        setPauseDotArrayThread(true);
        setPausePrintThread(true);
    }


    /**
     * 操作打印机
     *
     * @param operateType 操作类型，类型描述参考枚举：OperatePrinterType
     * @param operateInt  操作参数
     * @return 返回执行命令反馈值
     */
    public byte[] doOperatePrinter(ixvodorPrinterOperateAPI.OperatePrinterType operateType, int operateInt) {
        // Stays null if operateType matches none of the branches below, in which case null is
        // passed to sendMessage.
        byte[] reSendByte = null;
        if (operateType == ixvodorPrinterOperateAPI.OperatePrinterType.operateIntoPaper
                || operateType == ixvodorPrinterOperateAPI.OperatePrinterType.operateBackPaper) {
            reSendByte = operatePaper(operateInt, operateType);
        }
        if (operateType == ixvodorPrinterOperateAPI.OperatePrinterType.operateDarkness) {
            reSendByte = operateDarkness(operateInt);
        }
        if (operateType == ixvodorPrinterOperateAPI.OperatePrinterType.operateShakeHand) {
            reSendByte = operateShakeHand();
        }
        if (operateType == ixvodorPrinterOperateAPI.OperatePrinterType.operateCheck) {
            reSendByte = operateCheck();
        }
        if (operateType == ixvodorPrinterOperateAPI.OperatePrinterType.operatePrinterName) {
            reSendByte = operatePrinterName();
        }
        if (operateType == ixvodorPrinterOperateAPI.OperatePrinterType.operatePrinterCharge) {
            reSendByte = operatePrinterCharge();
        }
        // Sending a model ID returns null even on success; when operateInt is zero or negative,
        // nothing is sent at all.
        if (operateType == ixvodorPrinterOperateAPI.OperatePrinterType.operateSendModelId) {
            if (operateInt > 0) {
                reSendByte = operateSendModelID(operateInt);
                sendMessagePro(reSendByte);
            }
            return null;
        }
        // Tear, manual-cut and auto-cut share one builder, which is given the type to choose its
        // bytes; the reply is not returned to the caller.
        if (operateType == ixvodorPrinterOperateAPI.OperatePrinterType.operateTearPaper
                || operateType == ixvodorPrinterOperateAPI.OperatePrinterType.operateManualCuttingPaper
                || operateType == ixvodorPrinterOperateAPI.OperatePrinterType.operateAutoCuttingPaper) {
            reSendByte = operateCuttingPaper(operateType);
            sendMessagePro(reSendByte);
            return null;
        }
        // Only paper feed/back, darkness, handshake, check, name and charge requests reach here
        // and return the printer's reply.
        return sendMessage(reSendByte);
    }

    /**
     * 发送B5命令，检测打印机为200点或者300点
     *
     * @return 返回200点或者300点值，无应答时返回null
     */
    public synchronized ixvodorPrinterOperateAPI.CheckPrinterType doCheckP70PrinterType() {
        byte[] sendB5Byte = new byte[9];
        sendB5Byte[0] = (byte) 0x06;
        sendB5Byte[1] = (byte) 0x0a;
        sendB5Byte[2] = (byte) 0x16;
        sendB5Byte[3] = (byte) 0x0f;
        sendB5Byte[4] = (byte) 0;
        sendB5Byte[5] = (byte) 0;
        sendB5Byte[6] = (byte) 0;
        sendB5Byte[7] = (byte) 0;
        sendB5Byte[8] = (byte) 0xb5;
        // Up to 16 reply bytes are requested because the resolution flag is read from index 15.
        byte[] rebyte = sendMessage(sendB5Byte, 16);
        if (rebyte != null) {
            // Any non-null reply defaults to 200 dots; 300 is chosen only when the reply has at
            // least 16 bytes, index 8 echoes 0xb5 and index 15 is 0x02. For example, a 16-byte
            // reply with index 15 equal to 0x01 yields check_200point.
            if (rebyte.length >= 16) {
                if (rebyte[8] == (byte) 0xb5) {
                    byte tempByte = rebyte[15];
                    if (tempByte == (byte) 0x02) {
                        return ixvodorPrinterOperateAPI.CheckPrinterType.check_300point;
                    }
                }
            }
            return ixvodorPrinterOperateAPI.CheckPrinterType.check_200point;
        }
        return null;
    }

    /**
     * 打印机内存使用检测
     *
     * @return 返回打印机内存状态，无应答时返回null
     */
    public synchronized ixvodorPrinterOperateAPI.CheckPrinterStoreType doCheckPrinterType() {
        // Default result when the reply is shorter than 6 bytes or byte 4 holds a value not
        // handled below.
        ixvodorPrinterOperateAPI.CheckPrinterStoreType tempType = ixvodorPrinterOperateAPI.CheckPrinterStoreType.check_StorePointArea_Empty;
        byte[] sendByte = new byte[4];
        sendByte[0] = (byte) 0x66;
        sendByte[1] = (byte) 0x04;
        sendByte[2] = (byte) 0xAE;
        // The last byte is a checksum computed over the array, so it must be set after the other
        // bytes.
        sendByte[3] = getCheckNum(sendByte);
        byte[] rebyte = sendMessage(sendByte);
        if (rebyte != null) {
            if (rebyte.length >= 6) {
                // Byte 4 selects the store type, and only when it is 1 is byte 3 consulted: for
                // example, bytes [3]=5 and [4]=1 give check_StorePointArea_Full, while [3]=0 and
                // [4]=1 give Empty.
                if (rebyte[4] == 1) {
                    if (rebyte[3] == 0) {
                        tempType = ixvodorPrinterOperateAPI.CheckPrinterStoreType.check_StorePointArea_Empty;
                    } else {
                        tempType = ixvodorPrinterOperateAPI.CheckPrinterStoreType.check_StorePointArea_Full;
                    }
                }
                if (rebyte[4] == 4) {
                    tempType = ixvodorPrinterOperateAPI.CheckPrinterStoreType.check_Store200FontArea;
                }
                if (rebyte[4] == 2) {
                    tempType = ixvodorPrinterOperateAPI.CheckPrinterStoreType.check_Store300Point;
                }
                if (rebyte[4] == 3) {
                    tempType = ixvodorPrinterOperateAPI.CheckPrinterStoreType.check_Store300FontArea;
                }
            }
            if (tempType == null) {
                if (rebyte.length >= 4 && rebyte[3] == 0) {
                    tempType = ixvodorPrinterOperateAPI.CheckPrinterStoreType.check_StorePointArea_Empty;
                } else {
                    tempType = ixvodorPrinterOperateAPI.CheckPrinterStoreType.check_StorePointArea_Full;
                }
            }
            return tempType;
        }
        // Null means there was no reply, which is distinct from any store state.
        return null;
    }

    /**
     * @return 返回当前是否连接打印机
     */
    public boolean isConnected() {
        return ixvodorPrinterConnectionHelper.getInstance(context).isConnected();
    }

    /**
     * @return 返回当前是否正在连接打印机
     */
    public boolean isConnecting() {
        return ixvodorPrinterConnectionHelper.getInstance(context).isConnecting();
    }

    /**
     * @return 返回当前串口是否正在工作中
     */
    public boolean isSerialWorking() {
        return ixvodorPrinterConnectionHelper.getInstance(context).isWorking();
    }

    /**
     * @return 返回当前连接的打印机名称
     */
    public String getPrinterName() {
        return ixvodorPrinterConnectionHelper.getInstance(context).getPrinterName();
    }

    /**
     * 是否用RFID打印机
     *
     * @return 是否为RFID打印机
     */
    public boolean isRFIDPrinter() {
        // Reset to false by every connect method below before a new connection is opened.
        return isRFIDPrinter;
    }

    private void setRFIDPrinter(boolean isRFIDPrinter) {
        this.isRFIDPrinter = isRFIDPrinter;
    }

    private boolean isRFIDPrinter = false;

    /**
     * 按连接类型连接设备
     *
     * @param operatePrinterType 连接类型
     * @param deviceObject       连接的设备对象
     * @return 是否连接成功
     */
    public boolean doOpenConnection(ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType operatePrinterType, Object deviceObject) {
        setRFIDPrinter(false);

        // Any printer type other than bluetooth, wifi and wifi_direct falls back to the serial
        // port.
        ixvodorPrinterConnectionHelper.ixvodorPrinterOperateType operateType = ixvodorPrinterConnectionHelper.ixvodorPrinterOperateType.serialport;
        switch (operatePrinterType) {
            case bluetooth:
                operateType = ixvodorPrinterConnectionHelper.ixvodorPrinterOperateType.bluetooth;
                break;
            case wifi:
                operateType = ixvodorPrinterConnectionHelper.ixvodorPrinterOperateType.wifi;
                break;
            case wifi_direct:
                operateType = ixvodorPrinterConnectionHelper.ixvodorPrinterOperateType.wifi_direct;
                break;
            default:
                break;
        }
        // The result is whatever openSocket reports; this method keeps no connection state of its
        // own.
        return ixvodorPrinterConnectionHelper.getInstance(context).openSocket(operateType, deviceObject);
    }

    /**
     * 通过蓝牙mac地址连接打印机
     *
     * @param macAddress 蓝牙mac地址
     * @return 是否连接成功
     */
    public boolean doOpenConnectionByBluetooth(String macAddress) {
        setRFIDPrinter(false);
        // Connects by MAC address directly, without going through the type mapping in
        // doOpenConnection.
        return ixvodorPrinterConnectionHelper.getInstance(context).openBluetoothSocket(macAddress);
    }


    /**
     * 继续wifi direct连接
     */
    public void doContinueOpenWifiDirectSocket() {
        setRFIDPrinter(false);
        // Resumes a Wi-Fi Direct connection that the helper has already started; the RFID flag is
        // cleared as for a fresh connect.
        ixvodorPrinterConnectionHelper.getInstance(context).continueOpenWifiDirectSocket();
    }

    /**
     * 断开连接方法
     */
    public void doCloseConnection() {
        System.out.println("执行断开连接操作！");
        // A connection still being set up is stopped instead of closed, so no socket is closed in
        // this branch.
        if (isConnecting()) {
            doStopConnection();
        } else {
            // While printing, only a flag is set and the socket is left open, so an active print
            // job is not cut off here.
            if (isPrinting()) {
                setCloseConnectionByPrintOver(true);
            } else {
                ixvodorPrinterConnectionHelper.getInstance(context).closeSocket();
            }
        }
    }

    /**
     * 停止连接打印机
     */
    public void doStopConnection() {
        System.out.println("停止连接打印机！");
        // Only sets the helper's stop flag; the connect attempt must see the flag to actually end.
        ixvodorPrinterConnectionHelper.getInstance(context).setStopConnection(true);
    }

    /**
     * 打开蓝牙
     */
    public void doOpenBluetooth() {
        System.out.println("启动蓝牙设备！");
        // Bluetooth and Wi-Fi switching are delegated entirely to the shared helper, so these
        // calls affect every user of that instance.
        ixvodorPrinterConnectionHelper.getInstance(context).openBluetooth();
    }

    /**
     * 关闭蓝牙
     */
    public void doCloseBluetooth() {
        System.out.println("关闭蓝牙设备！");
        ixvodorPrinterConnectionHelper.getInstance(context).closeBluetooth();
    }

    /**
     * 打开Wifi
     */
    public void doOpenWifi() {
        System.out.println("启动WIFI设备！");
        ixvodorPrinterConnectionHelper.getInstance(context).openWifi();
    }

    /**
     * 关闭Wifi
     */
    public void doCloseWifi() {
        System.out.println("关闭WIFI设备！");
        ixvodorPrinterConnectionHelper.getInstance(context).closeWifi();
    }
}
