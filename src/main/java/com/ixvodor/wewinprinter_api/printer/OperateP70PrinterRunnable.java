/*
 * Runs one print job against a printer on a worker thread, with all shared state reached through
 * the helper passed to the constructor. It waits for a connection and for enough labels rendered
 * by the dot-array thread. Then, for each label in turn, it polls printer status with an 0xA1
 * command and waits out or reports errors. It builds an 0xAB frame holding print settings,
 * optional RFID data and the label's dot block, and sends it with retries. After each label it
 * removes the head of the shared render queues. Every exit reports a result code through
 * callbackPrinterOperateInterface, and a cancel request is checked inside each wait loop.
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
 * Handles a single job per run() call; the helper owns the connection, the job counters, the pause
 * and stop flags, and the dot-array thread whose lists this class reads and consumes at index 0.
 */
class OperateP70PrinterRunnable implements Runnable {
    /**
     * Source of every job setting and every callback; run() holds no job state of its own beyond
     * locals.
     */
    private ixvodorPrinterOperateHelper operateHelper;

    public OperateP70PrinterRunnable(ixvodorPrinterOperateHelper operateHelper) {
        this.operateHelper = operateHelper;
    }

    /**
     * Turns a status reply into one error code, with 0 meaning no error; the caller checks length
     * >= 11 first because bytes 9 and 10 are read unguarded. As a side effect it sets the helper's
     * auto-pause flag, which run() then reads to choose between pausing and aborting.
     */
    private int parsingResponseA1ByteArray(byte[] rebyte) {
        // Cleared on every reply so each status poll decides pause state afresh; only a zero bit
        // in byte 9 turns it back on.
        operateHelper.setPrinterAutoPause(false);

        int reError = 0;

        //状态字节中为0的位表示对应的异常，取第一个异常位
        byte tempByte = rebyte[9];
        // Positions in the string from Bytes2Bin are tested left to right, so for 11011111 the
        // first zero is at position 2 and the result is 25.
        String binString = ixvodorPrinterByteHelper.Bytes2Bin(tempByte);

        // Each of positions 0 to 7 maps to a code and sets auto-pause, so the first zero bit found
        // in byte 9 ends this loop.
        if (binString.indexOf("0") >= 0) {
            for (int i = 0; i < binString.length(); i++) {
                String singleBin = binString.substring(i, i + 1);
                if (!singleBin.equals("1")) {
                    switch (i) {
                        case 0: {
                            reError = 24;
                            operateHelper.setPrinterAutoPause(true);
                            break;
                        }
                        case 1: {
                            reError = 33;
                            operateHelper.setPrinterAutoPause(true);
                            break;
                        }
                        case 2: {
                            reError = 25;
                            operateHelper.setPrinterAutoPause(true);
                            break;
                        }
                        case 3: {
                            reError = 32;
                            operateHelper.setPrinterAutoPause(true);
                            break;
                        }
                        case 4: {
                            reError = 22;
                            operateHelper.setPrinterAutoPause(true);
                            break;
                        }
                        case 5: {
                            reError = 8;
                            operateHelper.setPrinterAutoPause(true);
                            break;
                        }
                        case 6: {
                            reError = 10;
                            operateHelper.setPrinterAutoPause(true);
                            break;
                        }
                        case 7: {
                            reError = 6;
                            operateHelper.setPrinterAutoPause(true);
                            break;
                        }
                    }
                    // A zero bit with no matching case would leave reError at 0 and let the scan
                    // continue; for byte 9 every position has a case, so the first zero ends the
                    // scan.
                    if (reError != 0) {
                        break;
                    }
                }
            }
        }

        // Byte 10 is scanned even when byte 9 already gave an error; its codes can replace that
        // one but do not set auto-pause.
        byte tempByte2 = rebyte[10];
        String binString2 = ixvodorPrinterByteHelper.Bytes2Bin(tempByte2);

        if (binString2.indexOf("0") >= 0) {
            for (int i = 0; i < binString2.length(); i++) {
                String singleBin = binString2.substring(i, i + 1);
                if (!singleBin.equals("1")) {
                    // Only positions 4 to 7 have codes. If byte 10 reads 00001111, positions 0 to
                    // 3 are zero but unmapped: with no earlier error they are skipped and the scan
                    // stops at position 4 with no code added, and with a byte 9 error already set
                    // the loop breaks at position 0, keeping that error.
                    switch (i) {
                        case 4: {
                            reError = 28;
                            break;
                        }
                        case 5: {
                            reError = 27;
                            break;
                        }
                        case 6: {
                            reError = 26;
                            break;
                        }
                        case 7: {
                            reError = 29;
                            break;
                        }
                    }
                    // This check sees the byte 9 result too, so any zero bit in byte 10 stops the
                    // loop once reError is nonzero, even at an unmapped position.
                    if (reError != 0) {
                        break;
                    }
                }
            }
        }
        // When both bytes hold errors, a byte 10 code at positions 4 to 7 wins. Auto-pause may
        // still be true from byte 9, which makes run() pause rather than abort on a byte 10 code.
        return reError;
    }

    @Override
    public void run() {
        // Any exception escaping the steps below is reported once as OperateError by the catch at
        // the end.
        try {
            // Up to 10 checks 100 ms apart, so an unconnected printer fails after roughly one
            // second with Check_Connect_Error.
            int checkNums = 0;
            while (!operateHelper.isConnected()) {
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                //检查超时
                if (checkNums >= 10) {
                    System.out.println("打印机连接异常！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Check_Connect_Error);
                    return;
                }
                checkNums += 1;

                try {
                    Thread.sleep(100);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            //等待连接检查结束
            while (operateHelper.isCheckingConnection()) {
                // A connection check already under way must finish before sending; this wait has
                // no timeout and ends only when the check ends or a stop is requested.
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                try {
                    Thread.sleep(10);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Another serial operation in progress ends the job at once, with no wait or retry.
            if (operateHelper.isSerialWorking()) {
                System.out.println("打印机串口被占用！");
                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_SerialPort_Busy_Error);
                return;
            }

            int printWaitCount = 0;
            // Waits until the dot-array thread has at least 5 labels ready, so sending does not
            // outrun rendering.
            while ((printWaitCount = operateHelper.getDotArrayThreadClass().getPrintWaitCount()) < 5) {
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                // Status texts for the async progress display are static fields and are reset on
                // each pass while waiting.
                ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                ixvodorPrinterAsyncProgress.showRemark = "";
                ixvodorPrinterAsyncProgress.showIntro = "";
                //在已完成生成的打印对象小于5次时，如果 “需要打印的总张数 - 当前打印的张数” 小于5并且 “打印队列的打印对象大于0条时”，直接执行数据发送逻辑。
                if ((operateHelper.getPrintListCount() - operateHelper.getCurrPrintNum()) < 5 && printWaitCount > 0) {
                    // Short jobs cannot reach 5 ready labels: with 3 labels and none printed, 3 -
                    // 0 < 5, so one ready label is enough to start.
                    break;
                }
                try {
                    Thread.sleep(5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The progress button reflects the current pause flag unless the helper hides it.
            if (!operateHelper.isHiddenPrintButton()) {
                ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());
            }
            byte[] rebyte = null;

            // x indexes the label rectangles, while the render data is always taken from index 0
            // of the shared lists, which are shortened after each send.
            for (int x = 0; x < operateHelper.getPrintListCount(); x++) {
                // Set before the status poll so later checks, such as the last-label cut rule, see
                // the 1-based number of the label being sent.
                operateHelper.setCurrPrintNum(x + 1);
                // Called on every label before the stop check.
                operateHelper.pausedPrintThread(null);
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                // On the last label the progress button is hidden unless the job is paused.
                if (operateHelper.getCurrPrintNum() == operateHelper.getPrintListCount()) {
                    if (!operateHelper.isPausePrintThread()) {
                        ixvodorPrinterAsyncProgress.hiddenProgressButton();
                    }
                }

                // isPaused lives per label so a restore callback fires only when this label's
                // polling saw a pause.
                boolean isPaused = false;
                boolean reSendA1 = true;

                // Status polling repeats until a reply shows no error; a paused printer is polled
                // every 50 ms for as long as it stays paused.
                while (reSendA1) {
                    if (operateHelper.isStopPrintThread()) {
                        System.out.println("程序请求取消打印操作！");
                        operateHelper.callbackPrinterOperateInterface(777);
                        return;
                    }

                    // Cleared first so only an invalid reply, an active pause or the retry branch
                    // keeps the loop going.
                    reSendA1 = false;

                    // The status request is 9 bytes: the same 4-byte prefix as the print frame, a
                    // zero 4-byte length because it carries no data, and command byte 161 (0xA1).
                    byte[] sendA1Byte = new byte[9];
                    sendA1Byte[0] = (byte) 6;
                    sendA1Byte[1] = (byte) 10;
                    sendA1Byte[2] = (byte) 22;
                    sendA1Byte[3] = (byte) 15;

                    sendA1Byte[4] = (byte) 0;
                    sendA1Byte[5] = (byte) 0;
                    sendA1Byte[6] = (byte) 0;
                    sendA1Byte[7] = (byte) 0;

                    sendA1Byte[8] = (byte) 161;

                    // Sent through the helper, which returns the reply or null.
                    rebyte = operateHelper.sendMessage(sendA1Byte, 13);

                    //发送指令失败处理
                    if (rebyte == null) {
                        // A null reply ends the whole job with -1 rather than retrying.
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }

                    //解释错误消息
                    if (rebyte.length >= 11 && rebyte[8] == (byte) 161) {
                        // The reply is accepted only if byte 8 echoes 161; shorter or mismatched
                        // replies go to the resend branch below.
                        int reError = parsingResponseA1ByteArray(rebyte);

                        if (reError != 0) {
                            // Code 31 repeats the poll at once, with no 50 ms delay.
                            if (reError == 31) {
                                //立即重新查询状态
                                reSendA1 = true;
                                continue;
                            } else {
                                // Without auto-pause the error is fatal: code 30 is reported as a
                                // cancel, with 777, and any other code as itself, and the job
                                // stops.
                                if (!operateHelper.isPrinterAutoPause()) {
                                    if (reError == 30) {
                                        System.out.println("打印机请求取消打印操作！");
                                        operateHelper.callbackPrinterOperateInterface(777);
                                        return;
                                    } else {
                                        operateHelper.callbackPrinterOperateInterface(reError);
                                        return;
                                    }
                                } else {
                                    // With auto-pause the job waits instead of ending; the
                                    // callback only fires while the helper's pause flag is false,
                                    // and code 32 is reported as Printer_Pause.
                                    isPaused = true;
                                    if (!operateHelper.isPausePrintThread()) {
                                        if (reError == 32) {
                                            System.out.println("打印机请求暂停打印操作！");
                                            operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Pause);
                                        } else {
                                            operateHelper.callbackPrinterOperateInterface(reError);
                                        }
                                    }
                                }
                            }
                        } else {
                            // An error-free reply after a pause sends Printer_Restore; without a
                            // pause it hides the progress button instead.
                            if (isPaused) {
                                System.out.println("打印机请求恢复打印操作！");
                                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Restore);
                            } else {
                                ixvodorPrinterAsyncProgress.hiddenProgressButton();
                            }
                            isPaused = false;
                        }
                    } else {
                        // An unrecognised reply is discarded and the query resent after the 50 ms
                        // sleep.
                        rebyte = null;
                        reSendA1 = true;
                    }

                    // Forces another poll while paused, even though the last reply was handled.
                    if (isPaused) {
                        reSendA1 = true;
                    }
                    //需要重新发送指令，一般存在打印机暂停后重新开始打印
                    if (reSendA1) {
                        try {
                            // The 50 ms pause applies to every resend in this loop, including
                            // paused polling.
                            Thread.sleep(50);
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                    }
                }
                System.out.println("======打印第" + (x + 1) + "张，开始======");

                // Both the ready count and the render list must be non-empty before the frame can
                // be built.
                while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() == 0
                        || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                    if (operateHelper.isStopPrintThread()) {
                        System.out.println("程序请求取消打印操作！");
                        operateHelper.callbackPrinterOperateInterface(777);
                        return;
                    }
                    // If the render thread has stopped, this wait could not end, so the job ends
                    // with -1.
                    if (!operateHelper.getDotArrayThreadClass().isDotArrayThreadRunning()) {
                        System.out.println("点阵生成线程已终止，异常退出！");
                        operateHelper.callbackPrinterOperateInterface(-1);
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
                // RFID printers may send a label with only RFID data; other printers need dot
                // data.
                boolean hasPrintContent = true;

                if (operateHelper.isRFIDPrinter()) {
                    if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() == 0
                            && operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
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

                if (operateHelper.isPausePrintThread()) {
                    ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                    ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                } else {
                    ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                    ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                }
                ixvodorPrinterAsyncProgress.showRemark = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.totalCount);
                ixvodorPrinterAsyncProgress.showIntro = "";

                // Static scale read from CreateP70DotArray; it converts the label height below
                // into the dot value sent in bytes 17 and 18.
                float verticalScale = CreateP70DotArray.verticalScale;
                byte[] blockParamArray = null;
                // Only the first array of the first queued entry is sent; the rest of that entry's
                // list is not read here.
                if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() > 0) {
                    ArrayList<ixvodorPrinterByteArrayHelper> blockParamList = operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);
                    if (blockParamList != null && blockParamList.size() > 0) {
                        ixvodorPrinterByteArrayHelper blockParam = blockParamList.get(0);
                        blockParamArray = blockParam.getByteArray();
                    }
                }
                // This length, 0 when there is no block, goes into bytes 4 to 7 of the frame
                // header.
                int getXmlDataByteLen = (blockParamArray != null ? blockParamArray.length : 0);
                byte[] sendABByte = null;

                byte[] sendRFIDByte = null;
                String rfidString = "";
                //判断是否需要执行写RFID操作
                if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0) {
                    // RFID data is written only when the head entry of the RFID list is a
                    // non-empty string.
                    rfidString = operateHelper.getDotArrayThreadClass().getRfidStringList().get(0);
                }

                if (!rfidString.isEmpty()) {
                    // Defaults apply when the matching list is empty: epc location and single_byte
                    // type.
                    ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation = ixvodorPrinterOperateAPI.RFIDStorageLocation.epc;
                    if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0) {
                        rfidStorageLocation = operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().get(0);
                    }

                    ixvodorPrinterOperateAPI.RFIDStorageByteType rfidStorageByteType = ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte;
                    if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0) {
                        rfidStorageByteType = operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().get(0);
                    }

                    // In double-byte mode the text must be all hex digits; anything else ends the
                    // job with Print_Rfid_Error.
                    if (rfidStorageByteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte) {
                        String rfidRegex = "^[A-Fa-f0-9]+$";
                        if (!rfidString.matches(rfidRegex)) {
                            System.out.println("RFID内容（" + rfidString + "），不符合双字节类型存储规则！");
                            operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Print_Rfid_Error);
                            return;
                        }
                        // An odd hex count is padded with "0", so "ABC" becomes "ABC0".
                        if ((rfidString.length()) % 2 > 0) {
                            rfidString = rfidString + "0";
                        }
                    }
                    byte[] tempRfidString2Byte = null;
                    switch (rfidStorageByteType) {
                        case double_byte: {
                            // The byte count is then made even: "ABCDEF" gives 3 bytes, so "00" is
                            // added and 4 bytes are built.
                            int rfidStringByteLength = rfidString.length() / 2;
                            if (rfidStringByteLength % 2 > 0) {
                                rfidStringByteLength += 1;
                                rfidString = rfidString + "00";
                            }
                            tempRfidString2Byte = new byte[rfidStringByteLength];
                            // Each pair of hex digits forms one byte, so the loop runs once per
                            // output byte.
                            for (int i = 0; i < rfidString.length(); i += 2) {
                                char tempChar1 = rfidString.charAt(i);
                                char tempChar2 = rfidString.charAt(i + 1);
                                tempRfidString2Byte[i / 2] = ixvodorPrinterByteHelper.HexStringUnite2Bytes(tempChar1, tempChar2);
                            }
                            break;
                        }
                        default: {
                            // In the default mode the text goes through toHexString, and "00" is
                            // added when the text has an odd number of characters.
                            String tempRfidString = ixvodorPrinterByteHelper.toHexString(rfidString);
                            if (rfidString.length() % 2 > 0) {
                                tempRfidString += "00";
                            }
                            // The hex string is cut to at most 256 characters before conversion.
                            if (tempRfidString.length() > 256) {
                                tempRfidString = tempRfidString.substring(0, 256);
                            }
                            tempRfidString2Byte = ixvodorPrinterByteHelper.HexString2Bytes(tempRfidString);
                            break;
                        }
                    }
                    // The RFID payload is a location byte, a length byte, then the data bytes.
                    if (tempRfidString2Byte != null) {
                        byte[] tempRfidStringLength2Byte = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(tempRfidString2Byte.length));
                        sendRFIDByte = new byte[tempRfidString2Byte.length + 2];

                        // Location codes: epc, the initial value, is 1; tid is 2; user is 3;
                        // reserved is 0.
                        byte storageLocation = 1;
                        switch (rfidStorageLocation) {
                            case tid: {
                                storageLocation = 2;
                                break;
                            }
                            case user: {
                                storageLocation = 3;
                                break;
                            }
                            case reserved: {
                                storageLocation = 0;
                                break;
                            }
                        }
                        sendRFIDByte[0] = storageLocation;
                        // Only the first byte of the converted length is stored in the length
                        // byte.
                        sendRFIDByte[1] = tempRfidStringLength2Byte[0];
                        for (int ii = 0; ii < tempRfidString2Byte.length; ii++) {
                            sendRFIDByte[ii + 2] = tempRfidString2Byte[ii];
                        }
                        // The RFID payload starts at byte 25, right after the fixed 25-byte
                        // header.
                        sendABByte = new byte[25 + sendRFIDByte.length];
                    } else {
                        sendABByte = new byte[25];
                    }
                } else {
                    sendABByte = new byte[25];
                }

                // The fixed 4-byte prefix matches the one in the status query.
                sendABByte[0] = (byte) 6;
                sendABByte[1] = (byte) 10;
                sendABByte[2] = (byte) 22;
                sendABByte[3] = (byte) 15;
                // The block length is written big-endian into bytes 4 to 7, with an odd digit
                // count first padded by a leading zero.
                String sendByteCount_hexString = Integer.toHexString(getXmlDataByteLen & 0xFFFFFFFF);
                if (sendByteCount_hexString.length() == 1 || sendByteCount_hexString.length() % 2 == 1) {
                    sendByteCount_hexString = (Character.valueOf('0') + sendByteCount_hexString);
                }
                byte[] sendByteCount_Temp = ixvodorPrinterByteHelper.HexString2Bytes(sendByteCount_hexString);

                // With 0x1A2B3 the hex string becomes "01a2b3" and gives 3 bytes, so byte 4 is
                // zero and bytes 5 to 7 hold 01 A2 B3.
                for (int i = 0; i < 4 - sendByteCount_Temp.length; i++) {
                    sendABByte[4 + i] = (byte) 0;
                }

                for (int i = 0; i < sendByteCount_Temp.length; i++) {
                    sendABByte[4 + i + 4 - sendByteCount_Temp.length] = sendByteCount_Temp[i];
                }

                //参数：
                sendABByte[8] = (byte) 0xAB;
                // Byte 8 is the 0xAB command, which the reply must echo; byte 9 is the low 8 bits
                // of the darkness.
                sendABByte[9] = (byte) (operateHelper.getDarkness() & 0xFF);
                // Bytes 10 and 11 hold the print count big-endian; up to 255 only the low byte is
                // used and byte 10 is zero.
                byte[] printCountTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getPrintCounts()));
                if (operateHelper.getPrintCounts() > 255) {
                    sendABByte[10] = printCountTemp[0];
                    sendABByte[11] = printCountTemp[1];
                } else {
                    sendABByte[10] = 0;
                    sendABByte[11] = printCountTemp[0];
                }

                // A negative helper gap sends flag 0 with a default of 16; a gap of 0 or more
                // sends flag 1 and that gap.
                int ddfGap = 16;
                if (operateHelper.getDdfGap() >= 0) {
                    sendABByte[12] = 1;
                    ddfGap = operateHelper.getDdfGap();
                } else {
                    sendABByte[12] = 0;
                }

                // The gap fills bytes 13 and 14 by the same one-byte or two-byte rule as the print
                // count.
                byte[] tempDDFGapHeightByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(ddfGap));
                if (ddfGap > 255) {
                    sendABByte[13] = tempDDFGapHeightByteArray[0];
                    sendABByte[14] = tempDDFGapHeightByteArray[1];
                } else {
                    sendABByte[13] = 0;
                    sendABByte[14] = tempDDFGapHeightByteArray[0];
                }
                int labelCutTupe = operateHelper.getLabelCutType();
                // Cut type 3 is sent only on the last label; earlier labels are sent with type 1.
                if (labelCutTupe == 3 && operateHelper.getPrintListCount() != operateHelper.getCurrPrintNum()) {
                    labelCutTupe = 1;
                }
                sendABByte[15] = (byte) (labelCutTupe & 0xFF);

                sendABByte[16] = 0;
                int ByteArrayModelHeight = 0;
                // Directions other than 0 and 2 take the label rectangle's first value as height,
                // and 0 and 2 take the second; this is scaled by verticalScale and passed through
                // MathFloat.
                if (operateHelper.getPrintDirect() != 0 && operateHelper.getPrintDirect() != 2) {
                    ByteArrayModelHeight = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(x)[0] * verticalScale);
                } else {
                    ByteArrayModelHeight = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(x)[1] * verticalScale);
                }

                // The label height goes into bytes 17 and 18 by the same one-byte or two-byte
                // rule.
                byte[] tempModelHeightByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(ByteArrayModelHeight));
                if (ByteArrayModelHeight > 255) {
                    sendABByte[17] = tempModelHeightByteArray[0];
                    sendABByte[18] = tempModelHeightByteArray[1];
                } else {
                    sendABByte[17] = 0;
                    sendABByte[18] = tempModelHeightByteArray[0];
                }

                //打印标签（批次）：
                byte[] seqNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getPrintListCount()));
                // Bytes 19 and 20 carry the total number of labels in the job, not the current
                // label number.
                if (operateHelper.getPrintListCount() > 255) {
                    sendABByte[19] = seqNumTemp[0];
                    sendABByte[20] = seqNumTemp[1];
                } else {
                    sendABByte[19] = 0;
                    sendABByte[20] = seqNumTemp[0];
                }

                //写RFID的所有数据
                if (sendRFIDByte != null) {
                    // Byte 21 is the RFID payload length, and bytes 22 to 24 are zero.
                    byte[] tempRfidByteLength2Byte = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendRFIDByte.length));
                    sendABByte[21] = tempRfidByteLength2Byte[0];
                    sendABByte[22] = 0;
                    sendABByte[23] = 0;
                    sendABByte[24] = 0;
                    for (int ii = 0; ii < sendRFIDByte.length; ii++) {
                        sendABByte[ii + 25] = sendRFIDByte[ii];
                    }
                } else {
                    // Without RFID data, bytes 21 to 24 are zero and the header stays 25 bytes.
                    sendABByte[21] = 0;
                    sendABByte[22] = 0;
                    sendABByte[23] = 0;
                    sendABByte[24] = 0;
                }

                // The dot block is appended after the header and any RFID payload; its length was
                // already written into bytes 4 to 7.
                if (blockParamArray != null) {
                    sendABByte = ixvodorPrinterByteHelper.byteArrayMerger(sendABByte, blockParamArray);
                }

                // Up to 5 attempts, after which the job fails with -1.
                int reSendTimes = 5;

                while (reSendTimes > 0) {
                    if (operateHelper.isStopPrintThread()) {
                        System.out.println("程序请求取消打印操作！");
                        operateHelper.callbackPrinterOperateInterface(777);
                        return;
                    }
                    // A null reply ends the job at once, not counted as a retry.
                    rebyte = operateHelper.sendMessage(sendABByte, 10);

                    //发送指令失败处理
                    if (rebyte == null) {
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }

                    boolean reSendAB = false;
                    //应答过短时视为失败并重发
                    byte tempByteStart = rebyte.length > 8 ? rebyte[8] : 0;
                    // Short replies read byte 8 or 9 as 0, so they fail the check and are resent
                    // rather than throwing.
                    if (tempByteStart == (byte) 0xAB) {
                        byte tempByte = rebyte.length > 9 ? rebyte[9] : 0;
                        // The send counts as accepted only if the reply echoes 0xAB and byte 9 is
                        // 0x01.
                        if (tempByte != (byte) 0x01) {
                            reSendAB = true;
                        }
                    } else {
                        reSendAB = true;
                    }

                    if (!reSendAB) {
                        break;
                    } else {
                        // Each failure waits 0, 10, 20, 30 or 40 ms, picked at random, before the
                        // next attempt.
                        reSendTimes -= 1;
                        try {
                            Thread.sleep(new Random().nextInt(5) * 10);
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }
                    }
                }
                // Reached only after 5 rejected replies in a row.
                if (reSendTimes <= 0) {
                    operateHelper.callbackPrinterOperateInterface(-1);
                    return;
                }
                rebyte = null;

                // Marks this label as sent, separate from the current number set at the top of the
                // loop.
                operateHelper.setSendPrintNum(x + 1);
                if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() > 0) {
                    // Dropping the head of each shared list moves the next label's data to index
                    // 0, where the next pass reads it.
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
                // One fewer ready label, so the waits above count only labels not yet sent.
                operateHelper.getDotArrayThreadClass().setPrintWaitCount(operateHelper.getDotArrayThreadClass().getPrintWaitCount() - 1);
                System.out.println("======打印第" + (x + 1) + "张，结束======");

                //打印完成1张后的进度返回
                operateHelper.callbackPrinterOperateInterface(999);
            }
            // Code 999 is reported after each label and 0 once the loop has sent every label.
            operateHelper.callbackPrinterOperateInterface(0);
            System.out.println("打印操作完成！");
        } catch (Exception ex) {
            // Any runtime failure in the steps above, such as an empty rectangle list, ends here
            // with OperateError.
            System.out.println("发送打印操作指令异常，原因：" + ex.getMessage());
            operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.OperateError);
        }
    }
}
