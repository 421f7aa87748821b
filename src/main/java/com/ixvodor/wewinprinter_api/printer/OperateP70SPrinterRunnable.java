/*
 * Runs one print job for this printer model on a worker thread. It waits for a connection, a free
 * serial port and enough labels queued by the dot-array thread. Then, for each label index, it
 * sends a status probe (A1), an attribute frame (AD) and the label's dot blocks (AB), each a
 * length-prefixed frame closed by a checksum from operateHelper. Replies are told apart by byte 2,
 * and status replies are decoded by parsingResponseA1ByteArray, which also sets the helper's
 * auto-pause flag that the send loops read. The class shares state with the dot-array thread
 * through the lists and wait counter of getDotArrayThreadClass(): after a label is fully sent, it
 * removes the head of each list and decrements the counter. Results go out through
 * callbackPrinterOperateInterface: 777 on cancellation, 999 after each label, 0 at the end, and
 * error codes otherwise.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;

import java.util.ArrayList;
import java.util.Random;

/**
 * All state lives in operateHelper, so one instance can only run a single job through run().
 */
class OperateP70SPrinterRunnable implements Runnable {
    /**
     * Used both as the probe's instruction byte and to recognise a status reply at byte 2,
     * including when that reply arrives in answer to an AD or AB frame.
     */
    final byte PRINTER_CHECK_INS = (byte) 0xA1;    //操作检查信息
    final byte PRINTER_DATA_INS = (byte) 0xAB;     //下发数据
    final byte PRINTER_ATTR_INS = (byte) 0xAD;     //打印属性处理

    /**
     * Supplies the transport (sendMessage), the job settings, the checksum, the shared flags and
     * the result callback used throughout run().
     */
    private ixvodorPrinterOperateHelper operateHelper;

    public OperateP70SPrinterRunnable(ixvodorPrinterOperateHelper nOperateHelper) {
        operateHelper = nOperateHelper;
    }
    /**
     * 判断对应指令返回帧
     * rebyte：指令返回帧
     * return:
     * true：为对应指令;false：不为对应指令
     */
    private boolean IsCheckIns(byte[] rebyte) {
        // Reads index 2 without a length check, so callers must first make sure the reply has more
        // than two bytes (both callers check length > 4).
        boolean IsCheckIns = false;
        if (rebyte[2] == PRINTER_CHECK_INS)
            IsCheckIns = true;
        return IsCheckIns;
    }

    /**
     * 构建检测指令帧
     * return:
     * 返回值：指令帧
     */
    private byte[] createRequestA1Command() {
        // The frame is 8 bytes: 2 length bytes, 2 header bytes, 2 more length bytes and 2 trailing
        // bytes, the last one replaced by the checksum.
        byte[] sendA1Byte = new byte[8];
        sendA1Byte[0] = 0x06;//线程请求发送A1指令报文长度固定为6个长度，此为0x06，低位
        sendA1Byte[1] = 0x00;//高位
        sendA1Byte[2] = (byte) 0x66;//0xffAA后两个字节
        sendA1Byte[3] = 0x00 | PRINTER_CHECK_INS;//构造表示A1指令
        sendA1Byte[4] = (byte) 0x06;//数据区长度，此位0x06为低位
        sendA1Byte[5] = (byte) 0x00;//数据区长度，此位0x00为高位
        sendA1Byte[6] = 0x00;//数据区高位预留
        sendA1Byte[7] = 0x00;//数据区低位预留
        // The checksum is computed while byte 7 still holds 0x00 and is then written into that
        // same byte, so the helper sees the frame with its checksum slot empty.
        sendA1Byte[7] = operateHelper.getP70SCheckNum(sendA1Byte);
        return sendA1Byte;
    }

    /**
     * 解析A1指令返回帧
     * rebyte：指令返回帧
     * return:
     * 返回值：为错误码;0：为没有错误
     */
    private int parsingResponseA1ByteArray(byte[] rebyte) {
        // Cleared on every parse so the auto-pause flag only reflects the status byte of the reply
        // being parsed now.
        operateHelper.setPrinterAutoPause(false);
        int reError = 0;
        // Byte 3 holds fault flags where a 1 bit means OK and a 0 bit means the condition is
        // present; the first character of the binary string is treated as bit 7.
        byte tempByte = rebyte[3];
        String binString = ixvodorPrinterByteHelper.Bytes2Bin(tempByte);
        // A byte with no 0 bits (0xFF) skips the scan and leaves the code at 0.
        if (binString.indexOf("0") >= 0) {
            for (int i = 0; i < binString.length(); i++) {
                String singleBin = binString.substring(i, i + 1);
                if (!singleBin.equals("1")) {
                    // Scanning runs from bit 7 down, and every case here sets a nonzero code, so
                    // only the highest cleared bit counts. Example: 0xFB is 11111011, the 0 is at
                    // i = 5, 7 - 5 = 2, so the result is 8 and auto-pause is set.
                    switch (7 - i) {
                        case 0:
                            reError = 6;//打印机处于超限温待机状态
                            operateHelper.setPrinterAutoPause(true);
                            break;
                        case 1:
                            reError = 10;//打印机停止状态
                            operateHelper.setPrinterAutoPause(true);
                            break;
                        case 2:
                            reError = 8;//打印机处于手动暂停待机状态
                            operateHelper.setPrinterAutoPause(true);
                            break;
                        case 3:
                            reError = 22;//打印机故障
                            operateHelper.setPrinterAutoPause(true);
                            break;
                        case 4:
                            reError = 32;//打印机没有废料电机接口
                            operateHelper.setPrinterAutoPause(true);
                            break;
                        case 5:
                            reError = 25;//打印机检测到断纸
                            operateHelper.setPrinterAutoPause(true);
                            break;
                        case 6:
                            reError = 33;//打印机没有刀具接口
                            operateHelper.setPrinterAutoPause(true);
                            break;
                        case 7:
                            reError = 24;//打印机检测到卡纸
                            operateHelper.setPrinterAutoPause(true);
                            break;
                    }
                    // Stops at the first recognised cleared bit so lower bits cannot overwrite its
                    // code.
                    if (reError != 0) {
                        break;
                    }
                }
            }
        }

        // Byte 4 is scanned the same way, but its codes never set auto-pause. A cleared bit among
        // bits 5 to 0 replaces any code already taken from byte 3.
        binString = ixvodorPrinterByteHelper.Bytes2Bin(rebyte[4]);
        if (binString.indexOf("0") >= 0) {
            // Bits 7 and 6 of byte 4 have no case. A cleared bit there only ends the loop when a
            // code from byte 3 is already set; otherwise scanning continues to lower bits.
            for (int i = 0; i < 8; i++) {
                String singleBin = binString.substring(i, i + 1);
                if (!singleBin.equals("1")) {
                    // Example: byte 4 = 0xDF (11011111) gives i = 2, 7 - 2 = 5, so the code is 31,
                    // which the send loops treat as a request to resend.
                    switch (7 - i) {
                        case 0:
                            reError = 29;//打印机打印头连接异常
                            break;
                        case 1:
                            reError = 26;//打印机碳带未被识别
                            break;
                        case 2:
                            reError = 27;//打印机准备打印
                            break;
                        case 3:
                            reError = 28;//打印机在打印
                            break;
                        case 4:
                            reError = 30;//连续10秒收不到打印机回复的异常
                            break;
                        case 5:
                            reError = 31;//打印机检测到CRC错误
                            break;
                    }
                    if (reError != 0) {
                        break;
                    }
                }
            }
        }
        // Returns 0 only when neither byte yields a code. Callers still read isPrinterAutoPause()
        // afterwards to tell pausing faults from fatal ones.
        return reError;
    }

    @Override
    public void run() {
        // Any exception thrown in the job ends up in the catch below and is reported as
        // OperateError, so no exception leaves run().
        try {
            //检测等待连接(最多1秒)
            int checkNums = 0;
            // Polls every 100 ms for at most 10 rounds, so about one second, before reporting
            // Check_Connect_Error. A stop request is honoured on each round.
            while (!operateHelper.isConnected()) {
                if (operateHelper.isStopPrintThread() == true) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                if (checkNums >= 10) {
                    System.out.println("打印机连接异常！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Check_Connect_Error);//打印机未连接
                    return;
                }
                checkNums += 1;
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Waits without a time limit while the helper is still checking the connection; only a
            // stop request ends this wait early.
            while (operateHelper.isCheckingConnection()) {
                if (operateHelper.isStopPrintThread() == true) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Gives up at once if the serial port is already in use, without waiting for it to be
            // released.
            if (operateHelper.isSerialWorking()) {
                System.out.println("打印机串口被占用！");
                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_SerialPort_Busy_Error);//串口被占用
                return;
            }

            //2-1、等待线程将点阵图转换完成
            int printWaitCount = 0;
            // Printing starts once 5 labels are ready, not when all are. getPrintWaitCount() is
            // re-read on every pass and assigned to printWaitCount for the early-exit test below.
            while ((printWaitCount = operateHelper.getDotArrayThreadClass().getPrintWaitCount()) < 5) {//不需要等所有点阵产生完成，只要5张打印就可以通知去发送打印机
                if (operateHelper.isStopPrintThread() == true) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                ixvodorPrinterAsyncProgress.showRemark = "";
                ixvodorPrinterAsyncProgress.showIntro = "";
                // When fewer than 5 labels remain, one ready label is enough. Example: 3 labels
                // and currPrintNum 0 gives 3 - 0 < 5, so the wait ends as soon as printWaitCount
                // reaches 1.
                if ((operateHelper.getPrintListCount() - operateHelper.getCurrPrintNum()) < 5) {//剩余打印数不足5张时改为将剩余的打印数全部生成点阵图一起发送打印
                    if (printWaitCount > 0)
                        break;
                }
                try {
                    Thread.sleep(5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            byte[] rebyte = null;

            // Shows the pause or resume button state unless the caller hid the buttons.
            if (!operateHelper.isHiddenPrintButton()){
                ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());
            }

            //2-2、等待打印机组点阵图及数据包
            for (int x = 0; x < operateHelper.getPrintListCount(); x++) {//遍历打印数量
                // Sets the 1-based number of the current label. It is set again on the same number
                // when a paused label is retried through x -= 1 below.
                operateHelper.setCurrPrintNum(x + 1);   //当前打印序号

                // The callback sends its own A1 probe and returns the parsed auto-pause flag. On a
                // missing, short or foreign reply it reports -1 and returns true. How the helper
                // uses the returned value is decided inside pausedPrintThread.
                operateHelper.pausedPrintThread(new ixvodorPrinterOperateHelper.IPausedPrintThreadListener() {
                    @Override
                    public boolean onPausedStateChangeEvent() {
                        byte[] sendA1Byte = createRequestA1Command();
                        byte[] rebyte = operateHelper.sendMessage(sendA1Byte);
                        // 15 bytes is the shortest reply accepted as a full status frame, here and
                        // in the A1 loop below.
                        if (rebyte == null || rebyte.length < 15 || rebyte[2] != PRINTER_CHECK_INS) {//如果返回null或检查帧长度小于15，判定异常出现退出
                            operateHelper.callbackPrinterOperateInterface(-1);//异常退出
                            return true;
                        }
                        //报文解析，判定是否需要暂停
                        parsingResponseA1ByteArray(rebyte);
                        return operateHelper.isPrinterAutoPause();
                    }
                });

                // Checked after the pause handling so that a stop requested while paused ends the
                // job before anything else is sent.
                if (operateHelper.isStopPrintThread() == true) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }

                // On the last label the buttons are hidden, unless a manual pause is active.
                if (operateHelper.getCurrPrintNum() == operateHelper.getPrintListCount() && (!operateHelper.isPausePrintThread())) {
                    //末张打印中，隐藏暂停、打印按钮
                    ixvodorPrinterAsyncProgress.hiddenProgressButton();
                }

                //3、发送检测指令A1，判定打印机状态
                boolean isPaused = false;
                // isPaused is declared per label and stays true while the printer reports a
                // pausing fault. The AD and AB stages below reuse it to decide whether this label
                // must be retried.
                boolean reSendA1 = true;
                while (reSendA1) {
                    if (operateHelper.isStopPrintThread() == true) {
                        System.out.println("程序请求取消打印操作！");
                        operateHelper.callbackPrinterOperateInterface(777);
                        return;
                    }
                    // Every pass starts without a resend; the branches below set reSendA1 again
                    // for CRC errors, malformed replies and pauses.
                    reSendA1 = false;
                    byte[] sendA1Byte = createRequestA1Command();
                    rebyte = operateHelper.sendMessage(sendA1Byte);
                    if (rebyte == null) {//如果返回null判定异常出现退出
                        operateHelper.callbackPrinterOperateInterface(-1);//打印机信号连接异常
                        return;
                    }
                    // A reply that is too short or is not a status frame is not treated as fatal;
                    // it is dropped and the probe is resent after 50 ms.
                    if (rebyte.length >= 15 && rebyte[2] == PRINTER_CHECK_INS) { //判断返回帧
                        int reError = parsingResponseA1ByteArray(rebyte);
                        if (reError != 0) {//工作异常
                            // Code 31 resends the probe right away; continue skips the 50 ms sleep
                            // further down.
                            if (reError == 31) {//打印机检测到CRC错误
                                reSendA1 = true;
                                continue;
                            } else if (!operateHelper.isPrinterAutoPause()) {
                                // Code 30 is reported as the cancellation code 777 instead of its
                                // own value.
                                if (reError == 30) {
                                    System.out.println("打印机请求取消打印操作！");
                                    operateHelper.callbackPrinterOperateInterface(777);
                                    return;
                                }
                                operateHelper.callbackPrinterOperateInterface(reError);//对应关系的错误代码
                                return;
                            } else {
                                // Pausing faults keep the loop polling every 50 ms. While no
                                // manual pause is active, the code is reported again on each poll.
                                isPaused = true;
                                // Code 32 is reported as the generic Printer_Pause; every other
                                // pausing code is passed on as it is.
                                if (!operateHelper.isPausePrintThread()) {//非手动操作暂停时，提示暂停
                                    if (reError == 32) {//打印机没有废料电机接口
                                        System.out.println("打印机请求暂停打印操作！");
                                        operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Pause);//提示暂停打印
                                    } else {
                                        operateHelper.callbackPrinterOperateInterface(reError);//对应关系的错误代码
                                    }
                                }
                            }
                        } else {
                            // Printer_Restore is sent only when a pause was seen during this same
                            // loop, so a clean first probe sends nothing.
                            if (isPaused) {//打印机由暂停状态恢复正常
                                System.out.println("打印机请求恢复打印操作！");
                                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Restore);//恢复打印
                            }
                            isPaused = false;
                        }
                    } else {//返回帧有误，需重发
                        rebyte = null;
                        reSendA1 = true;
                    }

                    // Keeps probing while paused, so the loop exits only on a clean status or a
                    // fatal return.
                    if (isPaused) {
                        reSendA1 = true;
                    }
                    // Only resends that still need one sleep here, so a clean status moves on
                    // without delay.
                    if (reSendA1) {
                        //等待后重新判定
                        try {
                            Thread.sleep(50);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                System.out.println("======打印第" + (x + 1) + "张，开始======");
                //4、发送点阵图及数据
                while ((operateHelper.getDotArrayThreadClass().getPrintWaitCount() == 0) || (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0)) {
                    if (operateHelper.isStopPrintThread() == true) {
                        System.out.println("程序请求取消打印操作！");
                        operateHelper.callbackPrinterOperateInterface(777);
                        return;
                    }
                    // If the generator thread has stopped while the queue is empty, waiting can
                    // never succeed, so the job ends with -1.
                    if (!operateHelper.getDotArrayThreadClass().isDotArrayThreadRunning()) {
                        System.out.println("点阵生成线程已终止，异常退出！");
                        operateHelper.callbackPrinterOperateInterface(-1);//对应关系的错误代码
                        return;
                    }
                    ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                    ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                    ixvodorPrinterAsyncProgress.showRemark = "";
                    ixvodorPrinterAsyncProgress.showIntro = "";
                    try {
                        Thread.sleep(5);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // For an RFID printer a label with only RFID data still counts as content;
                // otherwise dot data is required.
                boolean hasPrintContent = true;
                if (operateHelper.isRFIDPrinter()) {
                    if ((operateHelper.getDotArrayThreadClass().getRfidStringList().size() == 0) && (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0)) {
                        hasPrintContent = false;
                    }
                } else {
                    if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                        hasPrintContent = false;
                    }
                }

                if (!hasPrintContent) {
                    System.out.println("无打印内容！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.No_Printing_Content);
                    return;
                }

                // 28 bytes is the AD frame without RFID data: 2 length, 2 header, 2 length, 1
                // darkness, 1 gap flag, 2 gap, 2 label length, 2 copies, 2 list count, 2 current
                // number, 2 cut, 3 + 3 reserved, 1 RFID length, 1 checksum.
                int sendADByteLength = 28;//当含有RFID内容时，需要重改帧长度
                byte[] sendRFIDByte = null;
                byte[] sendADByte;
                String rfidString = "";
                // RFID text, storage location and byte type are parallel lists whose index 0
                // belongs to the label at the head of the dot queue.
                if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0) {
                    rfidString = operateHelper.getDotArrayThreadClass().getRfidStringList().get(0);
                }

                // An empty RFID string means no RFID part. Location defaults to epc and byte type
                // to single_byte when their lists are empty.
                if (!rfidString.isEmpty()) {
                    ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation = ixvodorPrinterOperateAPI.RFIDStorageLocation.epc;
                    if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0) {
                        rfidStorageLocation = operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().get(0);
                    }
                    ixvodorPrinterOperateAPI.RFIDStorageByteType rfidStorageByteType = ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte;
                    if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0) {
                        rfidStorageByteType = operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().get(0);
                    }

                    // Double-byte content is taken as hex digits, so anything outside 0-9, A-F or
                    // a-f ends the job with Print_Rfid_Error.
                    if (rfidStorageByteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte) {
                        String rfidRegex = "^[A-Fa-f0-9]+$";
                        if (!rfidString.matches(rfidRegex)) {
                            System.out.println("RFID内容（" + rfidString + "），不符合双字节类型存储规则！");
                            operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Print_Rfid_Error);//RFID存放规则错误
                            return;
                        }
                        // An odd digit count is padded with one "0" so each pair of digits forms a
                        // byte: "ABC" becomes "ABC0".
                        if (rfidString.length() % 2 > 0) {
                            rfidString += "0";
                        }
                    }

                    byte[] tempRfidString2Byte = null;

                    switch (rfidStorageByteType) {
                        case double_byte:
                            // After the digit padding, an odd byte count is padded with "00" to
                            // make whole 2-byte words. Example: "ABCDEF" is 3 bytes, becomes
                            // "ABCDEF00" and then 4 bytes.
                            int rfidStringByteLength = rfidString.length() / 2;
                            if (rfidStringByteLength % 2 > 0) {//字节数为奇数时补齐为双字节
                                rfidStringByteLength += 1;
                                rfidString += "00";
                            }
                            tempRfidString2Byte = new byte[rfidStringByteLength];
                            // Each pair of hex characters is combined into one byte at index i /
                            // 2, so 8 characters fill 4 bytes.
                            for (int i = 0; i < rfidString.length(); i += 2) {
                                char tempChar1 = rfidString.charAt(i);
                                char tempChar2 = rfidString.charAt(i + 1);
                                tempRfidString2Byte[i / 2] = ixvodorPrinterByteHelper.HexStringUnite2Bytes(tempChar1, tempChar2);
                            }
                            break;
                        default:
                            // Single-byte content is passed through toHexString. "00" is appended
                            // when the source text has an odd number of characters.
                            String tempRfidString = ixvodorPrinterByteHelper.toHexString(rfidString);//按单字节要求处理
                            if (rfidString.length() % 2 > 0) {
                                tempRfidString += "00";
                            }
                            // Caps the hex string at 256 characters before it is turned into
                            // bytes.
                            if (tempRfidString.length() > 256) {//待写入RFID内容超过256个字符时截断
                                tempRfidString = tempRfidString.substring(0, 256);
                            }
                            tempRfidString2Byte = ixvodorPrinterByteHelper.HexString2Bytes(tempRfidString);
                            break;
                    }

                    if (tempRfidString2Byte != null) {
                        // Only the first byte of the helper's result is used as the data length
                        // below, so the RFID length is carried in a single byte.
                        byte[] tempRfidStringLength2Byte = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(tempRfidString2Byte.length));
                        sendRFIDByte = new byte[tempRfidString2Byte.length + 2];
                        byte storageLocation = 0;
                        // Location codes are reserved 0, epc 1 (also the default branch), tid 2
                        // and user 3.
                        switch (rfidStorageLocation) {
                            case tid:
                                storageLocation = 2;
                                break;
                            case user:
                                storageLocation = 3;
                                break;
                            case reserved:
                                storageLocation = 0;
                                break;
                            default:
                                storageLocation = 1;
                                break;
                        }

                        // The RFID block is location byte, data length byte, then the data bytes,
                        // so it is 2 bytes longer than the data.
                        sendRFIDByte[0] = storageLocation;//存储区
                        sendRFIDByte[1] = tempRfidStringLength2Byte[0];

                        for (int ii = 0; ii < tempRfidString2Byte.length; ii++) {
                            sendRFIDByte[ii + 2] = tempRfidString2Byte[ii];
                        }

                        // Grows the AD frame by the whole RFID block. Example: 4 data bytes make a
                        // 6-byte block and a 34-byte frame.
                        sendADByteLength += sendRFIDByte.length;
                    }
                }

                // tempByteNum is the write cursor. Every field below advances it, and the checksum
                // must land in the last slot.
                sendADByte = new byte[sendADByteLength];
                int tempByteNum = 0;
                // The length field excludes the two leading length bytes: 28 bytes give 26, the
                // same as the A1 frame's 8 bytes giving 6.
                sendADByteLength -= 2;
                byte[] tempADByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendADByteLength));
                // The field is written low byte first. Above 255, the two helper bytes are swapped
                // into that order; at or below 255, the single first byte is used with a zero high
                // byte. The same pattern is repeated for each 2-byte field below.
                if (sendADByteLength > 255) {
                    sendADByte[tempByteNum++] = tempADByteLengthArray[1];//低位(高位前)
                    sendADByte[tempByteNum++] = tempADByteLengthArray[0];//高位(低位后)
                } else {
                    sendADByte[tempByteNum++] = tempADByteLengthArray[0];//低位
                    sendADByte[tempByteNum++] = 0;//高位
                }
                sendADByte[tempByteNum++] = (byte)0x66;//0xffAA后两个字节
                sendADByte[tempByteNum++] = PRINTER_ATTR_INS | 0x00;//构造表示AD指令
                if (sendADByteLength > 255) {
                    sendADByte[tempByteNum++] = tempADByteLengthArray[1];//低位(高位前)
                    sendADByte[tempByteNum++] = tempADByteLengthArray[0];//高位(低位后)
                } else {
                    sendADByte[tempByteNum++] = tempADByteLengthArray[0];//低位
                    sendADByte[tempByteNum++] = 0;//高位
                }

                // Only the low 8 bits of the darkness are sent, so 300 would go out as 44.
                sendADByte[tempByteNum++] = (byte) (operateHelper.getDarkness() & 0xFF);//浓度

                // A negative gap from the helper means unset: flag 0 is sent with the default 16.
                // A value of 0 or more is sent with flag 1.
                int ddfGap = 16;  //默认间隙
                int ddfTag = 160; //默认标签长度
                if (operateHelper.getDdfGap() >= 0) {
                    sendADByte[tempByteNum++] = 0x01;//表示已设置了间隙长度
                    ddfGap = operateHelper.getDdfGap();
                } else {
                    sendADByte[tempByteNum++] = 0x00;//表示未设置间隙长度
                }
                byte[] tempDDFGapHeightByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(ddfGap));//间隙长度
                if (ddfGap > 255) {
                    sendADByte[tempByteNum++] = tempDDFGapHeightByteArray[1];//低位(高位前)
                    sendADByte[tempByteNum++] = tempDDFGapHeightByteArray[0];//高位(低位后)
                } else {
                    sendADByte[tempByteNum++] = tempDDFGapHeightByteArray[0];//低位
                    sendADByte[tempByteNum++] = 0;//高位
                }

                float verticalScale = CreateP70SDotArray.verticalScale;
                // For directions 0 and 2 the label length is the rectangle's index 1, otherwise
                // its index 0. Either is scaled by CreateP70SDotArray.verticalScale and passed
                // through MathFloat.
                if ((operateHelper.getPrintDirect() == 0) || (operateHelper.getPrintDirect() == 2))//正向/反向打印
                {
                    // The rectangle list is indexed by the loop counter x, so it must hold one
                    // entry per label index, not just for queued labels.
                    ddfTag = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(x)[1]*verticalScale);//标签纵向长度
                } else {
                    ddfTag = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(x)[0]*verticalScale);//标签横向宽度
                }
                byte[] tempModelHeightByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(ddfTag));//打印机标签长度
                if (ddfTag > 255) {
                    sendADByte[tempByteNum++] = tempModelHeightByteArray[1];//低位(高位前)
                    sendADByte[tempByteNum++] = tempModelHeightByteArray[0];//高位(低位后)
                } else {
                    sendADByte[tempByteNum++] = tempModelHeightByteArray[0];//低位
                    sendADByte[tempByteNum++] = 0;//高位
                }

                // The copy count, the label count of the list and the current number follow as
                // three 2-byte fields in that order.
                byte[] printCountTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getPrintCounts()));//打印机打印份数
                if (operateHelper.getPrintCounts() > 255) {
                    sendADByte[tempByteNum++] = printCountTemp[1];//低位(高位前)
                    sendADByte[tempByteNum++] = printCountTemp[0];//高位(低位后)
                } else {
                    sendADByte[tempByteNum++] = printCountTemp[0];//低位
                    sendADByte[tempByteNum++] = 0;//高位
                }
                byte[] seqNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getPrintListCount()));//每份数量
                if (operateHelper.getPrintListCount() > 255) {
                    sendADByte[tempByteNum++] = seqNumTemp[1];//低位(高位前)
                    sendADByte[tempByteNum++] = seqNumTemp[0];//高位(低位后)
                } else {
                    sendADByte[tempByteNum++] = seqNumTemp[0];//低位
                    sendADByte[tempByteNum++] = 0;//高位
                }
                byte[] CurNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getCurrPrintNum()));//打印机当前序号
                if (operateHelper.getCurrPrintNum() > 255) {
                    sendADByte[tempByteNum++] = CurNumTemp[1];//低位(高位前)
                    sendADByte[tempByteNum++] = CurNumTemp[0];//高位(低位后)
                } else {
                    sendADByte[tempByteNum++] = CurNumTemp[0];//低位
                    sendADByte[tempByteNum++] = 0;//高位
                }

                // Cut type 3 is sent only on the last label and replaced by 1 before it. Example:
                // 4 labels with type 3 send 1, 1, 1, 3.
                int labelCutTupe = operateHelper.getLabelCutType();
                if ((labelCutTupe == 3) && (operateHelper.getPrintListCount() != operateHelper.getCurrPrintNum())) {
                    labelCutTupe = 1;//非末张时改为1
                }
                // The cut type takes one byte followed by a zero byte.
                sendADByte[tempByteNum++] = (byte) (labelCutTupe & 0xFF);//切刀方式
                sendADByte[tempByteNum++] = 0;

                // Six zero bytes fill reserved positions so the RFID part and the checksum fall at
                // fixed offsets.
                sendADByte[tempByteNum++] = 0x00;
                sendADByte[tempByteNum++] = 0x00;
                sendADByte[tempByteNum++] = 0x00;

                sendADByte[tempByteNum++] = 0x00;
                sendADByte[tempByteNum++] = 0x00;
                sendADByte[tempByteNum++] = 0x00;

                // The byte count of the RFID block (data + 2) goes first, then the block. Without
                // RFID a single 0 byte keeps the base length at 28.
                if (sendRFIDByte != null) {//写入RFID
                    byte[] tempRfidByteLength2Byte = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendRFIDByte.length));
                    sendADByte[tempByteNum++] = tempRfidByteLength2Byte[0];
                    for (int ii = 0; ii < sendRFIDByte.length; ii++) {
                        sendADByte[tempByteNum++] = sendRFIDByte[ii];
                    }
                } else {
                    sendADByte[tempByteNum++] = 0x00;
                }
                // Filled last, from the frame whose final byte is still 0, the same way as in the
                // A1 frame.
                sendADByte[tempByteNum++] = operateHelper.getP70SCheckNum(sendADByte);

                // The AD frame is tried up to 5 times. A null reply ends the job at once; only
                // malformed or unexpected replies use up a try.
                int reSendTimes = 5;
                while (reSendTimes > 0) {
                    if (operateHelper.isStopPrintThread() == true) {
                        System.out.println("程序请求取消打印操作！");
                        operateHelper.callbackPrinterOperateInterface(777);
                        return;
                    }
                    rebyte = operateHelper.sendMessage(sendADByte);
                    if (rebyte == null) {//如果返回null判定异常出现退出
                        operateHelper.callbackPrinterOperateInterface(-1);//打印机信号连接异常
                        return;
                    }

                    //获取返回的指令值
                    boolean reSendAD = false;
                    // Treats replies of two bytes or fewer as having instruction byte 0, so they
                    // fall through to a resend instead of an index error.
                    byte tempByteStart = rebyte.length > 2 ? rebyte[2] : 0;
                    if (tempByteStart == PRINTER_ATTR_INS) {
                        // An AD echo counts as accepted only when byte 3 is 0x00.
                        if (rebyte.length <= 3 || rebyte[3] != 0x00) {//返回的指令下标不合理
                            reSendAD = true;
                        }
                    } else if (rebyte.length > 4 && IsCheckIns(rebyte)) {//工作异常
                        int reError = parsingResponseA1ByteArray(rebyte);
                        if (reError != 0) {//工作异常
                            // From here the label is resent in full, A1 probe included, after the
                            // x -= 1 further down.
                            isPaused = true;
                            if (reError != 31) {//打印机检测到CRC错误
                                if (!operateHelper.isPrinterAutoPause()) {
                                    if (reError == 30) {
                                        System.out.println("打印机请求取消打印操作！");
                                        operateHelper.callbackPrinterOperateInterface(777);
                                        return;
                                    }
                                    operateHelper.callbackPrinterOperateInterface(reError);//对应关系的错误代码
                                    return;//停止打印，退出打印操作
                                }
                            }
                        }
                    } else {
                        reSendAD = true;
                    }

                    // Any accepted echo or handled status reply leaves the loop at once.
                    if (!reSendAD) {
                        break;
                    }

                    reSendTimes--;
                    try {
                        // The backoff is 0, 100, 200, 300 or 400 ms, picked at random each time.
                        Thread.sleep(new Random().nextInt(5) * 100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // reSendTimes reaches 0 only after five unusable replies; a break leaves it
                // positive.
                if (reSendTimes == 0) {
                    operateHelper.callbackPrinterOperateInterface(-1);//打印机信号连接异常
                    return;
                }
                // The label is redone: x -= 1 cancels the for-loop increment, so the same index
                // and number are used again after a 50 ms sleep.
                if (isPaused) {
                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    x -= 1;
                } else {
                    // The title shows whether a manual pause is pending while this label's data is
                    // being sent.
                    if (operateHelper.isPausePrintThread()) {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                    } else {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                    }
                    ixvodorPrinterAsyncProgress.showRemark = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.totalCount);
                    ixvodorPrinterAsyncProgress.showIntro = "";
                    //5、发送点阵数据帧
                    ArrayList<ixvodorPrinterByteArrayHelper> blockParamList = operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);
                    if (blockParamList != null) {
                        if (blockParamList.size() > 0) {
                            for (int i = 0; i < blockParamList.size(); i++) {
                                //计算点阵图区块内容
                                ixvodorPrinterByteArrayHelper blockParam = blockParamList.get(i);

                                //计算打印内容长度帧长度
                                byte[] sendABByte = new byte[7];//帧头长度固定为7
                                // Bytes 0 and 1 and bytes 4 and 5 both carry the data length plus
                                // 6, set in the branch below.
                                sendABByte[0] = 0;
                                sendABByte[1] = 0;
                                sendABByte[2] = (byte) 0x66;//0xffAB后两个字节
                                sendABByte[3] = (byte) (PRINTER_DATA_INS | 0x00);

                                //计算数据区长度
                                byte[] blockParamArray = blockParam.getByteArray();
                                // Example: a 100-byte block gives a length of 106, and the
                                // finished frame is 7 + 100 + 1 = 108 bytes, that length plus the
                                // two leading bytes.
                                byte[] blockParamArrayLength = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(blockParamArray.length + 6));
                                if (blockParamArray.length + 6 > 255) {
                                    sendABByte[0] = blockParamArrayLength[1];//数据区长度加上6长度低位(高位前)
                                    sendABByte[1] = blockParamArrayLength[0];//数据区长度加上6长度高位(低位后)
                                    sendABByte[4] = blockParamArrayLength[1];//低位(高位前)
                                    sendABByte[5] = blockParamArrayLength[0];//高位(低位后)
                                } else {
                                    sendABByte[0] = blockParamArrayLength[0];//低位
                                    sendABByte[1] = 0;//高位
                                    sendABByte[4] = blockParamArrayLength[0];//低位
                                    sendABByte[5] = 0;//高位
                                }

                                // Counts the blocks still to come, so 3 blocks carry 2, 1 and 0.
                                // Only the low 8 bits are kept.
                                sendABByte[6] = (byte) ((blockParamList.size() - i - 1) & 0xFF);//剩余区块数量

                                // The header and the block are merged before the checksum is
                                // computed, so the checksum is taken over both.
                                sendABByte = ixvodorPrinterByteHelper.byteArrayMerger(sendABByte, blockParamArray);

                                //计算校验码
                                byte[] checkSum = new byte[1];
                                // The checksum byte is appended as a separate one-byte array,
                                // which makes it the last byte of the frame.
                                checkSum[0] = operateHelper.getP70SCheckNum(sendABByte);
                                sendABByte = ixvodorPrinterByteHelper.byteArrayMerger(sendABByte, checkSum);

                                // reSendTimes is reset for each block and follows the same 5-try
                                // rules as the AD frame.
                                reSendTimes = 5;
                                while (reSendTimes > 0) {
                                    if (operateHelper.isStopPrintThread() == true) {
                                        System.out.println("程序请求取消打印操作！");
                                        operateHelper.callbackPrinterOperateInterface(777);
                                        return;
                                    }
                                    rebyte = operateHelper.sendMessage(sendABByte);
                                    if (rebyte == null) {//如果返回null判定异常出现退出
                                        operateHelper.callbackPrinterOperateInterface(-1);//打印机信号连接异常
                                        return;
                                    }

                                    //获取返回的指令值
                                    boolean reSendAB = false;
                                    // Same reply handling as for the AD frame, except that an
                                    // accepted echo must carry the data instruction at byte 2.
                                    byte tempByteStart = rebyte.length > 2 ? rebyte[2] : 0;
                                    if (tempByteStart == PRINTER_DATA_INS) {
                                        if (rebyte.length <= 3 || rebyte[3] != 0x00) {//返回的指令下标不合理
                                            reSendAB = true;
                                        }
                                    } else if (rebyte.length > 4 && IsCheckIns(rebyte)) {//工作异常
                                        int reError = parsingResponseA1ByteArray(rebyte);
                                        if (reError != 0) {//工作异常
                                            isPaused = true;
                                            if (reError != 31) {//打印机检测到CRC错误
                                                if (!operateHelper.isPrinterAutoPause()) {
                                                    if (reError == 30) {
                                                        System.out.println("打印机请求取消打印操作！");
                                                        operateHelper.callbackPrinterOperateInterface(777);
                                                        return;
                                                    }
                                                    operateHelper.callbackPrinterOperateInterface(reError);//对应关系的错误代码
                                                    return;//停止打印，退出打印操作
                                                }
                                            }
                                        }
                                    } else {
                                        reSendAB = true;
                                    }

                                    if (!reSendAB) {
                                        break;
                                    }

                                    reSendTimes--;
                                    try {
                                        Thread.sleep(new Random().nextInt(5) * 100);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (reSendTimes == 0) {
                                    operateHelper.callbackPrinterOperateInterface(-1);//打印机信号连接异常
                                    return;
                                }
                                // A pausing status during any block stops sending the rest of this
                                // label's blocks.
                                if (isPaused) {
                                    break;
                                }
                            }

                            // After a 100 ms sleep the whole label is redone from the A1 probe on,
                            // with its AD frame and all blocks again, since the queue head was not
                            // removed.
                            if (isPaused) {
                                try {
                                    Thread.sleep(100);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                x -= 1;
                            } else {
                                // The sent count is updated only after every block of the label
                                // was accepted.
                                operateHelper.setSendPrintNum(x + 1);
                                //6、删除打印等待数组
                                if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() > 0) {
                                    operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().remove(0);
                                }
                                if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0) {
                                    operateHelper.getDotArrayThreadClass().getRfidStringList().remove(0);
                                }
                                if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0) {
                                    operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().remove(0);
                                }
                                if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0) {
                                    operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().remove(0);
                                }

                                // Keeps the counter read by the wait loops in step with the queue
                                // that was just shortened.
                                operateHelper.getDotArrayThreadClass().setPrintWaitCount(operateHelper.getDotArrayThreadClass().getPrintWaitCount() - 1);

                                System.out.println("======打印第" + (x + 1) + "张，结束======");
                                // 999 is reported once per label that was fully sent; a label that
                                // is retried reports it only when it finally succeeds.
                                operateHelper.callbackPrinterOperateInterface(999);//单张打印结束
                            }
                        }
                    }
                }
            }
            // Reached only when the for loop finishes without an early return.
            operateHelper.callbackPrinterOperateInterface(0);//完成打印数操作
            System.out.println("打印操作完成！");
        } catch (Exception ex) {
            System.out.println("发送打印操作指令异常，原因：" + ex.getMessage());
            operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.OperateError);//发送打印操作指令异常
        }
    }
}
