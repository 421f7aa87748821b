/*
 * Drives one label print job: it waits for the printer link and for the dot array thread to buffer
 * rendered labels, then sends each label as framed bytes, each frame starting with 0x66. For each
 * label it runs a status and label check, polls the printer with 0xAE until it is ready, sends
 * every bitmap block as a 0xAA position header plus a 0xAB data frame, and closes the label with a
 * 0xAD frame. All shared state lives behind the operate helper: connection, stop and pause flags,
 * the current label number, and the producer's queues, whose head entries are removed after each
 * label. Outcomes go to callbackPrinterOperateInterface: 777 for a program stop, 999 after each
 * label, 0 at the end of the job, -1 on link or reply failure, and named helper constants for the
 * rest.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterCommonUtil;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

/**
 * A Runnable whose run() blocks on sleeps and printer replies from start to finish, so it is meant
 * to run on its own worker thread.
 */
class OperateCommonPrinterRunnable implements Runnable {

    /**
     * The only state this runnable keeps. Flags, counters, the producer's queues and every send go
     * through this helper.
     */
    private ixvodorPrinterOperateHelper operateHelper;

    /**
     * Stores the helper only. Nothing is sent to the printer until run() is invoked.
     */
    public OperateCommonPrinterRunnable(ixvodorPrinterOperateHelper _operateHelper) {
        operateHelper = _operateHelper;
    }

    /**
     * Returns true when printing may go on. On false, the matching error code has already gone to
     * the callback, and isPrinterAutoPause() tells run() whether to wait the fault out (true) or
     * end the job. Printers whose name starts with p1200 skip every check and get true. A status
     * reply shorter than 4 bytes or not tagged 0xA1 also yields true, and so does a handshake
     * reply that is missing or not 26 bytes long.
     */
    private boolean operateCheckStatusCommand(){
        boolean reBool = true;
        // Cleared first so that only an error mapped below can leave auto-pause on; run() reads
        // this flag right after a false return.
        operateHelper.setPrinterAutoPause(false);
        byte[] rebyte = null;
        if (!operateHelper.getPrinterName().toLowerCase(Locale.US).startsWith("p1200")) {
            // A missing status reply counts as a link failure and is reported as -1.
            rebyte = operateHelper.doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateCheck);
            if (rebyte==null){
                operateHelper.callbackPrinterOperateInterface(-1);
                reBool = false;
                return reBool;
            }
            if (rebyte.length>=4){
                // Status reply: byte 2 echoes 0xA1 and byte 3 holds the status code, where 0x00
                // means no fault.
                if (rebyte[2]==(byte)0xA1){
                    byte tempByte = rebyte[3];
                    if (tempByte!=(byte)0x00){
                        int reError = 0;
                        // The same status byte means different faults on p30-prefixed printers and
                        // on all others. For example, 0x01 is Label_Input_Error on a p30 but
                        // Switch_Not_In_Place_Error elsewhere. Cases that set auto-pause make
                        // run() retry this label instead of ending the job. Unlisted codes map to
                        // Socket_Error with no pause.
                        if (operateHelper.getPrinterName().toLowerCase(Locale.US).startsWith("p30")){
                            switch (tempByte){
                                case (byte)0x01:
                                    reError = ixvodorPrinterOperateHelper.Label_Input_Error;
                                    operateHelper.setPrinterAutoPause(true);
                                    break;
                                case (byte)0x02:
                                    reError = ixvodorPrinterOperateHelper.MemoryCard_Error;
                                    break;
                                case (byte)0x03:
                                    reError = ixvodorPrinterOperateHelper.Label_Over_Error;
                                    operateHelper.setPrinterAutoPause(true);
                                    break;
                                case (byte)0x04:
                                    reError = ixvodorPrinterOperateHelper.Label_Fake_Error;
                                    operateHelper.setPrinterAutoPause(true);
                                    break;
                                case (byte)0x05:
                                    reError = ixvodorPrinterOperateHelper.Label_Unlock_Error;
                                    operateHelper.setPrinterAutoPause(true);
                                    break;
                                case (byte)0x06:
                                    reError = ixvodorPrinterOperateHelper.Switch_Not_In_Place_Error;
                                    operateHelper.setPrinterAutoPause(true);
                                    break;
                                case (byte)0x07:
                                    reError = ixvodorPrinterOperateHelper.Chip_Wrong_Error;
                                    break;
                                default:
                                    reError = ixvodorPrinterOperateHelper.Socket_Error;
                                    break;
                            }
                        }else {
                            switch (tempByte) {
                                case (byte) 0x01:
                                    reError = ixvodorPrinterOperateHelper.Switch_Not_In_Place_Error;
                                    operateHelper.setPrinterAutoPause(true);
                                    break;
                                case (byte) 0x02:
                                    reError = ixvodorPrinterOperateHelper.EEPRom_Failed_Error;
                                    break;
                                case (byte) 0x03:
                                    reError = ixvodorPrinterOperateHelper.Ribbon_Lost_Error;
                                    operateHelper.setPrinterAutoPause(true);
                                    break;
                                case (byte) 0x04:
                                    reError = ixvodorPrinterOperateHelper.Ribbon_Over_Error;
                                    operateHelper.setPrinterAutoPause(true);
                                    break;
                                case (byte) 0x05:
                                    reError = ixvodorPrinterOperateHelper.Label_Lost_Error;
                                    operateHelper.setPrinterAutoPause(true);
                                    break;
                                case (byte) 0x08:
                                    reError = ixvodorPrinterOperateHelper.Ribbon_Fake_Error;
                                    operateHelper.setPrinterAutoPause(true);
                                    break;
                                default:
                                    reError = ixvodorPrinterOperateHelper.Socket_Error;
                                    break;
                            }
                        }
                        operateHelper.callbackPrinterOperateInterface(reError);
                        reBool = false;
                        return reBool;
                    }else{
                        // No fault, so a handshake with argument 0 is sent to read the loaded
                        // label's name and remaining count.
                        rebyte = operateHelper.doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateShakeHand, 0);
                        if (rebyte != null) {
                            // In the 26-byte handshake reply, byte 5 is the name length and the
                            // name starts at offset 6. A length of 0xFF skips both the name
                            // comparison and the paper count check.
                            if (rebyte.length == 26) {
                                if (rebyte[5] != (byte)0xFF){
                                    // Masking with 0xFF reads the length as unsigned. For example,
                                    // 0x0A gives a 10-byte name copied from rebyte[6] to
                                    // rebyte[15].
                                    byte[] tempByteArray = new byte[rebyte[5] & 0xFF];
                                    for (int x = 0; x < tempByteArray.length; x++) {
                                        tempByteArray[x] = rebyte[6 + x];
                                    }
                                    String hexString = ixvodorPrinterByteHelper.Bytes2HexString(tempByteArray);//十六进制字符串,将每个十进制字节转换为两位十六进制字符串,如 -1 转为 ff
                                    // Decoded back to text, then lower-cased and stripped of
                                    // spaces so it can be compared with the template's label name.
                                    String printerLabelName = ixvodorPrinterByteHelper.decode(hexString).toLowerCase(Locale.US).replace(" ", "");
                                    String modelName = operateHelper.getLabelName().toLowerCase(Locale.US);
                                    // If either name is empty, only the name comparison is
                                    // skipped; the paper count below is still checked.
                                    if (!printerLabelName.isEmpty()&&!modelName.isEmpty()) {
                                        // For pairs that IsDDFAndP30SeriesPrinter accepts, the
                                        // model name is cut at its first hyphen, so "abc-01"
                                        // becomes "abc".
                                        if (ixvodorPrinterManager.IsDDFAndP30SeriesPrinter(operateHelper.getPrinterName(), printerLabelName) && modelName.contains("-")) {
                                            modelName = modelName.substring(0, modelName.indexOf("-"));
                                        }else {
                                            // Otherwise, trailing characters are dropped until the
                                            // last one is a digit, '-', 'f' or 't', so "ab12xy"
                                            // becomes "ab12". A name with none of these shrinks to
                                            // empty, and since every string starts with the empty
                                            // string, the check below then passes.
                                            while (modelName.length()>0){
                                                String lastChar = modelName.substring(modelName.length()-1);
                                                if (ixvodorPrinterCommonUtil.isNumeric(lastChar)||lastChar.equals("-")||lastChar.equals("f")||lastChar.equals("t")){
                                                    break;
                                                }
                                                modelName = modelName.substring(0,modelName.length()-1);
                                            }
                                        }
                                        // Either name may be a prefix of the other, so a model
                                        // "ab12" matches a printer label "ab12x" and the reverse.
                                        if (!printerLabelName.startsWith(modelName) && !modelName.startsWith(printerLabelName)) {
                                            System.out.println("标签名与模板名不符！");
                                            operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Label_Template_Error);
                                            reBool = false;
                                            return reBool;
                                        }
                                    }

                                    // Remaining labels as a little-endian 16-bit value from bytes
                                    // 20 and 21. For example, 0x10 and 0x02 give 0x0210, which is
                                    // 528. The masks stop the signed bytes from sign-extending.
                                    int paperCount = (rebyte[20] & 0xFF) | ((rebyte[21] << 8) & 0xFF00);
                                    // An empty roll is reported as Label_Over_Error with
                                    // auto-pause on, so run() keeps checking this label instead of
                                    // ending the job.
                                    if (paperCount == 0) {
                                        System.out.println("标签已用完！");
                                        operateHelper.setPrinterAutoPause(true);
                                        operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Label_Over_Error);
                                        reBool = false;
                                        return reBool;
                                    }
                                }
                            }
                        }
                        rebyte = null;
                    }
                }
            }
        }
        return reBool;
    }

    @Override
    public void run() {

        try {
            int checkNums = 0;
            // Waits up to 10 × 100 ms for a connection, then reports code 23 if still unconnected.
            while (!operateHelper.isConnected() && checkNums <= 10) {
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                // This test comes before the increment, so the pass on which checkNums is 10
                // reports the error without sleeping again.
                if (checkNums >= 10) {
                    System.out.println("打印机连接异常！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Check_Connect_Error);
                    return;
                }
                checkNums += 1;
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Polls every 10 ms while the helper reports a connection check in progress, so print
            // traffic does not start during it.
            while (operateHelper.isCheckingConnection()) {
                if (operateHelper.isStopPrintThread()) {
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

            // A busy serial port ends the job at once instead of waiting for it.
            if (operateHelper.isSerialWorking()) {
                System.out.println("打印机串口被占用！");
                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_SerialPort_Busy_Error);
                return;
            }

            int printWaitCount = 0;
            // Lets the dot array thread buffer five rendered labels before sending starts. When
            // fewer than five labels remain (list count minus current number), one ready label is
            // enough. For a 3-label job with current number 0, 3 - 0 < 5, so the loop ends as soon
            // as the wait count reaches 1.
            while ((printWaitCount = operateHelper.getDotArrayThreadClass().getPrintWaitCount()) < 5) {
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                // The static progress fields are refilled with the waiting texts on each pass, and
                // remark and intro are cleared.
                ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                ixvodorPrinterAsyncProgress.showRemark = "";
                ixvodorPrinterAsyncProgress.showIntro = "";
                if (operateHelper.getPrintListCount() - operateHelper.getCurrPrintNum() < 5 && printWaitCount > 0) {
                    break;
                }
                try {
                    Thread.sleep(5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Becomes true only when the printer answers the 0xAE poll with status 0x00.
            boolean isGoNext = false;

            byte[] rebyte = null;
            // Zero-based label index. It advances only after a label has been handled, so a label
            // held by auto-pause is retried with the same index.
            int xx = 0;

            // The progress button is refreshed to match the pause state unless the caller hid it.
            if (!operateHelper.isHiddenPrintButton()) {
                ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());
            }

            // getPrintListCount() is read again on every pass, so the loop bound follows the
            // helper's current value.
            while (xx < operateHelper.getPrintListCount()) {
                // The one-based current number is set before the pause and stop checks, so the
                // progress texts and last-label tests below see the label about to be sent.
                operateHelper.setCurrPrintNum(xx + 1);
                operateHelper.pausedPrintThread(null);
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                // Hides the pause button once the last label is under way and the job is not
                // paused.
                if (operateHelper.getCurrPrintNum() == operateHelper.getPrintListCount() &&
                        !operateHelper.isPausePrintThread()) {
                    ixvodorPrinterAsyncProgress.hiddenProgressButton();
                }
                // Blocks until the producer has counted at least one label and its queue holds a
                // bitmap entry. If the producer thread has stopped meanwhile, the job ends with -1
                // instead of waiting forever.
                while (operateHelper.getDotArrayThreadClass().getPrintWaitCount()==0||
                        operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size()==0) {
                    if (operateHelper.isStopPrintThread()) {
                        System.out.println("程序请求取消打印操作！");
                        operateHelper.callbackPrinterOperateInterface(777);
                        return;
                    }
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

                boolean hasPrintContent = true;
                // An RFID job has content when either its RFID text queue or its bitmap queue has
                // an entry; other jobs need a bitmap entry.
                if (operateHelper.isRFIDPrinter()){
                    if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() == 0 &&
                            operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                        hasPrintContent = false;
                    }
                }else {
                    if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                        hasPrintContent = false;
                    }
                }
                if (!hasPrintContent) {
                    System.out.println("无打印内容！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.No_Printing_Content);
                    return;
                }
                System.out.println("======打印第" + (xx + 1) + "张，开始======");
                //发送状态指令
                boolean isWaiting = false;

                // On a failed check the callback has already fired. A fault without auto-pause
                // ends the job. A fault with auto-pause sets isWaiting, so nothing is sent and the
                // label is retried after a 50 ms sleep.
                if (!operateCheckStatusCommand()) {
                    if (!operateHelper.isPrinterAutoPause()) {
                        System.out.println("打印机异常，请检查打印机！");
                        return;
                    }
                    if (!operateHelper.isPausePrintThread()) {
                        System.out.println("打印机请求暂停打印操作！");
                    }
                    isWaiting = true;
                }else{
                    // A passing check while paused, with auto-pause off, reports Printer_Restore.
                    // Printers with a p1200 prefix are left out here, and their check always
                    // passes.
                    if (operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause() && !operateHelper.getPrinterName().toLowerCase(Locale.US).startsWith("p1200")) {
                        System.out.println("打印机请求恢复打印操作！");
                        operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Restore);
                    }
                }

                if (!isWaiting) {
                    // The 0xA7 gap frame is sent once per job, before the first label, and only
                    // when getDdfGap() is zero or more.
                    if (operateHelper.getDdfGap()>=0) {
                        if (xx == 0) {
                            // Layout: 0x66, length 8, command 0xA7, two-byte height, two-byte gap,
                            // checksum. In this method, byte 1 of each fixed frame equals its
                            // array size: 4, 8, 10 and 9.
                            byte[] sendDDFGapByte = new byte[8];
                            sendDDFGapByte[0] = (byte) 0x66;
                            sendDDFGapByte[1] = (byte) 0x08;
                            sendDDFGapByte[2] = (byte) 0xA7;
                            int tempByteNum = 3;
                            int ByteArrayModelHeight = 0;
                            // Print directions 0 and 2 take element 1 of the first label
                            // rectangle; every other direction takes element 0.
                            if (operateHelper.getPrintDirect()==0||operateHelper.getPrintDirect()==2) {
                                ByteArrayModelHeight = ((int[]) operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(xx))[1];
                            }else{
                                ByteArrayModelHeight = ((int[]) operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(xx))[0];
                            }
                            // For values above 255, the helper's element 1 is written before
                            // element 0; for values up to 255, element 0 is followed by a zero
                            // byte. The 0xAA, 0xAB and 0xAD frames use the same pattern.
                            byte[] tempModelHeightByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(ByteArrayModelHeight));
                            if (ByteArrayModelHeight > 255) {
                                sendDDFGapByte[tempByteNum++] = tempModelHeightByteArray[1];
                                sendDDFGapByte[tempByteNum++] = tempModelHeightByteArray[0];
                            } else {
                                sendDDFGapByte[tempByteNum++] = tempModelHeightByteArray[0];
                                sendDDFGapByte[tempByteNum++] = (byte) 0x00;
                            }
                            byte[] tempDDFGapHeightByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getDdfGap()));
                            if (operateHelper.getDdfGap() > 255) {
                                sendDDFGapByte[tempByteNum++] = tempDDFGapHeightByteArray[1];
                                sendDDFGapByte[tempByteNum++] = tempDDFGapHeightByteArray[0];
                            } else {
                                sendDDFGapByte[tempByteNum++] = tempDDFGapHeightByteArray[0];
                                sendDDFGapByte[tempByteNum++] = (byte) 0x00;
                            }

                            // getCheckNum receives the whole array while its last byte is still
                            // zero, and the result fills that byte.
                            sendDDFGapByte[tempByteNum] = operateHelper.getCheckNum(sendDDFGapByte);
                            // Only a missing reply fails here; the reply's content is not checked.
                            rebyte = operateHelper.sendMessage(sendDDFGapByte);
                            if (rebyte == null) {
                                operateHelper.callbackPrinterOperateInterface(-1);
                                return;
                            } else {
                                rebyte = null;
                            }
                        }
                    }
                    // The 4-byte 0xAE frame asks whether the printer can take the next label. It
                    // is polled every 10 ms until status 0x00 comes back.
                    byte[] sendByte = new byte[4];
                    sendByte[0] = (byte) 0x66;
                    sendByte[1] = (byte) 0x04;
                    sendByte[2] = (byte) 0xAE;
                    sendByte[3] = operateHelper.getCheckNum(sendByte);
                    isGoNext = false;
                    boolean isWaitingPrint = false;
                    while (!isGoNext) {
                        if (operateHelper.isStopPrintThread()) {
                            System.out.println("程序请求取消打印操作！");
                            operateHelper.callbackPrinterOperateInterface(777);
                            return;
                        }

                        // The first send uses the four-argument form. Up to five more tries
                        // follow, and the last of them uses the plain sendMessage, so one poll
                        // round makes at most six sends before a missing reply ends the job with
                        // -1.
                        rebyte = operateHelper.sendMessage(sendByte, 0, false, 0);
                        int reSendAETimes = 5;
                        while (rebyte == null && reSendAETimes > 0) {
                            if (operateHelper.isStopPrintThread()) {
                                System.out.println("程序请求取消打印操作！");
                                operateHelper.callbackPrinterOperateInterface(777);
                                return;
                            }
                            if (reSendAETimes == 1) {
                                rebyte = operateHelper.sendMessage(sendByte);
                            } else {
                                rebyte = operateHelper.sendMessage(sendByte, 0, false, 0);
                            }
                            reSendAETimes--;
                        }

                        if (rebyte == null) {
                            break;
                        }

                        if (rebyte.length >= 4) {
                            // Reply byte 3: 0x00 lets the label go ahead, 0x01 only switches the
                            // progress texts, and 0x02 is a cancel from the printer. Any other
                            // status simply polls again.
                            if (rebyte[2] == (byte) 0xAE) {
                                if (rebyte[3] == (byte) 0x00) {
                                    isGoNext = true;
                                    if (operateHelper.getCurrPrintNum()==operateHelper.getPrintListCount()&&
                                            !operateHelper.isPausePrintThread()) {
                                        ixvodorPrinterAsyncProgress.hiddenProgressButton();
                                    }
                                    break;
                                }

                                if (rebyte[3] == (byte) 0x01) {
                                    // Once set, this stays true for the rest of the poll loop.
                                    isWaitingPrint = true;
                                }
                                if (rebyte[3] == (byte) 0x02) {//需要处理取消打印操作的情况
                                    System.out.println("打印机请求取消打印操作！");
                                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Cancel_Printing_Error);
                                    return;
                                }
                            }
                        }

                        if (isWaitingPrint) {
                            if (operateHelper.isPausePrintThread()) {
                                ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                                ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                                ixvodorPrinterAsyncProgress.showRemark = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.totalCount);
                                ixvodorPrinterAsyncProgress.showIntro = "";
                            } else {
                                ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                                ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                                ixvodorPrinterAsyncProgress.showRemark = "";
                                ixvodorPrinterAsyncProgress.showIntro = "";
                            }
                        }
                        try {
                            Thread.sleep(10);
                        } catch (Exception thE2) {
                            thE2.printStackTrace();
                        }
                    }

                    // A null reply here means every send of a poll round went unanswered.
                    if (rebyte == null) {
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    } else {
                        rebyte = null;
                    }

                    if (!isGoNext) {
                        System.out.println("打印机繁忙！");
                        operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Busy_Error);
                        return;
                    }

                    // Once the printer is ready, the texts show printing or paused, with the total
                    // count in the remark.
                    if (operateHelper.isPausePrintThread()) {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                    } else {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                    }
                    ixvodorPrinterAsyncProgress.showRemark = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.totalCount);
                    ixvodorPrinterAsyncProgress.showIntro = "";
                    // Checked again because this queue belongs to the producer. Its first entry
                    // holds this label's list of bitmap blocks.
                    if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() <= 0) {
                        System.out.println("点阵缺失，异常退出！");
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }
                    // One budget of five retries covers the blocks of this label and is reset to
                    // five after each block that succeeds.
                    int reSendTimes = 5;//重复发送次数

                    // Each entry is one rectangle of the label bitmap, with its position, size and
                    // bytes. If the list is null or empty, nothing is sent or dequeued and no 999
                    // is reported, but xx still advances.
                    ArrayList<ixvodorPrinterByteArrayHelper> blockParamList = (ArrayList) operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);
                    if (blockParamList != null && blockParamList.size()>0){
                        for (int i=0;i<blockParamList.size();i++){
                            ixvodorPrinterByteArrayHelper blockParam = blockParamList.get(i);
                            // 10-byte 0xAA header: 0x66, length 10, 0xAA, X in bytes, two-byte Y,
                            // row width in bytes, two-byte height, checksum.
                            byte[] sendByte2 = new byte[10];
                            sendByte2[0] = (byte) 0x66;
                            sendByte2[1] = (byte) 0x0A;
                            sendByte2[2] = (byte) 0xAA;
                            int tempByteNum = 3;
                            // Left is divided by 8 and truncated, so a left of 20 gives byte
                            // column 2.
                            sendByte2[tempByteNum++] = (byte) ((blockParam.getLeft()/8) & 0Xff);// X 向坐标（按字节计）
                            int currY = blockParam.getTop();
                            byte[] tempByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(currY));//将行坐标转换为 byte 数组
                            if (currY > 255) {
                                sendByte2[tempByteNum++] = tempByteArray[1];// Y向坐标占用字节个数
                                sendByte2[tempByteNum++] = tempByteArray[0];// Y向坐标占用字节个数
                            } else {
                                sendByte2[tempByteNum++] = tempByteArray[0];// Y向坐标占用字节个数
                                sendByte2[tempByteNum++] = (byte) 0x00;// Y向坐标占用字节个数
                            }
                            // Width is rounded up to whole bytes: a width of 100 gives 100 / 8 =
                            // 12 with remainder 4, so 13 bytes per row.
                            int tempTxtByteWidth = blockParam.getWidth()/8;
                            if ((blockParam.getWidth() % 8) > 0) {
                                tempTxtByteWidth += 1;
                            }
                            sendByte2[tempByteNum++] = (byte) (tempTxtByteWidth & 0Xff);// 每行的像素占用的字节个数
                            int tempTxtByteHeght = blockParam.getHeight();
                            byte[] tempByteArray2 = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(tempTxtByteHeght));//将拼接点阵的高度转换为 byte 数组
                            if (tempTxtByteHeght > 255) {
                                sendByte2[tempByteNum++] = tempByteArray2[1];// 列数占用的字节数
                                sendByte2[tempByteNum++] = tempByteArray2[0];// 列数占用的字节数
                            } else {
                                sendByte2[tempByteNum++] = tempByteArray2[0];// 列数占用的字节数
                                sendByte2[tempByteNum++] = (byte) 0x00;// 列数占用的字节数
                            }

                            sendByte2[tempByteNum] = operateHelper.getCheckNum(sendByte2);
                            rebyte = operateHelper.sendMessage(sendByte2);
                            if (rebyte == null) {
                                operateHelper.callbackPrinterOperateInterface(-1);
                                return;
                            } else {
                                boolean reSendAA =false;

                                // Missing reply bytes default to values that count as failure: 0
                                // where 0xAA is expected and 1 where the 0x00 status is expected.
                                byte tempByteStart = rebyte.length>2 ? rebyte[2]:0;
                                if (tempByteStart == (byte) 0xAA) {
                                    byte tempByte = rebyte.length>3 ? rebyte[3]:1;
                                    if (tempByte != (byte) 0x00) {
                                        reSendAA = true;
                                    }
                                }else{//其它任意字节，都视为发送不成功
                                    reSendAA = true;
                                }

                                // The header was accepted, so the block's data follows in its own
                                // frame.
                                if(!reSendAA) {
                                    rebyte = null;
                                    //发送点阵数据
                                    byte[] currDotByte = blockParam.getByteArray();
                                    int getDotByteLen = currDotByte.length;
                                    // 0xAB data frame: 0x66, 0xAB, a two-byte total length that
                                    // counts these four bytes, then the block bytes, with no
                                    // checksum. A 520-byte block gives a total of 524.
                                    byte[] sendByte3 = new byte[getDotByteLen + 4];

                                    sendByte3[0] = (byte) 0x66;
                                    sendByte3[1] = (byte) 0xAB;
                                    byte[] sendByteCount_Temp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(getDotByteLen + 4));//计算发送点阵数据的长度
                                    if ((getDotByteLen + 4) > 255) {
                                        sendByte3[2] = sendByteCount_Temp[1];//发送点阵数据的长度
                                        sendByte3[3] = sendByteCount_Temp[0];//发送点阵数据的长度
                                    } else {
                                        sendByte3[2] = sendByteCount_Temp[0];//发送点阵数据的长度
                                        sendByte3[3] = (byte) 0x00;//发送点阵数据的长度
                                    }
                                    int x = 4;
                                    for (int ii = 0; ii < getDotByteLen; ii++) {
                                        sendByte3[x] = currDotByte[ii];
                                        x++;
                                    }
                                    rebyte = operateHelper.sendMessage(sendByte3);
                                    boolean reSendAB =false;
                                    // A missing reply is retried only while the helper still
                                    // reports a connection; a dropped link ends the job with -1.
                                    if (rebyte == null) {
                                        if (operateHelper.isConnected()){
                                            reSendAB = true;
                                        }else{
                                            operateHelper.callbackPrinterOperateInterface(-1);
                                            return;
                                        }
                                    } else {
                                        // The reply is judged with the same rules as the 0xAA
                                        // reply: byte 2 must echo 0xAB and byte 3 must be 0x00.
                                        tempByteStart = rebyte.length>2 ? rebyte[2]:0;
                                        if (tempByteStart == (byte) 0xAB) {
                                            byte tempByte = rebyte.length>3 ? rebyte[3]:1;
                                            if (tempByte != (byte) 0x00) {
                                                reSendAB = true;
                                            }
                                        }else{//其它任意字节，都视为发送不成功
                                            reSendAB = true;
                                        }
                                    }
                                    // A failed block is retried by stepping i back, so the same
                                    // 0xAA header and its data are sent again after a random pause
                                    // of 0, 10, 20, 30 or 40 ms. The five retries are shared by
                                    // both frames of a block and reset after a success. Once they
                                    // run out, the job ends with -1.
                                    if(reSendAB){
                                        if (reSendTimes>0) {
                                            i--;
                                            reSendTimes -= 1;
                                            try {
                                                Thread.sleep(new Random().nextInt(5) * 10);
                                            } catch (Exception e3) {
                                                e3.printStackTrace();
                                            }
                                        }else{
                                            operateHelper.callbackPrinterOperateInterface(-1);
                                            return;
                                        }
                                    }else{
                                        reSendTimes = 5;//恢复 5 次重发机会
                                        rebyte = null;
                                    }
                                }else{
                                    if (reSendTimes>0) {
                                        i--;
                                        reSendTimes -= 1;
                                        try {
                                            Thread.sleep(new Random().nextInt(5) * 10);
                                        } catch (Exception e3) {
                                            e3.printStackTrace();
                                        }
                                    }else{
                                        operateHelper.callbackPrinterOperateInterface(-1);
                                        return;
                                    }
                                }
                            }
                        }

                        //发送拼接点阵结束指令
                        int labelSize = operateHelper.getPrintListCount();
                        // 9-byte 0xAD end frame: 0x66, length 9, 0xAD, two-byte total label count,
                        // two-byte getPrintCounts(), last-label flag, checksum.
                        byte[] sendByte4 = new byte[9];
                        sendByte4[0] = (byte) 0x66;
                        sendByte4[1] = (byte) 0x09;
                        sendByte4[2] = (byte) 0xAD;
                        byte[] seqNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(labelSize));
                        if (labelSize > 255) {
                            sendByte4[3] = seqNumTemp[1];
                            sendByte4[4] = seqNumTemp[0];
                        } else {
                            sendByte4[3] = seqNumTemp[0];
                            sendByte4[4] = (byte) 0x00;
                        }
                        byte[] printCountTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getPrintCounts()));
                        if (operateHelper.getPrintCounts() > 255) {
                            sendByte4[5] = printCountTemp[1];
                            sendByte4[6] = printCountTemp[0];
                        } else {
                            sendByte4[5] = printCountTemp[0];
                            sendByte4[6] = (byte) 0x00;
                        }
                        // The flag is 1 only when the one-based current number equals the list
                        // count, for example label 3 of 3.
                        sendByte4[7] = operateHelper.getCurrPrintNum() == operateHelper.getPrintListCount() ? (byte) 0x01 : (byte) 0x00;
                        sendByte4[8] = operateHelper.getCheckNum(sendByte4);
                        // Sent first with the four-argument form. A reply that is missing, shorter
                        // than 4 bytes, or non-zero in byte 3 triggers one plain resend, and only
                        // a missing second reply fails the job.
                        rebyte = operateHelper.sendMessage(sendByte4, 0, false, 0);
                        if (rebyte == null || rebyte.length < 4 || rebyte[3] != (byte) 0x00) {
                            rebyte = operateHelper.sendMessage(sendByte4);
                        }

                        if (rebyte == null) {
                            operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        } else {
                            rebyte = null;
                        }

                        // Records the one-based count of labels sent so far.
                        operateHelper.setSendPrintNum((xx + 1));

                        // Removes the head of each producer queue so the next label's entries move
                        // to the front. The RFID queues are trimmed only when they hold entries.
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
                        // Gives this label's slot back in the producer's wait count, which the
                        // buffering waits above read.
                        operateHelper.getDotArrayThreadClass().setPrintWaitCount(operateHelper.getDotArrayThreadClass().getPrintWaitCount()-1);
                        System.out.println("======打印第" + (xx + 1) + "张，结束======");
                        // 999 reports that one label has been sent in full.
                        operateHelper.callbackPrinterOperateInterface(999);
                    }

                    xx++;
                } else {
                    // Auto-pause path: after 50 ms, the outer loop repeats the status check for
                    // the same label.
                    try {
                        Thread.sleep(50);
                    } catch (Exception thE3) {
                        thE3.printStackTrace();
                    }
                }
            }

            //打印完成后发送模板编号
            operateHelper.doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateSendModelId, operateHelper.getModelId());

            // The model id command's reply is not checked; 0 then reports the whole job as
            // finished.
            operateHelper.callbackPrinterOperateInterface(0);
            System.out.println("打印操作完成！");
        } catch (Exception ePrt) {
            // Any Exception thrown during the job is caught here and reported as OperateError, so
            // it does not escape the worker thread.
            System.out.println("发送打印操作指令异常，原因：" + ePrt.getMessage());
            operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.OperateError);
        }

    }
}
