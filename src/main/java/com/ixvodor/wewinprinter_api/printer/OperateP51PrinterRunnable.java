/*
 * Runs one print job on a P51 printer through the shared helper. run waits for a connection, for
 * the connection check to finish and for queued dot data, then sends a restore handshake. It then
 * walks the queued labels and prints each one printCounts times. Each copy begins with a status
 * handshake loop that turns pause, resume and error replies into callbacks and progress text, then
 * an optional 1A RFID write, then one 1B packet per dot block. Replies are classified by the
 * inherited parsingResponseByteArray into the responseType field, which every command loop reads
 * and which the code resets to resend before the next command.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;

import java.util.ArrayList;

/**
 * P51打印机打印操作线程类。
 */
class OperateP51PrinterRunnable extends ixvodorPrinterParsingProtocol implements Runnable {

    // 打印操作辅助对象。
    private ixvodorPrinterOperateHelper operateHelper;

    // 响应结果枚举。
    private ResponseType responseType = ResponseType.resend;
    /**
     * 构造方法
     *
     * @param _operateHelper 打印操作辅助对象
     */
    public OperateP51PrinterRunnable(ixvodorPrinterOperateHelper _operateHelper) {
        // The superclass gets the same helper instance, so the inherited reply parsing and the
        // packets built here work against one connection and one set of flags.
        super(_operateHelper);
        // A separate reference is kept because every packet builder and state check in this class
        // goes through the helper.
        operateHelper = _operateHelper;
    }


    /**
     * 名称：操作握手指令命令
     * 指令：{0x66} {整包大小（低字节在前）} {0x10} {状态码} {校验码}
     */
    private void operateShakeHandCommand() {

        // 如果标识为退出，则无法正常操作指令，直接退出。
        if (responseType == ResponseType.exit) return;

        // A resnull left over from an earlier call is turned into resend so the status loop below
        // runs again. Other values pass through unchanged, and a value outside the loop's four
        // states, such as success, skips the loop and returns at once.
        responseType = (responseType == ResponseType.resnull) ? ResponseType.resend : responseType;

        byte[] rebyte = null;

        // Holds the last error code reported through a callback in this call. It starts at 0, so
        // the first nonzero code from the printer is always reported.
        int reError = 0;

        // 循环，直到打印机返回成功，或主动退出！
        while ((responseType == ResponseType.resend
                || responseType == ResponseType.pause
                || responseType == ResponseType.error
                || responseType == ResponseType.wait)
                && !operateHelper.isStopPrintThread()) {

            // 程序请求暂停打印。
            if (operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()) {
                // This branch runs once per app pause request. Setting auto-pause on the next line
                // makes the condition false until the app clears its pause flag.
                System.out.println("程序请求暂停打印操作！");
                // 设置暂停打印操作。
                operateHelper.setPrinterAutoPause(true);
                // Forcing resend makes the inner loop send the pause handshake at least once and
                // repeat it only while the printer answers resend.
                responseType = ResponseType.resend;
                while (responseType == ResponseType.resend) {
                    // 发送握手指令。
                    rebyte = operateShakeHand(PrintTaskState.pause);
                    // 解析获取的数据结果。
                    ResponseResult responseResult = parsingResponseByteArray(rebyte);
                    // Whatever non-resend reply ends this loop is overwritten by the query
                    // handshake further down, so a pause reply is not checked here.
                    responseType = responseResult.responseType;
                }
            }

            // 程序请求恢复打印。
            if (!operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) {
                // The mirror of the pause branch: the app flag has been cleared while auto-pause
                // is still set, so a restore handshake is needed once.
                System.out.println("程序请求恢复打印操作！");
                // 设置恢复打印操作。
                operateHelper.setPrinterAutoPause(false);
                // As with pause, resend guarantees at least one restore handshake and repeats it
                // while the printer asks for a resend.
                responseType = ResponseType.resend;
                while (responseType == ResponseType.resend) {
                    // 发送握手指令。
                    rebyte = operateShakeHand(PrintTaskState.restore);
                    // 解析获取的数据结果。
                    ResponseResult responseResult = parsingResponseByteArray(rebyte);
                    responseType = responseResult.responseType;
                }
                // Clears the remembered code so that an error already reported before the pause is
                // reported again if it comes back after the resume.
                reError = 0;
            }

            // 发送握手指令。
            rebyte = operateShakeHand(PrintTaskState.search);
            // 解析获取的数据结果。
            ResponseResult responseResult = parsingResponseByteArray(rebyte);
            // This query reply decides the outer loop. Success, exit and resnull end it. Resend,
            // pause, error and wait repeat it, unless the stop flag is set.
            responseType = responseResult.responseType;
            if (responseType == ResponseType.error) {
                // An error reply is treated like a pause by setting auto-pause. A later success
                // with the app pause flag also set then raises the Printer_Restore callback.
                operateHelper.setPrinterAutoPause(true);
            }
            // 打印机请求暂停。
            if (responseType == ResponseType.pause) {
                // Printer_Pause is raised only when the pause did not come from the app and is not
                // already recorded. Several pause replies in a row therefore call back once.
                if (!operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()) {
                    System.out.println("打印机请求暂停打印操作！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Pause);
                }
                // Auto-pause is set in every pause case, so the next pass does not report it
                // again.
                operateHelper.setPrinterAutoPause(true);
            }
            if (responseType == ResponseType.success) {
                // Printer_Restore needs both flags set: the app pause flag and auto-pause from an
                // earlier printer pause or error. After that, auto-pause is cleared below.
                if (operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) {
                    System.out.println("打印机请求恢复打印操作！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Restore);
                }
                // Clearing auto-pause here ends the printer-side pause, so a later pause reply is
                // reported again.
                operateHelper.setPrinterAutoPause(false);
                // 每成功一次，重置告警状态。
                reError = 0;
            }
            // 错误码发生变化时，通知调用方。
            if (reError != responseResult.reError) {
                // A callback runs only when the code changes. For example, three pause replies
                // carrying code 5 call back once with 5, and a later reply carrying 0 refreshes
                // the progress text instead.
                reError = responseResult.reError;
                // 有错误码时，回调通知异常。
                if (reError != 0) {
                    // The raw code from the reply is passed through unchanged. The loop keeps
                    // polling afterwards rather than ending the job.
                    operateHelper.callbackPrinterOperateInterface(reError);
                    // 告警后，不停止打印程序，直到用户操作，再接着打印。
                }
                else {
                    // 重新刷新操作进度条界面显示内容。
                    if (operateHelper.isPausePrintThread()) {
                        // The progress text depends on the app pause flag: a pausing title with
                        // the printed message, or a printing title with the preprint message.
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                    }
                    else {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                    }
                    // The remark shows the total-count message in both cases, and the intro line
                    // is cleared.
                    ixvodorPrinterAsyncProgress.showRemark = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.totalCount);
                    ixvodorPrinterAsyncProgress.showIntro = "";
                }
            }
        }
    }

    /**
     * 名称：操作取消指令命令
     * 发送取消状态的握手指令，直到打印机不再要求重发。
     */
    private void operateCancelCommand() {

        // Nothing is sent unless the helper reports a stop in progress. run calls this only when
        // at least one sheet has already been sent.
        if (!operateHelper.isStoppingPrintThread()) return;

        // 发送取消指令到打印机。
        byte[] rebyte = null;
        ResponseResult responseResult = null;
        // This local variable shadows the field, so the cancel loop leaves the field's value as it
        // was for the code that called it.
        ResponseType responseType = ResponseType.resend;
        // The loop repeats only on resend. Any other reply, including resnull or error, ends it
        // without further handling.
        while (responseType == ResponseType.resend) {

            // 发送握手指令。
            rebyte = operateShakeHand(PrintTaskState.cancel);
            // 解析获取的数据结果。
            responseResult = parsingResponseByteArray(rebyte);
            responseType = responseResult.responseType;
        }
    }

    /**
     * 名称：操作写入RFID数据指令命令-1A
     * 指令：{0x66} {整包大小（低字节在前）} {0x1A} {RFID存储区域标志(0-保留区,1-epc区,2-tid区,3-user区)} {RFID数据长度} {RFID数据内容} ... {校验码}
     */
    private byte[] operate1ACommand(ArrayList<byte[]> rfidByteList, ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation) {

        // 包头、长度、命令号和校验码共5个字节。
        int sendByteTotalLength = 0x05;

        // Each input array becomes one entry laid out as {area flag}{data length}{data}. The
        // entries are built first so the total packet size is known before the packet array is
        // allocated.
        ArrayList<byte[]> rfidSendByteList = new ArrayList<>();

        for (byte[] rfidByte : rfidByteList) {
            // Each entry adds 2 header bytes plus its data to the 5-byte frame. For example, one
            // 12-byte entry gives 5 + 14 = 19 bytes.
            sendByteTotalLength += 2 + rfidByte.length;
            byte[] tempByteArray = new byte[2 + rfidByte.length];
            int tempByteIndex = 0;
            // Every entry gets the same area flag. The switch maps reserved, epc, tid and user to
            // 0 to 3, and any other value falls back to 1, the same as epc.
            byte storageLocation = 1;
            switch (rfidStorageLocation) {
                case reserved:
                    storageLocation = 0;
                    break;
                case epc:
                    storageLocation = 1;
                    break;
                case tid:
                    storageLocation = 2;
                    break;
                case user:
                    storageLocation = 3;
                    break;
                default:
                    storageLocation = 1;
                    break;
            }
            tempByteArray[tempByteIndex++] = storageLocation;
            // The data length is stored in one byte, so only its low 8 bits reach the printer.
            tempByteArray[tempByteIndex++] = (byte) (rfidByte.length & 0xFF);
            for (byte tempByte : rfidByte) {
                tempByteArray[tempByteIndex++] = tempByte;
            }
            rfidSendByteList.add(tempByteArray);
        }

        // The packet array is sized from the running total, so the copy loops below fill it
        // exactly, with the last slot left for the checksum.
        byte[] send1AByte = new byte[sendByteTotalLength];
        // 第一个字节。
        int tempByteIndex = 0;
        // 0x66 is the start byte shared by the 1A, 1B and handshake packets in this class.
        send1AByte[tempByteIndex++] = 0x66;

        // 第二、三字节，低字节在前。
        byte[] tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        // Above 0xFF, the helper's two-element array is written in reverse order (index 1, then 0)
        // so the low byte comes first. Up to 0xFF, the single byte is followed by 0x00. For
        // example, 19 becomes 0x13, 0x00.
        if (sendByteTotalLength > 0xFF) {
            send1AByte[tempByteIndex++] = tempByteLengthArray[1];
            send1AByte[tempByteIndex++] = tempByteLengthArray[0];
        }
        else {
            // For small totals, element 0 is the only byte used and the high byte is fixed at
            // zero.
            send1AByte[tempByteIndex++] = tempByteLengthArray[0];
            send1AByte[tempByteIndex++] = 0x00;
        }

        // 第四字节，数据命令号。
        send1AByte[tempByteIndex++] = 0x1A;

        // 第五字节开始，RFID数据内容。
        for (byte[] tempByteArray : rfidSendByteList) {
            // The entries are copied in list order straight after the command byte, starting at
            // the fifth byte.
            for (byte tempByte : tempByteArray) {
                send1AByte[tempByteIndex++] = tempByte;
            }
        }

        // 最后一个字节，校验码。
        send1AByte[sendByteTotalLength - 1] = operateHelper.getCheckNum(send1AByte);

        // This uses the two-argument sendMessage form. The returned reply bytes go back to run,
        // which parses them and repeats the call while the reply is resend.
        return operateHelper.sendMessage(send1AByte, 0);
    }

    /**
     * 名称：操作打印图像命令标志-1B
     * 指令：{0x66} {整包大小（低字节在前）} {0x1B} {浓度和检测方式} {裁切类型和保存类型} {总打印张数} {当前打印张数} {0x01} {标签高度} {块行数} {块下标} {0x00} {点阵数据} {校验码}
     */
    private byte[] operate1BCommand(byte[] blockBytes, int blockIndex, int blockLines, int labelHeight) {
        // 17个字节的包头数据，加点阵数据，加1个字节的校验码。
        int sendByteTotalLength = 0x11 + blockBytes.length + 0x01;

        // The 17 header bytes plus the dot data plus one checksum byte. For example, 1000 dot
        // bytes give 1018 = 0x3FA, which is above 0xFF, so both length bytes carry data.
        byte[] send1BByte = new byte[sendByteTotalLength];
        // 第一个字节。
        int tempByteIndex = 0;
        // The same start byte as the other packets. The length below uses the same low-byte-first
        // scheme as the 1A packet.
        send1BByte[tempByteIndex++] = 0x66;

        // 第二、三字节，低字节在前。
        byte[] tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        // This byte-order choice is repeated for every two-byte field in this packet: reverse the
        // helper's array when the value exceeds 0xFF, otherwise pad with 0x00.
        if (sendByteTotalLength > 0xFF) {
            send1BByte[tempByteIndex++] = tempByteLengthArray[1];
            send1BByte[tempByteIndex++] = tempByteLengthArray[0];
        }
        else {
            send1BByte[tempByteIndex++] = tempByteLengthArray[0];
            send1BByte[tempByteIndex++] = 0x00;
        }

        // 第四字节，数据命令号。
        send1BByte[tempByteIndex++] = 0x1B;

        // 第五个字节，设定打印浓度和检测方式。
        int tempDarkness = operateHelper.getDarkness();
        // 修正值大小在0x00-0x1F，未设置时取0x1F。
        tempDarkness = (tempDarkness > 0) ? (tempDarkness & 0x1F) : 0x1F;
        // The low 5 bits carry the darkness and the upper bits carry the detection mode. For
        // example, darkness 40 gives 40 & 0x1F = 8, and a set gap then gives 8 | 0x20 = 0x28.
        // Darkness 0 or below gives 0x1F.
        byte tempDarknessByte;
        // 判断是否有间隙值。
        if (operateHelper.getDdfGap() >= 0) {
            // 间隙类检测方式。
            tempDarknessByte = (byte) (tempDarkness | 0x20);
        }
        else {
            // 按标签间隙类型设置检测方式。
            switch (operateHelper.getLabelClearanceType()) {
                // Used only when no gap value is set (getDdfGap below 0). The label clearance type
                // then chooses the mode bits.
                case blackmark:
                    // 黑标类检测方式。
                    tempDarknessByte = (byte) (tempDarkness | 0x40);
                    break;
                // No mode bits are added, so the byte carries the darkness alone.
                case translucent:
                    // 透光类检测方式。
                    tempDarknessByte = (byte) tempDarkness;
                    break;
                // The same bit as the gap-value case above.
                case ddf:
                    // 间隙类检测方式。
                    tempDarknessByte = (byte) (tempDarkness | 0x20);
                    break;
                // Any other clearance type sets all three upper bits (0xE0) on top of the
                // darkness.
                default:
                    tempDarknessByte = (byte) (tempDarkness | 0xE0);
                    break;
            }
        }
        // The combined byte goes out as the fifth byte of the packet.
        send1BByte[tempByteIndex++] = tempDarknessByte;

        // 第六个字节，裁切类型和保存类型。
        int labelCutTupe = operateHelper.getLabelCutType();
        // 修正值大小在0x00-0x07，未设置时取0x07。
        labelCutTupe = (labelCutTupe >= 0) ? (labelCutTupe & 0x07) : 0x07;
        // The save type's value is shifted into bits 3 and 4. For example, value 2 becomes (2 <<
        // 3) & 0x18 = 0x10.
        int labelSaveType = operateHelper.getLabelSaveType().getValue();
        // 保存类型占第4、5位。
        labelSaveType = (labelSaveType << 3) & 0x18;
        // The cut type fills bits 0 to 2, and a negative cut type becomes 7. With cut type -1 and
        // save type 2, this byte is 0x07 | 0x10 = 0x17.
        send1BByte[tempByteIndex++] = (byte) (labelCutTupe | labelSaveType);

        // 第七、八字节，总打印张数，低字节在前。
        byte[] seqNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getPrintListCount() * operateHelper.getPrintCounts()));
        // The total is the label count times the copies per label. For example, 3 labels × 2
        // copies = 6, sent as 0x06, 0x00.
        if (operateHelper.getPrintListCount() * operateHelper.getPrintCounts() > 0xFF) {
            send1BByte[tempByteIndex++] = seqNumTemp[1];
            send1BByte[tempByteIndex++] = seqNumTemp[0];
        }
        else {
            send1BByte[tempByteIndex++] = seqNumTemp[0];
            send1BByte[tempByteIndex++] = 0x00;
        }

        // 第九、十字节，当前打印张数，低字节在前。
        byte[] CurNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getCurrPrintNum()));
        // This is the number run stores with setCurrPrintNum just before each copy, so it runs
        // from 1 up to the total above.
        if (operateHelper.getCurrPrintNum() > 0xFF) {
            send1BByte[tempByteIndex++] = CurNumTemp[1];
            send1BByte[tempByteIndex++] = CurNumTemp[0];
        }
        else {
            send1BByte[tempByteIndex++] = CurNumTemp[0];
            send1BByte[tempByteIndex++] = 0x00;
        }

        // 第十一字节，固定值1。
        send1BByte[tempByteIndex++] = (byte) 0x01;

        // 第十二、十三字节，标签高度数据。
        byte[] tempModelHeightByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(labelHeight));
        // The label height comes from run, already scaled by the vertical factor, and is encoded
        // like the other two-byte fields.
        if (labelHeight > 0xFF) {
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[1];
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[0];
        }
        else {
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[0];
            send1BByte[tempByteIndex++] = 0x00;
        }

        // 第十四、十五字节，点阵块行数。
        byte[] tempBlockLinesArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(blockLines));
        // The block line count is each dot block's own height from its helper object. It can
        // differ between the blocks of one label.
        if (blockLines > 0xFF) {
            send1BByte[tempByteIndex++] = tempBlockLinesArray[1];
            send1BByte[tempByteIndex++] = tempBlockLinesArray[0];
        }
        else {
            send1BByte[tempByteIndex++] = tempBlockLinesArray[0];
            send1BByte[tempByteIndex++] = 0x00;
        }

        // 第十六字节，点阵块下标索引，值范围00-FF。
        send1BByte[tempByteIndex++] = (byte) (blockIndex & 0xFF);

        // 第十七字节，固定值0。
        send1BByte[tempByteIndex++] = (byte) (0x00);

        // 点阵数据。
        for (byte tempByte : blockBytes) {
            // The dot bytes are copied straight after the 17-byte header and fill the packet up to
            // the checksum slot.
            send1BByte[tempByteIndex++] = tempByte;
        }

        // 最后一个字节，校验码。
        send1BByte[sendByteTotalLength - 1] = operateHelper.getCheckNum(send1BByte);

        // Both the 1B packet and the handshake use the four-argument sendMessage form with true
        // and 10000, while the 1A packet uses the two-argument form.
        return operateHelper.sendMessage(send1BByte, 0, true, 10000);
    }

    ///////////////////////////////////////////////////////////////// 以下方法定义 /////////////////////////////////////////////////////////////////

    /**
     * 名称：操作握手指令命令
     * 参数：状态码，0-页码发送索取,1-打印操作暂停,2-打印操作恢复,3-打印操作取消
     * 指令：{0x66} {整包大小（低字节在前）} {0x10} {状态码} {校验码}
     */
    private byte[] operateShakeHand(PrintTaskState printTaskState) {

        // The handshake is always 6 bytes: start byte, two length bytes, command 0x10, state code
        // and checksum.
        byte[] send10Byte = new byte[6];

        // 第一个字节为起始字符0x66，第二、三字节为整包长度，第四字节为命令号。
        send10Byte[0] = 0x66;
        // The length 6 is written low byte first, as 0x06 followed by 0x00.
        send10Byte[1] = 0x06;
        send10Byte[2] = 0x00;
        send10Byte[3] = 0x10;
        // Only restore, pause and cancel have their own cases. search falls through to default and
        // sends 0.
        switch (printTaskState) {
            case restore:
                send10Byte[4] = 0x02;
                break;
            case pause:
                send10Byte[4] = 0x01;
                break;
            case cancel:
                send10Byte[4] = 0x03;
                break;
            default:
                send10Byte[4] = 0;
                break;
        }
        // 最后一个字节为校验码，此句必须位于其它数据最后进行赋值。
        send10Byte[send10Byte.length - 1] = operateHelper.getCheckNum(send10Byte);

        // The reply goes back to the callers, each of which parses it and decides whether to
        // repeat the handshake.
        return operateHelper.sendMessage(send10Byte, 0, true, 10000);
    }

    /**
     * 打印任务状态（查询、暂停、恢复、取消）。
     */
    private enum PrintTaskState {
        /**
         * These values are turned into bytes only by the switch in operateShakeHand. Their ordinal
         * values are never sent.
         */
        search,
        pause,
        restore,
        cancel,
    }

    // 以下部分是打印内容的处理方法。

    /**
     * 程序入口方法。
     */
    @Override
    public void run() {

        // Any exception thrown during the job is caught at the end and reported as OperateError,
        // so the callback is reached on every exit path.
        try {

            // 等待连接打印机（最多检查10次）。
            int checkNums = 0;
            // checkNums counts the 100 ms sleeps. After 10 failed checks, roughly one second, the
            // job ends with Check_Connect_Error.
            while (!operateHelper.isConnected()) {

                // 判断是否取消当前程序。
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    // 777 is the code passed on every app-cancel path in this method.
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }

                // 达到10次后退出打印程序。
                if (checkNums >= 10) {
                    System.out.println("打印机连接异常！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Check_Connect_Error);
                    return;
                }

                // 等待100毫秒后再检查。
                {
                    // The counter goes up before the sleep, so the check above sees 10 after the
                    // tenth wait.
                    checkNums += 1;
                    try {

                        Thread.sleep(100);
                    } catch (Exception ex) {
                        // An interrupted or failed sleep is only printed, and the wait loop
                        // carries on.
                        ex.printStackTrace();
                    }
                }
            }

            // 等待连接检查结束。
            while (operateHelper.isCheckingConnection()) {

                // 判断是否取消当前程序。
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }

                // 等待10毫秒后再检查。
                {
                    try {
                        // This wait has no limit. Only the end of the connection check or the stop
                        // flag leaves it.
                        Thread.sleep(10);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            // 判断打印机端口是否被占用。
            if (operateHelper.isSerialWorking()) {
                // A busy serial port ends the job before any packet is sent.
                System.out.println("打印机串口被占用！");
                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_SerialPort_Busy_Error);
                return;
            }

            // 循环等待点阵队列有数据。
            while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() <= 0) {

                // 判断是否取消当前程序。
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }

                // 刷新操作进度条界面显示内容。
                ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                // While the producer has queued nothing, the progress text shows the waiting title
                // and message, and the other two lines are cleared.
                ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                ixvodorPrinterAsyncProgress.showRemark = "";
                ixvodorPrinterAsyncProgress.showIntro = "";

                // 等待5毫秒。
                {
                    try {
                        // Polls every 5 ms. The count is read from the dot-array thread object,
                        // which fills the queue from its own thread.
                        Thread.sleep(5);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            // Holds the most recent raw reply and is shared by all the send loops below.
            byte[] rebyte = null;

            // 发送恢复状态的握手指令。
            {
                // 循环，直到打印机不再要求重发，或主动退出！
                while (responseType == ResponseType.resend) {

                    // 判断是否取消当前程序。
                    if (operateHelper.isStopPrintThread()) {
                        System.out.println("程序请求取消打印操作！");
                        operateHelper.callbackPrinterOperateInterface(777);
                        return;
                    }

                    // 发送握手指令。
                    rebyte = operateShakeHand(PrintTaskState.restore);
                    // 解析获取的数据结果。
                    ResponseResult responseResult = parsingResponseByteArray(rebyte);
                    // The field starts as resend, so at least one restore handshake is sent. Any
                    // non-resend reply ends the loop, and an error or resnull here is not checked.
                    responseType = responseResult.responseType;
                }
            }

            // 是否显示进度条按钮。
            if (!operateHelper.isHiddenPrintButton()) {
                // The progress button is refreshed with the current app pause flag unless the
                // helper hides it.
                ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());
            }

            // xx has no step in the header. It advances only at the end of the body, after the
            // head queue entries have been removed.
            for (int xx = 0; xx < operateHelper.getPrintListCount(); ) {
                // zz is the 1-based copy number. Each copy of a label reuses the same head entry
                // of the dot queue, which is removed only after all copies are done.
                for (int zz = 1; zz <= operateHelper.getPrintCounts(); zz++) {

                    // 执行握手操作，确认打印机状态是否可继续操作。
                    {
                        // The handshake loop leaves its result in the responseType field, which
                        // the checks below read.
                        operateShakeHandCommand();

                        // 打印机请求退出或无应答时，结束打印。
                        if (responseType == ResponseType.exit || responseType == ResponseType.resnull) {

                            {
                                // resnull means no usable reply; exit means the printer asked to
                                // stop. Both end the job with -1.
                                if (responseType == ResponseType.resnull) {
                                    System.out.println("打印机无应答！");
                                }
                                else {
                                    System.out.println("打印机请求取消打印操作！");
                                }
                                // 回调通知异常。
                                operateHelper.callbackPrinterOperateInterface(-1);
                                return;
                            }
                        }
                    }

                    // 判断是否取消当前程序，向打印机发送取消指令，停止当前打印操作。
                    if (operateHelper.isStopPrintThread()) {
                        System.out.println("程序请求取消打印操作！");
                        // A cancel handshake goes to the printer only if at least one sheet was
                        // already sent.
                        if (operateHelper.getSendPrintNum() > 0) {
                            operateCancelCommand();
                        }
                        operateHelper.callbackPrinterOperateInterface(777);
                        return;
                    }

                    // Reset so the RFID and dot send loops below always send at least once.
                    responseType = ResponseType.resend;

                    // The running sheet number across all labels. For example, xx = 1, zz = 2 and
                    // printCounts = 2 give 4.
                    operateHelper.setCurrPrintNum(xx * operateHelper.getPrintCounts() + zz);

                    // 最后一张时，如果未暂停，则隐藏进度条按钮。
                    if (operateHelper.getPrintListCount() * operateHelper.getPrintCounts() - operateHelper.getCurrPrintNum() <= 0) {
                        // The button is hidden on the last sheet only when neither the app nor the
                        // printer has paused the job.
                        if (!operateHelper.isPrinterAutoPause() && !operateHelper.isPausePrintThread()) {
                            ixvodorPrinterAsyncProgress.hiddenProgressButton();
                        }
                    }

                    // 循环等待点阵队列有数据。
                    while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() == 0
                            || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {

                        // 判断是否取消当前程序，向打印机发送取消指令，停止当前打印操作。
                        if (operateHelper.isStopPrintThread()) {
                            // The same cancel sequence as before the handshake, repeated because
                            // the wait for dot data may be long.
                            System.out.println("程序请求取消打印操作！");
                            if (operateHelper.getSendPrintNum() > 0) {
                                operateCancelCommand();
                            }
                            operateHelper.callbackPrinterOperateInterface(777);
                            return;
                        }

                        // 判断点阵生成线程是否已终止。
                        if (!operateHelper.getDotArrayThreadClass().isDotArrayThreadRunning()) {
                            // If the producer thread has stopped while the queue is still empty,
                            // the job ends with -1 after cancelling any sheets already sent.
                            System.out.println("点阵生成线程已终止，异常退出！");
                            if (operateHelper.getSendPrintNum() > 0) {
                                operateCancelCommand();
                            }
                            operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        }

                        // 刷新操作进度条界面显示内容。
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                        // This waiting text is replaced by the printing or pausing text once data
                        // arrives.
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                        ixvodorPrinterAsyncProgress.showRemark = "";
                        ixvodorPrinterAsyncProgress.showIntro = "";

                        // 等待点阵队列有数据。
                        {
                            try {
                                Thread.sleep(5);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    // 判断是否有打印内容，生成点阵是否失败。
                    boolean hasPrintContent = true;
                    // On an RFID printer, a label with RFID text but no dot data still counts as
                    // printable content.
                    if (operateHelper.isRFIDPrinter()) {
                        if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() == 0 && operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0)
                            hasPrintContent = false;
                    }
                    else {
                        if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0)
                            hasPrintContent = false;
                    }

                    if (!hasPrintContent) {
                        // Without content the job ends with No_Printing_Content, after a cancel
                        // handshake if any sheet was already sent.
                        System.out.println("无打印内容！");
                        if (operateHelper.getSendPrintNum() > 0) {
                            operateCancelCommand();
                        }
                        operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.No_Printing_Content);
                        return;
                    }

                    // The sheet number printed here is the one just stored with setCurrPrintNum.
                    System.out.println("======打印第" + operateHelper.getCurrPrintNum() + "张，开始======");

                    // 刷新操作进度条界面显示内容。
                    if (operateHelper.isPausePrintThread()) {
                        // The same title and message choice as in the handshake loop, based on the
                        // app pause flag.
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                    }
                    else {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                    }
                    ixvodorPrinterAsyncProgress.showRemark = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.totalCount);
                    ixvodorPrinterAsyncProgress.showIntro = "";

                    // 如果有RFID内容，则发送RFID数据指令。
                    {

                        byte[] tempRfidStringByte = null;

                        // Only the head of the RFID list is used. It stays in the list until all
                        // copies of this label are done, so every copy writes the same data.
                        String rfidString = "";
                        if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0)
                            rfidString = operateHelper.getDotArrayThreadClass().getRfidStringList().get(0);

                        if (!rfidString.isEmpty()) {

                            // Defaults to the epc area when the location list is empty. The byte
                            // type below defaults to single_byte in the same way.
                            ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation = ixvodorPrinterOperateAPI.RFIDStorageLocation.epc;
                            if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0)
                                rfidStorageLocation = operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().get(0);

                            ixvodorPrinterOperateAPI.RFIDStorageByteType rfidStorageByteType = ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte;
                            if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0)
                                rfidStorageByteType = operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().get(0);

                            // 如果RFID字节类型是双字节，则判断是否符合16进制字符串。
                            if (rfidStorageByteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte) {
                                // 判断正则表达式，确保这个字符串是16进制字符串。
                                String pattern = "^[A-Fa-f0-9]+$";
                                // In double_byte mode, text that is not entirely hex digits ends
                                // the job with Print_Rfid_Error.
                                if (!rfidString.matches(pattern)) {
                                    System.out.println("RFID内容（" + rfidString + "），不符合双字节类型存储规则！");
                                    if (operateHelper.getSendPrintNum() > 0) {
                                        operateCancelCommand();
                                    }
                                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Print_Rfid_Error);
                                    return;
                                }
                                else {
                                    // 如果长度不是偶数，则在最后面加字符0。
                                    if ((rfidString.length() % 2) != 0) {
                                        // An odd number of hex digits gets a trailing 0. For
                                        // example, "ABC" becomes "ABC0", which gives two bytes.
                                        rfidString += "0";
                                    }
                                }
                            }

                            switch (rfidStorageByteType) {
                                case double_byte:
                                    // 每两个16进制字符合并为一个字节。
                                    tempRfidStringByte = new byte[rfidString.length() / 2];
                                    for (int i = 0; i < rfidString.length(); i += 2) {
                                        char tempChar1 = rfidString.charAt(i);
                                        char tempChar2 = rfidString.charAt(i + 1);
                                        tempRfidStringByte[i / 2] = ixvodorPrinterByteHelper.HexStringUnite2Bytes(tempChar1, tempChar2);
                                    }
                                    break;
                                default:
                                    // In single_byte mode, the text is converted to a hex string
                                    // first. The hex string is cut to 256 characters before
                                    // conversion to bytes, and an empty result leaves the byte
                                    // array null, which skips the 1A packet.
                                    String tempRfidString = ixvodorPrinterByteHelper.toHexString(rfidString);
                                    if (!tempRfidString.isEmpty()) {
                                        if (tempRfidString.length() > 256) {
                                            tempRfidString = tempRfidString.substring(0, 256);
                                        }
                                        tempRfidStringByte = ixvodorPrinterByteHelper.HexString2Bytes(tempRfidString);
                                    }
                                    break;
                            }
                            // A null byte array means there is no RFID data, so nothing is written
                            // for this copy.
                            if (tempRfidStringByte != null) {
                                // 字节数为奇数时，末尾补0。
                                if (tempRfidStringByte.length % 2 != 0) {
                                    // An odd byte count is padded with one zero byte so the data
                                    // length sent is always even.
                                    byte[] tempRfidStringByte2 = new byte[tempRfidStringByte.length + 1];
                                    System.arraycopy(tempRfidStringByte, 0, tempRfidStringByte2, 0, tempRfidStringByte.length);
                                    tempRfidStringByte2[tempRfidStringByte2.length - 1] = 0;
                                    tempRfidStringByte = tempRfidStringByte2;
                                }
                                // 发送指令1A，写入RFID。
                                ArrayList<byte[]> rfidByteList = new ArrayList<>();
                                // One entry per packet. operate1ACommand puts the storage location
                                // on each entry.
                                rfidByteList.add(tempRfidStringByte);

                                // 循环，直到打印机不再要求重发！
                                while (responseType == ResponseType.resend) {

                                    // 发送RFID数据指令1A。
                                    rebyte = operate1ACommand(rfidByteList, rfidStorageLocation);
                                    // 解析获取的数据结果。
                                    ResponseResult responseResult = parsingResponseByteArray(rebyte);
                                    // The 1A packet is resent only while the printer answers
                                    // resend.
                                    responseType = responseResult.responseType;
                                }
                                if (responseType == ResponseType.resnull || responseType == ResponseType.error) {
                                    // Lowering zz before continue makes the for header add it
                                    // back, so the same copy is retried from the handshake,
                                    // including the RFID write.
                                    zz -= 1;
                                    continue;
                                }

                                tempRfidStringByte = null;
                                // Reset so the block loop below starts by sending.
                                responseType = ResponseType.resend;
                            }
                        }
                    }

                    // 当前标签的点阵块列表。
                    ArrayList<ixvodorPrinterByteArrayHelper> dotByteList = operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);

                    // 有点阵块时，逐块发送1B指令。
                    if (dotByteList != null && dotByteList.size() > 0) {
                        // 根据打印方向取标签高度，并按纵向比例缩放。
                        int labelHeight = 0;
                        // The scale is a static value on CreateP51DotArray. It is applied to the
                        // label size here rather than inside the packet builder.
                        float verticalScale = CreateP51DotArray.verticalScale;
                        // Directions 0 and 2 take the label's height (index 1) and other
                        // directions take index 0. The rectangle list is indexed by xx, one entry
                        // per label.
                        if (operateHelper.getPrintDirect() == 0 || operateHelper.getPrintDirect() == 2) {
                            labelHeight = ixvodorPrinterManager.getInstance().MathFloat((operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(xx)[1] * verticalScale));
                        }
                        else {
                            labelHeight = ixvodorPrinterManager.getInstance().MathFloat((operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(xx)[0] * verticalScale));
                        }

                        // 打印机是否请求停止。
                        boolean isPrinterRequestStop = false;

                        for (int i = 0; i < dotByteList.size(); i++) {
                            // Blocks go out in list order but are indexed from the end. For
                            // example, 3 blocks are sent with indices 2, 1, 0, so the last packet
                            // of a sheet carries index 0.
                            ixvodorPrinterByteArrayHelper dotByteHelper = dotByteList.get(i);
                            // 块下标倒序。
                            int dotIndex = dotByteList.size() - i - 1;

                            // 循环，直到打印机不再要求重发！
                            while (responseType == ResponseType.resend) {

                                // 发送点阵数据指令1B。
                                rebyte = operate1BCommand(dotByteHelper.getByteArray(), dotIndex, dotByteHelper.getHeight(), labelHeight);
                                // 解析获取的数据结果。
                                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                                // Each block is resent only while the printer answers resend.
                                responseType = responseResult.responseType;
                            }
                            // 打印机返回等待时，发送查询握手指令，直到不再等待。
                            while (responseType == ResponseType.wait) {

                                // 发送握手指令。
                                rebyte = operateShakeHand(PrintTaskState.search);
                                // 解析获取的数据结果。
                                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                                responseType = responseResult.responseType;
                                if (responseType == ResponseType.resend) {
                                    // A resend during the wait is kept as wait, so the block is
                                    // not sent again and only the query handshake repeats.
                                    responseType = ResponseType.wait;
                                }
                            }
                            if (responseType == ResponseType.exit) {
                                // An exit reply does not stop the current sheet. The rest of the
                                // blocks are still sent, and the stop is handled after the sheet
                                // is counted.
                                isPrinterRequestStop = true;
                            }
                            if (responseType == ResponseType.resnull) {
                                // 回调通知异常。
                                operateHelper.callbackPrinterOperateInterface(-1);
                                // No reply at this point ends the job at once with -1.
                                return;
                            }
                            if (responseType == ResponseType.resnull || responseType == ResponseType.error) {
                                zz -= 1;
                                // An error stops sending blocks for this copy. With zz lowered and
                                // the continue below, the whole copy is sent again from the
                                // handshake onward.
                                break;
                            }
                            // Reset before the next block so its send loop runs.
                            responseType = ResponseType.resend;
                        }

                        if (responseType == ResponseType.resnull) {
                            // 回调通知异常。
                            operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        }

                        if (responseType == ResponseType.resnull || responseType == ResponseType.error) {
                            // This skips the sent-sheet count and the callbacks, so the sheet
                            // being retried is not counted twice.
                            continue;
                        }

                        // 本张标签指令已发送完毕，更新已发送张数。
                        operateHelper.setSendPrintNum(xx * operateHelper.getPrintCounts() + zz);

                        // 输出已发送张数。
                        System.out.println("======打印第" + operateHelper.getSendPrintNum() + "张，结束======");

                        // 回调通知已完成一张打印。
                        operateHelper.callbackPrinterOperateInterface(999);

                        // 打印机请求停止且还有未打印的标签时，发送取消指令。
                        if (isPrinterRequestStop && operateHelper.getSendPrintNum() < operateHelper.getPrintListCount() * operateHelper.getPrintCounts()) {

                            System.out.println("打印机请求取消打印操作！");
                            // operateCancelCommand sends only when the helper reports a stop in
                            // progress. Otherwise this path goes straight to the -1 callback.
                            operateCancelCommand();

                            // 回调通知异常。
                            operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        }
                    }
                }
                // Once every copy of a label is done, the head entries of all four queue lists are
                // removed so the next label moves to the front.
                if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() > 0)
                    operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().remove(0);// 删除第一个
                if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0)
                    operateHelper.getDotArrayThreadClass().getRfidStringList().remove(0);// 删除第一个
                if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0)
                    operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().remove(0);// 删除第一个
                if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0)
                    operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().remove(0);// 删除第一个
                // 点阵队列内容个数减1。
                operateHelper.getDotArrayThreadClass().setPrintWaitCount(operateHelper.getDotArrayThreadClass().getPrintWaitCount() - 1);

                // The label index moves on only here, after its queue entries and the wait count
                // have been updated.
                xx += 1;
            }

            // 回调通知打印操作全部完成。
            operateHelper.callbackPrinterOperateInterface(0);
            // Reached only when every label and copy has been sent, right after the completion
            // callback with code 0.
            System.out.println("打印操作完成！");
        } catch (Exception ex) {
            // The exception message is printed before OperateError is reported, and the method
            // then returns with no cancel handshake.
            System.out.println("发送打印操作指令异常，原因：" + ex.getMessage());
            // 回调通知异常。
            operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.OperateError);
        }
    }
}
