/*
 * Drives one print job for a label printer over a framed byte protocol. It waits for a connection
 * and for the dot-array producer to have pages ready, then sends a restore command. For every page
 * and every copy it performs a status handshake, an optional RFID write frame and then the page's
 * bitmap blocks. Each frame is 0x66, a two-byte length, a command byte, a payload and a check byte
 * from operateHelper.getCheckNum, and parsingResponseByteArray from the parent class turns replies
 * into a ResponseType. The responseType field is shared between run and the handshake method: send
 * loops repeat while it is resend, and run sets it back to resend before each next step.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;

import java.util.ArrayList;

/**
 * Meant to be executed as a Runnable on its own thread after construction. The parent protocol
 * class supplies parsingResponseByteArray and the ResponseType/ResponseResult types used to decide
 * whether to resend, wait, pause, stop or continue.
 */
class OperateCP50PrinterRunnable extends ixvodorPrinterParsingProtocol implements Runnable {

    /**
     * Source of the connection, job settings, cancel and pause flags, the dot-array producer and
     * the result callback, used by every method here.
     */
    private ixvodorPrinterOperateHelper operateHelper; //打印操作对象
    /**
     * Starts at resend so the restore loop at the beginning of run executes at least once. Each
     * later send loop in run only runs if this has been put back to resend, which is why run
     * resets it after every completed step.
     */
    private ResponseType responseType = ResponseType.resend; //初始化透传操作状态

    /**
     * Each constant maps to the sub-command byte of the 0x10 frame: search 0x00, pause 0x01,
     * restore 0x02, cancel 0x03.
     */
    private enum PrintTaskState {
        search, pause, restore, cancel;
    }


    /**
     * 构造方法，初始化【打印操作对象】
     *
     * @param _operateHelper 打印操作对象
     */
    public OperateCP50PrinterRunnable(ixvodorPrinterOperateHelper _operateHelper) {
        super(_operateHelper); //初始化打印协议对象
        operateHelper = _operateHelper; //初始化打印操作对象
    }


    /**
     * 发送打印任务状态指令（查询、暂停、恢复、取消）
     *
     * @param printTaskState 打印任务状态
     */
    private byte[] operateShakeHand(PrintTaskState printTaskState) {
        // Fixed six-byte frame. The length field 0x06, 0x00 counts the whole frame, start and
        // check byte included, and is written low byte first.
        byte[] send10Byte = new byte[6];
        send10Byte[0] = 0x66; //起始符
        send10Byte[1] = 0x06; //长度字节
        send10Byte[2] = 0x00; //长度字节
        send10Byte[3] = 0x10; //透传指令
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
        // getCheckNum receives the full array while its last slot is still zero, and the result is
        // stored in that slot.
        send10Byte[5] = operateHelper.getCheckNum(send10Byte); //检验字节
        // Returns the raw reply bytes; every caller classifies them with parsingResponseByteArray
        // and loops on resend.
        return operateHelper.sendMessage(send10Byte, 0, true, 10000); //发送打印指令
    }


    /**
     * 发送握手指令【handshake】
     */
    private void operateShakeHandCommand() {

        // A printer-requested stop must survive to run, which checks for exit right after this
        // call, so nothing is sent and the state is left as it is.
        if (responseType == ResponseType.exit) return;
        // After a reply of resnull the handshake is tried again instead of the method returning at
        // once, so run does not abort on a single missing reply while the loop below can still
        // succeed.
        if (responseType == ResponseType.resnull) responseType = ResponseType.resend;
        byte[] rebyte = null; //透传返回数据

        int reError = 0;
        // Stays in the loop while the printer is busy, paused, in error or asking to resend. The
        // loop ends when a handshake reports any other state, such as success, exit or resnull, or
        // when the program requests a stop.
        while ((responseType == ResponseType.resend || responseType == ResponseType.pause || responseType == ResponseType.error || responseType == ResponseType.wait) && !operateHelper.isStopPrintThread()) { //通信指令执行不成功，并且未取消打印

            //调用动态库主动暂停或恢复打印操作！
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

            // Opposite of the branch above: the program has cleared its pause while auto-pause is
            // still recorded, so a restore frame is sent. reError is reset so that an error code
            // seen before the pause is reported again if it reappears.
            if (!operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) {
                System.out.println("程序请求恢复打印操作！");
                operateHelper.setPrinterAutoPause(false);
                reError = 0;
                responseType = ResponseType.resend;
                while (responseType == ResponseType.resend) {
                    rebyte = operateShakeHand(PrintTaskState.restore);
                    ResponseResult responseResult = parsingResponseByteArray(rebyte);
                    responseType = responseResult.responseType;
                }
            }

            //发送打印握手指令
            rebyte = operateShakeHand(PrintTaskState.search);
            // A status query is sent on every pass, and its reply decides whether the loop
            // continues.
            ResponseResult responseResult = parsingResponseByteArray(rebyte);
            responseType = responseResult.responseType;

            //根据返回状态设置暂停标识
            if (responseType == ResponseType.error) {
                operateHelper.setPrinterAutoPause(true);
            }
            // The printer paused on its own. The Printer_Pause callback fires only when neither
            // the program nor an earlier reply already marked a pause, so a pause the program
            // requested itself is not reported back to it.
            if (responseType == ResponseType.pause) {
                if (!operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()) {
                    System.out.println("打印机请求暂停打印操作！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Pause); //打印机触发暂停打印指令回调
                }
                operateHelper.setPrinterAutoPause(true);
            }
            // Success ends the loop. If the program still holds its pause flag while auto-pause is
            // set, the printer resumed on its own and Printer_Restore is reported before the flag
            // is cleared.
            if (responseType == ResponseType.success) {
                if (operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) {
                    System.out.println("打印机请求恢复打印操作！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Restore); //打印机触发恢复打印指令回调
                }
                operateHelper.setPrinterAutoPause(false);
                reError = 0;
            }

            //异常通信指令，打印机返回的异常指令（reError≠0）
            if (reError != responseResult.reError) { //异常类型一致时，不返回异常，可防止重复返回
                reError = responseResult.reError;
                if (reError != 0) { //判断返回的类型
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

    /**
     * 发送取消打印【Cancel printing】
     */
    private void operateCancelCommand() {

        // Only a stop that is in progress, as reported by isStoppingPrintThread, sends anything.
        // Otherwise the method returns without talking to the printer.
        if (!operateHelper.isStoppingPrintThread()) return;

        byte[] rebyte = null; //透传返回数据
        // This local shadows the field, so cancelling leaves the shared responseType untouched.
        ResponseType responseType = ResponseType.resend; //初始化透传操作状态
        // The cancel frame is resent until the reply is anything other than resend; the final
        // state is not examined.
        while (responseType == ResponseType.resend) {
            rebyte = operateShakeHand(PrintTaskState.cancel);
            ResponseResult responseResult = parsingResponseByteArray(rebyte);
            responseType = responseResult.responseType;
        }
    }


    /**
     * 发送纸仓RFID条码信息指令【the RFID barcode information command】
     */
    private byte[] operate1ACommand(ArrayList<byte[]> rfidByteList, ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation) {

        // The 5 reserved bytes are start, two length bytes, command and check. Each entry then
        // adds 2 header bytes plus its data. For example, one 12-byte entry gives 5 + 14 = 19.
        int sendByteTotalLength = 5; //预留指令位数
        ArrayList<byte[]> rfidSendByteList = new ArrayList<>(); //RFID发送字节序列串
        for (byte[] rfidByte : rfidByteList) {
            sendByteTotalLength = sendByteTotalLength + (2 + rfidByte.length); //总发送指令结构
            byte[] tempByteArray = new byte[2 + rfidByte.length];
            int tempByteIndex = 0;

            //1个字节：存储空间，00H：保留；01H：EPC；02H：TID；03H：用户空间。
            byte storageLocation;
            // Every entry uses the same location byte, taken from the single rfidStorageLocation
            // argument. Any value not listed falls back to EPC (0x01).
            switch (rfidStorageLocation) {
                case reserved:
                    storageLocation = 0x00;
                    break;
                case epc:
                    storageLocation = 0x01;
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

            //1个字节位置UNINT8类型：保存数据长度
            tempByteArray[tempByteIndex++] = (byte) (rfidByte.length & 0xFF);

            //N个字节：保存数据内容
            for (byte tempByte : rfidByte) {
                tempByteArray[tempByteIndex++] = tempByte;
            }

            // Entries are built in full first because the frame size is only known after all of
            // them have been counted.
            rfidSendByteList.add(tempByteArray); //添加发送字节序列串
        }

        byte[] send1AByte = new byte[sendByteTotalLength];
        int tempByteIndex = 0;

        //1个字节：开始符
        send1AByte[tempByteIndex++] = 0x66;

        //2个字节位置UNINT16类型：总体数据字节长度
        byte[] tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        if (sendByteTotalLength > 255) {
            send1AByte[tempByteIndex++] = tempByteLengthArray[1];
            send1AByte[tempByteIndex++] = tempByteLengthArray[0];
        } else {
            send1AByte[tempByteIndex++] = tempByteLengthArray[0];
            send1AByte[tempByteIndex++] = 0x00;
        }

        //1个字节：命令字节，1Ah
        send1AByte[tempByteIndex++] = 0x1A;

        //N个字节：RFID数据
        for (byte[] tempByteArray : rfidSendByteList) {
            // Entries are copied back to back in list order, right after the command byte. The
            // copy stops one byte short of the end, leaving the last slot for the check byte.
            for (byte tempByte : tempByteArray) {
                send1AByte[tempByteIndex++] = tempByte;
            }
        }

        //1个字节：校验字节
        send1AByte[sendByteTotalLength - 1] = operateHelper.getCheckNum(send1AByte);

        return operateHelper.sendMessage(send1AByte, 0);
    }


    /**
     * 发送打印点阵命令【the position bitmap command】
     *
     * @param blockBytes  点阵数据
     * @param blockIndex  块id，按发送顺序递减，最后一块为0
     * @param blockLines  块高度 像素单位
     * @param labelHeight 标签高度
     */
    private byte[] operate1BCommand(byte[] blockBytes, int blockIndex, int blockLines, int labelHeight) {

        // 17 fixed header bytes: start 1, length 2, command 1, darkness/mode 1, paper 1, total
        // count 2, current count 2, label count 1, label height 2, block height 2, block ID 1 and
        // reserved 1. The payload and 1 check byte follow. A 100-byte block gives 17 + 101 = 118.
        int sendByteTotalLength = 17 + (blockBytes.length + 1); //发送指令结构
        byte[] send1BByte = new byte[sendByteTotalLength];
        int tempByteIndex = 0;

        //1个字节：开始符
        send1BByte[tempByteIndex++] = 0x66;

        //2个字节位置UNINT16类型：总体数据字节长度
        byte[] tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        if (sendByteTotalLength > 255) {
            send1BByte[tempByteIndex++] = tempByteLengthArray[1];
            send1BByte[tempByteIndex++] = tempByteLengthArray[0];
        } else {
            send1BByte[tempByteIndex++] = tempByteLengthArray[0];
            send1BByte[tempByteIndex++] = 0x00;
        }

        //1个字节：命令字节，1Bh
        send1BByte[tempByteIndex++] = 0x1B;

        //1个字节：打印设置，bit0-4：设定打印浓度，0~31；高位：标签检测模式。
        byte tempDarknessByte;
        // Positive darkness is masked to bits 0-4, so 40 becomes 8. Zero or negative values select
        // the maximum, 31.
        int t_darkness = operateHelper.getDarkness();
        if (t_darkness > 0) {
            t_darkness = t_darkness & 0x1F;
        } else {
            t_darkness = 0x1F;
        }

        // A configured ddf gap of zero or more forces ddf detection (0x20), whatever the clearance
        // type.
        if (operateHelper.getDdfGap() >= 0) { //已配置ddf间隙时，使用ddf检测模式
            tempDarknessByte = (byte) (t_darkness | 0x20);
        } else {
            // The detection mode occupies bits 5-7: gap 0x00, black mark 0x40, ddf 0x20, and 0xE0
            // for no detection. The darkness bits stay in bits 0-4.
            switch (operateHelper.getLabelClearanceType()) {
                case translucent:
                    tempDarknessByte = (byte) (t_darkness | 0x00); //间隙检测
                    break;
                case blackmark:
                    tempDarknessByte = (byte) (t_darkness | 0x40); //黑标模式
                    break;
                case ddf:
                    tempDarknessByte = (byte) (t_darkness | 0x20); //ddf模式
                    break;
                default:
                    tempDarknessByte = (byte) (t_darkness | 0xe0); //不需要检测标签模式
                    break;
            }
        }
        send1BByte[tempByteIndex++] = tempDarknessByte;

        //1个字节：卡纸设置，bit0-2：卡纸检测阈值[0~7]；bit3-4：标签保存类型。
        int labelCutOrThickTupe = operateHelper.getCardThickMode();
        if (labelCutOrThickTupe >= 0) {
            labelCutOrThickTupe = labelCutOrThickTupe & 0x07;
        } else {
            labelCutOrThickTupe = 0x07;
        }
        // The save type is shifted into bits 3-4 and masked with 0x18, so a value of 2 adds 0x10
        // next to the threshold in bits 0-2.
        send1BByte[tempByteIndex++] = (byte) (labelCutOrThickTupe | (operateHelper.getLabelSaveType().getValue() << 3 & 0x18));

        //2个字节位置UNINT16类型：打印总张数
        byte[] seqNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getPrintListCount() * operateHelper.getPrintCounts()));
        if ((operateHelper.getPrintListCount() * operateHelper.getPrintCounts()) > 255) {
            send1BByte[tempByteIndex++] = seqNumTemp[1];
            send1BByte[tempByteIndex++] = seqNumTemp[0];
        } else {
            send1BByte[tempByteIndex++] = seqNumTemp[0];
            send1BByte[tempByteIndex++] = 0x00;
        }

        //2个字节位置UNINT16类型：当前打印张数
        byte[] CurNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getCurrPrintNum()));
        if ((operateHelper.getCurrPrintNum()) > 255) {
            send1BByte[tempByteIndex++] = CurNumTemp[1];
            send1BByte[tempByteIndex++] = CurNumTemp[0];
        } else {
            send1BByte[tempByteIndex++] = CurNumTemp[0];
            send1BByte[tempByteIndex++] = 0x00;
        }

        //1个字节：打印标签张数
        send1BByte[tempByteIndex++] = (byte) 0x01;

        //2个字节位置UNINT16类型：标签总高度 像素单位
        byte[] tempModelHeightByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(labelHeight));
        if (labelHeight > 255) {
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[1];
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[0];
        } else {
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[0];
            send1BByte[tempByteIndex++] = 0x00;
        }

        //2个字节位置UNINT16类型：块高度 像素单位
        byte[] tempBlockLinesArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(blockLines));
        if (blockLines > 255) {
            send1BByte[tempByteIndex++] = tempBlockLinesArray[1];
            send1BByte[tempByteIndex++] = tempBlockLinesArray[0];
        } else {
            send1BByte[tempByteIndex++] = tempBlockLinesArray[0];
            send1BByte[tempByteIndex++] = 0x00;
        }

        //1个字节：块ID
        send1BByte[tempByteIndex++] = (byte) (blockIndex & 0xFF);

        //1个字节：预留字节
        send1BByte[tempByteIndex++] = 0x00;

        //N个字节：发送点阵
        for (byte tempByte : blockBytes) {
            // The bitmap follows the two single-byte fields and ends one byte before the check
            // slot.
            send1BByte[tempByteIndex++] = tempByte;
        }

        //1个字节：校验字节
        send1BByte[sendByteTotalLength - 1] = operateHelper.getCheckNum(send1BByte);

        return operateHelper.sendMessage(send1BByte, 0, true, 10000); //发送打印机指令
    }


    /**
     * 多线程可调用方法
     */
    @Override
    public void run() {

        try {

            // The connection is checked up to ten times with 100 ms sleeps, about one second in
            // total, before Check_Connect_Error is reported.
            int checkNums = 0;
            while (!operateHelper.isConnected()) { //判断是否已建立连接，如果没有，等待
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    // 777 is the code this class reports whenever the program cancels the job.
                    operateHelper.callbackPrinterOperateInterface(777);
                    return; //操作取消
                }
                if (checkNums >= 10) {
                    System.out.println("打印机连接异常！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Check_Connect_Error);
                    return; //打印机连接异常，返回错误
                }
                checkNums++;
                try {
                    Thread.sleep(100); //延时100毫秒，等待连接打印机
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // No 777 is sent once a check has finished. The wait only ends when the connection
            // check completes or a stop is requested.
            while (operateHelper.isCheckingConnection()) { //正在检查连接，此时等待
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return; //操作取消
                }
                try {
                    Thread.sleep(10); //延时10毫秒，等待连接检查结束
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Checked once only; if the port is in use the job ends without sending anything.
            if (operateHelper.isSerialWorking()) { //判断连接串口是否被占用
                System.out.println("打印机串口被占用！");
                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_SerialPort_Busy_Error);
                return;
            }

            // The producer thread raises the wait count as pages are ready. Until then the
            // progress text shows waiting and the loop sleeps 5 ms per pass.
            while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() <= 0) { //判断点阵是否生成
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return; //操作取消
                }
                ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                ixvodorPrinterAsyncProgress.showRemark = "";
                ixvodorPrinterAsyncProgress.showIntro = "";
                try {
                    Thread.sleep(5); //延时5毫秒，等待点阵生成
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            byte[] rebyte = null; //透传返回数据

            //发送恢复打印机指令

            while (responseType == ResponseType.resend) {
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return; //操作取消
                }
                rebyte = operateShakeHand(PrintTaskState.restore);
                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                responseType = responseResult.responseType;
            }

            // The progress button is refreshed with the current pause state, unless the caller
            // asked for it to be hidden.
            if (!operateHelper.isHiddenPrintButton()) {
                ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());
            }

            //组织连续打印机的发送指令
            for (int xx = 0; xx < operateHelper.getPrintListCount(); xx++) { //打印循环发送指令

                for (int zz = 1; zz <= operateHelper.getPrintCounts(); zz++) {

                    // Leaves responseType as the handshake result; only exit and resnull stop the
                    // job here.
                    operateShakeHandCommand(); //发送打印机握手指令

                    // Both a printer stop and no reply end the job with -1 before anything more is
                    // sent for this copy.
                    if (responseType == ResponseType.exit || responseType == ResponseType.resnull) {
                        if (responseType == ResponseType.resnull) System.out.println("打印机无应答！");
                        else System.out.println("打印机请求取消打印操作！");
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }

                    if (operateHelper.isStopPrintThread()) {
                        System.out.println("程序请求取消打印操作！");
                        // A cancel frame is only sent once at least one copy has gone to the
                        // printer; before that, reporting 777 is enough.
                        if (operateHelper.getSendPrintNum() > 0) operateCancelCommand(); //打印中取消，发送取消打印指令
                        operateHelper.callbackPrinterOperateInterface(777);
                        return; //操作取消
                    }

                    // Reset so the RFID and block send loops below run their first attempt.
                    responseType = ResponseType.resend;

                    // Absolute 1-based copy number, for example page index 1 with 3 copies per
                    // page and copy 2 gives 1 × 3 + 2 = 5.
                    operateHelper.setCurrPrintNum(xx * operateHelper.getPrintCounts() + zz); //设置发送当前打印张数
                    // On the final copy, and with neither pause flag set, the pause button is
                    // hidden because there is nothing left to pause.
                    if (((operateHelper.getPrintListCount() * operateHelper.getPrintCounts() - operateHelper.getCurrPrintNum()) <= 0) && (!operateHelper.isPrinterAutoPause() && !operateHelper.isPausePrintThread())) {
                        ixvodorPrinterAsyncProgress.hiddenProgressButton();
                    }

                    // Waits until the producer has a page and its dot list is non-empty. If the
                    // producer thread has stopped, the job ends with -1 instead of waiting
                    // forever.
                    while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() == 0 || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {

                        //判断是否取消打印
                        if (operateHelper.isStopPrintThread()) {
                            System.out.println("程序请求取消打印操作！");
                            if (operateHelper.getSendPrintNum() > 0) operateCancelCommand(); //打印中取消，发送取消打印指令
                            operateHelper.callbackPrinterOperateInterface(777);
                            return; //操作取消
                        }

                        //点阵线程异常，返回错误！
                        if (!operateHelper.getDotArrayThreadClass().isDotArrayThreadRunning()) {
                            System.out.println("点阵生成线程已终止，异常退出！");
                            if (operateHelper.getSendPrintNum() > 0) operateCancelCommand(); //打印中取消，发送取消打印指令
                            operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        }

                        //等待生成点阵
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                        ixvodorPrinterAsyncProgress.showRemark = "";
                        ixvodorPrinterAsyncProgress.showIntro = "";
                        try {
                            Thread.sleep(5); //延时5毫秒，等待点阵生成
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // For RFID printers a page counts as empty only when it has neither RFID text
                    // nor dot data. Other printers need dot data.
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
                        if (operateHelper.getSendPrintNum() > 0) operateCancelCommand(); //打印中取消，发送取消打印指令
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

                    //发送RFID信息指令
                    String rfidString = "";
                    if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0) {
                        rfidString = operateHelper.getDotArrayThreadClass().getRfidStringList().get(0);
                    }
                    // An empty string means no RFID write is made for this copy.
                    if (!rfidString.isEmpty()) {

                        //获取数据-存储位置
                        ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation = ixvodorPrinterOperateAPI.RFIDStorageLocation.epc;
                        if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0) {
                            rfidStorageLocation = operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().get(0);
                        }

                        //获取数据-存储类型
                        ixvodorPrinterOperateAPI.RFIDStorageByteType rfidStorageByteType = ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte;
                        if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0) {
                            rfidStorageByteType = operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().get(0);
                        }

                        //数据-校验解析，双字节类型
                        if (rfidStorageByteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte) {
                            String rfidRegex = "^[A-Fa-f0-9]+$"; //表达式，判断是否为16进制
                            if (!rfidString.matches(rfidRegex)) { //判断字符串是否只含16进制字符
                                System.out.println("RFID内容（" + rfidString + "），不符合双字节类型存储规则！");
                                if (operateHelper.getSendPrintNum() > 0) operateCancelCommand(); //打印中取消，发送取消打印指令
                                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Print_Rfid_Error);
                                return;
                            }

                            //判断字符串长度是否为奇数
                            if (rfidString.length() % 2 != 0) {
                                rfidString = rfidString + "0";
                            }
                        }

                        //获取数据-数据内容
                        byte[] tempRfidString2Byte = null;
                        // Double-byte input is read two hex characters per byte. Single-byte input
                        // is first turned into a hex string by the helper, then converted.
                        switch (rfidStorageByteType) {
                            case double_byte: //双字节
                                tempRfidString2Byte = new byte[rfidString.length() / 2];
                                for (int i = 0; i < rfidString.length(); i = i + 2) {
                                    char tempChar1 = rfidString.charAt(i);
                                    char tempChar2 = rfidString.charAt(i + 1);
                                    tempRfidString2Byte[i / 2] = ixvodorPrinterByteHelper.HexStringUnite2Bytes(tempChar1, tempChar2);
                                }
                                break;
                            case single_byte: //单字节
                            default:
                                //转16进制格式
                                String tempRfidString = ixvodorPrinterByteHelper.toHexString(rfidString);
                                if (!tempRfidString.isEmpty()) {
                                    // At most 256 hex characters are kept; longer text is cut.
                                    if (tempRfidString.length() > 256) tempRfidString = tempRfidString.substring(0, 256);
                                    tempRfidString2Byte = ixvodorPrinterByteHelper.HexString2Bytes(tempRfidString);
                                }
                                break;
                        }

                        //判断，数据长度是否添加0x00字节
                        if (tempRfidString2Byte != null) {
                            // The byte count is padded to even with a trailing 0x00, for example 5
                            // bytes become 6.
                            if (tempRfidString2Byte.length % 2 != 0) {
                                byte[] tempRfidStringByte = new byte[tempRfidString2Byte.length + 1];
                                System.arraycopy(tempRfidString2Byte, 0, tempRfidStringByte, 0, tempRfidString2Byte.length);
                                tempRfidStringByte[tempRfidStringByte.length - 1] = 0x00;
                                tempRfidString2Byte = tempRfidStringByte;
                            }

                            ArrayList<byte[]> rfidByteList = new ArrayList<>(); //RFID数据发送
                            rfidByteList.add(tempRfidString2Byte);
                            // Resends the RFID frame until the reply is no longer resend.
                            while (responseType == ResponseType.resend) {
                                //发送纸仓RFID条码信息指令
                                rebyte = operate1ACommand(rfidByteList, rfidStorageLocation);
                                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                                responseType = responseResult.responseType;
                            }
                            // Decrementing zz before continue makes the for loop's zz++ repeat the
                            // same copy, starting again from the handshake, which turns resnull
                            // back into resend.
                            if (responseType == ResponseType.resnull || responseType == ResponseType.error) {
                                zz = zz - 1;
                                continue; //异常返回时，重新打印当前张
                            }
                            tempRfidString2Byte = null;
                            // Reset so the block send loop below starts with a first attempt.
                            responseType = ResponseType.resend;
                        }
                    }

                    // The first entry of the current-page list holds the blocks, in send order.
                    ArrayList<ixvodorPrinterByteArrayHelper> blockParamList = operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0); //点阵发送
                    if (blockParamList == null || blockParamList.size() <= 0) {
                        // Moves to the next copy without sending bitmap blocks or updating the
                        // sent count.
                        continue; //无点阵内容，跳过
                    }

                    //获取标签高度
                    float verticalScale = CreateCP50DotArray.verticalScale;
                    int labelHeight;
                    if (operateHelper.getPrintDirect() == 0 || operateHelper.getPrintDirect() == 2) {
                        labelHeight = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(xx)[1] * verticalScale);
                    } else {
                        labelHeight = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(xx)[0] * verticalScale);
                    }

                    //发送打印机指令
                    boolean isPrinterRequestStop = false;
                    for (int i = 0; i < blockParamList.size(); i++) {
                        ixvodorPrinterByteArrayHelper blockParam = blockParamList.get(i);
                        // Counts down to 0 on the final block, for example 3 blocks are numbered
                        // 2, 1, 0.
                        int blockIndex = blockParamList.size() - i - 1;
                        while (responseType == ResponseType.resend) {
                            //发送打印点阵指令
                            rebyte = operate1BCommand(blockParam.getByteArray(), blockIndex, blockParam.getHeight(), labelHeight);
                            ResponseResult responseResult = parsingResponseByteArray(rebyte);
                            responseType = responseResult.responseType;
                        }
                        // While the printer reports wait, it is polled with status queries. A
                        // resend reply is mapped back to wait, so polling continues until a
                        // definite state arrives.
                        while (responseType == ResponseType.wait) {
                            rebyte = operateShakeHand(PrintTaskState.search);
                            ResponseResult responseResult = parsingResponseByteArray(rebyte);
                            responseType = responseResult.responseType;
                            if (responseType == ResponseType.resend) {
                                responseType = ResponseType.wait;
                            }
                        }
                        // A printer stop is only recorded here; the remaining blocks of this copy
                        // are still sent, and the stop is handled after the copy completes.
                        if (responseType == ResponseType.exit) {
                            isPrinterRequestStop = true;
                        }

                        // As with the RFID frame, decrementing zz and leaving the block loop makes
                        // the same copy be retried from the handshake.
                        if (responseType == ResponseType.resnull || responseType == ResponseType.error) {
                            zz = zz - 1;
                            break; //异常返回时，重新打印当前张
                        }
                        responseType = ResponseType.resend;
                    }

                    // Only a copy whose blocks all went through without resnull or error counts as
                    // sent and triggers the 999 callback.
                    if (responseType != ResponseType.resnull && responseType != ResponseType.error) {
                        operateHelper.setSendPrintNum(xx * operateHelper.getPrintCounts() + zz); //设置发送打印张数
                        System.out.println("======打印第" + operateHelper.getSendPrintNum() + "张，结束======");
                        operateHelper.callbackPrinterOperateInterface(999); //当前打印，点阵结束回调

                        // A printer stop ends the job only if copies remain. After the last copy
                        // the job finishes normally with 0.
                        if (isPrinterRequestStop && (operateHelper.getSendPrintNum() < (operateHelper.getPrintListCount() * operateHelper.getPrintCounts()))) {
                            System.out.println("打印机请求取消打印操作！");
                            operateCancelCommand();
                            operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        }
                    }
                }

                //每页打印完成后，清除打印数据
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
                operateHelper.getDotArrayThreadClass().setPrintWaitCount(operateHelper.getDotArrayThreadClass().getPrintWaitCount() - 1);
            }

            // Reached only when every page and copy has been processed without an early return.
            operateHelper.callbackPrinterOperateInterface(0); //无异常，项目执行完成
            System.out.println("打印操作完成！");

        } catch (Exception ex) {
            System.out.println("发送打印操作指令异常，原因：" + ex.getMessage());
            operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.OperateError); //未知异常，项目执行异常
        }
    }

}
