/*
 * Runs one print job as a Runnable: it waits for the connection and for rendered dot-array data,
 * then, for each label and each copy, sends optional RFID data (command 0x1A) and the image blocks
 * (command 0x1B). Progress and results are reported through operateHelper callbacks. Every frame
 * starts with 0x66, then a two-byte length and a command byte, and ends with a check byte from
 * operateHelper.getCheckNum. Status polling, pause, restore and cancel all share the six-byte
 * command 0x10 built by operateShakeHand. Each printer answer is reduced by
 * parsingResponseByteArray to a ResponseType kept in the responseType field, and that value steers
 * the retry loops: resend repeats a command, wait keeps polling, and exit, resnull and error end
 * or retry a copy. The lists behind getDotArrayThreadClass are read from their heads, and their
 * first entries are removed after all copies of a label, with the print wait count lowered by one.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;

import java.util.ArrayList;

/**
 * Every setting, flag and queued list is read through operateHelper; the only job state kept here
 * is the responseType field, which the polling, sending and retry loops all read and overwrite.
 */
class OperateTP60PrinterRunnable implements Runnable {
    //打印机状态操作指令
    private enum PrintTaskState {
        /**
         * Each value picks the fifth byte of the 0x10 frame built in operateShakeHand: search
         * 0x00, pause 0x01, restore 0x02, cancel 0x03.
         */
        search,
        pause,
        restore,
        cancel
    }

    //打印机返回类型
    private enum ResponseType {
        /**
         * Set only by parsingResponseByteArray: wait for bit 7 of status byte 4, error for a
         * nonzero mapped code, pause or exit from the top bits of byte 35, resend for short or
         * flagged replies, resnull when nothing came back, success otherwise.
         */
        wait,
        error,
        pause,
        resend,
        exit,
        success,
        resnull
    }

    //打印机返回结果
    private class ResponseResult
    {
        /**
         * Starts as success with code 0; the parser overwrites the type on every path, but sets
         * reError only for replies of at least 36 bytes whose code is not 0x10.
         */
        private ResponseType responseType = ResponseType.success;
        private int reError=0;
    }

    //当前响应类型
    private ResponseType responseType = ResponseType.resend;

    /**
     * Every frame leaves through this helper's sendMessage, and the pause, stop and auto-pause
     * flags read by the loops below live in it as well.
     */
    private ixvodorPrinterOperateHelper operateHelper;

    public OperateTP60PrinterRunnable(ixvodorPrinterOperateHelper _operateHelper) {
        operateHelper = _operateHelper;
    }

    //--打印机状态轮询指令--

    private byte[] operateShakeHand(PrintTaskState printTaskState) {
        // Six bytes in total: the 0x66 header, the length 6 written as 0x06 0x00, command 0x10,
        // the state byte and the check byte; the raw reply is returned for the caller to parse.
        byte[] send10Byte = new byte[6];
        send10Byte[0] = 0x66;
        send10Byte[1] = 0x06;
        send10Byte[2] = 0x00;
        send10Byte[3] = 0x10;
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
                // search falls through to this branch and sends 0x00.
                send10Byte[4] = 0x00;
                break;
        }
        // getCheckNum runs while the last slot is still zero, so the sum it takes covers the five
        // filled bytes plus that zero.
        send10Byte[5] = operateHelper.getCheckNum(send10Byte);
        return operateHelper.sendMessage(send10Byte, 0, true, 5000);
    }

    //状态轮询
    private void operateShakeHandCommand() {
        //程序要求退出打印，直接退出状态轮询
        if (responseType == ResponseType.exit) return;
        // Without this reset a resnull left from an earlier call would fail the loop test below
        // and the method would return without polling at all.
        if (responseType == ResponseType.resnull) {
            responseType = ResponseType.resend;
        }
        byte[] rebyte = null;
        //记录错误代码
        int reError = 0;
        // Polls while the reply is resend, pause, error or wait; it ends on success, exit or
        // resnull, or when the stop flag is raised, leaving the last type in the field for run to
        // inspect.
        while ((responseType == ResponseType.resend || responseType == ResponseType.pause || responseType == ResponseType.error || responseType == ResponseType.wait)
                && !operateHelper.isStopPrintThread()) {
            //请求暂停打印
            if (operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()) {
                // printerAutoPause marks that the pause frame has gone out, so one app request
                // sends it once; the frame is repeated only while the printer answers resend.
                System.out.println("程序请求暂停打印操作！");
                operateHelper.setPrinterAutoPause(true);
                responseType = ResponseType.resend;
                while (responseType == ResponseType.resend) {
                    rebyte = operateShakeHand(PrintTaskState.pause);
                    ResponseResult responseResult = parsingResponseByteArray(rebyte);
                    responseType = responseResult.responseType;
                }
            }

            //请求重启打印
            if (!operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) {
                // Also reached on the pass after an error or a printer-side pause reply, since
                // those set printerAutoPause while the app flag may still be clear, so a restore
                // frame goes out before the next poll. Clearing reError makes a code that returns
                // afterwards count as new and be reported again.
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

            //发送状态轮询命令
            rebyte = operateShakeHand(PrintTaskState.search);
            ResponseResult responseResult=parsingResponseByteArray(rebyte);
            responseType = responseResult.responseType;
            if(responseType == ResponseType.error)
            {
                // Marks the printer as paused, which is what makes the next pass send a restore
                // frame when the app has not asked to pause.
                operateHelper.setPrinterAutoPause(true);
            }
            // Printer_Pause is reported only when neither the app flag nor printerAutoPause was
            // already set, so repeated pause replies raise one callback; the flag is set in every
            // case.
            if (responseType == ResponseType.pause) {
                if(!operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause())
                {
                    System.out.println("打印机请求暂停打印操作！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Pause);
                }
                operateHelper.setPrinterAutoPause(true);
            }
            // Success ends the loop: Printer_Restore is reported only when both the app pause flag
            // and printerAutoPause are set, then printerAutoPause and the remembered code are
            // cleared.
            if (responseType == ResponseType.success) {
                if(operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause())
                {
                    System.out.println("打印机请求恢复打印操作！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Restore);
                }
                operateHelper.setPrinterAutoPause(false);
                reError = 0;
            }
            // A code is reported only when it differs from the last one seen in this call and is
            // nonzero: replies carrying 7, 7, 0, 7 call back with 7 twice, the 0 only resetting
            // the memory.
            if (reError != responseResult.reError) {
                reError = responseResult.reError;
                if (reError != 0) {
                    operateHelper.callbackPrinterOperateInterface(reError);
                }
            }
        }
    }

    //向打印机发送删除上个未打印内容指令
    private void operateCancelCommand() {
        // Does nothing unless the helper reports a stop in progress. The local responseType below
        // shadows the field, so sending cancel until the reply is not resend leaves the job's
        // shared state untouched.
        if(!operateHelper.isStoppingPrintThread())
            return;
        byte[] rebyte = null;
        ResponseType responseType = ResponseType.resend;
        while (responseType == ResponseType.resend) {
            rebyte = operateShakeHand(PrintTaskState.cancel);
            ResponseResult responseResult = parsingResponseByteArray(rebyte);
            responseType = responseResult.responseType;
        }
    }

    //--RFID数据指令--

    /**
     * 向打印机发送RFID数据命令
     * @param rfidByteList RFID存储数据列表
     * @param rfidStorageLocation RFID存储区域类型
     * @return 返回响应数据
     */
    private byte[] operate1ACommand(ArrayList<byte[]> rfidByteList, ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation) {
        //calc byte
        int sendByteTotalLength = 5;
        // The base of 5 covers the header, two length bytes, the 0x1A command and the check byte,
        // and each entry adds its own two-byte prefix: one 12-byte EPC gives 5 + 2 + 12 = 19
        // bytes.
        ArrayList<byte[]> rfidSendByteList = new ArrayList<>();
        for (byte[] rfidByte : rfidByteList) {
            sendByteTotalLength += 2 + rfidByte.length;
            //[RFID存储区域(1byte)][RFID长度(1byte)][RFID数据]
            byte[] tempByteArray = new byte[2 + rfidByte.length];
            int tempByteIndex = 0;
            // epc, and any location not listed in the switch, keeps 0x01; the same location byte
            // is written for every entry in the list.
            byte storageLocation = 0x01;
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
            }
            tempByteArray[tempByteIndex++] = storageLocation;
            // Only the low eight bits of the entry length are stored in its prefix.
            tempByteArray[tempByteIndex++] = (byte) (rfidByte.length & 0xff);
            for (byte tempByte : rfidByte) {
                tempByteArray[tempByteIndex++] = tempByte;
            }
            rfidSendByteList.add(tempByteArray);
        }
        byte[] send1AByte = new byte[sendByteTotalLength];
        int tempByteIndex = 0;
        send1AByte[tempByteIndex++] = 0x66;
        // Length rule shared by the frames here: for totals above 0xFF the helper's two bytes are
        // stored in reverse order, otherwise its single byte is followed by 0x00, so 19 goes out
        // as 0x13 0x00.
        byte[] tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        if (sendByteTotalLength > 0xFF) {
            send1AByte[tempByteIndex++] = tempByteLengthArray[1];
            send1AByte[tempByteIndex++] = tempByteLengthArray[0];
        } else {
            send1AByte[tempByteIndex++] = tempByteLengthArray[0];
            send1AByte[tempByteIndex++] = 0x00;
        }
        send1AByte[tempByteIndex++] = 0x1A;
        for (byte[] tempByteArray : rfidSendByteList) {
            for (byte tempByte : tempByteArray) {
                send1AByte[tempByteIndex++] = tempByte;
            }
        }
        // The check byte is computed while its own slot is still zero and is written last.
        send1AByte[sendByteTotalLength - 1] = operateHelper.getCheckNum(send1AByte);

        // Uses the two-argument sendMessage, whereas the 0x10 and 0x1B frames pass true and 5000.
        return operateHelper.sendMessage(send1AByte, 0);
    }

    //--数据块指令--

    /**
     * 向打印机发送数据块命令
     * @param blockBytes byte数组
     * @param blockIndex 存储块ID
     * @param blockLines 像素行数
     * @param labelHeight 标签高度
     * @return 返回响应数据
     */
    private byte[] operate1BCommand(byte[] blockBytes, int blockIndex, int blockLines, int labelHeight) {
        //calc byte total length
        int sendByteTotalLength = 1 + 2 + 14 + blockBytes.length + 1;

        // One header byte, two length bytes, 14 fixed bytes from the 0x1B command through the zero
        // after the block index, the pixel data and one check byte: a 1000-byte block makes a
        // 1018-byte frame.
        byte[] send1BByte = new byte[sendByteTotalLength];
        int tempByteIndex = 0;
        send1BByte[tempByteIndex++] = 0x66;
        byte[] tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        if (sendByteTotalLength > 0xFF) {
            send1BByte[tempByteIndex++] = tempByteLengthArray[1];
            send1BByte[tempByteIndex++] = tempByteLengthArray[0];
        } else {
            send1BByte[tempByteIndex++] = tempByteLengthArray[0];
            send1BByte[tempByteIndex++] = 0x00;
        }
        send1BByte[tempByteIndex++] = 0x1B;
        //darkness
        //浓度Bit0~Bit4，取值0~31，其中最深是31;
        int tempDarkness = operateHelper.getDarkness();
        // Darkness fills bits 0 to 4: a positive setting is masked to 0..31, so 33 becomes 1, and
        // zero or a negative setting selects 31.
        if(tempDarkness > 0)
        {
            tempDarkness = tempDarkness & 31;
        }
        else
        {
            tempDarkness = 31;
        }
        byte tempDarknessByte = 0x00;
        int labelCutTupe;
        // Bits 5 to 7 carry the paper type. Any non-negative ddf gap forces 0x20 whatever the
        // clearance type; otherwise translucent adds nothing, blackmark 0x40, ddf 0x20 and every
        // other type 0xE0. Darkness 10 on black-mark paper gives 0x4A.
        if(operateHelper.getDdfGap() >= 0)
        {
            //以间隙纸方式切纸
            tempDarknessByte = (byte)(tempDarkness | 0x20);
        }
        else
        {
            switch (operateHelper.getLabelClearanceType())
            {
                case translucent:
                    tempDarknessByte = (byte)tempDarkness;
                    break;
                case blackmark:
                    //以黑标纸方式切纸
                    tempDarknessByte = (byte)(tempDarkness | 0x40);
                    break;
                case ddf:
                    //以间隙纸方式切纸
                    tempDarknessByte = (byte)(tempDarkness | 0x20);
                    break;
                //无间隙纸方式切纸
                default:
                    tempDarknessByte = (byte)(tempDarkness | 0xE0);
                    break;
            }
        }
        send1BByte[tempByteIndex++] = tempDarknessByte;
        //切纸方式
        labelCutTupe = operateHelper.getLabelCutType();
        // The cut type fills bits 0 to 2, and a negative value means 7.
        if(labelCutTupe >= 0)
        {
            labelCutTupe = labelCutTupe & 7;
        }
        else
        {
            labelCutTupe = 7;
        }
        // The save type's value is shifted to bit 3 and masked with 8, so only its lowest bit
        // survives: value 1 with cut type 2 gives 0x0A.
        int labelSave = operateHelper.getLabelSaveType().getValue() << 3;
        send1BByte[tempByteIndex++] = (byte) (labelCutTupe | (labelSave & 8));
        // Total labels in the job, list count times copies; 4 labels with 3 copies each gives 12,
        // written as 0x0C 0x00 under the same two-byte rule as the length.
        byte[] seqNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getPrintListCount() * operateHelper.getPrintCounts()));
        if (operateHelper.getPrintListCount() * operateHelper.getPrintCounts() > 255) {
            send1BByte[tempByteIndex++] = seqNumTemp[1];
            send1BByte[tempByteIndex++] = seqNumTemp[0];
        } else {
            send1BByte[tempByteIndex++] = seqNumTemp[0];
            send1BByte[tempByteIndex++] = 0x00;
        }
        // The running copy number that run sets before each copy, encoded the same way.
        byte[] CurNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getCurrPrintNum()));
        if (operateHelper.getCurrPrintNum() > 255) {
            send1BByte[tempByteIndex++] = CurNumTemp[1];
            send1BByte[tempByteIndex++] = CurNumTemp[0];
        } else {
            send1BByte[tempByteIndex++] = CurNumTemp[0];
            send1BByte[tempByteIndex++] = 0x00;
        }
        //方向改为正方向
        send1BByte[tempByteIndex++] = 0x01;
        // labelHeight arrives from run already multiplied by verticalScale; blockLines is the
        // pixel row count of this block alone.
        byte[] tempModelHeightByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(labelHeight));
        if (labelHeight > 255) {
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[1];
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[0];
        } else {
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[0];
            send1BByte[tempByteIndex++] = 0x00;
        }
        byte[] tempBlockLinesArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(blockLines));
        if (blockLines > 255) {
            send1BByte[tempByteIndex++] = tempBlockLinesArray[1];
            send1BByte[tempByteIndex++] = tempBlockLinesArray[0];
        } else {
            send1BByte[tempByteIndex++] = tempBlockLinesArray[0];
            send1BByte[tempByteIndex++] = 0x00;
        }
        // Only the low byte of the block index is sent, followed by a zero byte; run numbers
        // blocks downward, so a label's final block carries 0.
        send1BByte[tempByteIndex++] = (byte) (blockIndex & 0xFF);
        send1BByte[tempByteIndex++] = 0x00;
        for (byte tempByte : blockBytes) {
            send1BByte[tempByteIndex++] = tempByte;
        }
        send1BByte[sendByteTotalLength - 1] = operateHelper.getCheckNum(send1BByte);

        return operateHelper.sendMessage(send1BByte, 0, true, 5000);
    }

    //解析响应命令
    private ResponseResult parsingResponseByteArray(byte[] reByte) {
        // Every path below overwrites the default type before returning.
        ResponseResult responseResult = new ResponseResult();
        // A null or empty reply skips to the end and becomes resnull.
        if (reByte != null && reByte.length > 0) {
            // Replies under 36 bytes carry no status: one of at least 6 bytes with 0x11 in byte 3
            // gives resnull, and any other short reply asks for a resend.
            if (reByte.length < 36) {
                if (reByte.length >= 6) {
                    //表示当前未收到打印机返回内容
                    if(reByte[3] == 0x11)
                    {
                        responseResult.responseType = ResponseType.resnull;
                        return responseResult;
                    }
                }
                responseResult.responseType = ResponseType.resend;
                return responseResult;
            }
            //错误代码
            int reError = 0;
            // The low six bits of byte 4 select an error code from this table: 0x00 means none,
            // 0x10 returns exit at once with reError left at 0, and anything above 0x10 maps to
            // 35.
            switch ((byte) (reByte[4] & 0x3F)) {
                case 0x00:
                    break;
                case 0x01:
                    reError = 17;
                    break;
                case 0x02:
                    reError = 7;
                    break;
                case 0x03:
                    reError = 0x0F;
                    break;
                case 0x04:
                    reError = 19;
                    break;
                case 0x05:
                    reError = 20;
                    break;
                case 0x06:
                    reError = 40;
                    break;
                case 0x07:
                    reError = 21;
                    break;
                case 0x08:
                    reError = 0x1D;
                    break;
                case 0x09:
                    reError = 24;
                    break;
                case 0x0A:
                    reError = 22;
                    break;
                case 0x0B:
                    reError = 12;
                    break;
                case 0x0C:
                    reError = 0x1B;
                    break;
                case 0x0D:
                    reError = 0x25;
                    break;
                case 0x0E:
                    reError = 0x26;
                    break;
                case 0x0F:
                    reError = 39;
                    break;
                case 0x10:
                    responseResult.responseType = ResponseType.exit;
                    return responseResult;
                default:
                    reError = 35;
                    break;
            }
            responseResult.reError = reError;
            // Shifting byte 35 right by 5 leaves its top three bits, 0..7: 1 gives pause only when
            // no error was mapped, 3 gives exit even with an error, and other values fall through.
            byte tempByte = (byte) ((reByte[35] & 0xFF) >> 5);
            if (tempByte == 0x01 && reError == 0) {
                responseResult.responseType = ResponseType.pause;
                return responseResult;
            } else if (tempByte == 0x03) {
                responseResult.responseType = ResponseType.exit;
                return responseResult;
            }
            // The order decides the result when several flags are set: wait (bit 7 of byte 4)
            // beats resend (bit 6), and both beat error, so byte 4 = 0x82 yields wait while still
            // carrying code 7 from the table.
            if (((reByte[4] & 0x80) >> 7) == 0x01) {
                responseResult.responseType = ResponseType.wait;
                return responseResult;
            }
            if (((reByte[4] & 0x40) >> 6) == 0x01) {
                responseResult.responseType = ResponseType.resend;
                return responseResult;
            }
            // Only a reply with neither flag set and code 0 reaches success.
            if (reError != 0) {
                responseResult.responseType = ResponseType.error;
                return responseResult;
            }
            responseResult.responseType = ResponseType.success;
            return responseResult;
        }
        responseResult.responseType = ResponseType.resnull;
        return responseResult;
    }

    @Override
    public void run() {
        // Any exception escaping the job ends it with callback code 0x02; each return inside run
        // is preceded by a callback of its own.
        try {
            /**
             * 检测连接状态，最多检测10次
             */
            int checkNums = 0;
            // Up to ten checks 100 ms apart. If still not connected after that, the job ends
            // with a connection-error callback.
            while(!operateHelper.isConnected())
            {
                // A stop request during the connection wait ends the job with 777, the code used
                // by every app-side cancel in this method.
                if(operateHelper.isStopPrintThread())
                {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                if(checkNums >= 10)
                {
                    System.out.println("打印机连接异常！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Check_Connect_Error);
                    return;
                }
                checkNums += 1;
                try {
                    Thread.sleep(100);
                }catch (Exception ex1)
                {
                    ex1.printStackTrace();
                }
            }

            /**
             * 等待连接初始化完成
             */
            while(operateHelper.isCheckingConnection())
            {
                if(operateHelper.isStopPrintThread())
                {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                try {
                    Thread.sleep(10);
                }catch (Exception ex2)
                {
                    ex2.printStackTrace();
                }
            }

            /**
             * 如果串口被占用则直接取消操作
             */
            if(operateHelper.isSerialWorking())
            {
                System.out.println("打印机串口被占用！");
                // 41 reports a busy serial port, and the job ends before any frame is sent.
                operateHelper.callbackPrinterOperateInterface(41);
                return;
            }

            /**
             * 等待生成点阵数组
             */
            while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() <= 0) {
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                // The progress title and message are refreshed on every 5 ms pass until at least
                // one label has been queued.
                ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                try {
                    Thread.sleep(5);
                }catch (Exception ex4)
                {
                    ex4.printStackTrace();
                }
            }

            /**
             * 仅用于此打印机类型
             * 恢复打印机状态
             */
            byte[] rebyte = null;
            // With the field at its initial resend, at least one restore frame goes out. The
            // answer this loop ends on is where the first operateShakeHandCommand call starts, so
            // a success here skips that call's status polling.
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

            /**
             * 根据打印设置隐藏中断按钮
             */
            if(!operateHelper.isHiddenPrintButton())
            {
                // Unless hiding is requested, the interrupt button is refreshed with the app pause
                // flag as it stands before printing starts.
                ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());
            }
            /**
             * 开始打印操作
             */
            for (int xx = 0; xx < operateHelper.getPrintListCount(); xx++) {
                // xx walks the distinct labels and zz the copies of each starting at 1; with 3
                // copies per label, label xx=1 copy zz=2 is copy number 1 * 3 + 2 = 5.
                for (int zz = 1; zz <= operateHelper.getPrintCounts(); zz++) {
                    //根据响应类型进行相应的处理，中断发送
                    operateShakeHandCommand();
                    // After polling, exit or a missing reply ends the whole job with callback -1.
                    if (responseType == ResponseType.exit || responseType == ResponseType.resnull) {
                        if (responseType == ResponseType.resnull) {
                            System.out.println("打印机无应答！");
                        } else {
                            System.out.println("打印机请求取消打印操作！");
                        }
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }
                    // An app stop deletes pending content on the printer only if some copy was
                    // already sent, that is when getSendPrintNum is above 0, then reports 777.
                    if (operateHelper.isStopPrintThread()) {
                        System.out.println("程序请求取消打印操作！");
                        if(operateHelper.getSendPrintNum() > 0) {
                            //删除未打印内容
                            operateCancelCommand();
                        }
                        operateHelper.callbackPrinterOperateInterface(777);
                        return;
                    }
                    // Resetting to resend makes the RFID and block loops below transmit at least
                    // once.
                    responseType = ResponseType.resend;
                    operateHelper.setCurrPrintNum(xx * operateHelper.getPrintCounts() + zz);
                    /**
                     * 打印最后一张时隐藏进度条里的中断打印按钮
                     */
                    if ((operateHelper.getPrintListCount() * operateHelper.getPrintCounts()) - operateHelper.getCurrPrintNum() <= 0 && !operateHelper.isPrinterAutoPause() && !operateHelper.isPausePrintThread())
                    {
                        // Only on the last copy, and only while neither pause flag is set, is the
                        // interrupt button hidden.
                        ixvodorPrinterAsyncProgress.hiddenProgressButton();
                    }
                    // Waits until a label is queued and its dot arrays exist; if the dot-array
                    // thread has stopped, the job ends with -1 rather than continuing to wait.
                    while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() == 0 || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                        if (operateHelper.isStopPrintThread()) {
                            System.out.println("程序请求取消打印操作！");
                            if(operateHelper.getSendPrintNum() > 0) {
                                //删除未打印内容
                                operateCancelCommand();
                            }
                            operateHelper.callbackPrinterOperateInterface(777);
                            return;
                        }
                        if (!operateHelper.getDotArrayThreadClass().isDotArrayThreadRunning()) {
                            System.out.println("点阵生成线程已终止，异常退出！");
                            if (operateHelper.getSendPrintNum() > 0) {
                                //删除未打印内容
                                operateCancelCommand();
                            }
                            operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        }
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                        try {
                            Thread.sleep(5);
                        }catch (Exception ex4)
                        {
                            ex4.printStackTrace();
                        }
                    }

                    boolean hasPrintContent = true;
                    // An RFID printer counts as having content when either the RFID list or the
                    // dot-array list is non-empty; other printers need dot arrays. Without content
                    // the job ends with No_Printing_Content.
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
                            //删除未打印内容
                            operateCancelCommand();
                        }
                        operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.No_Printing_Content);
                        return;
                    }

                    System.out.println("======打印第" + operateHelper.getCurrPrintNum() + "张，开始======");

                    // The title shown for this copy follows the app pause flag at the moment the
                    // copy starts.
                    if (operateHelper.isPausePrintThread()) {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                    } else {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                    }

                    //写RFID数据
                    String rfidString = "";
                    // Only the head entries of the RFID lists are read, defaulting to epc and
                    // single_byte; they stay queued until every copy of this label has been
                    // handled.
                    if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0) {
                        rfidString = operateHelper.getDotArrayThreadClass().getRfidStringList().get(0);
                    }
                    if (!rfidString.isEmpty()) {
                        ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation = ixvodorPrinterOperateAPI.RFIDStorageLocation.epc;
                        if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0) {
                            rfidStorageLocation = operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().get(0);
                        }
                        ixvodorPrinterOperateAPI.RFIDStorageByteType rfidStorageByteType = ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte;
                        if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0) {
                            rfidStorageByteType = operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().get(0);
                        }
                        if (rfidStorageByteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte) {
                            // Double-byte data must consist of hex digits only, otherwise the job
                            // stops with code 42; an odd length is padded, so ABC becomes ABC0.
                            String rfidRegex = "^[A-Fa-f0-9]+$";
                            //如果当前RFID不能按双字节存储则取消打印
                            if (!rfidString.matches(rfidRegex)) {
                                System.out.println("RFID内容（" + rfidString + "），不符合双字节类型存储规则！");
                                if (operateHelper.getSendPrintNum() > 0) {
                                    //删除未打印内容
                                    operateCancelCommand();
                                }
                                operateHelper.callbackPrinterOperateInterface(42);
                                return;
                            }
                            //如果为奇数长度添加0
                            if ((rfidString.length() % 2) > 0) {
                                rfidString += "0";
                            }
                        }
                        byte[] tempRfidString2Byte = null;
                        switch (rfidStorageByteType) {
                            case double_byte:
                                // Each pair of characters is combined into one byte by
                                // HexStringUnite2Bytes, so ABC0 yields a two-byte array.
                                tempRfidString2Byte = new byte[rfidString.length() / 2];
                                for (int i2 = 0; i2 < rfidString.length(); i2 += 2) {
                                    char tempChar1 = rfidString.charAt(i2);
                                    char tempChar2 = rfidString.charAt(i2 + 1);
                                    tempRfidString2Byte[i2 / 2] = ixvodorPrinterByteHelper.HexStringUnite2Bytes(tempChar1, tempChar2);
                                }
                                break;
                            default:
                                // Single-byte data goes through toHexString, is cut to its first
                                // 256 characters and converted by HexString2Bytes; an empty hex
                                // string leaves the array null, and no 0x1A frame is sent.
                                String tempRfidString = ixvodorPrinterByteHelper.toHexString(rfidString);
                                if (!tempRfidString.isEmpty()) {
                                    if (tempRfidString.length() > 256) {
                                        tempRfidString = tempRfidString.substring(0, 256);
                                    }
                                    tempRfidString2Byte = ixvodorPrinterByteHelper.HexString2Bytes(tempRfidString);
                                }
                                break;
                        }
                        if (tempRfidString2Byte != null) {
                            ArrayList<byte[]> rfidByteList = new ArrayList<>();
                            rfidByteList.add(tempRfidString2Byte);
                            // The 0x1A frame is repeated for as long as the reply is resend.
                            while (responseType == ResponseType.resend) {
                                rebyte = operate1ACommand(rfidByteList, rfidStorageLocation);
                                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                                responseType = responseResult.responseType;
                            }
                            if (responseType == ResponseType.resnull || responseType == ResponseType.error) {
                                // resnull or error retries the copy: lowering zz makes the
                                // for-loop's increment land on the same copy, and the next
                                // operateShakeHandCommand call resumes polling from that state.
                                zz -= 1;
                                continue;
                            } else {
                                // Any other result, exit included, is reset to resend so the first
                                // block is sent.
                                tempRfidString2Byte = null;
                                responseType = ResponseType.resend;
                            }
                        }
                    }
                    // Every copy of a label reuses this same head entry; it is removed only after
                    // the zz loop finishes.
                    ArrayList<ixvodorPrinterByteArrayHelper> blockParamList = operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);
                    if (blockParamList != null && blockParamList.size() > 0) {
                        //点阵转换比例
                        float verticalScale = CreateTP60DotArray.verticalScale;
                        //打印纸高度
                        int labelHeight;
                        //换向处理
                        if (operateHelper.getPrintDirect() == 0 || operateHelper.getPrintDirect() == 2) {
                            // Directions 0 and 2 take element 1 of this label's rectangle, other
                            // directions element 0; the value is multiplied by verticalScale and
                            // turned into an int by MathFloat.
                            labelHeight = ixvodorPrinterManager.getInstance().MathFloat((operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(xx))[1] * verticalScale);
                        } else {
                            labelHeight = ixvodorPrinterManager.getInstance().MathFloat((operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(xx))[0] * verticalScale);
                        }
                        //向打印机发送打印命令，并同步数据块给打印机
                        boolean isPrinterRequestStop = false;
                        for (int i = 0; i < blockParamList.size(); i++) {
                            ixvodorPrinterByteArrayHelper blockParam = blockParamList.get(i);
                            //数据块序号倒序编号
                            int blockIndex = (blockParamList.size() - i - 1);
                            while (responseType == ResponseType.resend) {
                                // Each block is resent while the printer keeps answering resend.
                                rebyte = operate1BCommand(blockParam.getByteArray(), blockIndex, blockParam.getHeight(), labelHeight);
                                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                                responseType = responseResult.responseType;
                            }
                            /**
                             * 等待打印完毕才进行处理
                             */
                            while (responseType == ResponseType.wait) {
                                // While the printer reports wait, only status polls go out, and a
                                // resend answer is treated as still waiting so the block is not
                                // sent again.
                                rebyte = operateShakeHand(PrintTaskState.search);
                                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                                responseType = responseResult.responseType;
                                if (responseType == ResponseType.resend) {
                                    responseType = ResponseType.wait;
                                }
                            }
                            // An exit reply does not stop the remaining blocks; it is only
                            // remembered and acted on after the copy has been counted.
                            if (responseType == ResponseType.exit) {
                                //如果要求停止退出循环
                                isPrinterRequestStop = true;
                            }
                            // resnull or error abandons this copy's remaining blocks and retries
                            // it through the zz decrement; the check after the loop then skips
                            // counting the copy.
                            if (responseType == ResponseType.resnull || responseType == ResponseType.error) {
                                zz -= 1;
                                break;
                            } else {
                                responseType = ResponseType.resend;
                            }
                        }
                        if (responseType == ResponseType.resnull || responseType == ResponseType.error) {
                            continue;
                        }
                        // Only a copy whose blocks all went through is recorded as sent and
                        // reported with 999.
                        operateHelper.setSendPrintNum((xx * operateHelper.getPrintCounts() + zz));
                        System.out.println("======打印第" + operateHelper.getSendPrintNum() + "张，结束======");
                        operateHelper.callbackPrinterOperateInterface(999);
                        //打印机请求终止打印时，离开循环提示用户
                        if (isPrinterRequestStop) {
                            // A printer stop before the last copy deletes pending content and ends
                            // with -1; if it arrives with the last copy, the job finishes
                            // normally.
                            if (operateHelper.getSendPrintNum() < operateHelper.getPrintListCount() * operateHelper.getPrintCounts()) {
                                System.out.println("打印机请求取消打印操作！");
                                //删除未打印内容
                                operateCancelCommand();
                                operateHelper.callbackPrinterOperateInterface(-1);
                                return;
                            }
                        }
                    }
                }
                // Once every copy of a label is done, the head entries of all four lists are
                // dropped and printWaitCount is lowered by one, so the next label's data moves to
                // the head.
                if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() > 0)
                    operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().remove(0);
                if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0)
                    operateHelper.getDotArrayThreadClass().getRfidStringList().remove(0);
                if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0)
                    operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().remove(0);
                if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0)
                    operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().remove(0);
                operateHelper.getDotArrayThreadClass().setPrintWaitCount(operateHelper.getDotArrayThreadClass().getPrintWaitCount() - 1);
            }
            // 0 reports that every label and copy was processed.
            operateHelper.callbackPrinterOperateInterface(0);
            System.out.println("打印操作完成！");
        } catch (Exception onex) {
            System.out.println("发送打印操作指令异常，原因：" + onex.getMessage());
            operateHelper.callbackPrinterOperateInterface(0x02);
        }
    }
}
