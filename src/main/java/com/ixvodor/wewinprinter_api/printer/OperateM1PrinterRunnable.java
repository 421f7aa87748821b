/*
 * Runs one print job against a label printer over a framed byte protocol. run() first waits for
 * the connection, a free serial port and ready bitmap data from getDotArrayThreadClass(). Then,
 * for each list entry and each copy, it polls printer status, may write RFID data with a 1A frame,
 * and sends the label bitmap block by block with 1B frames. Every frame is a leading 0x66, a
 * two-byte length, a command byte, the payload and a checksum from getCheckNum, and every reply is
 * classified by the inherited parsingResponseByteArray. The responseType field carries the last
 * reply type between operateShakeHandCommand and run(), so run() sets it back to resend before
 * starting a new send loop.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;

import java.util.ArrayList;

/**
 * Uses the same helper for job settings, pause and stop flags, frame sending and result callbacks,
 * and also hands it to the parsing superclass.
 */
class OperateM1PrinterRunnable extends ixvodorPrinterParsingProtocol implements Runnable {
    /**
     * Source of printer settings, pause and stop flags, sendMessage, getCheckNum and
     * callbackPrinterOperateInterface; every method here reads or writes through it.
     */
    private ixvodorPrinterOperateHelper operateHelper;

    public OperateM1PrinterRunnable(ixvodorPrinterOperateHelper _operateHelper) {
        super(_operateHelper);

        this.operateHelper = _operateHelper;
    }

    //region 协议封装与发送

    //可变参数定义
    private ResponseType responseType = ResponseType.resend;

    /**
     * 打印任务状态
     */
    private enum PrintTaskState {
        /**
         * 查询状态
         */
        search,
        /**
         * 暂停打印
         */
        pause,

        /**
         * 恢复打印
         */
        restore,

        /**
         * 取消打印
         */
        cancel
    }

    /**
     * 发送心跳包
     *
     * @param state 打印状态
     * @return 心跳包协议
     */
    private byte[] operateShakeHand(PrintTaskState state) {
        // Six-byte status frame: 0x66, the length 6 written as 0x06 then 0x00 (the same layout the
        // other builders use for lengths up to 255), command 0x10, the task state byte and the
        // checksum.
        byte[] send10Byte = new byte[6];
        send10Byte[0] = 0x66;
        send10Byte[1] = 0x06;
        send10Byte[2] = 0x00;
        send10Byte[3] = 0x10;

        //打印任务状态
        switch (state) {
            // Task states are encoded as search 0x00, pause 0x01, restore 0x02 and cancel 0x03.
            case search:
            default:
                send10Byte[4] = 0x00;
                break;
            case pause:
                send10Byte[4] = 0x01;
                break;
            case restore:
                send10Byte[4] = 0x02;
                break;
            case cancel:
                send10Byte[4] = 0x03;
                break;
        }

        // getCheckNum runs over the whole array while the last slot is still 0, and its result
        // fills that slot.
        send10Byte[5] = operateHelper.getCheckNum(send10Byte); //校验和取反

        //发送数据包
        return operateHelper.sendMessage(send10Byte, 0, true, 10000);
    }

    /**
     * 打印机状态获取协议
     */
    private void operateShakeHandCommand() {
        // After an exit reply this returns at once, so a printer-requested stop is not overwritten
        // by new polling. A resnull left from an earlier call becomes resend, so polling starts
        // again.
        if (responseType == ResponseType.exit)
            return;
        if (responseType == ResponseType.resnull)
            responseType = ResponseType.resend;

        // reError starts at 0 on each call and holds the last error code seen, so the error
        // callback fires only when the code changes.
        int reError = 0;
        byte[] rebyte = null;
        //重发指令
        while (responseType == ResponseType.resend ||//判断UI层是否点击了暂停,恢复或者取消，如果是,置打印状态
                responseType == ResponseType.pause ||
                responseType == ResponseType.error ||
                responseType == ResponseType.wait) {
            // The loop ends when the stop flag is set or when a reply is of a type other than
            // resend, pause, error or wait, such as success, exit or resnull. A paused or faulted
            // printer is therefore polled again and again until it answers with one of those.
            if (operateHelper.isStopPrintThread()) break;
            //暂停打印，恢复打印
            if (operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()) {
                // Runs once per user pause: isPrinterAutoPause is set before sending, so later
                // passes skip this branch. The pause frame is resent until a reply is not resend.
                System.out.println("程序请求暂停打印操作！");
                operateHelper.setPrinterAutoPause(true);
                responseType = ResponseType.resend;
                //程序请求暂停
                while (responseType == ResponseType.resend) {
                    rebyte = operateShakeHand(PrintTaskState.pause);
                    ResponseResult result = parsingResponseByteArray(rebyte);
                    responseType = result.responseType;
                }
            }
            // Mirror of the pause branch: the user has released pause while the flag still marks
            // the printer as paused. The flag is cleared and restore is resent until a reply is
            // not resend, and reError is cleared so that even a repeat of the old error code is
            // reported again.
            if (!operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) {
                System.out.println("程序请求恢复打印操作！");
                operateHelper.setPrinterAutoPause(false);
                responseType = ResponseType.resend;
                //程序请求恢复
                while (responseType == ResponseType.resend) {
                    rebyte = operateShakeHand(PrintTaskState.restore);
                    ResponseResult result = parsingResponseByteArray(rebyte);
                    responseType = result.responseType;
                }
                reError = 0;
            }
            // After any pause or restore request, this status query decides what the rest of the
            // pass does with the reply.
            rebyte = operateShakeHand(PrintTaskState.search);
            ResponseResult result = parsingResponseByteArray(rebyte);
            responseType = result.responseType;

            // An error reply also marks the printer as paused. On the next pass, if the user has
            // not paused, the restore branch above sends a restore frame. If the user has paused,
            // a later success reports Printer_Restore.
            if (responseType == ResponseType.error) {
                operateHelper.setPrinterAutoPause(true);
            }
            // A pause reply that the program did not ask for, with neither the pause flag nor the
            // auto-pause flag set, is reported once as Printer_Pause. Setting the flag afterwards
            // stops later pause replies from reporting it again.
            if (responseType == ResponseType.pause) {
                if (!operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()) { //系统没有暂停，打印机暂停
                    System.out.println("打印机请求暂停打印操作！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Pause);//打印机自动暂停
                }
                operateHelper.setPrinterAutoPause(true);
            }
            // On success, Printer_Restore is reported only if the user pause is on while the
            // printer is still marked paused. In both cases the flag is cleared and reError goes
            // back to 0.
            if (responseType == ResponseType.success) {
                if (operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) { //系统暂停中，打印机恢复
                    System.out.println("打印机请求恢复打印操作！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Restore);//打印机自动恢复
                }
                operateHelper.setPrinterAutoPause(false);
                reError = 0;
            }
            // Example: replies error/5, error/5, then pause/0 give one callback with 5, nothing
            // for the repeat, and on the third reply the progress text is restored. A success
            // reply sets reError to 0 just above, so with a result code of 0 it does not reach the
            // text branch.
            if (reError != result.reError) {
                reError = result.reError;
                if (reError != 0) {
                    operateHelper.callbackPrinterOperateInterface(reError);
                } else {
                    // The pausing wording is shown while the user pause is on and the printing
                    // wording otherwise, matching the text run() sets before each copy.
                    if (operateHelper.isPausePrintThread()) {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);//"正在暂停打印中";
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);//"已打印 ";
                    } else {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);//"正在打印中";
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);//"准备打印";
                    }
                    ixvodorPrinterAsyncProgress.showRemark = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.totalCount);//"/共：";
                    ixvodorPrinterAsyncProgress.showIntro = "";
                }
            }
        }
    }

    /**
     * 发送取消打印指令
     */
    private void operateCancelCommand() {
        // Nothing is sent unless isStoppingPrintThread() is true, so a call while that flag is
        // clear has no effect.
        if (!operateHelper.isStoppingPrintThread())
            return;

        byte[] rebyte = null;
        // This local variable shadows the field, so sending a cancel leaves the job's last reply
        // type as it was.
        ResponseType responseType = ResponseType.resend;
        //重发指令
        while (responseType == ResponseType.resend) {
            // The cancel frame is resent until a reply is of any type other than resend.
            rebyte = operateShakeHand(PrintTaskState.cancel);
            ResponseResult result = parsingResponseByteArray(rebyte);
            responseType = result.responseType;
        }
    }

    /**
     * 1A--RFID编程协议
     *
     * @param rfidByteList        准备写入的RFID数据内容（十进制数组）列表
     * @param rfidStorageLocation RFID存储区域
     * @return 写入指令
     */
    private byte[] operate1ACommand(ArrayList<byte[]> rfidByteList, ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation) {
        // The count starts at 5 for the fixed bytes: 0x66, two length bytes, the 0x1A command and
        // the trailing checksum. Each RFID item adds a location byte, a length byte and its data.
        // Example: one 4-byte item gives 11 bytes, laid out as 0x66, 11, 0, 0x1A, location, 4, the
        // four data bytes and the checksum.
        int sendByteTotalLength = 5;
        ArrayList<byte[]> rfidSendByteList = new ArrayList<byte[]>();
        for (byte[] rfidByte : rfidByteList) {
            sendByteTotalLength += (rfidByte.length + 2);

            byte[] tempByteArray = new byte[2 + rfidByte.length];
            int tempByteIndex = 0;

            // The same storage-location byte is written before every item: tid 0x02, reserved
            // 0x00, user 0x03, and epc or any other value 0x01.
            byte storageLocation;
            switch (rfidStorageLocation) {
                case tid:
                    storageLocation = 0x02;
                    break;
                case reserved:
                    storageLocation = 0x00;
                    break;
                case user:
                    storageLocation = 0x03;
                    break;
                case epc:
                default:
                    storageLocation = 0x01;
                    break;
            }

            tempByteArray[tempByteIndex++] = storageLocation;
            // The item length fits in one byte, so only its low 8 bits are kept; a 300-byte item
            // would be written as 44.
            tempByteArray[tempByteIndex++] = (byte) (rfidByte.length & 0xff);
            for (byte tempByte : rfidByte) {
                tempByteArray[tempByteIndex++] = tempByte;
            }
            rfidSendByteList.add(tempByteArray);
        }

        byte[] send1AByte = new byte[sendByteTotalLength];
        int tempByteIndex = 0;
        send1AByte[tempByteIndex++] = 0x66;
        // Length field: a total above 255 is written as converted byte index 1 and then index 0. A
        // total of 255 or less is written as its single converted byte followed by 0. The total
        // counts the header and checksum too.
        byte[] tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        if (sendByteTotalLength > 255) {
            send1AByte[tempByteIndex++] = tempByteLengthArray[1];
            send1AByte[tempByteIndex++] = tempByteLengthArray[0];
        } else {
            send1AByte[tempByteIndex++] = tempByteLengthArray[0];
            send1AByte[tempByteIndex++] = 0;
        }
        send1AByte[tempByteIndex++] = 0x1A;

        // Items are copied back to back after the command byte, which fills every slot up to the
        // checksum slot.
        for (byte[] tempByteArray : rfidSendByteList) {
            for (byte tempByte : tempByteArray) {
                send1AByte[tempByteIndex++] = tempByte;
            }
        }

        // The checksum is taken with its own slot still 0. Unlike the status and bitmap frames,
        // this frame goes out through the two-argument sendMessage.
        send1AByte[sendByteTotalLength - 1] = operateHelper.getCheckNum(send1AByte);

        //发送数据包
        return operateHelper.sendMessage(send1AByte, 0);
    }

    /**
     * 1B--数据传输协议
     *
     * @param blockBytes        区块点阵
     * @param blockIndex        区块序号
     * @param blockLines        区块高度（点线）
     * @param modelHeightNumber 标签打印位图高度
     * @return 传输指令
     */
    private byte[] operate1BCommand(byte[] blockBytes, int blockIndex, int blockLines, int modelHeightNumber) {
        // 17 bytes of fixed fields come before the bitmap, and one more byte is added for the
        // checksum. The order is 0x66, length (2), 0x1B, gap/darkness, cut mode, total count (2),
        // current number (2), 0x01, label height (2), block lines (2), block index, 0, data,
        // checksum. Example: a 100-byte block gives 118, written as 118, 0.
        int sendByteTotalLength = 17 + blockBytes.length;

        sendByteTotalLength += 1;

        byte[] send1BByte = new byte[sendByteTotalLength];

        int tempByteIndex = 0;
        send1BByte[tempByteIndex++] = 0x66;
        byte[] tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        if (sendByteTotalLength > 255) {
            send1BByte[tempByteIndex++] = tempByteLengthArray[1];
            send1BByte[tempByteIndex++] = tempByteLengthArray[0];
        } else {
            send1BByte[tempByteIndex++] = tempByteLengthArray[0];
            send1BByte[tempByteIndex++] = 0;
        }
        send1BByte[tempByteIndex++] = 0x1B;

        //标签间隙 DDF
        byte tempModelClearance = 0x00;
        //标签间隙 EDGE-SENSOR
        //打印浓度（低5位）
        int tempDarkness = operateHelper.getDarkness();
        // The low 5 bits carry darkness. Values 1 to 31 stay as they are, larger values are masked
        // (40 becomes 8, 32 becomes 0), and 0 or a negative value becomes 0x1F.
        if (tempDarkness > 0)
            tempDarkness = (tempDarkness & 0x1F);
        else
            tempDarkness = 0x1F;

        // The top 3 bits carry the gap type. A non-negative getDdfGap() forces 0x20 whatever
        // getLabelClearanceType() returns. Otherwise ddf gives 0x20, translucent 0x00, blackmark
        // 0x40, and none or other 0xE0. Example: darkness 10 with blackmark and a negative gap
        // gives 0x4A.
        if (operateHelper.getDdfGap() >= 0) tempModelClearance = (byte) (tempDarkness | 0x20);
        else {
            switch (operateHelper.getLabelClearanceType()) {
                case ddf:
                    tempModelClearance = (byte) (tempDarkness | 0x20);
                    break;
                case translucent:
                    tempModelClearance = (byte) tempDarkness;
                    break;
                case blackmark:
                    tempModelClearance = (byte) (tempDarkness | 0x40);
                    break;
                case none:
                default:
                    tempModelClearance = (byte) (tempDarkness | 0xE0);
                    break;
            }
        }
        send1BByte[tempByteIndex++] = tempModelClearance;

        //标签切刀模式
        int labelCutTupe = operateHelper.getLabelCutType();
        // The cut type takes bits 0 to 2, and a negative value becomes 7. The save type's value is
        // shifted into bits 3 and 4. Example: cut type 2 with a save value of 1 gives 0x0A.
        if (labelCutTupe >= 0) labelCutTupe = (labelCutTupe & 0x07);
        else labelCutTupe = 7;
        //标签回废模式
        byte tempLabelSaveType;
        tempLabelSaveType = (byte) ((operateHelper.getLabelSaveType().getValue() << 3) & 0x18);

        byte tempCutMode = (byte) (labelCutTupe | tempLabelSaveType);//切刀模式 + 回废类型
        send1BByte[tempByteIndex++] = tempCutMode;//标签切刀以及回废模式控制

        //标签打印张数(序号): 固定张数,在任务性质下自动按照每份子标签打印数量处理
        byte[] seqNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getPrintListCount() * operateHelper.getPrintCounts()));
        // The total is list entries times copies, e.g. 2 entries of 3 copies gives 6, written as
        // 6, 0. run() counts the current number up to this same product.
        if ((operateHelper.getPrintListCount() * operateHelper.getPrintCounts()) > 255) {
            send1BByte[tempByteIndex++] = seqNumTemp[1];
            send1BByte[tempByteIndex++] = seqNumTemp[0];
        } else {
            send1BByte[tempByteIndex++] = seqNumTemp[0];
            send1BByte[tempByteIndex++] = 0;
        }

        //此张标签的唯一流水号,即当前打印任务的打印序列号
        byte[] CurNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getCurrPrintNum()));
        // run() sets currPrintNum before each copy, so every block frame of a copy carries that
        // copy's running number across the whole job.
        if ((operateHelper.getCurrPrintNum()) > 255) {
            send1BByte[tempByteIndex++] = CurNumTemp[1];
            send1BByte[tempByteIndex++] = CurNumTemp[0];
        } else {
            send1BByte[tempByteIndex++] = CurNumTemp[0];
            send1BByte[tempByteIndex++] = 0;
        }

        //单页打印 = 0x01
        send1BByte[tempByteIndex++] = 0x01;

        //模版高度
        byte[] tempModelHeightByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(modelHeightNumber));
        // run() derives modelHeightNumber from the label rectangle and the vertical scale, and
        // passes the same value for every block of a copy.
        if (modelHeightNumber > 255) {
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[1];//打印位图高度（num）
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[0];//打印位图高度（num）
        } else {
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[0];//打印位图高度（num）
            send1BByte[tempByteIndex++] = 0;
        }

        //本区块高度（点线）
        byte[] tempBlockLinesArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(blockLines));
        // This is the height of this block alone, whereas the field above holds the height of the
        // whole label.
        if (blockLines > 255) {
            send1BByte[tempByteIndex++] = tempBlockLinesArray[1];
            send1BByte[tempByteIndex++] = tempBlockLinesArray[0];
        } else {
            send1BByte[tempByteIndex++] = tempBlockLinesArray[0];
            send1BByte[tempByteIndex++] = 0;
        }

        // The block index takes one byte, kept to its low 8 bits, followed by a 0. run() passes
        // indices in descending order, so the last block of a copy carries 0.
        send1BByte[tempByteIndex++] = (byte) (blockIndex & 0xff);
        send1BByte[tempByteIndex++] = 0;
        for (byte tempByte : blockBytes) {
            send1BByte[tempByteIndex++] = tempByte;
        }
        send1BByte[sendByteTotalLength - 1] = operateHelper.getCheckNum(send1BByte);

        //发送数据包
        return operateHelper.sendMessage(send1BByte, 0, true, 10000);
    }

    //endregion

    @Override
    public void run() {
        // Any Exception thrown during the job is caught at the bottom and reported as OperateError
        // instead of leaving run().
        try {
            byte[] rebyte = null;
            //region 等待打印机连接完成
            int checkNums = 0;
            // Waits for a connection through at most ten 100 ms checks, about one second, and then
            // reports a connection error if none has come.
            while (!operateHelper.isConnected()) {
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    // 777 is the code this method reports at every program-requested cancel.
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                if (checkNums >= 10) {
                    System.out.println("打印机连接异常！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Check_Connect_Error);
                    return;
                }
                checkNums++;
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Once the link is up, this waits with no time limit while the connection check is
            // still running, checking the stop flag every 10 ms.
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
            //endregion

            if (operateHelper.isSerialWorking()) {
                // A busy serial port ends the job before any frame is sent.
                System.out.println("打印机串口被占用！");
                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_SerialPort_Busy_Error);
                return;
            }

            //region 等待数据生成
            while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() <= 0) {
                // Polls every 5 ms until the dot-array producer reports at least one ready entry,
                // showing the waiting text in the meantime; only a stop request leaves early.
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }

                ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);//"正在发送打印任务";
                ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);//"请稍候";
                ixvodorPrinterAsyncProgress.showRemark = "";
                ixvodorPrinterAsyncProgress.showIntro = "";
                try {
                    Thread.sleep(5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //endregion

            //发送恢复打印指令，直到打印机应答
            while (responseType == ResponseType.resend) {
                // The field starts at resend, so the restore frame is sent at least once and
                // repeated while replies ask for a resend. The final reply type stays in the field
                // for the first status poll.
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                rebyte = operateShakeHand(PrintTaskState.restore);
                ResponseResult result = parsingResponseByteArray(rebyte);
                responseType = result.responseType;
            }

            //刷新暂停按钮状态
            if (!operateHelper.isHiddenPrintButton()) {
                // The pause button is redrawn to match the current user pause flag before the
                // first copy.
                ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());
            }

            // xx walks the list entries and zz counts each entry's copies from 1. Wherever zz-- is
            // followed by continue or break, the same copy is retried because the loop's zz++
            // brings zz back.
            for (int xx = 0; xx < operateHelper.getPrintListCount(); xx++) {
                for (int zz = 1; zz <= operateHelper.getPrintCounts(); zz++) {
                    //region 判断打印机状态
                    operateShakeHandCommand();
                    // The status poll returns on success, on these two types, or when the stop
                    // flag is set; the check below handles the stop flag. Here exit and resnull
                    // both end the job with -1.
                    if (responseType == ResponseType.exit || responseType == ResponseType.resnull) {
                        if (responseType == ResponseType.resnull)
                            System.out.println("打印机无应答！");
                        else
                            System.out.println("打印机请求取消打印操作！");
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }
                    //endregion

                    //region 打印预加载
                    if (operateHelper.isStopPrintThread()) {
                        System.out.println("程序请求取消打印操作！");
                        // A cancel frame is attempted only after at least one copy has been sent.
                        if (operateHelper.getSendPrintNum() > 0) {
                            operateCancelCommand();
                        }
                        operateHelper.callbackPrinterOperateInterface(777);
                        return;
                    }

                    // Resetting to resend makes the RFID and bitmap loops below start by sending.
                    // The running number is then xx times copies plus zz; e.g. with 3 copies,
                    // entry 1 copy 2 gives 5.
                    responseType = ResponseType.resend;

                    //当前打印序号（张序,卷序）
                    operateHelper.setCurrPrintNum(xx * operateHelper.getPrintCounts() + zz);

                    //判断是否是最后一张,动态隐藏暂停按钮
                    if ((operateHelper.getPrintListCount() * operateHelper.getPrintCounts() - operateHelper.getCurrPrintNum()) <= 0
                            && !operateHelper.isPrinterAutoPause()
                            && !operateHelper.isPausePrintThread()) {
                        // The pause button is hidden on the final copy (copy 6 of 2 entries × 3
                        // copies) only if neither the printer nor the user has paused.
                        ixvodorPrinterAsyncProgress.hiddenProgressButton();
                    }

                    // Waits in 5 ms steps while no entry is ready or the bitmap list is empty. A
                    // stop request ends the job with 777, and a producer thread that has stopped
                    // ends it with -1.
                    while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() == 0 || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                        if (operateHelper.isStopPrintThread()) {
                            System.out.println("程序请求取消打印操作！");
                            if (operateHelper.getSendPrintNum() > 0) {
                                operateCancelCommand();
                            }
                            operateHelper.callbackPrinterOperateInterface(777);
                            return;
                        }
                        if (!operateHelper.getDotArrayThreadClass().isDotArrayThreadRunning()) {
                            System.out.println("点阵生成线程已终止，异常退出！");
                            if (operateHelper.getSendPrintNum() > 0) {
                                operateCancelCommand();
                            }
                            operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        }

                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);//"正在发送打印任务";
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);//"请稍候";
                        ixvodorPrinterAsyncProgress.showRemark = "";
                        ixvodorPrinterAsyncProgress.showIntro = "";
                        try {
                            Thread.sleep(5);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // For an RFID printer, content counts as present if either the RFID string
                    // list or the bitmap list has an entry; for other printers only the bitmap
                    // list counts.
                    boolean hasPrintContent = true;
                    if (operateHelper.isRFIDPrinter()) {
                        if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() == 0 && operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                            hasPrintContent = false;
                        }
                    } else {
                        if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                            hasPrintContent = false;
                        }
                    }

                    if (!hasPrintContent) {
                        System.out.println("无打印内容！");
                        if (operateHelper.getSendPrintNum() > 0) {
                            operateCancelCommand();
                        }
                        operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.No_Printing_Content);
                        return;
                    }

                    System.out.println("======打印第" + operateHelper.getCurrPrintNum() + "张，开始======");

                    if (operateHelper.isPausePrintThread()) {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);//"正在暂停打印中";
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);//"已打印 ";
                    } else {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);//"正在打印中";
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);//"准备打印";
                    }
                    ixvodorPrinterAsyncProgress.showRemark = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.totalCount);//"/共：";
                    ixvodorPrinterAsyncProgress.showIntro = "";

                    //endregion
                    //region Save RFID 字符串（hex字符串）保存到打印机端
                    String rfidString = "";
                    // The head of each producer list belongs to the current entry, because
                    // finished entries are removed from the front after all their copies. A
                    // missing location or byte type defaults to epc and single_byte.
                    if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0)
                        rfidString = operateHelper.getDotArrayThreadClass().getRfidStringList().get(0);
                    if (!rfidString.isEmpty()) {
                        ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation = ixvodorPrinterOperateAPI.RFIDStorageLocation.epc;
                        if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0)
                            rfidStorageLocation = operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().get(0);

                        ixvodorPrinterOperateAPI.RFIDStorageByteType rfidStorageByteType = ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte;
                        if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0)
                            rfidStorageByteType = operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().get(0);

                        // In double-byte mode the string must be hex digits only, or the job ends
                        // with Print_Rfid_Error. It is padded to an even length, e.g. "ABC"
                        // becomes "ABC0", and each character pair is then joined into one byte,
                        // giving two bytes here.
                        if (rfidStorageByteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte) {
                            //校验十六进制字符串,长度不为偶数时末尾补0
                            String IxvodorRule = "^[A-Fa-f0-9]+$";
                            if (!rfidString.matches(IxvodorRule)) {
                                System.out.println("RFID内容（" + rfidString + "），不符合双字节类型存储规则！");
                                if (operateHelper.getSendPrintNum() > 0) {
                                    operateCancelCommand();
                                }
                                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Print_Rfid_Error);
                                return;
                            }
                            if (rfidString.length() % 2 != 0) {
                                rfidString += "0";
                            }
                        }

                        byte[] tempRfidString2Byte = null;
                        switch (rfidStorageByteType) {
                            case double_byte:
                                tempRfidString2Byte = new byte[rfidString.length() / 2];
                                for (int i = 0; i < rfidString.length(); i += 2) {
                                    char tempChar1 = rfidString.charAt(i);
                                    char tempChar2 = rfidString.charAt(i + 1);
                                    tempRfidString2Byte[i / 2] = ixvodorPrinterByteHelper.HexStringUnite2Bytes(tempChar1, tempChar2);
                                }
                                break;
                            case single_byte:
                            default:
                                // Single-byte mode converts the text to a hex string and keeps at
                                // most 256 hex characters, which is 128 bytes after conversion. An
                                // empty conversion leaves the array null, and the RFID write is
                                // skipped.
                                String tempRfidString = ixvodorPrinterByteHelper.toHexString(rfidString);
                                if (!tempRfidString.isEmpty()) {
                                    final int RFID_MAX_STORAGE_138S = 256;
                                    if (tempRfidString.length() > RFID_MAX_STORAGE_138S) {
                                        tempRfidString = tempRfidString.substring(0, RFID_MAX_STORAGE_138S);
                                    }
                                    //hex string to byte[] ex.{"FF"} --> {byte 0xFF}
                                    tempRfidString2Byte = ixvodorPrinterByteHelper.HexString2Bytes(tempRfidString);
                                }
                                break;
                        }
                        if (tempRfidString2Byte != null) {
                            // An odd byte count is padded with a trailing 0, so 5 bytes become 6
                            // before the 1A frame is built.
                            if (tempRfidString2Byte.length % 2 != 0) {
                                byte[] tempRfidStringByte = new byte[tempRfidString2Byte.length + 1];
                                System.arraycopy(tempRfidString2Byte, 0, tempRfidStringByte, 0, tempRfidString2Byte.length);
                                tempRfidStringByte[tempRfidStringByte.length - 1] = 0;
                                tempRfidString2Byte = tempRfidStringByte;
                            }

                            // responseType is resend here, so the 1A frame is sent at least once
                            // and repeated while replies ask for a resend.
                            while (responseType == ResponseType.resend) {
                                ArrayList<byte[]> rfidByteList = new ArrayList<byte[]>();
                                rfidByteList.add(tempRfidString2Byte);

                                rebyte = operate1ACommand(rfidByteList, rfidStorageLocation);
                                ResponseResult result = parsingResponseByteArray(rebyte);
                                responseType = result.responseType;
                            }
                            //写入失败时重打当前张
                            if (responseType == ResponseType.resnull || responseType == ResponseType.error) {
                                // A failed write leaves responseType at resnull or error. The
                                // retried copy's status poll turns resnull back into resend and
                                // keeps polling on error before the write is tried again.
                                zz--;
                                continue;
                            }
                            tempRfidString2Byte = null;
                            // Resetting to resend makes the first bitmap block below start by
                            // sending.
                            responseType = ResponseType.resend;
                        }
                    }
                    //endregion

                    //region 位图生成-像素区块分割
                    //一张完整标签像素内容
                    ArrayList<ixvodorPrinterByteArrayHelper> blockParamList =
                            operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);

                    //判断有无打印内容
                    if (blockParamList == null || blockParamList.size() <= 0) {
                        // An entry with no bitmap blocks skips this copy without updating the sent
                        // count or reporting 999.
                        continue;
                    }
                    //endregion

                    //region 设置标签打印位图高度（标签尺寸 * 垂直缩放比例）
                    float verticalScale = CreateM1DotArray.verticalScale;
                    // Print directions 0 and 2 take index 1 of the rectangle as the height, other
                    // directions index 0, scaled by CreateM1DotArray.verticalScale. The rectangle
                    // list is indexed by xx, while the bitmap and RFID lists are always read from
                    // their head.
                    int labelHeight;
                    if (operateHelper.getPrintDirect() == 0 || operateHelper.getPrintDirect() == 2)
                        labelHeight = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(xx)[1] * verticalScale);
                    else
                        labelHeight = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(xx)[0] * verticalScale);

                    //endregion

                    //region 打印
                    boolean isPrinterRequestStop = false;

                    // Blocks are sent in list order with descending indices; three blocks are sent
                    // as 2, 1, 0.
                    for (int i = 0; i < blockParamList.size(); i++) {
                        ixvodorPrinterByteArrayHelper blockParam = blockParamList.get(i);
                        int blockIndex = blockParamList.size() - i - 1;//区块索引(倒序排列)
                        while (responseType == ResponseType.resend) {
                            rebyte = operate1BCommand(blockParam.getByteArray(), blockIndex, blockParam.getHeight(), labelHeight);
                            ResponseResult result = parsingResponseByteArray(rebyte);
                            responseType = result.responseType;
                        }
                        // A wait reply keeps the status polling going. A resend during this
                        // polling is treated as still waiting, so the loop leaves only on another
                        // type.
                        while (responseType == ResponseType.wait) {
                            rebyte = operateShakeHand(PrintTaskState.search);
                            ResponseResult result = parsingResponseByteArray(rebyte);
                            responseType = result.responseType;
                            if (responseType == ResponseType.resend)
                                responseType = ResponseType.wait;
                        }
                        // A printer exit is only noted here; the remaining blocks are still sent,
                        // and the cancel is handled after the copy is counted.
                        if (responseType == ResponseType.exit) {
                            isPrinterRequestStop = true;
                        }
                        // With no reply or an error, the copy is dropped partway through its
                        // blocks and printed again from its first block after the next status
                        // poll.
                        if (responseType == ResponseType.resnull || responseType == ResponseType.error) {
                            zz--;
                            break;
                        }
                        responseType = ResponseType.resend;
                    }

                    // Skips the sent-count update and the 999 callback for the failed copy.
                    if (responseType == ResponseType.resnull || responseType == ResponseType.error) {
                        continue;
                    }
                    //endregion

                    //region 标记当次打印任务结束或以中断终止
                    operateHelper.setSendPrintNum(xx * operateHelper.getPrintCounts() + zz);
                    // The sent number uses the same formula as the current number, and 999 is
                    // reported once per finished copy.
                    System.out.println("======打印第" + operateHelper.getSendPrintNum() + "张，结束======");
                    operateHelper.callbackPrinterOperateInterface(999);

                    //如果打印机请求取消且未打印完成，发送取消指令
                    if (isPrinterRequestStop && operateHelper.getSendPrintNum() < (operateHelper.getPrintListCount() * operateHelper.getPrintCounts())) {
                        // A printer exit during the final copy lets the job finish normally.
                        // Earlier, cancel is attempted and -1 is reported.
                        System.out.println("打印机请求取消打印操作！");
                        operateCancelCommand();
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }
                    //endregion
                }

                //region 移除已打印完成的點陣內容資料
                if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() > 0)
                    operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().remove(0);
                // After all copies of an entry, the head of each of the four producer lists is
                // dropped and the ready count is lowered by one, so the next entry's data comes to
                // the head.
                if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0)
                    operateHelper.getDotArrayThreadClass().getRfidStringList().remove(0);
                if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0)
                    operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().remove(0);
                if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0)
                    operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().remove(0);
                operateHelper.getDotArrayThreadClass().setPrintWaitCount(operateHelper.getDotArrayThreadClass().getPrintWaitCount() - 1);

                //endregion
            }

            // 0 is reported only after every entry and copy has gone through without an early
            // return.
            operateHelper.callbackPrinterOperateInterface(0);

            System.out.println("打印操作完成！");
        } catch (Exception ex) {
            // Any Exception from sending, parsing or list access ends the job here with
            // OperateError, and no cancel frame is sent on this path.
            System.out.println("发送打印操作指令异常，原因：" + ex.getMessage());
            operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.OperateError);
        }

    }
}
