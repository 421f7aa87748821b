/*
 * Runs one print job on its own thread and talks to the printer through framed byte commands.
 * run() waits for a connection and for queued label data, then sends a restore command. It then
 * loops over every list entry and every copy, sending RFID data with a 0x1A frame and each
 * dot-matrix block with a 0x1B frame. Before each copy, operateShakeHandCommand() polls status and
 * turns pause and resume requests from both sides into pause or restore frames. The responseType
 * field carries the last parsed printer reply between these methods, and each loop resets it to
 * resend before it sends. The shared dot-array queues are consumed from index 0 and trimmed after
 * all copies of an entry are sent.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;

import java.util.ArrayList;

// 操作打印机类
class OperateWDPrinterRunnable extends ixvodorPrinterParsingProtocol implements Runnable {

    /**
     * The helper is passed both to the parsing base class and kept here, because every frame is
     * built, checksummed and sent through it.
     */
    public OperateWDPrinterRunnable(ixvodorPrinterOperateHelper _operateHelper) {
        super(_operateHelper);
        operateHelper = _operateHelper;
    }

    /**
     * Source of all job settings, flags and send calls; it is set only in the constructor.
     */
    private ixvodorPrinterOperateHelper operateHelper;
    /**
     * Last parsed printer reply, shared by run() and operateShakeHandCommand(). It starts as
     * resend so the first restore loop in run() sends at least once.
     */
    private ixvodorPrinterParsingProtocol.ResponseType responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;

    // 任务状态。
    private enum PrintTaskState {
        search,
        pause,
        restore,
        cancel
    }

    // 发送查询、暂停、恢复和取消打印指令，默认查询指令
    private byte[] operateShakeHand(PrintTaskState printTaskState) {
        // The frame is a fixed six bytes: mark, length low, length high, type 0x10, sub-command,
        // checksum. The checksum is written last so that it covers the bytes already filled in.
        byte[] send10Byte = new byte[6];

        // 1
        send10Byte[0] = 0x66;//start mark

        // 2
        // send message len
        send10Byte[1] = 0x06;// low byte --总长度为6个字节

        // 3
        // send message len
        send10Byte[2] = 0x00;// high byte

        // 4
        send10Byte[3] = 0x10;//first mark and message type  ------10------

        // 5
        switch (printTaskState) {
            // The default branch also writes 0, so any unexpected state is sent as a status query.
            case search:
                send10Byte[4] = 0;
                break;
            case pause:
                send10Byte[4] = 1;
                break;
            case restore:
                send10Byte[4] = 2;
                break;
            case cancel:
                send10Byte[4] = 3;
                break;
            default:
                send10Byte[4] = 0;
                break;
        }

        // 6
        send10Byte[5] = operateHelper.getCheckNum(send10Byte);//check sum-------

        // The raw reply is returned unparsed; every caller passes it to parsingResponseByteArray()
        // and loops while the result is resend.
        return operateHelper.sendMessage(send10Byte, 0, true, 10000);
    }

    /**
     * 操作打印握手指令，循环查询打印机状态并处理暂停和恢复，直到状态不再需要等待或程序请求停止。
     */
    private void operateShakeHandCommand() {
        // An exit reply from an earlier step is left untouched, so run() can see it right after
        // this call and abort the job.
        if (responseType == ixvodorPrinterParsingProtocol.ResponseType.exit) {
            return;
        }
        // resnull (no reply) is turned back into resend so the polling loop below runs again
        // instead of leaving at once.
        if (responseType == ixvodorPrinterParsingProtocol.ResponseType.resnull) {
            responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;
        }

        byte[] rebyte = null;
        // Holds the last error code reported to the callback, so a code is reported only when it
        // changes, not on every poll.
        int reError = 0;

        // Polling keeps going while the printer is paused, waiting, in error, or asking for a
        // resend. It ends on success, exit or resnull, and run() then checks which one it got.
        while (responseType == ixvodorPrinterParsingProtocol.ResponseType.resend || responseType == ixvodorPrinterParsingProtocol.ResponseType.pause
                || responseType == ixvodorPrinterParsingProtocol.ResponseType.error || responseType == ixvodorPrinterParsingProtocol.ResponseType.wait) {
            // A stop request ends polling at once; run() sees isStopPrintThread() right after and
            // cancels the job.
            if (operateHelper.isStopPrintThread()) {
                return;
            }

            // A program pause is sent only once. The auto-pause flag is set first so the next pass
            // skips this block, and the pause frame is resent until the reply is no longer resend.
            if (operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()) {//程序请求暂停
                System.out.println("程序请求暂停打印操作！");
                operateHelper.setPrinterAutoPause(true);

                // responseType is overwritten here, so the status query further down decides
                // whether the outer loop keeps going.
                responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;
                while (responseType == ixvodorPrinterParsingProtocol.ResponseType.resend) {
                    rebyte = operateShakeHand(PrintTaskState.pause);
                    ixvodorPrinterParsingProtocol.ResponseResult responseResult = this.parsingResponseByteArray(rebyte);
                    responseType = responseResult.responseType;
                }
            }
            // Resume is the mirror case: the program flag is cleared while auto-pause is still
            // set. A restore frame is sent and the remembered error is reset so a later error is
            // reported again.
            if (!operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) {//程序请求恢复
                System.out.println("程序请求恢复打印操作！");
                operateHelper.setPrinterAutoPause(false);

                responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;
                while (responseType == ixvodorPrinterParsingProtocol.ResponseType.resend) {
                    rebyte = operateShakeHand(PrintTaskState.restore);
                    ixvodorPrinterParsingProtocol.ResponseResult responseResult = this.parsingResponseByteArray(rebyte);
                    responseType = responseResult.responseType;
                }
                // Reset so a still-present printer error is reported to the callback again after
                // resuming.
                reError = 0;
            }


            // 查询打印机状态。
            rebyte = operateShakeHand(PrintTaskState.search);
            // A status query is sent on every pass, even after a pause or restore frame, and its
            // reply is what the loop condition reads.
            ixvodorPrinterParsingProtocol.ResponseResult responseResult = parsingResponseByteArray(rebyte);
            this.responseType = responseResult.responseType;
            // On error, auto-pause is set so that a later success reply can report a restore when
            // the program pause flag is also set.
            if (this.responseType == ixvodorPrinterParsingProtocol.ResponseType.error) {
                operateHelper.setPrinterAutoPause(true);
            }
            if (this.responseType == ixvodorPrinterParsingProtocol.ResponseType.pause) {
                // The pause callback fires only when neither side already knew about the pause.
                // This stops repeated pause replies from firing it again each poll.
                if (!operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()) {
                    System.out.println("打印机请求暂停打印操作！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Pause);
                }
                operateHelper.setPrinterAutoPause(true);
            }
            // On success the printer is treated as running again, and a restore callback fires
            // only when both the program pause flag and auto-pause are set.
            if (this.responseType == ixvodorPrinterParsingProtocol.ResponseType.success) {
                if (operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) {
                    System.out.println("打印机请求恢复打印操作！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Restore);
                }
                operateHelper.setPrinterAutoPause(false);
                reError = 0;
            }


            // Example: replies with codes 0, 5, 5, 0 fire the callback once with 5, and then
            // refresh the progress text once when the code returns to 0.
            if (reError != responseResult.reError) {
                reError = responseResult.reError;
                if (reError != 0) {
                    operateHelper.callbackPrinterOperateInterface(reError);
                } else {
                    // Clearing an error puts back the pausing or printing title, matching the text
                    // run() sets before each copy.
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

    private void operateCancelCommand() {
        // A cancel frame is sent only while a stop is in progress. Callers also require at least
        // one copy already sent.
        if (!operateHelper.isStoppingPrintThread()) {
            return;
        }

        byte[] rebyte = null;
        // A local variable shadows the field so that sending cancel does not change the reply
        // state seen by run().
        ixvodorPrinterParsingProtocol.ResponseType responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;
        while (responseType == ixvodorPrinterParsingProtocol.ResponseType.resend) {
            rebyte = operateShakeHand(PrintTaskState.cancel);
            ixvodorPrinterParsingProtocol.ResponseResult responseResult = parsingResponseByteArray(rebyte);
            responseType = responseResult.responseType;
        }
    }

    /**
     * 设置打印机RFID。
     *
     * @param rfidByteList        RFID内容
     * @param rfidStorageLocation RFID内容保存位置
     * @return 打印机返回
     */
    private byte[] operate1ACommand(ArrayList<byte[]> rfidByteList, ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation) {
        // The base size of 5 covers the mark, two length bytes, the type byte and the checksum.
        // Each payload adds a location byte, a length byte and its data. Example: one 12-byte
        // payload gives 5 + 2 + 12 = 19 bytes.
        int sendByteTotalLength = 5;
        ArrayList<byte[]> rfidSendByteList = new ArrayList<>();
        for (byte[] rfidByte : rfidByteList) {
            sendByteTotalLength = sendByteTotalLength + 2 + rfidByte.length;
            byte[] tempByteArray = new byte[2 + rfidByte.length];
            int tempByteIndex = 0;

            // The location byte is the same for every payload, since it depends only on the single
            // rfidStorageLocation argument.
            byte storageLocation;
            switch (rfidStorageLocation)
            {
                case epc:
                    storageLocation = 0x01;
                    break;
                case tid:
                    storageLocation = 0x02;
                    break;
                case user:
                    storageLocation = 0x03;
                    break;
                case reserved:
                    storageLocation = 0x00;
                    break;
                default:
                    storageLocation = 0x01;
            }
            tempByteArray[tempByteIndex++] = storageLocation;

            // Only the low eight bits of the payload length are kept, so a payload of 256 bytes or
            // more would get a wrapped length byte.
            tempByteArray[tempByteIndex++] = (byte) (rfidByte.length & 0x000000FF);
            for (byte tempByte : rfidByte) {
                tempByteArray[tempByteIndex++] = tempByte;
            }
            rfidSendByteList.add(tempByteArray);
        }


        // Index 0 onward is filled in order, and the last slot stays free for the checksum written
        // after the payloads.
        byte[] send1AByte = new byte[sendByteTotalLength];
        int tempByteIndex = 0;

        // 1 标识。
        send1AByte[tempByteIndex++] = 0x66;

        // 2 数据包总长度。
        byte[] tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        // The helper's byte array is read as high byte first. Above 255 the two bytes are swapped
        // to low then high; at 255 or less the single byte goes low and high is 0.
        if (sendByteTotalLength > 255) {
            // 2
            send1AByte[tempByteIndex++] = tempByteLengthArray[1];// low byte

            // 3
            send1AByte[tempByteIndex++] = tempByteLengthArray[0];// high byte
        } else {
            // 2
            send1AByte[tempByteIndex++] = tempByteLengthArray[0];// low byte

            // 3
            send1AByte[tempByteIndex++] = 0x00;// high byte
        }

        // 4
        send1AByte[tempByteIndex++] = 0x1A;

        // 5
        for (byte[] tempByteArray : rfidSendByteList) {
            for (byte tempByte : tempByteArray) {
                send1AByte[tempByteIndex++] = tempByte;
            }
        }

        // 6 校验码。
        send1AByte[sendByteTotalLength - 1] = operateHelper.getCheckNum(send1AByte);//check sum-------

        // Unlike the 0x10 and 0x1B frames, this send uses the two-argument form of sendMessage.
        return operateHelper.sendMessage(send1AByte, 0);
    }


    // 发送打印单片点阵指令。
    private byte[] operate1BCommand(byte[] blockBytes, int blockIndex, int blockLines, int labelHeight) {
        // Example: a 300-byte block gives 17 + 300 + 1 = 318 bytes. That is above 255, so the
        // length goes in two bytes.
        int sendByteTotalLength = 17 + blockBytes.length + 1; // 0-16 + 点阵数据内容 + 校验码
        byte[] send1BByte = new byte[sendByteTotalLength];
        int tempByteIndex = 0;

        // 1
        send1BByte[tempByteIndex++] = 0x66;//start mark

        // 2
        byte[] tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        // Same split as the 0x1A frame. The helper's first byte is taken as high when two bytes
        // come back, and the only byte otherwise.
        if (sendByteTotalLength > 255) {
            send1BByte[tempByteIndex++] = tempByteLengthArray[1];// low byte
            send1BByte[tempByteIndex++] = tempByteLengthArray[0];// high byte
        } else {
            send1BByte[tempByteIndex++] = tempByteLengthArray[0];// low byte
            send1BByte[tempByteIndex++] = 0x00;// high byte
        }

        // 3
        send1BByte[tempByteIndex++] = 0x1b;//first mark and message type  ------1b---------

        //  4
        int tempDarkness = this.operateHelper.getDarkness();
        // Darkness keeps its low five bits (1 to 31). Zero or negative means 0x1F. Example:
        // darkness 10 becomes 0x0A.
        if (tempDarkness > 0) {
            tempDarkness = tempDarkness & 0x1F;
        } else {
            tempDarkness = 0x1F;
        }
        byte tempDarknessByte;
        // The top three bits encode the gap mode. A non-negative ddfGap forces bit 0x20, so
        // darkness 10 becomes 0x2A. Otherwise the label clearance type picks 0x40, 0x20 or none.
        if (this.operateHelper.getDdfGap() >= 0) {
            tempDarknessByte = (byte) (tempDarkness | 0x20);
        } else {
            switch (operateHelper.getLabelClearanceType()) {
                case blackmark:
                    tempDarknessByte = (byte) (tempDarkness | 0x40);
                    break;
                case ddf:
                    tempDarknessByte = (byte) (tempDarkness | 0x20);
                    break;
                case translucent:
                    tempDarknessByte = (byte) tempDarkness;
                    break;
                default:
                    // Any other clearance type sets all three top bits, 0xE0.
                    tempDarknessByte = (byte) (tempDarkness | 0xE0);
                    break;
            }
        }
        send1BByte[tempByteIndex++] = tempDarknessByte;

        //  5
        int labelCutTupe = this.operateHelper.getLabelCutType();
        // Cut type uses bits 0 to 2, and a negative value means 0x07. The save type's value goes
        // into bits 3 and 4. Example: cut 2 with save value 1 gives 0x02 | 0x08 = 0x0A.
        if (labelCutTupe >= 0) {
            labelCutTupe = labelCutTupe & 0x07;
        } else {
            labelCutTupe = 0x07;
        }
        send1BByte[tempByteIndex++] = (byte) (labelCutTupe | ((this.operateHelper.getLabelSaveType().getValue() << 3) & 0x18));//----0000 0111-----

        //  6
        byte[] seqNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(this.operateHelper.getPrintListCount() * this.operateHelper.getPrintCounts()));//only max of 65535
        // The total copy count is list count times copies per entry. Example: 3 entries times 2
        // copies = 6, which fits in the low byte.
        if (this.operateHelper.getPrintListCount() * this.operateHelper.getPrintCounts() > 255) {
            send1BByte[tempByteIndex++] = seqNumTemp[1];// low byte
            send1BByte[tempByteIndex++] = seqNumTemp[0];// high byte
        } else {
            send1BByte[tempByteIndex++] = seqNumTemp[0];// low byte
            send1BByte[tempByteIndex++] = 0x00;// high byte
        }

        //   7
        byte[] CurNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(this.operateHelper.getCurrPrintNum()));//only max of 65535
        // The copy number run() set just before this copy, as xx * copies + zz.
        if (this.operateHelper.getCurrPrintNum() > 255) {
            send1BByte[tempByteIndex++] = CurNumTemp[1];// low byte
            send1BByte[tempByteIndex++] = CurNumTemp[0];// high byte
        } else {
            send1BByte[tempByteIndex++] = CurNumTemp[0];// low byte
            send1BByte[tempByteIndex++] = 0x00;// high byte
        }

        // 8
        send1BByte[tempByteIndex++] = 0x01;

        // 9
        byte[] tempModelHeightByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(labelHeight));
        // labelHeight is the scaled label size that run() works out once for each copy and sends
        // with every block.
        if (labelHeight > 255) {
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[1];// low byte
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[0];// high byte
        } else {
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[0];// low byte
            send1BByte[tempByteIndex++] = 0x00;// high byte
        }

        // 10
        byte[] tempBlockLinesArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(blockLines));
        // blockLines is the block's height from the dot-array data, not its byte length.
        if (blockLines > 255) {
            send1BByte[tempByteIndex++] = tempBlockLinesArray[1];// low byte
            send1BByte[tempByteIndex++] = tempBlockLinesArray[0];// high byte
        } else {
            send1BByte[tempByteIndex++] = tempBlockLinesArray[0];// low byte
            send1BByte[tempByteIndex++] = 0x00;// high byte
        }

        // 点阵块索引（11）
        send1BByte[tempByteIndex++] = (byte) (blockIndex & 0x000000FF);

        // 高字节索引
        send1BByte[tempByteIndex++] = 0x00;

        // Block bytes fill from offset 17 up to the checksum slot, so the header above must take
        // exactly 17 bytes.
        for (byte tempByte : blockBytes) {
            send1BByte[tempByteIndex++] = tempByte;
        }

        // 校验码
        send1BByte[sendByteTotalLength - 1] = operateHelper.getCheckNum(send1BByte);

        // The reply is parsed in run(). A wait reply there causes status polling before the next
        // block.
        return operateHelper.sendMessage(send1BByte, 0, true, 10000);
    }

    @Override
    public void run() {
        try {
            // Counts connection checks. After 10 sleeps of 100 ms without a connection the job
            // fails with Check_Connect_Error.
            int checkNums = 0;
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

                checkNums += 1;
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Waits with no time limit while a connection check is running. Only a stop request
            // leaves early.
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

            // A busy serial port ends the job before anything is sent.
            if (operateHelper.isSerialWorking()) {
                System.out.println("打印机串口被占用！");
                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_SerialPort_Busy_Error);
                return;
            }

            // 等待待打印内容准备完成。
            while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() <= 0) {
                // While no label is queued, only a stop request can end this wait. The progress
                // text shows the waiting state.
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
                    Thread.sleep(5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // 打印开始前发送恢复打印指令。
            byte[] rebyte = null;
            // Relies on the field starting as resend. The restore frame is resent until the
            // printer gives any other reply, and that reply is left in responseType for the first
            // copy's status poll.
            while (responseType == ixvodorPrinterParsingProtocol.ResponseType.resend) {
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                rebyte = operateShakeHand(PrintTaskState.restore);
                ixvodorPrinterParsingProtocol.ResponseResult responseResult = this.parsingResponseByteArray(rebyte);
                responseType = responseResult.responseType;
            }

            // The pause/resume button shows the current program pause state unless the caller
            // asked to hide it.
            if (!operateHelper.isHiddenPrintButton()) {
                ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());
            }

            // 操作打印任务。
            for (int xx = 0; xx < operateHelper.getPrintListCount(); xx++) {// 列表数量
                // zz counts from 1, so the copy number below starts at 1, not 0. Decrementing zz
                // further down repeats the same copy.
                for (int zz = 1; zz <= operateHelper.getPrintCounts(); zz++) {// 单张打印份数---

                    // Blocks until the printer reports a state that no longer needs waiting, or a
                    // stop is requested.
                    operateShakeHandCommand();

                    // 获取打印机最新状态
                    if (responseType == ixvodorPrinterParsingProtocol.ResponseType.exit || responseType == ixvodorPrinterParsingProtocol.ResponseType.resnull) {
                        // exit or resnull left by polling ends the job with code -1 and sends no
                        // cancel frame.
                        if (responseType == ixvodorPrinterParsingProtocol.ResponseType.resnull) {
                            System.out.println("打印机无应答！");
                        } else {
                            System.out.println("打印机请求取消打印操作！");
                        }
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }

                    // A cancel frame is sent only if at least one copy already reached the
                    // printer; in every case the callback gets code 777.
                    if (operateHelper.isStopPrintThread()) {
                        System.out.println("程序请求取消打印操作！");
                        if (operateHelper.getSendPrintNum() > 0) {
                            operateCancelCommand();
                        }
                        operateHelper.callbackPrinterOperateInterface(777);
                        return;
                    }

                    // Reset before any sending so the first RFID or block frame goes out at least
                    // once.
                    responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;
                    // Example: 3 entries, 2 copies, xx = 1, zz = 2 gives copy number 4 of 6.
                    operateHelper.setCurrPrintNum(xx * operateHelper.getPrintCounts() + zz);

                    // On the final copy, with no pause from either side, the progress button is
                    // hidden.
                    if ((operateHelper.getPrintListCount() * operateHelper.getPrintCounts() - operateHelper.getCurrPrintNum() <= 0) && (!operateHelper.isPrinterAutoPause() && !operateHelper.isPausePrintThread())) {
                        ixvodorPrinterAsyncProgress.hiddenProgressButton();
                    }

                    // 等待打印内容准备完成。
                    while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() == 0 || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                        // Waits until the producer has queued both a count and a dot-array list.
                        // If the producing thread has stopped, the job ends with code -1.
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
                        try {
                            Thread.sleep(5);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // For an RFID printer, a queued RFID string alone counts as content. Otherwise
                    // dot-array data is required.
                    boolean hasPrintContent = true;
                    if (operateHelper.isRFIDPrinter()) {
                        if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() == 0 &&
                                operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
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

                    System.out.println("======打印第" + this.operateHelper.getCurrPrintNum() + "张，开始======");
                    if (operateHelper.isPausePrintThread()) {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                    } else {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                    }

                    ixvodorPrinterAsyncProgress.showRemark = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.totalCount);
                    ixvodorPrinterAsyncProgress.showIntro = "";

                    // Only the head of each RFID list is read. Missing location or byte-type
                    // entries fall back to epc and single_byte.
                    if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0) {
                        String rfidString = operateHelper.getDotArrayThreadClass().getRfidStringList().get(0);

                        if (!rfidString.isEmpty()) {
                            ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation = ixvodorPrinterOperateAPI.RFIDStorageLocation.epc;
                            if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0) {
                                rfidStorageLocation = operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().get(0);
                            }

                            ixvodorPrinterOperateAPI.RFIDStorageByteType rfidStorageByteType = ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte;
                            if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0) {
                                rfidStorageByteType = operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().get(0);
                            }
                            // Double-byte content must be hex digits only. An odd length is padded
                            // with a trailing '0', so "ABC" becomes "ABC0".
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
                                // Padding makes the pairwise loop below never read past the end of
                                // the string.
                                if (rfidString.length() % 2 != 0) {// 字节长度处理
                                    rfidString = rfidString + "0";
                                }
                            }


                            byte[] tempRfidString2Byte = null;
                            switch (rfidStorageByteType) {
                                case single_byte: {
                                    String tempRfidString = ixvodorPrinterByteHelper.toHexString(rfidString);
                                    if (!tempRfidString.isEmpty()) {
                                        // The hex text is capped at 256 characters, which the
                                        // existing note equates to 128 bytes. Extra content is
                                        // silently dropped.
                                        if (tempRfidString.length() > 256) {// 最长128个字节，大于128个字节，强制截取
                                            tempRfidString = tempRfidString.substring(0, 256);
                                        }
                                        tempRfidString2Byte = ixvodorPrinterByteHelper.HexString2Bytes(tempRfidString);
                                    }
                                }
                                break;
                                case double_byte: {

                                    // Each pair of hex characters becomes one byte. Example:
                                    // "ABC0" gives two bytes, from "AB" and "C0".
                                    tempRfidString2Byte = new byte[rfidString.length() / 2];
                                    for (int i = 0; i < (rfidString.length()); i = i + 2) {
                                        char tempChar1 = rfidString.charAt(i);
                                        char tempChar2 = rfidString.charAt(i + 1);
                                        tempRfidString2Byte[i / 2] = ixvodorPrinterByteHelper.HexStringUnite2Bytes(tempChar1, tempChar2);
                                    }
                                }
                                break;
                                default: {
                                    String tempRfidString = ixvodorPrinterByteHelper.toHexString(rfidString);
                                    if (!tempRfidString.isEmpty()) {
                                        if (tempRfidString.length() > 256) {// 最长128个字节，大于128个字节，强制截取
                                            tempRfidString = tempRfidString.substring(0, 256);
                                        }
                                        tempRfidString2Byte = ixvodorPrinterByteHelper.HexString2Bytes(tempRfidString);
                                    }
                                }
                            }

                            if (tempRfidString2Byte != null) {
                                // The byte payload is also padded to an even length, with a
                                // trailing 0x00. Example: 3 bytes become 4.
                                if (tempRfidString2Byte.length % 2 != 0) {// 字节长度处理
                                    byte[] tempRfidStringByte = new byte[tempRfidString2Byte.length + 1];// 字节长度处理
                                    System.arraycopy(tempRfidString2Byte, 0, tempRfidStringByte, 0, tempRfidString2Byte.length);
                                    tempRfidStringByte[tempRfidStringByte.length - 1] = 0;
                                    tempRfidString2Byte = tempRfidStringByte;
                                }

                                ArrayList<byte[]> rfidByteList = new ArrayList<>();
                                rfidByteList.add(tempRfidString2Byte);
                                // The RFID frame is resent while the reply asks for a resend. The
                                // final reply decides whether this copy goes on.
                                while (responseType == ixvodorPrinterParsingProtocol.ResponseType.resend) {
                                    rebyte = operate1ACommand(rfidByteList, rfidStorageLocation);
                                    ixvodorPrinterParsingProtocol.ResponseResult responseResult = this.parsingResponseByteArray(rebyte);
                                    responseType = responseResult.responseType;
                                }

                                // 出错时重新打印当前份数
                                if (responseType == ixvodorPrinterParsingProtocol.ResponseType.resnull || responseType == ixvodorPrinterParsingProtocol.ResponseType.error) {
                                    // No reply or an error repeats this copy. The for-loop
                                    // increment cancels zz -= 1, and the status poll runs again
                                    // first.
                                    zz -= 1;
                                    continue;
                                }
                                tempRfidString2Byte = null;
                                responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;
                            }
                        }
                    }

                    // The head of the queue is the current entry's blocks. It is only removed
                    // after all copies are sent, so every copy reuses it.
                    ArrayList<ixvodorPrinterByteArrayHelper> blockParamList = operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);
                    // An empty block list skips the copy without updating the sent count or firing
                    // the per-copy callback.
                    if (blockParamList == null || blockParamList.size() <= 0) {
                        continue;
                    }

                    // Print direction 0 or 2 takes the rectangle's second value as the height,
                    // other directions take the first. Both are scaled vertically and rounded
                    // through the manager.
                    float verticalScale = CreateWDDotArray.verticalScale;
                    int labelHeight;
                    if (operateHelper.getPrintDirect() == 0 || operateHelper.getPrintDirect() == 2) {
                        labelHeight = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(xx)[1] * verticalScale);
                    } else {
                        labelHeight = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(xx)[0] * verticalScale);
                    }

                    // Set when a block reply says exit. The copy still finishes, and the job is
                    // then stopped if copies remain.
                    boolean isPrinterRequestStop = false;
                    for (int i = 0; i < blockParamList.size(); i++) {
                        ixvodorPrinterByteArrayHelper blockParam = blockParamList.get(i);
                        // Blocks are numbered downward, so the last block sent has index 0.
                        // Example: 3 blocks are sent as 2, 1, 0.
                        int blockIndex = blockParamList.size() - i - 1;//数量

                        // Each block is resent until the printer gives a reply other than resend.
                        while (responseType == ixvodorPrinterParsingProtocol.ResponseType.resend) {
                            // 发送点阵块，同步等待打印机返回。
                            rebyte = operate1BCommand(blockParam.getByteArray(), blockIndex, blockParam.getHeight(), labelHeight);
                            ixvodorPrinterParsingProtocol.ResponseResult responseResult = this.parsingResponseByteArray(rebyte);
                            responseType = responseResult.responseType;
                        }

                        // While the printer reports wait, status is polled instead of resending
                        // the block. A resend reply here counts as still waiting, so the block is
                        // not sent twice.
                        while (responseType == ixvodorPrinterParsingProtocol.ResponseType.wait) {
                            rebyte = operateShakeHand(PrintTaskState.search);
                            ixvodorPrinterParsingProtocol.ResponseResult responseResult = this.parsingResponseByteArray(rebyte);
                            responseType = responseResult.responseType;
                            if (responseType == ixvodorPrinterParsingProtocol.ResponseType.resend) {
                                responseType = ixvodorPrinterParsingProtocol.ResponseType.wait;
                            }
                        }

                        // 打印机响应停止打印操作。
                        if (responseType == ixvodorPrinterParsingProtocol.ResponseType.exit) {
                            isPrinterRequestStop = true;
                        }

                        // 处理错误
                        if (responseType == ixvodorPrinterParsingProtocol.ResponseType.resnull || responseType == ixvodorPrinterParsingProtocol.ResponseType.error) {
                            // A failed block drops the rest of this copy's blocks. zz is stepped
                            // back so the copy is sent again from its first block.
                            zz -= 1;
                            break;
                        }

                        responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;
                    }

                    // Reaches the zz decrement above. continue moves to the same copy number
                    // again, skipping the sent count and the callback.
                    if (responseType == ixvodorPrinterParsingProtocol.ResponseType.resnull || responseType == ixvodorPrinterParsingProtocol.ResponseType.error) {
                        continue;
                    }

                    // The sent count uses the same formula as the current copy number, and it is
                    // what the cancel checks elsewhere test against zero.
                    this.operateHelper.setSendPrintNum(xx * this.operateHelper.getPrintCounts() + zz);
                    System.out.println("======打印第" + this.operateHelper.getSendPrintNum() + "张，结束======");

                    // 每发送完一张打印内容后回调。
                    operateHelper.callbackPrinterOperateInterface(999);

                    // A stop requested by the printer on the last copy is ignored, because every
                    // copy has already been sent.
                    if (isPrinterRequestStop) {
                        if (operateHelper.getSendPrintNum() < operateHelper.getPrintListCount() * operateHelper.getPrintCounts()) {
                            System.out.println("打印机请求取消打印操作！");
                            operateCancelCommand();
                            operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        }
                    }
                }

                // 更新打印点阵队列。
                if (this.operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() > 0) {
                    // After all copies of an entry, the head of each shared queue is removed so
                    // the next entry moves to index 0, and the producer's wait count drops by one.
                    this.operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().remove(0);
                    // 删除已打印点阵
                }
                if (this.operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0) {
                    this.operateHelper.getDotArrayThreadClass().getRfidStringList().remove(0);
                }
                if (this.operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0) {
                    this.operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().remove(0);
                }
                if (this.operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0) {
                    this.operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().remove(0);
                }
                // The decrement is a read-then-write on a count the producer also changes, so the
                // two threads' updates can interleave.
                this.operateHelper.getDotArrayThreadClass().setPrintWaitCount(this.operateHelper.getDotArrayThreadClass().getPrintWaitCount() - 1);
            }

            // Code 0 is reported only after every entry and copy has been sent without an early
            // return.
            operateHelper.callbackPrinterOperateInterface(0);
            System.out.println("打印操作完成！");
        } catch (Exception ex) {
            System.out.println("发送打印操作指令异常，原因：" + ex.getMessage());
            // Any exception in the job, including a failed RFID or block send, is reported as
            // OperateError, and the job ends.
            operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.OperateError);
        }
    }
}
