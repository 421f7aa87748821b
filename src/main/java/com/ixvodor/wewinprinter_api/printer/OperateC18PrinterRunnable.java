/*
 * Runs one print job on a C18 label printer as a worker thread. It waits for a connection and for
 * the dot-array producer to have content. Then, for each list entry and each copy, it polls
 * printer status, may write RFID data, and sends the label image block by block. Every packet is
 * built as header 0x66, a two-byte low-first length, a key byte, a payload and a helper-computed
 * checksum. Replies are parsed into a ResponseType held in the shared responseType field, and send
 * loops repeat while it reads resend. Pause and resume are coordinated through the helper's
 * pausePrintThread and printerAutoPause flags, and progress text goes into static fields of
 * ixvodorPrinterAsyncProgress.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;

import java.util.ArrayList;

/**
 * 打印机图形指令操作线程类（C18打印机）
 */
class OperateC18PrinterRunnable extends ixvodorPrinterParsingProtocol implements Runnable {

    /**
     * 标签打印状态常量
     */
    private enum PrintTaskState {
        /**
         * 查询
         */
        search,
        /**
         * 暂停
         */
        pause,
        /**
         * 恢复
         */
        restore,
        /**
         * 取消
         */
        cancel;
    }

    /**
     * Same helper instance that is handed to the base class. It supplies job settings, the
     * transport, the pause, stop and connection flags, the producer thread and the result
     * callbacks.
     */
    private ixvodorPrinterOperateHelper operateHelper;

    /**
     * Last parsed reply type, shared by run and operateShakeHandCommand. It starts as resend so
     * the first restore loop in run sends at least once. Code paths set it back to resend before
     * each new packet, because every send loop only repeats while it equals resend.
     */
    private ResponseType responseType = ResponseType.resend;

    /**
     * Stores the helper both in the base class, for reply parsing, and in this class, for packet
     * building.
     */
    public OperateC18PrinterRunnable(ixvodorPrinterOperateHelper _operateHelper) {
        super(_operateHelper);

        this.operateHelper = _operateHelper;
    }

    //region 握手指令

    private byte[] operateShakeHand(PrintTaskState printTaskState) {
        // Builds a fixed six-byte packet: header, length 6 as low byte with a zero high byte, key
        // 0x10, one state byte and a checksum. The raw reply is returned unparsed, and each caller
        // passes it to parsingResponseByteArray.
        byte[] send10Byte = new byte[6];
        send10Byte[0] = (byte) 0x66;
        send10Byte[1] = (byte) 0x06;
        send10Byte[2] = (byte) 0x00;
        send10Byte[3] = (byte) 0x10;

        // State byte values are pause 0x01, restore 0x02 and cancel 0x03. Search falls into the
        // default branch and sends 0x00.
        switch (printTaskState) {
            case pause:
                send10Byte[4] = (byte) 0x01;
                break;
            case restore:
                send10Byte[4] = (byte) 0x02;
                break;
            case cancel:
                send10Byte[4] = (byte) 0x03;
                break;
            default:
                send10Byte[4] = (byte) 0x00;
                break;
        }

        // The checksum is written last, after the first five bytes are final, because the helper
        // computes it from the assembled array.
        send10Byte[5] = operateHelper.getCheckNum(send10Byte);

        //发送指令，并获取指令返回值
        return operateHelper.sendMessage(send10Byte, 0, true, 10000);
    }

    /**
     * Polls the printer until the reply leaves the resend, pause, error and wait group, or until
     * the job is stopped. While the printer reports pause or error, this call blocks, and it
     * returns on success, exit, resnull or any other type. Each pass first aligns the printer with
     * the app's pause request, then queries the status, then reports changes through callbacks and
     * progress text.
     */
    private void operateShakeHandCommand() {
        //退出标志
        if (responseType == ResponseType.exit) {
            return;
        }

        //空响应，重新发送握手指令
        if (responseType == ResponseType.resnull) {
            // A no-reply left by the previous label gets another round of queries here instead of
            // ending the job at once. If this query also gets no reply, the loop exits and run
            // handles the resnull.
            responseType = ResponseType.resend;
        }

        //发送握手指令，设置当前打印任务最新状态
        byte[] rebyte = null;
        ResponseResult responseResult;
        // Holds the error code last reported during this call, starting at 0. The callback
        // therefore fires only when the code changes, not on every poll while the printer stays in
        // the same error.
        int reError = 0;
        while ((responseType == ResponseType.resend || responseType == ResponseType.pause || responseType == ResponseType.error || responseType == ResponseType.wait) && !operateHelper.isStopPrintThread()) {
            //程序请求暂停：发送暂停打印操作指令
            if (operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()) {
                System.out.println("程序请求暂停打印操作！");
                operateHelper.setPrinterAutoPause(true);
                responseType = ResponseType.resend;
                // Repeats the pause command until the reply is no longer resend. The reply type is
                // then overwritten by the status query below.
                while (responseType == ResponseType.resend) {
                    rebyte = operateShakeHand(PrintTaskState.pause);
                    responseResult = parsingResponseByteArray(rebyte);
                    responseType = responseResult.responseType;
                }
            }

            //程序请求恢复：发送恢复打印操作指令
            if (!operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) {
                System.out.println("程序请求恢复打印操作！");
                operateHelper.setPrinterAutoPause(false);
                responseType = ResponseType.resend;
                while (responseType == ResponseType.resend) {
                    rebyte = operateShakeHand(PrintTaskState.restore);
                    responseResult = parsingResponseByteArray(rebyte);
                    responseType = responseResult.responseType;
                }
                // Clearing the remembered code makes any error still present after resuming be
                // reported again.
                reError = 0;
            }

            //发送查询指令，获取打印机当前状态
            rebyte = operateShakeHand(PrintTaskState.search);
            responseResult = parsingResponseByteArray(rebyte);
            responseType = responseResult.responseType;

            // An error marks the printer as auto-paused. If the app is not paused, the next pass
            // then enters the restore branch above and sends a restore command.
            if (responseType == ResponseType.error) {
                //打印机处于错误状态
                operateHelper.setPrinterAutoPause(true);
            }

            // A pause the app did not request, with both flags false, means the printer paused
            // itself, so only then is Printer_Pause reported. A pause the app asked for is not
            // echoed back.
            if (responseType == ResponseType.pause) {
                //打印机处于标签打印任务暂停状态：回调打印机暂停打印
                if (!operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()) {
                    System.out.println("打印机请求暂停打印操作！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Pause);
                }

                operateHelper.setPrinterAutoPause(true);
            }

            // Success while both flags are set means the printer resumed on its own, so
            // Printer_Restore is reported to the app. Clearing the flag and the error code then
            // readies the next pass or the return.
            if (responseType == ResponseType.success) {
                //打印机处于标签打印任务恢复状态：回调打印机恢复打印
                if (operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) {
                    System.out.println("打印机请求恢复打印操作！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Restore);
                }

                operateHelper.setPrinterAutoPause(false);
                reError = 0;
            }

            //打印机返回错误代码
            if (reError != responseResult.reError) {
                reError = responseResult.reError;

                //回调错误代码，或刷新进度提示信息
                if (reError != 0) {
                    operateHelper.callbackPrinterOperateInterface(reError);
                } else {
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
    }

    //endregion

    //region 取消打印操作

    private void operateCancelCommand(int miliSeconds) {
        //仅在中断打印（取消打印）线程时，发送取消打印指令
        if (!operateHelper.isStoppingPrintThread())
            return;

        {
            //发送取消打印指令前，等待miliSeconds
            try {
                // Only acts while the helper reports that the print thread is stopping. It waits
                // miliSeconds, sends cancel until the reply is not resend, then waits miliSeconds
                // plus 1000. With the 2000 every caller passes, that is 2 s before the command and
                // 3 s after it. An interrupted sleep is printed and ignored.
                Thread.sleep(miliSeconds);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //发送取消打印操作指令
        byte[] rebyte = null;
        ResponseResult responseResult;
        // This local variable hides the field, so cancel retries leave the shared reply state that
        // run checks afterwards untouched.
        ResponseType responseType = ResponseType.resend;
        while (responseType == ResponseType.resend) {
            rebyte = operateShakeHand(PrintTaskState.cancel);
            responseResult = parsingResponseByteArray(rebyte);
            responseType = responseResult.responseType;
        }

        {
            //取消后，再等待miliSeconds + 1s
            try {
                Thread.sleep(miliSeconds + 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //endregion

    //region 打印RFID指令与打印图形指令

    /**
     * 指令：[0x1A] 打印RFID指令
     * 命令格式：[0x66]+[r1]+[r2]+[0x1A]+[ ]+[ ]+ ...… [ ]+[校验码]
     * [0x66]：协议头
     * (由于数据包长度可能超过一个字节表示范围，所以采用最高字节在后，低字节在前）
     * [r1]+[r2]：数据包长度（整个数据包，一共N个字节）
     * [0x1A]：KEY
     * [ ]+[ ]+ ...… [ ]：存储区、内容长度与内容
     * [校验码]：单字节校验码
     */
    private byte[] operate1ACommand(ArrayList<byte[]> rfidByteList, ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation) {
        //协议头+长度+KEY+校验码
        int sendByteTotalLength = 1 + 4 + 0;

        // The length starts at 5 for header, two length bytes, key and checksum, and each entry
        // adds 2 plus its content length. For example, one 4-byte content gives 5 + 6 = 11 bytes:
        // 66 0B 00 1A, then 01 04 and the four bytes, then the checksum.
        ArrayList<byte[]> rfidSendByteList = new ArrayList<>();

        byte[] tempByteArray;

        for (byte[] rfidByte : rfidByteList) {
            //每个内容：操作位+长度+内容
            sendByteTotalLength += 1 + 1 + rfidByte.length;

            //操作位+长度+内容
            tempByteArray = new byte[1 + 1 + rfidByte.length];
            int tempByteIndex = 0;

            byte storageLocation;

            // Every entry gets the same location byte from the single parameter: reserved 0x00,
            // tid 0x02, user 0x03, and anything else, including epc, 0x01.
            switch (rfidStorageLocation) {
                case reserved:
                    storageLocation = (byte) 0x00;
                    break;
                case tid:
                    storageLocation = (byte) 0x02;
                    break;
                case user:
                    storageLocation = (byte) 0x03;
                    break;
                default:
                    storageLocation = (byte) 0x01;
                    break;
            }

            tempByteArray[tempByteIndex++] = storageLocation;

            // Only the low eight bits of the content length fit in this single byte.
            tempByteArray[tempByteIndex++] = (byte) (rfidByte.length & 0xFF);

            for (byte tempByte : rfidByte) {
                tempByteArray[tempByteIndex++] = tempByte;
            }

            rfidSendByteList.add(tempByteArray);
        }

        //创建发送指令数组
        byte[] send1AByte = new byte[sendByteTotalLength];
        int tempByteIndex = 0;

        //数据包头部
        send1AByte[tempByteIndex++] = (byte) 0x66;

        //包数据总长度
        byte[] tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        //包数据总长度：低字节在前，高字节在后
        if (sendByteTotalLength > 0xFF) {
            // For values above 0xFF, element 1 is written before element 0; otherwise element 0 is
            // written followed by a zero. This gives low byte first when the helper returns the
            // most significant byte first. For example, 300 (0x012C) is sent as 2C 01 and 11 as 0B
            // 00.
            send1AByte[tempByteIndex++] = tempByteLengthArray[1];
            send1AByte[tempByteIndex++] = tempByteLengthArray[0];
        } else {
            send1AByte[tempByteIndex++] = tempByteLengthArray[0];
            send1AByte[tempByteIndex++] = (byte) 0x00;
        }

        //KEY
        send1AByte[tempByteIndex++] = (byte) 0x1A;

        //内容
        for (byte[] tempByteArray2 : rfidSendByteList) {
            // Entries are copied in list order right after the key. The index then stops at total
            // minus one, leaving the last slot for the checksum. Unlike the other packets, this
            // one is sent with the two-argument sendMessage.
            for (byte tempByte2 : tempByteArray2) {
                send1AByte[tempByteIndex++] = tempByte2;
            }
        }

        //校验数据
        send1AByte[sendByteTotalLength - 1] = operateHelper.getCheckNum(send1AByte);

        //发送指令，并获取指令返回值
        return operateHelper.sendMessage(send1AByte, 0);
    }

    /**
     * 指令：[0x1B] 打印图形指令
     * 命令格式：[0x66]+[l1]+[l2]+[0x1B]+[ ]+[ ]+ ...… [ ]+[ ]+[校验码]
     * [0x66]：协议头
     * (由于数据包长度可能超过一个字节表示范围，所以采用最高字节在后，低字节在前）
     * [l1]+[l2]：数据包长度（整个数据包，一共N个字节）
     * [0x1B]：KEY
     * [ ]+[ ]+ ...… [ ]：打印参数与图形内容
     * [校验码]：单字节校验码
     */
    private byte[] operate1BCommand(byte[] blockBytes, int blockIndex, int blockLines, int labelHeight) {
        //头部、长度、KEY与参数(17字节)+DATA+校验码(1字节)
        int sendByteTotalLength = 1 + 16 + blockBytes.length + 1;

        //创建发送指令数组
        byte[] send1BByte = new byte[sendByteTotalLength];
        int tempByteIndex = 0;

        //数据包头部：1字节
        send1BByte[tempByteIndex++] = (byte) 0x66;

        //包数据总长度：2字节
        //包数据总长度：低字节在前，高字节在后
        byte[] tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        if (sendByteTotalLength > 0xFF) {
            send1BByte[tempByteIndex++] = tempByteLengthArray[1];
            send1BByte[tempByteIndex++] = tempByteLengthArray[0];
        } else {
            send1BByte[tempByteIndex++] = tempByteLengthArray[0];
            send1BByte[tempByteIndex++] = (byte) 0x00;
        }

        //KEY：1字节
        send1BByte[tempByteIndex++] = (byte) 0x1B;

        //打印浓度（低5位）与标签清除类型（高3位）：1字节
        int tempDarkness = operateHelper.getDarkness();
        //将浓度更改为指令对应值：取低5位
        if (tempDarkness > 0) {
            // A positive darkness keeps only its low five bits, so 40 (0b101000) becomes 8. Zero
            // or a negative value sends 0x1F.
            tempDarkness &= 0b00011111;
        } else {
            tempDarkness = 0x1F;
        }

        byte tempDarknessByte;

        // A non-negative DDF gap forces the top three bits to 001 whatever the clearance type is.
        // Otherwise the type picks 010, 000 or 001, and an unmatched type sets 111.
        if (operateHelper.getDdfGap() >= 0) {
            //重定义标签纸DDF间隙清除值
            tempDarknessByte = (byte) (tempDarkness | 0b00100000);
        } else {
            switch (operateHelper.getLabelClearanceType()) {
                case blackmark:
                    //最高三位为010，选择黑标方式清除标签
                    tempDarknessByte = (byte) (tempDarkness | 0b01000000);
                    break;
                case translucent:
                    //最高三位为000，选择透明间隙方式清除标签
                    tempDarknessByte = (byte) tempDarkness;
                    break;
                case ddf:
                    //最高三位为001，启用标签纸DDF间隙清除方式
                    tempDarknessByte = (byte) (tempDarkness | 0b00100000);
                    break;
                default:
                    tempDarknessByte = (byte) (tempDarkness | 0b11100000);
                    break;
            }
        }

        send1BByte[tempByteIndex++] = tempDarknessByte;

        //切纸方式（低3位）与保存方式（第4、5位）：1字节
        int labelCutTupe = operateHelper.getLabelCutType();
        // A non-negative cut type keeps its low three bits, and a negative one sends 7.
        if (labelCutTupe >= 0) {
            labelCutTupe &= 0b00000111;
        } else {
            labelCutTupe = 0x07;
        }

        // The save type value is shifted into bits 3 and 4 and masked to two bits. For example,
        // cut type 2 with save value 1 gives 0b00001010, which is 0x0A.
        byte tempValue = (byte) (labelCutTupe | ((operateHelper.getLabelSaveType().getValue() << 3) & 0b00011000));

        send1BByte[tempByteIndex++] = tempValue;

        //TOTAL1(2字节):标签连续打印总数量
        byte[] seqNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getPrintListCount() * operateHelper.getPrintCounts()));

        // The total is list count times copies, encoded low byte first. For example, 3 entries ×
        // 100 copies = 300, which is sent as 2C 01.
        if ((operateHelper.getPrintListCount() * operateHelper.getPrintCounts()) > 0xFF) {
            send1BByte[tempByteIndex++] = seqNumTemp[1];
            send1BByte[tempByteIndex++] = seqNumTemp[0];
        } else {
            send1BByte[tempByteIndex++] = seqNumTemp[0];
            send1BByte[tempByteIndex++] = (byte) 0x00;
        }

        //CURRENT(2字节):当前打印标签序号
        byte[] CurNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getCurrPrintNum()));
        // The current label number is set by run just before each label and encoded low byte
        // first.
        if (operateHelper.getCurrPrintNum() > 0xFF) {
            send1BByte[tempByteIndex++] = CurNumTemp[1];
            send1BByte[tempByteIndex++] = CurNumTemp[0];
        } else {
            send1BByte[tempByteIndex++] = CurNumTemp[0];
            send1BByte[tempByteIndex++] = (byte) 0x00;
        }

        //TOTAL2(1字节):当前标签重复打印数量
        send1BByte[tempByteIndex++] = (byte) 0x01;

        //MODEL高度(2字节)
        byte[] tempModelHeightByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(labelHeight));
        //标签高度：低字节在前，高字节在后
        if (labelHeight > 0xFF) {
            // labelHeight is already scaled by run and uses the same low-byte-first encoding.
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[1];
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[0];
        } else {
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[0];
            send1BByte[tempByteIndex++] = (byte) 0x00;
        }

        //MODEL行数(2字节)
        byte[] tempBlockLinesArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(blockLines));
        //行数：低字节在前，高字节在后
        if (blockLines > 0xFF) {
            // blockLines is the block's own height in rows, as passed by run.
            send1BByte[tempByteIndex++] = tempBlockLinesArray[1];
            send1BByte[tempByteIndex++] = tempBlockLinesArray[0];
        } else {
            send1BByte[tempByteIndex++] = tempBlockLinesArray[0];
            send1BByte[tempByteIndex++] = (byte) 0x00;
        }

        //MODEL段序号(2字节):C18打印机块索引从后向前减
        send1BByte[tempByteIndex++] = (byte) (blockIndex & 0x00FF);
        // Only the low byte of blockIndex is sent, and the high byte is always zero.
        send1BByte[tempByteIndex++] = (byte) 0x00;

        //MODEL图形内容
        for (byte tempByte2 : blockBytes) {
            // After the image bytes, the index equals total minus one, which leaves the final slot
            // for the checksum.
            send1BByte[tempByteIndex++] = tempByte2;
        }

        //校验数据
        send1BByte[sendByteTotalLength - 1] = operateHelper.getCheckNum(send1BByte);

        //发送指令，并获取指令返回值
        return operateHelper.sendMessage(send1BByte, 0, true, 10000);
    }
    //endregion

    @Override
    public void run() {
        // The steps run in order: wait for a connection, wait out any connection check, check the
        // serial port, wait for producer content, send restore, then print every entry and copy.
        // Each early exit reports a code through the callback and returns.
        try {
            // The connection wait is at most 10 checks of 100 ms, about one second. If the printer
            // is still not connected after that, the connection-error callback fires.
            int checkNums = 0;

            //等待打印机连接上，最多检查10次
            while (!operateHelper.isConnected()) {
                //判断是否有中断（取消）打印操作请求
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    // Code 777 is reported at every point where the app's stop request ends the
                    // job.
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }

                //检查循环上限
                if (checkNums >= 10) {
                    System.out.println("打印机连接异常！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Check_Connect_Error);
                    return;
                }

                // The counter is checked before it is raised, so the tenth failed sleep is
                // followed by the connection error on the next pass.
                checkNums++;

                //等待100ms，并继续检查打印机连接状态
                try {
                    Thread.sleep(100);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            //如果正在检查打印机连接状态，等待
            while (operateHelper.isCheckingConnection()) {
                //判断是否有中断（取消）打印操作请求
                if (operateHelper.isStopPrintThread()) {
                    // This wait has no limit; only a stop request or the end of the connection
                    // check ends it, polling every 10 ms.
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }

                //等待10ms，并继续检查打印机连接状态
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //如果串口正在被占用，退出
            if (operateHelper.isSerialWorking()) {
                // A busy serial port ends the job before any packet is sent.
                System.out.println("打印机串口被占用！");
                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_SerialPort_Busy_Error);
                return;
            }

            //等待点阵生成线程有打印内容返回
            while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() <= 0) {
                //判断是否有中断（取消）打印操作请求
                if (operateHelper.isStopPrintThread()) {
                    // Waits for the producer to have a positive wait count, polling every 5 ms.
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }

                //回调提示图形引擎正在分析、生成打印内容信息
                ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                ixvodorPrinterAsyncProgress.showRemark = "";
                ixvodorPrinterAsyncProgress.showIntro = "";

                //等待5ms，并继续检查图形引擎线程状态
                try {
                    Thread.sleep(5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //创建接收指令数组
            byte[] rebyte = null;
            ResponseResult responseResult;

            //发送恢复打印指令，确认打印机可接收指令状态
            while (responseType == ResponseType.resend) {
                //判断是否有中断（取消）打印操作请求
                if (operateHelper.isStopPrintThread()) {
                    // This initial restore loop checks for stop on every attempt. Whatever
                    // non-resend reply ends it, the job goes on, and operateShakeHandCommand deals
                    // with pause or error states afterwards.
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }

                rebyte = operateShakeHand(PrintTaskState.restore);
                responseResult = parsingResponseByteArray(rebyte);
                responseType = responseResult.responseType;
            }

            //刷新进度条按钮状态
            if (!operateHelper.isHiddenPrintButton()) {
                // The progress button is refreshed with the app's current pause state unless the
                // helper hides print buttons.
                ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());
            }

            //循环打印每一个模板所有打印份数
            //外层循环，循环点阵列表
            for (int xx = 0; xx < operateHelper.getPrintListCount(); xx++) {
                //内层循环，循环打印份数
                for (int zz = 1; zz <= operateHelper.getPrintCounts(); zz++) {
                    //发送握手指令
                    operateShakeHandCommand();

                    //打印机请求退出或无应答
                    if (responseType == ResponseType.exit || responseType == ResponseType.resnull) {
                        // Once the handshake returns, an exit or no-reply ends the whole job: it
                        // waits 2 s, logs which case occurred and reports -1, without sending
                        // cancel.
                        try {
                            Thread.sleep(2000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (responseType == ResponseType.resnull) {
                            System.out.println("打印机无应答！");
                        } else {
                            System.out.println("打印机请求取消打印操作！");
                        }

                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }

                    //判断是否有中断（取消）打印操作请求
                    if (operateHelper.isStopPrintThread()) {
                        System.out.println("程序请求取消打印操作！");

                        // A cancel command is sent only when at least one label has been counted
                        // as sent. A job the printer never started gets no cancel.
                        if (operateHelper.getSendPrintNum() > 0) {
                            operateCancelCommand(2000);
                        }

                        operateHelper.callbackPrinterOperateInterface(777);
                        return;
                    }

                    //重置响应状态为重新发送
                    responseType = ResponseType.resend;

                    //设置当前标签打印序号
                    operateHelper.setCurrPrintNum(xx * operateHelper.getPrintCounts() + zz);

                    //最后一次打印，设置隐藏取消按钮
                    if ((operateHelper.getPrintListCount() * operateHelper.getPrintCounts() - operateHelper.getCurrPrintNum()) <= 0) {
                        //当前打印任务没有发生暂停的情况下，直接隐藏取消按钮
                        if (!operateHelper.isPrinterAutoPause() && !operateHelper.isPausePrintThread()) {
                            // The current number is 1-based: xx × copies + zz. With 3 entries × 2
                            // copies, xx = 2 and zz = 2 give 6, the total, so the cancel button is
                            // hidden for the last label unless either pause flag is set.
                            ixvodorPrinterAsyncProgress.hiddenProgressButton();
                        }
                    }

                    //等待点阵生成线程有打印内容返回
                    while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() == 0 || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                        //判断是否有中断（取消）打印操作请求
                        if (operateHelper.isStopPrintThread()) {
                            // The wait needs both a nonzero wait count and at least one queued
                            // dot-array entry.
                            System.out.println("程序请求取消打印操作！");

                            if (operateHelper.getSendPrintNum() > 0) {
                                operateCancelCommand(2000);
                            }

                            operateHelper.callbackPrinterOperateInterface(777);
                            return;
                        }

                        //点阵生成线程已中止，直接退出
                        if (!operateHelper.getDotArrayThreadClass().isDotArrayThreadRunning()) {
                            // If the producer thread has stopped before supplying content, the job
                            // ends with -1 after cancelling any labels already sent.
                            System.out.println("点阵生成线程已终止，异常退出！");

                            if (operateHelper.getSendPrintNum() > 0) {
                                operateCancelCommand(2000);
                            }

                            operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        }

                        //回调提示图形引擎正在分析、生成打印内容信息
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                        ixvodorPrinterAsyncProgress.showRemark = "";
                        ixvodorPrinterAsyncProgress.showIntro = "";

                        //等待5ms，并继续检查有无打印内容线程状态
                        try {
                            Thread.sleep(5);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    //检测当前打印内容是否存在
                    boolean hasPrintContent = true;

                    if (operateHelper.isRFIDPrinter()) {
                        // An RFID printer has content when either an RFID string or a dot-array
                        // entry is queued. Other printers need a dot-array entry.
                        if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() == 0 && operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                            hasPrintContent = false;
                        }
                    } else if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                        hasPrintContent = false;
                    }

                    //没有打印内容
                    if (!hasPrintContent) {
                        System.out.println("无打印内容！");

                        if (operateHelper.getSendPrintNum() > 0) {
                            operateCancelCommand(2000);
                        }

                        operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.No_Printing_Content);

                        return;
                    }

                    // From here on, progress text shows the pausing or printing state together
                    // with the total count.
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

                    //发送打印RFID指令：RFID内容存在
                    String rfidString = "";

                    if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0) {
                        // The current entry's RFID string is the head of the producer's list. An
                        // empty string means no RFID packet is sent for this label.
                        rfidString = operateHelper.getDotArrayThreadClass().getRfidStringList().get(0);
                    }

                    if (!rfidString.isEmpty()) {
                        // When the location or byte-type list is shorter, the defaults are epc and
                        // single_byte.
                        ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation = ixvodorPrinterOperateAPI.RFIDStorageLocation.epc;

                        if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0) {
                            rfidStorageLocation = operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().get(0);
                        }

                        ixvodorPrinterOperateAPI.RFIDStorageByteType rfidStorageByteType = ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte;

                        if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0) {
                            rfidStorageByteType = operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().get(0);
                        }

                        //双字节类型RFID内容
                        if (rfidStorageByteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte) {
                            // Double-byte content must be hexadecimal digits only; any other text
                            // ends the job with Print_Rfid_Error.
                            String rfidRegex = "^[A-Fa-f0-9]+$";

                            if (!rfidString.matches(rfidRegex)) {
                                System.out.println("RFID内容（" + rfidString + "），不符合双字节类型存储规则！");

                                if (operateHelper.getSendPrintNum() > 0) {
                                    operateCancelCommand(2000);
                                }

                                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Print_Rfid_Error);

                                return;

                            } else {
                                // Odd-length hex is padded on the right, so "ABC" becomes "ABC0"
                                // and then bytes AB C0.
                                if (rfidString.length() % 2 != 0) {
                                    rfidString += "0";
                                }
                            }
                        }

                        byte[] tempRfidString2Byte = null;
                        String tempRfidString;

                        switch (rfidStorageByteType) {
                            case double_byte:
                                // Each pair of hex characters is joined into one byte by
                                // HexStringUnite2Bytes.
                                tempRfidString2Byte = new byte[rfidString.length() / 2];
                                for (int i = 0; i < rfidString.length(); i += 2) {
                                    char tempChar1 = rfidString.charAt(i);
                                    char tempChar2 = rfidString.charAt(i + 1);
                                    tempRfidString2Byte[i / 2] = ixvodorPrinterByteHelper.HexStringUnite2Bytes(tempChar1, tempChar2);
                                }
                                break;
                            default:
                                // Single-byte content is turned into hex text by the helper and
                                // cut to 256 hex characters, which is 128 bytes at two characters
                                // per byte. Empty hex text leaves the array null, so no RFID
                                // packet is sent.
                                tempRfidString = ixvodorPrinterByteHelper.toHexString(rfidString);
                                if (!tempRfidString.isEmpty()) {
                                    if (tempRfidString.length() > 256) {
                                        tempRfidString = tempRfidString.substring(0, 256);
                                    }
                                    tempRfidString2Byte = ixvodorPrinterByteHelper.HexString2Bytes(tempRfidString);
                                }
                                break;
                        }

                        //写入内容字节数为奇数时，补齐为偶数个字节
                        if (tempRfidString2Byte != null) {
                            // An odd byte count is padded with a trailing 0x00, so 5 bytes become
                            // 6.
                            if (tempRfidString2Byte.length % 2 != 0) {
                                byte[] tempRfidStringByte = new byte[tempRfidString2Byte.length + 1];
                                System.arraycopy(tempRfidString2Byte, 0, tempRfidStringByte, 0, tempRfidString2Byte.length);
                                tempRfidStringByte[tempRfidStringByte.length - 1] = 0x00;
                                tempRfidString2Byte = tempRfidStringByte;
                            }

                            ArrayList<byte[]> rfidByteList = new ArrayList<>();

                            rfidByteList.add(tempRfidString2Byte);

                            //采用重复发送指令方式
                            while (responseType == ResponseType.resend) {
                                // The write packet is repeated until the reply is no longer
                                // resend.
                                rebyte = operate1ACommand(rfidByteList, rfidStorageLocation);
                                responseResult = parsingResponseByteArray(rebyte);
                                responseType = responseResult.responseType;
                            }

                            //无应答或出错时，重新发送本张打印作业
                            if (responseType == ResponseType.resnull || responseType == ResponseType.error) {
                                // Decrementing zz before continue makes the loop's zz++ restore
                                // the same value, so this label is retried from the handshake. For
                                // example, zz 3 becomes 2 and then 3 again.
                                zz -= 1;
                                continue;
                            }

                            //打印RFID指令发送完成
                            tempRfidString2Byte = null;
                            // The reply state is reset so the first image block is sent.
                            responseType = ResponseType.resend;
                        }
                    }

                    //发送打印图形指令
                    ArrayList<ixvodorPrinterByteArrayHelper> blockParamList = operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);

                    // An empty or null block list sends nothing for this label: the sent count is
                    // not updated and no callback fires.
                    if (blockParamList != null && blockParamList.size() > 0) {
                        //当前标签打印点阵高度
                        int labelHeight;

                        //创建点阵时，压缩垂直比例
                        float verticalScale = CreateC18DotArray.verticalScale;

                        //根据打印方向，获取标签尺寸，并计算打印点阵高度
                        if (operateHelper.getPrintDirect() == 0 || operateHelper.getPrintDirect() == 2) {
                            // The label rectangle list is indexed by xx, while the dot and RFID
                            // lists are read at their head. Element 1 is used for directions 0 and
                            // 2 and element 0 otherwise, scaled by verticalScale and passed
                            // through MathFloat.
                            labelHeight = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(xx)[1] * verticalScale);
                        } else {
                            labelHeight = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(xx)[0] * verticalScale);
                        }

                        //打印机是否请求取消打印
                        boolean isPrinterRequestStop = false;

                        //打印点阵矩阵图形
                        ixvodorPrinterByteArrayHelper blockParam;
                        for (int i = 0; i < blockParamList.size(); i++) {
                            // Blocks go out in list order while their index counts down, so 3
                            // blocks are sent with indexes 2, 1 and 0.
                            blockParam = blockParamList.get(i);

                            //C18打印机块索引从后向前减1
                            int blockIndex = blockParamList.size() - i - 1;

                            //发送图形块指令，直到打印机不再请求重发
                            while (responseType == ResponseType.resend) {
                                // Each block is repeated until the reply is no longer resend.
                                rebyte = operate1BCommand(blockParam.getByteArray(), blockIndex, blockParam.getHeight(), labelHeight);
                                responseResult = parsingResponseByteArray(rebyte);
                                responseType = responseResult.responseType;
                            }

                            //打印机处于等待状态时，发送查询指令直到状态改变
                            while (responseType == ResponseType.wait) {
                                //发送握手指令
                                rebyte = operateShakeHand(PrintTaskState.search);
                                // While the printer reports wait, only status queries are sent. A
                                // resend reply during this wait counts as still waiting, so the
                                // block itself is not sent again.
                                responseResult = parsingResponseByteArray(rebyte);
                                responseType = responseResult.responseType;

                                //等待期间请求重发，视为继续等待
                                if (responseType == ResponseType.resend) {
                                    responseType = ResponseType.wait;
                                }
                            }

                            //打印机请求取消打印
                            if (responseType == ResponseType.exit) {
                                // An exit during a block does not stop the loop. The remaining
                                // blocks are still sent, and the decision is made after the label
                                // is complete.
                                isPrinterRequestStop = true;
                            }

                            //无应答或出错时，重新发送本张打印作业
                            if (responseType == ResponseType.resnull || responseType == ResponseType.error) {
                                // Leaves the block loop with zz lowered. The check below then
                                // continues, so the whole label, including RFID, is resent.
                                zz -= 1;
                                break;
                            }

                            //发送下一部分数据
                            responseType = ResponseType.resend;
                        }

                        //本张需要重新发送
                        if (responseType == ResponseType.resnull || responseType == ResponseType.error) {
                            continue;
                        }

                        //本张打印完成，标识打印完成数量
                        operateHelper.setSendPrintNum((xx * operateHelper.getPrintCounts()) + zz);

                        // sendPrintNum records labels completed so far, using the same 1-based
                        // numbering as the current number. Code 999 is reported after each label.
                        System.out.println("======打印第" + operateHelper.getSendPrintNum() + "张，结束======");

                        operateHelper.callbackPrinterOperateInterface(999);

                        //打印机请求取消且还有未打印标签：取消打印并退出线程
                        if (isPrinterRequestStop && operateHelper.getSendPrintNum() < operateHelper.getPrintListCount() * operateHelper.getPrintCounts()) {
                            // A printer-requested cancel is acted on only if labels remain. On the
                            // last label, the job goes on to report completion.
                            System.out.println("打印机请求取消打印操作！");
                            operateCancelCommand(2000);
                            operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        }
                    }
                }

                //已打印完成的点阵内容，移出打印点阵内容
                if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() > 0) {
                    // After all copies of an entry, the heads of the producer's dot-array, RFID
                    // string, byte-type and location lists are removed so the next entry is at
                    // index 0. The producer's wait count is then lowered by one.
                    operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().remove(0);
                }

                //已打印完成的RFID打印内容，移出RFID打印内容
                if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0) {
                    operateHelper.getDotArrayThreadClass().getRfidStringList().remove(0);
                }

                if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0) {
                    operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().remove(0);
                }

                if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0) {
                    operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().remove(0);
                }

                //可打印数量减一
                operateHelper.getDotArrayThreadClass().setPrintWaitCount(operateHelper.getDotArrayThreadClass().getPrintWaitCount() - 1);
            }

            //未捕获上述error等异常，则打印完成
            operateHelper.callbackPrinterOperateInterface(0);

            System.out.println("打印操作完成！");

        } catch (Exception ex) {
            // Any exception thrown by the steps above, including from list access, ends the job
            // with OperateError. Interrupted sleeps are caught where they occur and do not end the
            // job.
            System.out.println("发送打印操作指令异常，原因：" + ex.getMessage());
            operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.OperateError);
        }
    }
}
