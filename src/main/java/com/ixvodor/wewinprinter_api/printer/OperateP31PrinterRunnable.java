/*
 * Runs one print job on a background thread and reports each outcome through
 * callbackPrinterOperateInterface. run first waits for the connection, for any connection check to
 * end, for a free serial port and for queued dot-array data, then sends a restore frame. For each
 * label in the list and each copy it polls printer status, optionally writes RFID data with a 0x1A
 * frame, and sends the label's dot-matrix blocks as 0x1B frames. The responseType field carries
 * the last parsed reply between these steps. Each frame is resent while the parser answers resend,
 * and label data is consumed from the front of the dot-array thread's lists.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;

import java.util.ArrayList;

/**
 * Codes passed to the callback include 777 when the program stops the job, -1 when the printer
 * stops it or stops answering, 999 after each finished copy and 0 when the whole job ends.
 */
class OperateP31PrinterRunnable extends ixvodorPrinterParsingProtocol implements Runnable {
    /**
     * The same helper passed to the parsing superclass; it supplies connection and pause/stop
     * flags, job counts, checksums and the sendMessage transport.
     */
    private ixvodorPrinterOperateHelper operateHelper;

    /**
     * Chooses the fifth byte of the 0x10 frame: search 0x00, pause 0x01, restore 0x02, cancel
     * 0x03.
     */
    private enum PrintTaskState {
        search,
        pause,
        restore,
        cancel
    }

    /**
     * Outcome of the last parsed reply, shared by run and operateShakeHandCommand. It starts as
     * resend so that the restore loop in run sends at least one frame.
     */
    private ResponseType responseType = ResponseType.resend;

    public OperateP31PrinterRunnable(ixvodorPrinterOperateHelper _operateHelper) {
        super(_operateHelper);
        operateHelper = _operateHelper;
    }

    /**
     * 发送心跳消息
     *
     * @param printTaskState 打印任务状态
     */
    private byte[] operateShakeHand(PrintTaskState printTaskState) {
        // The frame is always 6 bytes: header 0x66, the total length 6 in two bytes with 0x00
        // second (the same layout the 0x1A and 0x1B builders use), command 0x10, the state byte
        // and a checksum.
        byte[] send10Byte = new byte[6];
        int tempByteIndex = 0;
        send10Byte[tempByteIndex++] = 0x66;
        send10Byte[tempByteIndex++] = 0x06;
        send10Byte[tempByteIndex++] = 0x00;
        send10Byte[tempByteIndex++] = 0x10;
        switch (printTaskState) {
            //暂停打印
            case pause:
                send10Byte[tempByteIndex++] = 0x01;
                break;
            //恢复打印
            case restore:
                send10Byte[tempByteIndex++] = 0x02;
                break;
            //取消打印
            case cancel:
                send10Byte[tempByteIndex++] = 0x03;
                break;
            default:
                send10Byte[tempByteIndex++] = 0x00;
                break;
        }
        // The checksum is computed from the whole array while its last slot is still zero from
        // allocation, then stored in that slot.
        send10Byte[tempByteIndex++] = operateHelper.getCheckNum(send10Byte);
        // Returns the printer's reply bytes; per the loop comments below, null means the reply
        // timed out.
        return operateHelper.sendMessage(send10Byte, 0, true, 10000);
    }

    /**
     * 发送心跳指令
     */
    private void operateShakeHandCommand() {
        // An exit reply means the printer asked to stop; returning leaves exit in place so run
        // reports -1.
        if (responseType == ResponseType.exit) {
            return;
        }
        // A previous no-reply is turned back into resend so the polling loop below runs again
        // instead of ending the job straight away.
        if (responseType == ResponseType.resnull) {
            responseType = ResponseType.resend;
        }
        byte[] rebyte = null;
        int reError = 0;
        //答复指令超时回返回NULL，否则返回实际打印机应答数据
        while ((responseType == ResponseType.resend
                || responseType == ResponseType.pause
                || responseType == ResponseType.error
                || responseType == ResponseType.wait) && !operateHelper.isStopPrintThread()) {
            //非报错情况下程序暂停
            if (operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()) {
                System.out.println("程序请求暂停打印操作！");
                operateHelper.setPrinterAutoPause(true);
                responseType = ResponseType.resend;
                while (responseType == ResponseType.resend) {
                    rebyte = operateShakeHand(PrintTaskState.pause);
                    ResponseResult responseResult = parsingResponseByteArray(rebyte);
                    responseType = responseResult.responseType;
                }
            }
            //程序恢复打印
            if (!operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) {
                System.out.println("程序请求恢复打印操作！");
                operateHelper.setPrinterAutoPause(false);
                responseType = ResponseType.resend;
                while (responseType == ResponseType.resend) {
                    rebyte = operateShakeHand(PrintTaskState.restore);
                    ResponseResult responseResult = parsingResponseByteArray(rebyte);
                    responseType = responseResult.responseType;
                }
                reError = 0;
            }
            //发送打印机状态查询指令
            rebyte = operateShakeHand(PrintTaskState.search);
            //解析应答数据
            ixvodorPrinterParsingProtocol.ResponseResult responseResult = parsingResponseByteArray(rebyte);
            responseType = responseResult.responseType;
            //解析到应答异常，自动启动打印暂停
            if (responseType == ResponseType.error) {
                operateHelper.setPrinterAutoPause(true);
            }
            //打印机请求暂停操作
            if (responseType == ResponseType.pause) {
                if (!operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()) {
                    System.out.println("打印机请求暂停打印操作！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Pause);
                }
                operateHelper.setPrinterAutoPause(true);
            }
            //打印机恢复打印
            if (responseType == ResponseType.success) {
                if (operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) {
                    System.out.println("打印机请求恢复打印操作！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Restore);
                }
                operateHelper.setPrinterAutoPause(false);
                reError = 0;
            }
            //应答错误
            if (reError != responseResult.reError) {
                reError = responseResult.reError;
                //应答异常
                if (reError != 0) {
                    operateHelper.callbackPrinterOperateInterface(reError);
                    continue;
                }
                //进度条显示标题和标签
                if (operateHelper.isPausePrintThread()) {
                    ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                    ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                } else {
                    ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                    ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                }
                ixvodorPrinterAsyncProgress.showRemark = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.totalCount);
                ixvodorPrinterAsyncProgress.showIntro = "";
            }
        }
    }

    /**
     * 发送打印取消指令
     */
    private void operateCancelCommand() {
        // Does nothing unless the helper's stopping flag is set. The local responseType shadows
        // the field, so the job state that run reads is left unchanged.
        if (!operateHelper.isStoppingPrintThread()) {
            return;
        }
        byte[] rebyte = null;
        ResponseType responseType = ResponseType.resend;
        //答复指令超时回返回NULL，否则返回实际打印机应答数据
        while (responseType == ResponseType.resend) {
            rebyte = operateShakeHand(PrintTaskState.cancel);
            //解析应答数据
            ixvodorPrinterParsingProtocol.ResponseResult responseResult = parsingResponseByteArray(rebyte);
            responseType = responseResult.responseType;
        }
    }

    /**
     * 设置打印RFID内容，支持带多个RFID信息
     *
     * @param rfidByteList        写入RFID内容
     * @param rfidStorageLocation 写入RFID存储区域
     */
    private byte[] operate1ACommand(ArrayList<byte[]> rfidByteList, ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation) {
        // The base length of 5 counts the header, two length bytes, the command byte and the
        // checksum. Each entry adds a location byte, a length byte and its data. Example: one
        // 4-byte EPC entry gives 5 + 2 + 4 = 11 bytes: 66 0B 00 1A 01 04 d0 d1 d2 d3 checksum.
        int sendByteTotalLength = 5;
        ArrayList<byte[]> rfidSendByteList = new ArrayList<>();
        //长度+RFID存储区域类型（1B）+RFID存储内容
        for (byte[] rfidByte : rfidByteList) {
            sendByteTotalLength += 2 + rfidByte.length;
            byte[] tempByteArray = new byte[2 + rfidByte.length];
            int tempByteIndex = 0;
            byte storageLocation;
            // Each entry uses the single location passed in. epc and any other value fall to the
            // default 0x01.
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
            // Only the low 8 bits of the data length are kept in this one-byte field.
            tempByteArray[tempByteIndex++] = (byte) (rfidByte.length & 0xff);
            for (byte tempByte : rfidByte) {
                tempByteArray[tempByteIndex++] = tempByte;
            }
            rfidSendByteList.add(tempByteArray);
        }
        byte[] send1AByte = new byte[sendByteTotalLength];
        int tempByteIndex = 0;
        send1AByte[tempByteIndex++] = 0x66;
        // For a total of 255 or less, the first converted byte is followed by 0x00. Above 255, the
        // first two converted bytes are written in swapped order. Every 16-bit field in the 0x1B
        // frame uses this same pattern.
        byte[] tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        if (sendByteTotalLength > 255) {
            send1AByte[tempByteIndex++] = tempByteLengthArray[1];
            send1AByte[tempByteIndex++] = tempByteLengthArray[0];
        } else {
            send1AByte[tempByteIndex++] = tempByteLengthArray[0];
            send1AByte[tempByteIndex++] = 0x00;
        }
        send1AByte[tempByteIndex++] = 0x1A;
        // The entries are copied after the command byte in list order. The last slot is left free
        // for the checksum.
        for (byte[] tempByteArray : rfidSendByteList) {
            for (byte tempByte : tempByteArray) {
                send1AByte[tempByteIndex++] = tempByte;
            }
        }
        send1AByte[sendByteTotalLength - 1] = operateHelper.getCheckNum(send1AByte);
        // Uses the two-argument sendMessage, unlike the 0x10 and 0x1B frames, which pass true and
        // 10000.
        return operateHelper.sendMessage(send1AByte, 0);
    }

    /**
     * 标签点阵部分打印指令
     *
     * @param blockBytes  点阵数据
     * @param blockIndex  当前块索引值（在整张标签位置）
     * @param blockLines  块中点阵总行数
     * @param labelHeight 标签高度
     */
    private byte[] operate1BCommand(byte[] blockBytes, int blockIndex, int blockLines, int labelHeight) {
        int sendByteTotalLength = 17 + blockBytes.length + 1;
        byte[] send1BByte = new byte[sendByteTotalLength];
        int tempByteIndex = 0;
        send1BByte[tempByteIndex++] = 0x66;
        byte[] tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        if (sendByteTotalLength > 255) {
            send1BByte[tempByteIndex++] = tempByteLengthArray[1];
            send1BByte[tempByteIndex++] = tempByteLengthArray[0];
        } else {
            send1BByte[tempByteIndex++] = tempByteLengthArray[0];
            send1BByte[tempByteIndex++] = 0x00;
        }
        send1BByte[tempByteIndex++] = 0x1B;

        // A positive darkness keeps only its low 5 bits (40 becomes 8). Zero or a negative value
        // becomes 0x1F.
        int tempDarkness = operateHelper.getDarkness();
        if (tempDarkness > 0) {
            tempDarkness &= 0x1F;
        } else {
            tempDarkness = 0x1F;
        }
        byte tempDarknessByte;
        // A non-negative DDF gap forces bit 0x20 whatever the clearance type. Otherwise
        // translucent adds nothing, ddf adds 0x20, blackmark adds 0x40 and any other type adds
        // 0xE0. For example, darkness 10 with blackmark and a gap of -1 gives 0x4A.
        if (operateHelper.getDdfGap() >= 0) {
            tempDarknessByte = (byte) (tempDarkness | 0x20);
        } else {
            switch (operateHelper.getLabelClearanceType()) {
                case translucent:
                    tempDarknessByte = (byte) (tempDarkness);
                    break;
                case ddf:
                    tempDarknessByte = (byte) (tempDarkness | 0x20);
                    break;
                case blackmark:
                    tempDarknessByte = (byte) (tempDarkness | 0x40);
                    break;
                default:
                    tempDarknessByte = (byte) (tempDarkness | 0xE0);
                    break;
            }
        }
        send1BByte[tempByteIndex++] = tempDarknessByte;
        // A non-negative cut type keeps its low 3 bits; a negative one becomes 7.
        int labelCutTupe = operateHelper.getLabelCutType();
        if (labelCutTupe >= 0) {
            labelCutTupe &= 0x07;
        } else {
            labelCutTupe = 0x07;
        }

        // Bits 0 to 2 hold the cut type and bits 3 and 4 hold the save type value. Cut 2 with save
        // value 1 gives 0x02 | 0x08 = 0x0A.
        send1BByte[tempByteIndex++] = (byte) ((labelCutTupe) | ((operateHelper.getLabelSaveType().getValue() << 3) & 0x18));
        // The total is labels times copies, so 3 labels printed twice each sends 6.
        byte[] seqNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getPrintListCount() * operateHelper.getPrintCounts()));
        if (operateHelper.getPrintListCount() * operateHelper.getPrintCounts() > 255) {
            send1BByte[tempByteIndex++] = seqNumTemp[1];
            send1BByte[tempByteIndex++] = seqNumTemp[0];
        } else {
            send1BByte[tempByteIndex++] = seqNumTemp[0];
            send1BByte[tempByteIndex++] = 0x00;
        }
        // The 1-based number of the copy being printed, as set by run before each copy.
        byte[] CurNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getCurrPrintNum()));
        if (operateHelper.getCurrPrintNum() > 255) {
            send1BByte[tempByteIndex++] = CurNumTemp[1];
            send1BByte[tempByteIndex++] = CurNumTemp[0];
        } else {
            send1BByte[tempByteIndex++] = CurNumTemp[0];
            send1BByte[tempByteIndex++] = 0x00;
        }
        send1BByte[tempByteIndex++] = 0x01;
        // Label height in dot rows, already scaled by run.
        byte[] tempModelHeightByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(labelHeight));
        if (labelHeight > 255) {
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[1];
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[0];
        } else {
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[0];
            send1BByte[tempByteIndex++] = 0x00;
        }
        // The number of dot rows in this block, taken from the block's height.
        byte[] tempBlockLinesArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(blockLines));
        if (blockLines > 255) {
            send1BByte[tempByteIndex++] = tempBlockLinesArray[1];
            send1BByte[tempByteIndex++] = tempBlockLinesArray[0];
        } else {
            send1BByte[tempByteIndex++] = tempBlockLinesArray[0];
            send1BByte[tempByteIndex++] = 0x00;
        }
        // Only the low 8 bits of the block index are sent.
        send1BByte[tempByteIndex++] = (byte) (blockIndex & 0xff);
        send1BByte[tempByteIndex++] = 0x00;
        for (byte tempByte : blockBytes) {
            send1BByte[tempByteIndex++] = tempByte;
        }
        // The checksum is computed while the last slot is still zero, then stored there.
        send1BByte[sendByteTotalLength - 1] = operateHelper.getCheckNum(send1BByte);
        return operateHelper.sendMessage(send1BByte, 0, true, 10000);
    }

    @Override
    public void run() {
        // Any exception thrown during the job is caught at the end and reported as OperateError.
        try {
            // Polls the connection up to 10 times, 100 ms apart, so the job fails with
            // Check_Connect_Error after about one second. A stop request at any check reports 777.
            int checkNums = 0;
            //等待打印机连接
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
                    Thread.sleep(100);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            //等待正在测试串口状态结束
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
            //已占用串口，返回错误
            if (operateHelper.isSerialWorking()) {
                System.out.println("打印机串口被占用！");
                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_SerialPort_Busy_Error);
                return;
            }
            //等待点阵数据
            while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() <= 0) {
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                ixvodorPrinterAsyncProgress.showRemark = "";
                ixvodorPrinterAsyncProgress.showIntro = "";
                //操作等待
                try {
                    Thread.sleep(5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            byte[] rebyte = null;
            //恢复打印
            while (responseType == ResponseType.resend) {
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                rebyte = operateShakeHand(PrintTaskState.restore);
                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                responseType = responseResult.responseType;
            }

            //更新显示打印按钮
            if (!operateHelper.isHiddenPrintButton()) {
                ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());
            }
            //循环标签打印列表点阵数据
            for (int xx = 0; xx < operateHelper.getPrintListCount(); xx++) {
                //当前标签循环打印zz张
                for (int zz = 1; zz <= operateHelper.getPrintCounts(); zz++) {
                    //发送心跳包
                    operateShakeHandCommand();
                    //判断标签是否有打印报错
                    if (responseType == ResponseType.exit || responseType == ResponseType.resnull) {
                        if (responseType == ResponseType.resnull) {
                            System.out.println("打印机无应答！");
                        } else {
                            System.out.println("打印机请求取消打印操作！");
                        }
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }
                    //判断操作是否请求停止打印线程
                    if (operateHelper.isStopPrintThread()) {
                        System.out.println("程序请求取消打印操作！");
                        if (operateHelper.getSendPrintNum() > 0) {
                            operateCancelCommand();
                        }
                        operateHelper.callbackPrinterOperateInterface(777);
                        return;
                    }
                    // Resets the shared state so the RFID and block send loops below send at least
                    // once.
                    responseType = ResponseType.resend;
                    // Example: with 3 copies per label, label xx = 1 and copy zz = 2 give copy
                    // number 5.
                    operateHelper.setCurrPrintNum(xx * operateHelper.getPrintCounts() + zz);
                    //更新显示打印按钮
                    if (operateHelper.getPrintListCount() * operateHelper.getPrintCounts() - operateHelper.getCurrPrintNum() <= 0 && !operateHelper.isPrinterAutoPause() && !operateHelper.isPausePrintThread()) {
                        //隐藏暂停和取消按钮
                        ixvodorPrinterAsyncProgress.hiddenProgressButton();
                    }
                    //判断是否有点阵数据需要打印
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
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                        ixvodorPrinterAsyncProgress.showRemark = "";
                        ixvodorPrinterAsyncProgress.showIntro = "";
                        //操作等待
                        try {
                            Thread.sleep(5);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // For RFID printers, a queued RFID string alone also counts as content.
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
                    //进度条显示标题和标签
                    if (operateHelper.isPausePrintThread()) {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                    } else {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                    }
                    ixvodorPrinterAsyncProgress.showRemark = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.totalCount);
                    ixvodorPrinterAsyncProgress.showIntro = "";
                    // Only the front entry is used; the front entries of each list are removed
                    // once every copy of the current label is done.
                    String rfidString = "";
                    if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0) {
                        rfidString = operateHelper.getDotArrayThreadClass().getRfidStringList().get(0);
                    }
                    //写入RFID内容
                    if (!rfidString.isEmpty()) {
                        // When the matching lists are empty, the defaults are the EPC area and
                        // single-byte storage.
                        ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation = ixvodorPrinterOperateAPI.RFIDStorageLocation.epc;
                        if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0) {
                            rfidStorageLocation = operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().get(0);
                        }
                        ixvodorPrinterOperateAPI.RFIDStorageByteType rfidStorageByteType = ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte;
                        if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0) {
                            rfidStorageByteType = operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().get(0);
                        }
                        //双字节存储模式下判断RFID内容是否为十六进制字符串
                        if (rfidStorageByteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte) {
                            String rfidRegex = "^[A-Fa-f0-9]+$";
                            if (!rfidString.matches(rfidRegex)) {
                                System.out.println("RFID内容（" + rfidString + "），不符合双字节类型存储规则！");
                                if (operateHelper.getSendPrintNum() > 0) {
                                    operateCancelCommand();
                                }
                                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Print_Rfid_Error);
                                return;
                            }
                            if (rfidString.length() % 2 != 0) {
                                rfidString = rfidString + "0";
                            }
                        }
                        byte[] tempRfidString2Byte = null;
                        switch (rfidStorageByteType) {
                            case double_byte:
                                //双字节存储模式下每两个十六进制字符合并为一个字节
                                tempRfidString2Byte = new byte[rfidString.length() / 2];
                                for (int i = 0; i < rfidString.length(); i += 2) {
                                    char tempChar1 = rfidString.charAt(i);
                                    char tempChar2 = rfidString.charAt(i + 1);
                                    tempRfidString2Byte[i / 2] = ixvodorPrinterByteHelper.HexStringUnite2Bytes(tempChar1, tempChar2);
                                }
                                break;
                            default:
                                //默认单字节存储模式下rfid内容转为十六进制内容
                                String tempRfidString = ixvodorPrinterByteHelper.toHexString(rfidString);
                                if (!tempRfidString.isEmpty()) {
                                    if (tempRfidString.length() > 256) {
                                        tempRfidString = tempRfidString.substring(0, 256);
                                    }
                                    tempRfidString2Byte = ixvodorPrinterByteHelper.HexString2Bytes(tempRfidString);
                                }
                                break;

                        }

                        // Pads an odd byte count with a trailing 0x00, so 5 bytes become 6.
                        if (tempRfidString2Byte != null) {
                            if (tempRfidString2Byte.length % 2 != 0) {
                                byte[] tempRfidStringByte = new byte[tempRfidString2Byte.length + 1];
                                System.arraycopy(tempRfidString2Byte, 0, tempRfidStringByte, 0, tempRfidString2Byte.length);
                                tempRfidStringByte[tempRfidStringByte.length - 1] = 0x00;
                                tempRfidString2Byte = tempRfidStringByte;
                            }
                            //rfid写入指令（A）
                            ArrayList<byte[]> rfidByteList = new ArrayList<>();
                            rfidByteList.add(tempRfidString2Byte);
                            // The frame is resent while the parser answers resend.
                            while (responseType == ResponseType.resend) {
                                //1A指令
                                rebyte = operate1ACommand(rfidByteList, rfidStorageLocation);
                                //解析应答数据
                                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                                responseType = responseResult.responseType;
                            }
                            // On no reply or an error, zz is decremented so the for loop's
                            // increment repeats the same copy, starting again with a heartbeat.
                            if (responseType == ResponseType.resnull || responseType == ResponseType.error) {
                                zz--;
                                continue;
                            }
                            tempRfidString2Byte = null;
                            responseType = ResponseType.resend;
                        }
                    }
                    // Blocks always come from the front of the queue. If that entry is null or
                    // empty, the copy is skipped without being counted as sent.
                    ArrayList<ixvodorPrinterByteArrayHelper> blockParamList = operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);
                    if (blockParamList != null && blockParamList.size() > 0) {
                        float verticalScale = CreateP31DotArray.verticalScale;
                        int labelHeight;
                        // Directions 0 and 2 take entry [1] of this label's rectangle as the
                        // height, and other directions take entry [0]; the value is scaled by the
                        // vertical scale. Unlike the block list, this list is indexed by xx.
                        if (operateHelper.getPrintDirect() == 0 || operateHelper.getPrintDirect() == 2) {
                            labelHeight = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(xx)[1] * verticalScale);
                        } else {
                            labelHeight = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(xx)[0] * verticalScale);
                        }
                        //循环发送当前标签点阵块
                        boolean isPrinterRequestStop = false;
                        for (int i = 0; i < blockParamList.size(); i++) {
                            ixvodorPrinterByteArrayHelper blockParam = blockParamList.get(i);
                            // Blocks go out in list order with descending indexes, so 4 blocks are
                            // sent as 3, 2, 1, 0 and the last one always has index 0.
                            int blockIndex = blockParamList.size() - i - 1;
                            //打印第blockIndex点阵块
                            while (responseType == ResponseType.resend) {
                                //1B指令
                                rebyte = operate1BCommand(blockParam.getByteArray(), blockIndex, blockParam.getHeight(), labelHeight);
                                //解析应答数据
                                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                                responseType = responseResult.responseType;
                            }
                            //等待下张指令
                            while (responseType == ResponseType.wait) {
                                //发送打印机状态查询指令
                                rebyte = operateShakeHand(PrintTaskState.search);
                                //解析应答数据
                                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                                responseType = responseResult.responseType;
                                if (responseType == ResponseType.resend) {
                                    responseType = ResponseType.wait;
                                }
                            }
                            // A printer stop request is only recorded here, so the current copy
                            // still finishes being sent before the job ends.
                            if (responseType == ResponseType.exit) {
                                isPrinterRequestStop = true;
                            }
                            // On no reply or an error, zz is decremented and the block loop is
                            // left. The copy is then resent from its first block after the for
                            // loop's increment.
                            if (responseType == ResponseType.resnull || responseType == ResponseType.error) {
                                zz--;
                                break;
                            }
                            responseType = ResponseType.resend;
                        }
                        // Reached only when every block was accepted. sendPrintNum takes the same
                        // number as currPrintNum, and 999 is reported for each finished copy.
                        if (responseType != ResponseType.resnull && responseType != ResponseType.error) {
                            operateHelper.setSendPrintNum(xx * operateHelper.getPrintCounts() + zz);
                            System.out.println("======打印第" + operateHelper.getSendPrintNum() + "张，结束======");
                            operateHelper.callbackPrinterOperateInterface(999);
                            //解析到打印机请求停止打印
                            if (isPrinterRequestStop && operateHelper.getSendPrintNum() < operateHelper.getPrintListCount() * operateHelper.getPrintCounts()) {
                                System.out.println("打印机请求取消打印操作！");
                                operateCancelCommand();
                                operateHelper.callbackPrinterOperateInterface(-1);
                                return;
                            }
                        }
                    }
                }
                //删除当前已循环打印标签点阵数据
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
                //减少点阵打印等待个数
                operateHelper.getDotArrayThreadClass().setPrintWaitCount(operateHelper.getDotArrayThreadClass().getPrintWaitCount() - 1);
            }
            // Reached only after every label and copy has been sent.
            operateHelper.callbackPrinterOperateInterface(0);
            System.out.println("打印操作完成！");
        } catch (Exception ex) {
            System.out.println("发送打印操作指令异常，原因：" + ex.getMessage());
            //报错处理
            operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.OperateError);
        }
    }

}
