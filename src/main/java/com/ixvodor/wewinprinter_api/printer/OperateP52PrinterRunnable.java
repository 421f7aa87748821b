/*
 * Runs one print job on its own thread against a printer reached through the shared operate
 * helper, speaking a framed byte protocol whose replies are classified by the inherited parsing
 * method. run waits for a connection, for the connection check to finish and for the dot-array
 * side to queue work, then sends a restore command. For each label in the list and each copy of
 * it, run polls printer status through operateShakeHandCommand, optionally writes an RFID frame,
 * and streams the label's bitmap blocks as 0x1B frames. Every frame starts with 0x66, carries a
 * two-byte length and a command byte, and ends with a checksum from the helper. The responseType
 * field is shared by these methods: each send loop repeats while it holds resend, and the caller
 * resets it to resend before the next step. Results reach the caller through helper callbacks and
 * the static progress fields.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;

import java.util.ArrayList;

/*
 * 打印机打印操作
 */
class OperateP52PrinterRunnable extends ixvodorPrinterParsingProtocol implements Runnable {
    /**
     * The same helper is passed to the superclass. Every send, checksum, setting, flag and
     * callback in this class goes through it. Its pause and stop flags are read again on every
     * loop pass, so a change made while the job runs takes effect at the next poll.
     */
    private ixvodorPrinterOperateHelper operateHelper;

    public OperateP52PrinterRunnable(ixvodorPrinterOperateHelper _operateHelper) {
        super(_operateHelper);
        operateHelper = _operateHelper;
    }

    /**
     * Chooses the parameter byte of the 0x10 status frame built by operateShakeHand: search is
     * 0x00, pause 0x01, restore 0x02 and cancel 0x03.
     */
    private enum PrintTaskState {
        search,
        pause,
        restore,
        cancel
    }

    /**
     * Holds the last classified printer reply and is shared by run and operateShakeHandCommand.
     * Its starting value of resend matters because run's first restore loop only sends while the
     * field holds resend, so one instance serves one run.
     */
    private ResponseType responseType = ResponseType.resend;

    /*
     * 打印机打印检测操作，while循环请求，直到打印机应答为打印成功、打印失败等状态
     * 且程序需要侦测打印机是否暂停，确保发送打印机暂停命令后，打印机应答为暂停或者打印失败
     */
    private void operateShakeHandCommand() {
        // An exit reply means the printer asked to stop, and returning here leaves exit in place
        // so run can report it. A resnull left over from an earlier send is turned back into
        // resend so the poll runs again instead of failing at once.
        if (responseType == ResponseType.exit)
            return;
        else if (responseType == ResponseType.resnull)
            responseType = ResponseType.resend;

        byte[] rebyte = null;
        // Keeps the error code last acted on, so the caller hears about an error only when the
        // printer's code changes and not on every poll.
        int reError = 0;
        // Polling goes on while the printer replies resend, pause, error or wait. It ends on
        // success, exit, resnull or any other reply type, or when a stop is requested.
        while (responseType == ResponseType.resend || responseType == ResponseType.pause || responseType == ResponseType.error || responseType == ResponseType.wait) {
            if (operateHelper.isStopPrintThread()) break;

            // The app asked to pause and the printer is not yet flagged as paused. The flag is set
            // first so this branch runs once per pause, and the pause frame is then resent until
            // the reply is something other than resend.
            if (operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()) {
                System.out.println("程序请求暂停打印操作！");
                operateHelper.setPrinterAutoPause(true);//程序请求暂停打印操作
                responseType = ResponseType.resend;
                while (responseType == ResponseType.resend) {
                    rebyte = operateShakeHand(PrintTaskState.pause);
                    ResponseResult responseResult = parsingResponseByteArray(rebyte);
                    responseType = responseResult.responseType;
                }
            }

            // This mirrors the pause branch for the moment the app clears its pause while the flag
            // is still set. The tracked error code is reset so that a later error is reported
            // again, and a restore frame is resent until the reply is not resend.
            if (!operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) {
                System.out.println("程序请求恢复打印操作！");
                operateHelper.setPrinterAutoPause(false);//程序请求恢复打印操作
                reError = 0;
                responseType = ResponseType.resend;
                while (responseType == ResponseType.resend) {
                    rebyte = operateShakeHand(PrintTaskState.restore);
                    ResponseResult responseResult = parsingResponseByteArray(rebyte);
                    responseType = responseResult.responseType;
                }
            }

            // This status query decides whether the loop continues, and it overwrites whatever the
            // pause or restore exchange returned.
            rebyte = operateShakeHand(PrintTaskState.search);
            ResponseResult responseResult = parsingResponseByteArray(rebyte);
            responseType = responseResult.responseType;

            // An error reply also sets the pause flag, so the success that follows it goes through
            // the resume handling below.
            if (responseType == ResponseType.error) {
                operateHelper.setPrinterAutoPause(true);
            }

            if (responseType == ResponseType.pause) {
                // A pause reply while neither the app flag nor the auto-pause flag is set came
                // from the printer, so the caller gets Printer_Pause. The flag is then set in
                // every case, so later pause replies do not repeat the callback.
                if (!operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()) {
                    System.out.println("打印机请求暂停打印操作！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Pause);
                }
                operateHelper.setPrinterAutoPause(true);//打印机请求暂停打印操作
            }

            if (responseType == ResponseType.success) {
                // A success while the app still wants a pause and the flag is set is reported as
                // Printer_Restore. Clearing the flag and the tracked error code afterwards lets
                // the next pause or error be reported again.
                if (operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) {
                    System.out.println("打印机请求恢复打印操作！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Restore);
                }
                operateHelper.setPrinterAutoPause(false);//打印机请求恢复打印操作
                reError = 0;
            }

            // Only a change of error code is acted on. A return to 0 restores the normal progress
            // text, pausing or printing depending on the app's pause flag, and any other code is
            // passed to the caller once.
            if (reError != responseResult.reError) {
                reError = responseResult.reError;
                if (reError == 0) {
                    if (operateHelper.isPausePrintThread()) {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                    } else {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                    }
                    ixvodorPrinterAsyncProgress.showRemark = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.totalCount);
                    ixvodorPrinterAsyncProgress.showIntro = "";
                } else
                    operateHelper.callbackPrinterOperateInterface(reError);
            }
        }
    }

    /*
     * 打印取消操作
     */
    private void operateCancelCommand() {
        // Nothing is sent unless the helper reports a stop in progress. Every caller in run
        // reaches this method only after at least one copy has been counted as sent.
        if (!operateHelper.isStoppingPrintThread()) return;

        byte[] rebyte = null;
        ResponseResult responseResult;
        // A local reply variable is used, so cancelling leaves the shared responseType field as it
        // was. The cancel frame is repeated until the reply is anything other than resend.
        ResponseType responseType = ResponseType.resend;
        while (responseType == ResponseType.resend) {
            rebyte = operateShakeHand(PrintTaskState.cancel);
            responseResult = parsingResponseByteArray(rebyte);
            responseType = responseResult.responseType;
        }
    }

    /*
     * 设置RFID数据命令（发送数据）
     */
    private byte[] operate1ACommand(ArrayList<byte[]> rfidByteList, ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation) {
        //RFID数据字节转换
        int sendByteTotalLength = 5;//指令长度变量（长度+指令标识符+RFID数据长度+校验位）
        // One sub-record is built per RFID payload before the frame array is allocated, because
        // the frame size must be known first.
        ArrayList<byte[]> rfidSendByteList = new ArrayList<byte[]>();//RFID指令数据集合
        for (byte[] rfidByte : rfidByteList) {
            // Each record adds a location byte, a length byte and the payload, while the base of 5
            // covers the start flag, the two length bytes, the command byte and the checksum. For
            // example, one 12-byte payload gives 5 + 2 + 12 = 19 bytes.
            sendByteTotalLength += 2 + rfidByte.length;//发送RFID数据指令变量<RFID存储区标识+RFID长度+RFID数据>
            byte[] tempByteArray = new byte[2 + rfidByte.length];//发送RFID数据指令字节数组
            int tempByteIndex = 0;//发送RFID数据指令字节数组下标
            byte storageLocation;
            // The storage area maps to a code byte: reserved is 0x00, tid 0x02, user 0x03, and
            // every other value, epc included, is 0x01. The same location applies to every payload
            // in the list.
            switch (rfidStorageLocation) {
                case reserved:
                    storageLocation = 0x00;
                    break;
                case tid:
                    storageLocation = 0x02;
                    break;
                case user:
                    storageLocation = 0x03;
                    break;
                default:
                    storageLocation = 0x01;
                    break;
            }
            tempByteArray[tempByteIndex++] = storageLocation;
            // The payload length travels in a single byte, so only its low 8 bits are kept.
            tempByteArray[tempByteIndex++] = (byte) (rfidByte.length & 0xff);
            for (byte tempByte : rfidByte)
                tempByteArray[tempByteIndex++] = tempByte;

            rfidSendByteList.add(tempByteArray);
        }
        byte[] send1AByte = new byte[sendByteTotalLength];//发送RFID数据指令字节数组
        int tempByteIndex = 0;//发送RFID数据指令字节数组下标
        // This header is shared by every frame in this class: the start byte 0x66, then the total
        // length, then the command byte.
        send1AByte[tempByteIndex++] = 0x66;//起始标志
        //指令长度
        byte[] tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        // Above 255, index 1 of the helper's result is written before index 0. Otherwise index 0
        // is followed by 0x00, so the length field always takes two bytes.
        if (sendByteTotalLength > 255) {
            send1AByte[tempByteIndex++] = tempByteLengthArray[1];
            send1AByte[tempByteIndex++] = tempByteLengthArray[0];
        } else {
            send1AByte[tempByteIndex++] = tempByteLengthArray[0];
            send1AByte[tempByteIndex++] = 0x00;
        }
        //标识符
        send1AByte[tempByteIndex++] = 0x1A;
        //数据
        for (byte[] tempByteArray : rfidSendByteList)
            for (byte tempByte : tempByteArray)
                send1AByte[tempByteIndex++] = tempByte;
        //结尾
        send1AByte[sendByteTotalLength - 1] = operateHelper.getCheckNum(send1AByte);//校验
        // The checksum is computed over the whole array while its last slot is still 0 and is then
        // stored in that slot. The reply bytes go back for parsingResponseByteArray. This send
        // uses the two-argument form, unlike the status and block frames.
        return operateHelper.sendMessage(send1AByte, 0);
    }

    /*
     * 打印机打印逻辑命令（发送数据）
     */
    private byte[] operate1BCommand(byte[] blockBytes, int blockIndex, int blockLines, int labelHeight) {
        //指令长度变量（长度+指令标识符+参数内容+校验位）
        int sendByteTotalLength = 17 + blockBytes.length + 1;
        byte[] send1BByte = new byte[sendByteTotalLength];
        int tempByteIndex = 0;
        send1BByte[tempByteIndex++] = 0x66;//起始标志
        //指令长度
        byte[] tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        // The length field is written the same two-byte way as in the RFID frame.
        if (sendByteTotalLength > 255) {
            send1BByte[tempByteIndex++] = tempByteLengthArray[1];
            send1BByte[tempByteIndex++] = tempByteLengthArray[0];
        } else {
            send1BByte[tempByteIndex++] = tempByteLengthArray[0];
            send1BByte[tempByteIndex++] = 0x00;
        }
        //标识符
        send1BByte[tempByteIndex++] = 0x1B;

        //参数内容
        int tempDarkness = operateHelper.getDarkness();//打印浓度
        // Darkness keeps only its low 5 bits, so values 1 to 31 pass unchanged and 40 becomes 8.
        // Zero or a negative value falls back to 0x1F.
        if (tempDarkness > 0)
            tempDarkness = tempDarkness & 0x1F;
        else
            tempDarkness = 0x1F;
        byte tempDarknessByte;//打印浓度
        // The upper three bits of this byte carry the gap or mark mode. A ddf gap of 0 or more
        // forces 0x20 whatever the clearance type. Otherwise translucent adds nothing, blackmark
        // adds 0x40, ddf 0x20 and any other type 0xE0, so darkness 10 with blackmark gives 0x4A.
        if (operateHelper.getDdfGap() >= 0) {
            tempDarknessByte = (byte) (tempDarkness | 0x20);
        } else {
            switch (operateHelper.getLabelClearanceType()) {
                case translucent:
                    tempDarknessByte = (byte) (tempDarkness);
                    break;
                case blackmark:
                    tempDarknessByte = (byte) (tempDarkness | 0x40);
                    break;
                case ddf:
                    tempDarknessByte = (byte) (tempDarkness | 0x20);
                    break;
                default:
                    tempDarknessByte = (byte) (tempDarkness | 0xE0);
                    break;
            }
        }
        send1BByte[tempByteIndex++] = tempDarknessByte;
        //切刀类型与标签保存类型
        int labelCutTupe = operateHelper.getLabelCutType();
        // The cut type fills bits 0 to 2, and a negative cut type becomes 7. The save type's value
        // fills bits 3 and 4, so cut 2 with save value 1 gives 0x0A.
        if (labelCutTupe >= 0)
            labelCutTupe = labelCutTupe & 0x07;
        else
            labelCutTupe = 0x07;
        send1BByte[tempByteIndex++] = (byte) (labelCutTupe | ((operateHelper.getLabelSaveType().getValue() << 3) & 0x18));

        //总共要打印的序列数目
        byte[] seqNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getPrintListCount() * operateHelper.getPrintCounts()));
        // This is the total number of copies in the job, labels times copies; for example, 4
        // labels with 3 copies each gives 12.
        if (operateHelper.getPrintListCount() * operateHelper.getPrintCounts() > 255) {
            send1BByte[tempByteIndex++] = seqNumTemp[1];
            send1BByte[tempByteIndex++] = seqNumTemp[0];
        } else {
            send1BByte[tempByteIndex++] = seqNumTemp[0];
            send1BByte[tempByteIndex++] = 0x00;
        }
        //当前要打印的序列号
        byte[] CurNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getCurrPrintNum()));
        // The number of the copy being sent, as set in run from xx and zz.
        if (operateHelper.getCurrPrintNum() > 255) {
            send1BByte[tempByteIndex++] = CurNumTemp[1];
            send1BByte[tempByteIndex++] = CurNumTemp[0];
        } else {
            send1BByte[tempByteIndex++] = CurNumTemp[0];
            send1BByte[tempByteIndex++] = 0x00;
        }

        //打印模式
        send1BByte[tempByteIndex++] = 0x01;

        //当前模块的高度
        byte[] tempModelHeightByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(labelHeight));
        // labelHeight is the scaled label size computed in run, and it is the same for every block
        // of one label.
        if (labelHeight > 255) {
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[1];
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[0];
        } else {
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[0];
            send1BByte[tempByteIndex++] = 0x00;
        }

        //当前块的点阵行数
        byte[] tempBlockLinesArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(blockLines));
        // The number of dot rows in this block, taken from the block's own height.
        if (blockLines > 255) {
            send1BByte[tempByteIndex++] = tempBlockLinesArray[1];
            send1BByte[tempByteIndex++] = tempBlockLinesArray[0];
        } else {
            send1BByte[tempByteIndex++] = tempBlockLinesArray[0];
            send1BByte[tempByteIndex++] = 0x00;
        }

        //模块的序号，0 是最后一块
        send1BByte[tempByteIndex++] = (byte) (blockIndex & 0xff);
        //保留字节
        send1BByte[tempByteIndex++] = 0x00;

        //数据
        for (byte tempByte : blockBytes)
            send1BByte[tempByteIndex++] = tempByte;

        //结尾
        send1BByte[sendByteTotalLength - 1] = operateHelper.getCheckNum(send1BByte);//校验
        // Sent with the flag and the 10000 argument, like the status frame. The reply bytes go
        // back to run for classification.
        return operateHelper.sendMessage(send1BByte, 0, true, 10000);
    }

    /**
     * The job runs in several phases: preconditions, a restore, then the copy loops. Code 777 is
     * reported for every app-side cancel, -1 for printer cancels, missing replies and producer
     * failure, 999 after each copy and 0 at the end.
     */
    @Override
    public void run() {
        try {
            int checkNums = 0;
            // The connection wait allows up to ten 100 ms sleeps, about one second, before it
            // fails with Check_Connect_Error. A stop request returns at once.
            while (!operateHelper.isConnected()) {
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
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
                    //进程休眠100毫秒
                    Thread.sleep(100);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            //待检测更新打印机对象状态
            while (operateHelper.isCheckingConnection()) {
                // While the helper is still checking the connection, this loop polls every 10 ms
                // with no time limit, and only a stop request ends it early.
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
            // A busy serial port ends the job before any frame is sent.
            if (operateHelper.isSerialWorking()) {
                System.out.println("打印机串口被占用！");
                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_SerialPort_Busy_Error);
                return;
            }

            //等待待打印列表添加点阵图列表后开启打印
            while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() <= 0) {
                // Waits until the dot-array side has queued at least one label, rewriting the
                // waiting text every 5 ms.
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                ixvodorPrinterAsyncProgress.showRemark = "";
                ixvodorPrinterAsyncProgress.showIntro = "";
                try {
                    //进程休眠5毫秒
                    Thread.sleep(5);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            //发送之前，先向打印机发送恢复打印指令
            byte[] rebyte = null;
            // A restore frame is resent until the reply is not resend, which clears any pause on
            // the printer before the first copy. This loop depends on the field still holding its
            // initial resend value.
            while (responseType == ResponseType.resend) {
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                rebyte = operateShakeHand(PrintTaskState.restore);//发送恢复打印指令
                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                responseType = responseResult.responseType;
            }

            // The pause button shows the app's current pause flag unless the caller hid it.
            if (!operateHelper.isHiddenPrintButton())
                ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());//显示暂停按钮

            // xx walks the labels and zz the copies of each label, counted from 1. The copy number
            // is xx * copies + zz, so with 3 copies per label, xx = 1 and zz = 2 give copy 5.
            for (int xx = 0; xx < operateHelper.getPrintListCount(); xx++) {
                for (int zz = 1; zz <= operateHelper.getPrintCounts(); zz++) {
                    //发送打印指令前，判断打印机状态，当成功时开始发送
                    operateShakeHandCommand();
                    // After the status poll, only exit (the printer asked to cancel) and resnull
                    // (no reply) end the job here, and both report -1.
                    if (responseType == ResponseType.exit || responseType == ResponseType.resnull) {
                        if (responseType == ResponseType.resnull) System.out.println("打印机无应答！");
                        else System.out.println("打印机请求取消打印操作！");
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }
                    // An app stop sends a cancel frame only when some copy has already gone out,
                    // then reports 777.
                    if (operateHelper.isStopPrintThread()) {
                        System.out.println("程序请求取消打印操作！");
                        if (operateHelper.getSendPrintNum() > 0)
                            operateCancelCommand();//发送全序列取消打印操作
                        operateHelper.callbackPrinterOperateInterface(777);
                        return;
                    }
                    // The field is reset so that the next send loop really sends.
                    responseType = ResponseType.resend;//重置响应状态

                    //判断打印照片份数已经存在的点阵图数量，不足时提示用户等待
                    operateHelper.setCurrPrintNum(xx * operateHelper.getPrintCounts() + zz);//设置当前打印张数
                    // On the final copy, when neither pause flag is set, the pause button is
                    // hidden because nothing is left to pause.
                    if ((operateHelper.getPrintListCount() * operateHelper.getPrintCounts() - operateHelper.getCurrPrintNum()) <= 0 && !operateHelper.isPrinterAutoPause() && !operateHelper.isPausePrintThread())
                        ixvodorPrinterAsyncProgress.hiddenProgressButton();//隐藏暂停按钮

                    // Waits until queued work exists and the head label's bitmap list is present.
                    // If the dot-array thread has stopped running, the job aborts with -1 instead
                    // of waiting forever.
                    while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() == 0 || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                        if (operateHelper.isStopPrintThread()) {
                            System.out.println("程序请求取消打印操作！");
                            if (operateHelper.getSendPrintNum() > 0)
                                operateCancelCommand();//发送全序列取消打印操作
                            operateHelper.callbackPrinterOperateInterface(777);
                            return;
                        }
                        if (!operateHelper.getDotArrayThreadClass().isDotArrayThreadRunning()) {
                            System.out.println("点阵生成线程已终止，异常退出！");
                            if (operateHelper.getSendPrintNum() > 0)
                                operateCancelCommand();//发送全序列取消打印操作
                            operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        }
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                        ixvodorPrinterAsyncProgress.showRemark = "";
                        ixvodorPrinterAsyncProgress.showIntro = "";
                        try {
                            //进程休眠5毫秒
                            Thread.sleep(5);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    boolean hasPrintContent = true;
                    // An RFID printer accepts a label that has only RFID data, while other
                    // printers need bitmap data. A label with nothing in either list cancels the
                    // job with No_Printing_Content.
                    if (operateHelper.isRFIDPrinter()) {
                        if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() == 0 && operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0)
                            hasPrintContent = false;
                    } else {
                        if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0)
                            hasPrintContent = false;
                    }
                    if (!hasPrintContent) {
                        System.out.println("无打印内容！");
                        if (operateHelper.getSendPrintNum() > 0)
                            operateCancelCommand();//发送全序列取消打印操作
                        operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.No_Printing_Content);
                        return;
                    }
                    System.out.println("======打印第" + operateHelper.getCurrPrintNum() + "张，开始======");
                    if (operateHelper.isPausePrintThread()) {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                    } else {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                    }
                    ixvodorPrinterAsyncProgress.showRemark = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.totalCount);
                    ixvodorPrinterAsyncProgress.showIntro = "";

                    //发送RFID数据指令
                    String rfidString = "";
                    // Every queue is read at index 0, the entry for the current label. Entries are
                    // removed only after all copies of the label are done, so each copy writes the
                    // same RFID data.
                    if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0)
                        rfidString = operateHelper.getDotArrayThreadClass().getRfidStringList().get(0);
                    if (!rfidString.isEmpty()) {
                        // Missing location or byte-type entries fall back to epc and single_byte.
                        ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation = ixvodorPrinterOperateAPI.RFIDStorageLocation.epc;
                        if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0)
                            rfidStorageLocation = operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().get(0);
                        ixvodorPrinterOperateAPI.RFIDStorageByteType rfidStorageByteType = ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte;
                        if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0)
                            rfidStorageByteType = operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().get(0);
                        //判断存储类型是否是双字节类型，正则判断字符串是否由字节组成
                        if (rfidStorageByteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte) {
                            // Double-byte content must consist of hex digits only, otherwise the
                            // job is cancelled with Print_Rfid_Error. An odd digit count gets a
                            // trailing 0, so ABC is sent as the bytes AB and C0.
                            String rfidRegex = "^[A-Fa-f0-9]+$";
                            if (!rfidString.matches(rfidRegex)) {
                                System.out.println("RFID内容（" + rfidString + "），不符合双字节类型存储规则！");
                                if (operateHelper.getSendPrintNum() > 0)
                                    operateCancelCommand();//发送全序列取消打印操作
                                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Print_Rfid_Error);
                                return;
                            }
                            if (rfidString.length() % 2 != 0)
                                rfidString += "0";
                        }
                        byte[] tempRfidString2Byte = null;
                        // double_byte packs each pair of digits into one byte. Every other type is
                        // passed through toHexString, and at most the first 256 hex characters are
                        // kept before converting.
                        switch (rfidStorageByteType) {
                            case double_byte:
                                tempRfidString2Byte = new byte[rfidString.length() / 2];
                                for (int i = 0; i < rfidString.length(); i = i + 2) {
                                    char tempChar1 = rfidString.charAt(i);
                                    char tempChar2 = rfidString.charAt(i + 1);
                                    tempRfidString2Byte[i / 2] = ixvodorPrinterByteHelper.HexStringUnite2Bytes(tempChar1, tempChar2);
                                }
                                break;
                            default:
                                String tempRfidString = ixvodorPrinterByteHelper.toHexString(rfidString);
                                if (!tempRfidString.isEmpty()) {
                                    if (tempRfidString.length() > 256)
                                        tempRfidString = tempRfidString.substring(0, 256);//仅用前256个十六进制字符
                                    tempRfidString2Byte = ixvodorPrinterByteHelper.HexString2Bytes(tempRfidString);//RFID标签内容
                                }
                                break;
                        }
                        // A null result sends no RFID frame. An odd byte count is padded with one
                        // 0x00, so 5 bytes become 6.
                        if (tempRfidString2Byte != null) {
                            if (tempRfidString2Byte.length % 2 != 0) {
                                byte[] tempRfidStringByte = new byte[tempRfidString2Byte.length + 1];
                                System.arraycopy(tempRfidString2Byte, 0, tempRfidStringByte, 0, tempRfidString2Byte.length);
                                tempRfidStringByte[tempRfidStringByte.length - 1] = 0x00;
                                tempRfidString2Byte = tempRfidStringByte;
                            }
                            ArrayList<byte[]> rfidByteList = new ArrayList<byte[]>();//RFID数据集合
                            rfidByteList.add(tempRfidString2Byte);
                            // The RFID frame goes out before the copy's bitmap and is resent while
                            // the reply is resend.
                            while (responseType == ResponseType.resend) {
                                rebyte = operate1ACommand(rfidByteList, rfidStorageLocation);//RFID数据指令
                                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                                responseType = responseResult.responseType;
                            }
                            // No reply or an error undoes the coming zz++ through zz--, so the
                            // same copy is retried from the status poll, which keeps polling while
                            // the error lasts.
                            if (responseType == ResponseType.resnull || (responseType == ResponseType.error)) {
                                zz--;//判断当前打印张数计数，重新计算
                                continue;
                            }
                            tempRfidString2Byte = null;
                            // The field is reset so that the block loop below sends.
                            responseType = ResponseType.resend;//重置响应状态
                        }
                    }

                    // The head entry holds the current label's bitmap blocks. A null or empty list
                    // sends nothing, and the copy is then not counted as sent.
                    ArrayList<ixvodorPrinterByteArrayHelper> blockParamList = operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);
                    if (blockParamList != null && blockParamList.size() > 0) {
                        float verticalScale = CreateP52DotArray.verticalScale;//按比例缩小切换点阵图的大小
                        //当前模块的高度
                        int labelHeight;
                        // Print directions 0 and 2 take index 1 of this label's rectangle and the
                        // others take index 0. The value is multiplied by verticalScale and passed
                        // through MathFloat.
                        if (operateHelper.getPrintDirect() == 0 || operateHelper.getPrintDirect() == 2)
                            labelHeight = (ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(xx)[1] * verticalScale));
                        else
                            labelHeight = (ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(xx)[0] * verticalScale));

                        boolean isPrinterRequestStop = false;
                        for (int i = 0; i < blockParamList.size(); i++) {
                            ixvodorPrinterByteArrayHelper blockParam = blockParamList.get(i);
                            // Blocks go out in list order while their index counts down, so the
                            // last block carries 0; for example, 3 blocks send 2, 1 and 0.
                            int blockIndex = blockParamList.size() - i - 1;
                            while (responseType == ResponseType.resend) {
                                rebyte = operate1BCommand(blockParam.getByteArray(), blockIndex, blockParam.getHeight(), labelHeight);
                                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                                responseType = responseResult.responseType;
                            }
                            // A wait reply means the printer is still busy, so status is polled
                            // until the reply changes. A resend from this poll counts as still
                            // waiting, so the loop does not fall through to the next block.
                            while (responseType == ResponseType.wait) {
                                rebyte = operateShakeHand(PrintTaskState.search);
                                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                                responseType = responseResult.responseType;
                                if (responseType == ResponseType.resend)
                                    responseType = ResponseType.wait;
                            }
                            // An exit during the blocks is only noted. The remaining blocks are
                            // still sent, and the cancel follows once the copy has been counted.
                            if (responseType == ResponseType.exit)
                                isPrinterRequestStop = true;
                            if (responseType == ResponseType.resnull) {
                                operateHelper.callbackPrinterOperateInterface(-1);
                                return;
                            }
                            // An error drops the rest of this copy, and zz-- makes the next pass
                            // retry it after the status poll.
                            if ((responseType == ResponseType.resnull) || (responseType == ResponseType.error)) {
                                zz--;//判断当前打印张数计数，重新计算
                                break;
                            }
                            // The field is reset so that the next block's send loop runs.
                            responseType = ResponseType.resend;//重置响应状态
                        }
                        if (responseType == ResponseType.resnull) {
                            operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        } else if ((responseType != ResponseType.resnull) && (responseType != ResponseType.error)) {
                            // Any result other than error counts the copy as sent and reports 999.
                            // If the printer asked to stop before the last copy, the rest of the
                            // job is cancelled and -1 is reported.
                            operateHelper.setSendPrintNum((xx * operateHelper.getPrintCounts() + zz));//设置已发送打印的张数
                            System.out.println("======打印第" + operateHelper.getSendPrintNum() + "张，结束======");
                            operateHelper.callbackPrinterOperateInterface(999);
                            if (isPrinterRequestStop && (operateHelper.getSendPrintNum() < operateHelper.getPrintListCount() * operateHelper.getPrintCounts())) {
                                System.out.println("打印机请求取消打印操作！");
                                operateCancelCommand();//发送全序列取消打印操作
                                operateHelper.callbackPrinterOperateInterface(-1);
                                return;
                            }
                        }
                    }
                }
                // After all copies of a label, each queue drops its head entry and the waiting
                // count goes down by one. These lists and the count belong to the dot-array
                // object, so the next label moves to index 0.
                if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() > 0)
                    operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().remove(0);
                if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0)
                    operateHelper.getDotArrayThreadClass().getRfidStringList().remove(0);
                if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0)
                    operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().remove(0);
                if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0)
                    operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().remove(0);
                operateHelper.getDotArrayThreadClass().setPrintWaitCount(operateHelper.getDotArrayThreadClass().getPrintWaitCount() - 1);//待打印记录数
            }
            // Code 0 tells the caller that every label and copy was processed.
            operateHelper.callbackPrinterOperateInterface(0);
            System.out.println("打印操作完成！");
        } catch (Exception ex) {
            // Any exception, including one thrown from the helpers, ends the job with
            // OperateError, and its message is only printed.
            System.out.println("发送打印操作指令异常，原因：" + ex.getMessage());
            operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.OperateError);
        }
    }

    /*
     * 打印机查询状态指令
     * return 打印机应答数据
     */
    private byte[] operateShakeHand(PrintTaskState printTaskState) {
        // The status frame is always 6 bytes: 0x66, the length 6 written as 0x06 0x00, the command
        // 0x10, the task byte and the checksum.
        byte[] send10Byte = new byte[6];
        send10Byte[0] = 0x66;//起始标志
        //指令长度
        send10Byte[1] = 0x06;
        send10Byte[2] = 0x00;
        send10Byte[3] = 0x10;//指令标识符
        //参数内容
        switch (printTaskState) {
            case pause:
                send10Byte[4] = 0x01;
                break;
            case restore:
                send10Byte[4] = 0x02;
                break;
            case cancel:
                send10Byte[4] = 0x03;
                break;
            default:
                send10Byte[4] = 0x00;
                break;
        }
        send10Byte[5] = operateHelper.getCheckNum(send10Byte);//校验
        // The checksum is taken over the frame while its last byte is still 0. The reply bytes are
        // returned unparsed for the caller to classify.
        return operateHelper.sendMessage(send10Byte, 0, true, 10000);
    }
}
