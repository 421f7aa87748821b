/*
 * Drives one print job to a label printer over a request/response byte protocol, on its own thread
 * through run(). run first waits for the connection, for any connection check and for the
 * dot-array producer to report at least one ready item, then sends a restore handshake and walks
 * every list item and every copy. For each copy it polls printer status with the 0x10 handshake,
 * optionally writes RFID data with a 0x1A frame, and streams the item's bitmap blocks with 0x1B
 * frames. Every reply goes through the inherited parsingResponseByteArray, and the shared
 * responseType field carries the last parsed state between the helper methods and the loops in
 * run. Progress, pauses, errors and completion are reported through the helper's callback and the
 * static fields of ixvodorPrinterAsyncProgress, and each finished item's data is removed from the
 * dot-array thread's shared lists.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;

import java.util.ArrayList;

/**
 * Each send below is followed at once by the inherited parsingResponseByteArray, and the loops
 * branch only on the ResponseType it yields, sending the same frame again while it is resend.
 */
class OperatePTPrinterRunnable extends ixvodorPrinterParsingProtocol implements Runnable {
    /**
     * Selects the parameter byte of the 0x10 handshake frame: search sends 0x00 through the
     * default branch, pause 0x01, restore 0x02 and cancel 0x03.
     */
    private enum PrintTaskState {
        search, pause, restore, cancel
    }

    //打印机操作接口
    private ixvodorPrinterOperateHelper operateHelper;

    /**
     * Last parsed reply state, shared by run and operateShakeHandCommand. It starts as resend so
     * the first restore loop in run sends at least once, and the loops set it back to resend
     * before each new frame so that their retry-while-resend conditions start again.
     */
    private ixvodorPrinterParsingProtocol.ResponseType responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;

    /**
     * The same helper is given to the parent parser and kept here for building frames, sending
     * them and reading the job state.
     */
    public OperatePTPrinterRunnable(ixvodorPrinterOperateHelper _operateHelper) {
        super(_operateHelper);
        operateHelper = _operateHelper;
    }
    /**
     * Builds and sends the fixed 6-byte status and control frame: header 0x66, two-byte frame
     * length 6, command 0x10, one parameter byte chosen by printTaskState, and a trailing
     * checksum. The raw reply from sendMessage is returned, and every caller passes it straight to
     * parsingResponseByteArray.
     */
    private byte[] operateShakeHand(PrintTaskState printTaskState)//操作时握手包
    {
        byte[] send10Byte = new byte[6];//操作打印长度
        //包头
        send10Byte[0] = (byte) 0x66;

        //打印业务数据
        int tempByteIndex = 1;
        //帧长度
        send10Byte[tempByteIndex++] = 0x06;
        // High byte of the frame length; the variable-length frames below use the same
        // low-byte-first layout, so a length of 6 goes out as 0x06, 0x00.
        send10Byte[tempByteIndex++] = 0x00;
        //命令
        send10Byte[tempByteIndex++] = 0x10;
        //参数
        switch (printTaskState) {
            case pause:
                send10Byte[tempByteIndex++] = 0x01;
                break;
            case restore:
                send10Byte[tempByteIndex++] = 0x02;
                break;
            case cancel:
                send10Byte[tempByteIndex++] = 0x03;
                break;
            // search has no case of its own and lands here, giving parameter 0x00.
            default:
                send10Byte[tempByteIndex++] = 0x00;
        }
        //校验和
        send10Byte[tempByteIndex] = operateHelper.getCheckNum(send10Byte);
        // By now the last byte holds the checksum that getCheckNum computed from the array while
        // that byte was still 0; the frame is then sent and its raw reply returned.
        return operateHelper.sendMessage(send10Byte, 0, true, 10000);
    }
    /**
     * Polls the printer with search handshakes until it reports a state other than resend, pause,
     * error or wait, or the job is stopped, and handles the app's pause and resume requests on the
     * way. The final state is left in the responseType field for run to inspect: success falls out
     * of the loop, while a printer in pause or error keeps it polling.
     */
    private void operateShakeHandCommand() {
        // Once the printer has asked to exit, no more handshakes are sent and run sees exit
        // unchanged.
        if (responseType == ixvodorPrinterParsingProtocol.ResponseType.exit) {
            return;
        }
        // A previous no-reply result is turned back into resend so that the polling loop below
        // runs again instead of being skipped.
        if (responseType == ixvodorPrinterParsingProtocol.ResponseType.resnull) {
            responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;
        }
        byte[] rebyte = null;
        ixvodorPrinterParsingProtocol.ResponseResult responseResult;
        //查询打印机缺陷码
        int reError = 0;
        //发送正常握手包，判断打印机是否可用
        while ((responseType == ixvodorPrinterParsingProtocol.ResponseType.resend || responseType == ixvodorPrinterParsingProtocol.ResponseType.pause || responseType == ixvodorPrinterParsingProtocol.ResponseType.error || responseType == ixvodorPrinterParsingProtocol.ResponseType.wait) && !operateHelper.isStopPrintThread()) {
            //检测打印暂停与恢复操作
            if (operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()) {
                // App-side pause: the auto-pause flag is set first so this branch runs once per
                // request, then the pause frame is resent until the reply is anything but resend.
                System.out.println("程序请求暂停打印操作！");
                operateHelper.setPrinterAutoPause(true);
                responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;
                while (responseType == ixvodorPrinterParsingProtocol.ResponseType.resend) {
                    rebyte = operateShakeHand(PrintTaskState.pause);
                    responseResult = parsingResponseByteArray(rebyte);
                    responseType = responseResult.responseType;
                }
            }
            if (!operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) {
                // App-side resume, the mirror of the pause branch: it fires only while the flag
                // from a pause is still set, clears the flag and resends the restore frame until
                // answered.
                System.out.println("程序请求恢复打印操作！");
                operateHelper.setPrinterAutoPause(false);
                responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;
                while (responseType == ixvodorPrinterParsingProtocol.ResponseType.resend) {
                    rebyte = operateShakeHand(PrintTaskState.restore);
                    responseResult = parsingResponseByteArray(rebyte);
                    responseType = responseResult.responseType;
                }
                // After a resume the local error code is reset, so a defect that is still present
                // is reported again by the comparison further down.
                reError = 0;
            }
            // Status query for this pass; its parsed state decides whether the loop goes round
            // again.
            rebyte = operateShakeHand(PrintTaskState.search);
            //解析返回信息
            responseResult = parsingResponseByteArray(rebyte);
            responseType = responseResult.responseType;
            // An error reply also sets the pause flag, which keeps the printer-pause callback in
            // the next branch silent while the flag stays set.
            if (responseType == ixvodorPrinterParsingProtocol.ResponseType.error) {
                //打印机异常状态
                operateHelper.setPrinterAutoPause(true);
            }
            // When the printer paused by itself (the app did not ask and the flag was not already
            // set), Printer_Pause is reported once; the flag is then set either way, so later
            // pause replies stay silent.
            if (responseType == ixvodorPrinterParsingProtocol.ResponseType.pause) {
                //打印机暂停状态
                if (!operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()) {
                    System.out.println("打印机请求暂停打印操作！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Pause);
                }
                operateHelper.setPrinterAutoPause(true);
            }
            // A printing reply ends the loop. If the app had paused and the flag is set, the
            // printer resumed on its own, so Printer_Restore is reported before the flag is
            // cleared.
            if (responseType == ixvodorPrinterParsingProtocol.ResponseType.success) {
                //打印机打印状态
                if (operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) {
                    System.out.println("打印机请求恢复打印操作！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Restore);
                }
                operateHelper.setPrinterAutoPause(false);
                reError = 0;
            }
            // Defect codes are reported only when they change: replies carrying 5, 5, 0 raise one
            // callback with 5, and on the 0 the progress texts are reset to the pausing or
            // printing wording instead. The local copy starts at 0 on every call, so a defect
            // lasting across calls is reported again.
            if (reError != responseResult.reError) {
                reError = responseResult.reError;
                if (reError != 0) {
                    operateHelper.callbackPrinterOperateInterface(reError);
                } else {
                    //显示进度条
                    if (operateHelper.isPausePrintThread()) {
                        // The title and message follow the app's pause request, while the remark
                        // always shows the total-count text.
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
     * Sends the cancel handshake only while the helper reports that stopping is under way, and
     * repeats it until the reply is no longer resend; the final reply state is not returned.
     */
    private void operateCancelCommand()//操作時重置包
    {
        if (!operateHelper.isStoppingPrintThread()) {
            return;
        }
        byte[] rebyte = null;
        ixvodorPrinterParsingProtocol.ResponseResult responseResult;
        // This local variable shadows the shared field, so cancelling leaves the state that run
        // checks untouched.
        ixvodorPrinterParsingProtocol.ResponseType responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;
        while (responseType == ixvodorPrinterParsingProtocol.ResponseType.resend) {
            rebyte = operateShakeHand(PrintTaskState.cancel);
            responseResult = parsingResponseByteArray(rebyte);
            responseType = responseResult.responseType;
        }
    }
    //设置RFID
    private byte[] operate1ACommand(ArrayList<byte[]> rfidByteList, ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation)
    {
        //数据长度
        int sendByteTotalLength = 5;
        byte[] tempByteLengthArray = null;
        //RFID长度
        ArrayList<byte[]> rfidSendByteList = new ArrayList<>();
        byte[] tempByteArray = null;
        // Each payload becomes one entry made of a storage-location byte, a length byte and the
        // data; every entry uses the same rfidStorageLocation.
        for (byte[] rfidByte : rfidByteList) {
            // Frame size is 5 fixed bytes (header, two length bytes, command, checksum) plus 2 +
            // payload length per entry; one 4-byte payload gives 5 + 6 = 11 bytes.
            sendByteTotalLength += (2 + rfidByte.length);
            tempByteArray = new byte[2 + rfidByte.length];
            int tempByteIndex = 0;
            //设置存储区域
            byte storageLocation = 0x01;
            //设置存储区域
            switch (rfidStorageLocation) {
                // Maps the location to wire code 0 to 3; a value that matches none of these cases
                // keeps the initial 1.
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
            }
            tempByteArray[tempByteIndex++] = storageLocation;
            // Only the low 8 bits of the payload length are stored in this byte; run pads payloads
            // to an even byte count before they reach here.
            tempByteArray[tempByteIndex++] = (byte) (rfidByte.length & 0xFF);
            for (byte tempByte : rfidByte) {
                tempByteArray[tempByteIndex++] = tempByte;
            }
            rfidSendByteList.add(tempByteArray);
        }
        //操作打印长度
        byte[] send1AByte = new byte[sendByteTotalLength];
        //打印业务数据
        int tempByteIndex = 0;
        //包头
        send1AByte[tempByteIndex++] = (byte) 0x66;
        //帧长度
        tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        // Frame length goes out as two bytes: above 255 the two helper bytes are written in
        // reverse of the order HexString2Bytes returns them, otherwise the single byte is followed
        // by 0x00, matching the fixed handshake layout.
        if (sendByteTotalLength > 255) {
            send1AByte[tempByteIndex++] = tempByteLengthArray[1];
            send1AByte[tempByteIndex++] = tempByteLengthArray[0];
        } else {
            send1AByte[tempByteIndex++] = tempByteLengthArray[0];
            send1AByte[tempByteIndex++] = 0x00;
        }
        //命令
        send1AByte[tempByteIndex++] = (byte) 0x1A;
        //写入RFID
        for (byte[] tempByteArray2 : rfidSendByteList) {
            for (byte tempByte : tempByteArray2) {
                send1AByte[tempByteIndex++] = tempByte;
            }
        }
        //校验和
        send1AByte[sendByteTotalLength - 1] = operateHelper.getCheckNum(send1AByte);
        // Unlike the other frames, this one is sent with the two-argument sendMessage; the raw
        // reply is returned for parsing in run.
        return operateHelper.sendMessage(send1AByte, 0);
    }
    //发送点阵数据
    private byte[] operate1BCommand(byte[] blockBytes, int blockIndex, int blockLines, int labelHeight)
    {
        //数据长度
        int sendByteTotalLength = 17 + blockBytes.length + 1;
        byte[] send1BByte = new byte[sendByteTotalLength];
        //打印业务数据
        int tempByteIndex = 0;
        byte[] tempByteLengthArray = null;
        //包头
        send1BByte[tempByteIndex++] = (byte) 0x66;
        //帧长度
        tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        // Same two-byte, low-first length encoding as the RFID frame.
        if (sendByteTotalLength > 255) {
            send1BByte[tempByteIndex++] = tempByteLengthArray[1];
            send1BByte[tempByteIndex++] = tempByteLengthArray[0];
        } else {
            send1BByte[tempByteIndex++] = tempByteLengthArray[0];
            send1BByte[tempByteIndex++] = 0x00;
        }
        //命令
        send1BByte[tempByteIndex++] = (byte) 0x1B;
        //设置打印浓度和走纸类型
        int tempDarkness = operateHelper.getDarkness();
        // Darkness is kept in the low five bits: a positive value is masked, so 40 & 0x1F = 8,
        // while 0 or a negative value becomes the maximum 0x1F.
        if (tempDarkness > 0) {
            tempDarkness = tempDarkness & 0x1F;
        } else {
            tempDarkness = 0x1F;
        }
        byte tempDarknessByte = 0x00;
        // The top three bits carry the paper type; a non-negative DDF gap forces the DDF bit 0x20
        // whatever the clearance type.
        if (operateHelper.getDdfGap() >= 0) {
            tempDarknessByte = (byte) (tempDarkness | 0x20);//DDF
        } else {
            ixvodorPrinterOperateAPI.LableClearanceType clearanceMode = operateHelper.getLabelClearanceType();
            switch (clearanceMode) {
                case translucent: {
                    tempDarknessByte = (byte) tempDarkness;//透传
                    break;
                }
                case blackmark: {
                    tempDarknessByte = (byte) (tempDarkness | 0x40);//定位孔
                    break;
                }
                case ddf: {
                    tempDarknessByte = (byte) (tempDarkness | 0x20);//DDF
                    break;
                }
                default: {
                    // Any other clearance type, the gap case, sets all three top bits 0xE0, so
                    // darkness 8 gives 0xE8.
                    tempDarknessByte = (byte) (tempDarkness | 0xE0);//间隙
                }
            }
        }
        send1BByte[tempByteIndex++] = tempDarknessByte;
        // Cut mode sits in the low three bits: non-negative values are masked to 0 to 7, and a
        // negative value becomes 7.
        int labelCutTupe = operateHelper.getLabelCutType();
        if (labelCutTupe >= 0) {
            labelCutTupe = labelCutTupe & 0x07;
        } else {
            labelCutTupe = 0x07;
        }
        // The label save type value is shifted into bits 3 and 4, so value 1 with cut mode 2 gives
        // 0x08 | 0x02 = 0x0A.
        byte labelSpaceTupe = (byte) (operateHelper.getLabelSaveType().getValue() << 3);
        labelSpaceTupe = (byte) (labelSpaceTupe & 0x18);
        send1BByte[tempByteIndex++] = (byte) (labelSpaceTupe | labelCutTupe);//设置标签分隔和切刀模式
        //总标签张数
        int tempBpNum = 0;//总份数
        // Total labels for the job is list count times copies per item, so 3 items with 2 copies
        // give 6, written in the same two-byte low-first form as the frame length.
        tempBpNum = operateHelper.getPrintListCount()
                * operateHelper.getPrintCounts();
        byte[] seqNumTemp = ixvodorPrinterByteHelper
                .HexString2Bytes(ixvodorPrinterByteHelper
                        .Integer2HexString(tempBpNum));
        if (tempBpNum > 255) {
            send1BByte[tempByteIndex++] = seqNumTemp[1];
            send1BByte[tempByteIndex++] = seqNumTemp[0];
        } else {
            send1BByte[tempByteIndex++] = seqNumTemp[0];
            send1BByte[tempByteIndex++] = 0x00;
        }
        //当前标签张数
        byte[] CurNumTemp = ixvodorPrinterByteHelper
                .HexString2Bytes(ixvodorPrinterByteHelper
                        .Integer2HexString(operateHelper.getCurrPrintNum()));
        // Current label number, set by run just before the send, also written as two bytes.
        if (operateHelper.getCurrPrintNum() > 255) {
            send1BByte[tempByteIndex++] = CurNumTemp[1];
            send1BByte[tempByteIndex++] = CurNumTemp[0];
        } else {
            send1BByte[tempByteIndex++] = CurNumTemp[0];
            send1BByte[tempByteIndex++] = 0x00;
        }
        //当前标签中BITMAP总数
        send1BByte[tempByteIndex++] = 0x01;
        //标签高度
        byte[] tempModelHeightByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(labelHeight));
        // Label height in dots after run applies the vertical scale, written as two bytes.
        if (labelHeight > 255) {
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[1];
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[0];
        } else {
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[0];
            send1BByte[tempByteIndex++] = 0x00;
        }
        //区域的高度
        byte[] tempBlockLinesArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(blockLines));
        // Height of this block in lines, as two bytes; the block index after it keeps only its low
        // 8 bits, and the last-block flag is always sent as 0x00.
        if (blockLines > 255) {
            send1BByte[tempByteIndex++] = tempBlockLinesArray[1];
            send1BByte[tempByteIndex++] = tempBlockLinesArray[0];
        } else {
            send1BByte[tempByteIndex++] = tempBlockLinesArray[0];
            send1BByte[tempByteIndex++] = 0x00;
        }
        //当前区域号
        send1BByte[tempByteIndex++] = (byte) (blockIndex & 0xFF);
        //是否最后一个区域
        send1BByte[tempByteIndex++] = 0x00;
		//打印数据
        for (byte tempByte : blockBytes) {
            // Bitmap bytes fill every slot between the 17 header bytes and the checksum.
            send1BByte[tempByteIndex++] = tempByte;
        }
        //校验和
        send1BByte[sendByteTotalLength - 1] = operateHelper.getCheckNum(send1BByte);
        // The reply is returned raw; run resends while it parses as resend and then polls with
        // search while it parses as wait.
        return operateHelper.sendMessage(send1BByte, 0, true, 10000);
    }

    /**
     * Runs the whole job. Every early return is preceded by a callback, normal completion reports
     * 0, and any exception is caught and reported as OperateError.
     */
    @Override
    public void run() {
        try {
            int checkNums = 0;
            // Waits for the link: the counter is checked before each 100 ms sleep, so the job
            // gives up with Check_Connect_Error after ten sleeps, about one second, unless it is
            // stopped first.
            while (!operateHelper.isConnected()) {
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    // A stop request at any of the waiting points below ends the job with this
                    // same callback code 777.
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                // With ten checks already done, the job stops here instead of sleeping again.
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
            // A connection check that is still running is waited out in 10 ms steps.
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
            // If the serial port is already in use, the job fails at once with
            // Printer_SerialPort_Busy_Error, before any frame is sent.
            if (operateHelper.isSerialWorking()) {
                System.out.println("打印机串口被占用！");
                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_SerialPort_Busy_Error);
                return;
            }
            int xx = 0;
            int zz = 1;
            // Blocks until the dot-array thread reports at least one ready item, rewriting the
            // waiting texts on each 5 ms pass.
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
                try {
                    Thread.sleep(5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            byte[] rebyte = null;
            ixvodorPrinterParsingProtocol.ResponseResult responseResult;
            //发送恢复打印指令
            while (responseType == ixvodorPrinterParsingProtocol.ResponseType.resend) {
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                // A restore handshake goes first so that a printer left paused resumes; it repeats
                // while the reply parses as resend, checking the stop flag each time, and its
                // final state carries into the first copy's status poll.
                rebyte = operateShakeHand(PrintTaskState.restore);
                responseResult = parsingResponseByteArray(rebyte);
                responseType = responseResult.responseType;
            }
            // Refreshes the progress button to match the current pause request unless the caller
            // hid it.
            if (!operateHelper.isHiddenPrintButton()) {
                ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());
            }
            //发送打印内容
            for (xx = 0; xx < operateHelper.getPrintListCount(); xx++) {
                // zz counts copies from 1, so the label number is xx times copies plus zz; a
                // failed send decrements zz so that the loop's increment retries the same copy.
                for (zz = 1; zz <= operateHelper.getPrintCounts(); zz++) {
                    // Status poll before each copy. It returns on success, exit, no reply or a
                    // stop request, and exit or no reply abandon this item's remaining copies.
                    operateShakeHandCommand();
                    if (responseType == ixvodorPrinterParsingProtocol.ResponseType.exit || responseType == ixvodorPrinterParsingProtocol.ResponseType.resnull) {
                        break;
                    }
                    if (operateHelper.isStopPrintThread()) {
                        System.out.println("程序请求取消打印操作！");
                        // The cancel frame goes out only once at least one label has been sent,
                        // and operateCancelCommand itself also requires the helper's stopping
                        // flag.
                        if (operateHelper.getSendPrintNum() > 0) {
                            operateCancelCommand();
                        }
                        operateHelper.callbackPrinterOperateInterface(777);
                        return;
                    }
                    // Reset so that the RFID and block send loops below make at least one send.
                    responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;
                    // Item xx = 1 with 3 copies and zz = 2 gives label number 5.
                    operateHelper.setCurrPrintNum(xx * operateHelper.getPrintCounts() + zz);
                    //发送最后一张标签
                    if ((operateHelper.getPrintListCount() * operateHelper.getPrintCounts() - operateHelper.getCurrPrintNum()) <= 0) {
                        //打印完成，隐藏进度条的取消全部按钮
                        if (!(operateHelper.isPrinterAutoPause() || operateHelper.isPausePrintThread())) {
                            // On the last label the cancel-all button is hidden, unless the
                            // printer or the app is paused.
                            ixvodorPrinterAsyncProgress.hiddenProgressButton();
                        }
                    }
                    //等待图片生成
                    while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() == 0
                            || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                        if (operateHelper.isStopPrintThread()) {
                            System.out.println("程序请求取消打印操作！");
                            if (operateHelper.getSendPrintNum() > 0) {
                                operateCancelCommand();
                            }
                            operateHelper.callbackPrinterOperateInterface(777);
                            return;
                        }
                        // If the producer thread has ended while nothing is queued, the job cannot
                        // go on: a started printer job is cancelled and -1 is reported.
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
                    boolean isPrinterRequestStop = false;//打印机要求停止打印
                    boolean hasPrintContent = true;
                    // For an RFID printer the item counts as empty only when both the RFID list
                    // and the bitmap list are empty; for other printers only the bitmap list
                    // decides.
                    if (operateHelper.isRFIDPrinter()) {
                        if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() == 0 && operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                            hasPrintContent = false;
                        }
                    } else {
                        if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                            hasPrintContent = false;
                        }
                    }
                    // An empty item ends the job with No_Printing_Content after any needed cancel.
                    if (!hasPrintContent) {
                        System.out.println("无打印内容！");
                        if (operateHelper.getSendPrintNum() > 0) {
                            operateCancelCommand();
                        }
                        operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.No_Printing_Content);
                        return;
                    }
                    System.out.println("======打印第" + operateHelper.getCurrPrintNum() + "张，开始======");
                    //显示进度条
                    if (operateHelper.isPausePrintThread()) {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                    } else {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                    }
                    ixvodorPrinterAsyncProgress.showRemark = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.totalCount);
                    ixvodorPrinterAsyncProgress.showIntro = "";
                    //重新设置RFID
                    String rfidString = "";
                    if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0) {
                        // Only the head entry of each RFID list is used, and the lists move on
                        // once per item after all its copies, so every copy of an item writes the
                        // same RFID data.
                        rfidString = operateHelper.getDotArrayThreadClass().getRfidStringList().get(0);
                    }
                    if (!rfidString.isEmpty()) {
                        // A missing location or byte-type entry falls back to epc and single_byte.
                        ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation = ixvodorPrinterOperateAPI.RFIDStorageLocation.epc;
                        if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0) {
                            rfidStorageLocation = operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().get(0);
                        }
                        ixvodorPrinterOperateAPI.RFIDStorageByteType rfidStorageByteType = ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte;
                        if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0) {
                            rfidStorageByteType = operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().get(0);
                        }
                        //检查符合规则
                        if (rfidStorageByteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte) {
                            // Double-byte mode takes the text as hex digits; anything else fails
                            // the job with Print_Rfid_Error.
                            String rfidRegex = "^[A-Fa-f0-9]+$";
                            if (!rfidString.matches(rfidRegex)) {
                                System.out.println("RFID内容（" + rfidString + "），不符合双字节类型存储规则！");
                                if (operateHelper.getSendPrintNum() > 0) {
                                    operateCancelCommand();
                                }
                                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Print_Rfid_Error);
                                return;
                            }
                            // An odd digit count is padded with a trailing 0, so ABC becomes ABC0
                            // and every pair of digits forms one byte.
                            if (rfidString.length() % 2 != 0) {
                                rfidString += "0";
                            }
                        }
                        byte[] tempRfidString2Byte = null;
                        switch (rfidStorageByteType) {
                            case double_byte: {
                                // Each pair of hex characters becomes one byte, so the array is
                                // half the now-even text length.
                                tempRfidString2Byte = new byte[rfidString.length() / 2];
                                for (int i = 0; i < rfidString.length(); i += 2) {
                                    char tempChar1 = rfidString.charAt(i);
                                    char tempChar2 = rfidString.charAt(i + 1);
                                    tempRfidString2Byte[i / 2] = ixvodorPrinterByteHelper.HexStringUnite2Bytes(tempChar1, tempChar2);
                                }
                                break;
                            }
                            case single_byte:
                            default:
                                String tempRfidString = ixvodorPrinterByteHelper.toHexString(rfidString);
                                if (!tempRfidString.isEmpty()) {
                                    // Single-byte mode converts the text with toHexString and
                                    // keeps at most 256 hex characters, which is 128 bytes at two
                                    // characters per byte.
                                    if (tempRfidString.length() > 256) {
                                        tempRfidString = tempRfidString.substring(0, 256);
                                    }
                                    tempRfidString2Byte = ixvodorPrinterByteHelper.HexString2Bytes(tempRfidString);
                                }
                        }
                        if (tempRfidString2Byte != null) {
                            // The payload is padded to an even byte count with a trailing 0, so 5
                            // bytes become 6.
                            if (tempRfidString2Byte.length % 2 != 0) {
                                byte[] tempRfidStringByte = new byte[tempRfidString2Byte.length + 1];
                                System.arraycopy(tempRfidString2Byte, 0, tempRfidStringByte, 0, tempRfidString2Byte.length);
                                tempRfidStringByte[tempRfidStringByte.length - 1] = 0;
                                tempRfidString2Byte = tempRfidStringByte;
                            }
                            ArrayList<byte[]> rfidByteList = new ArrayList<>();
                            rfidByteList.add(tempRfidString2Byte);
							//发送RFID设置命令
                            while (responseType == ixvodorPrinterParsingProtocol.ResponseType.resend) {
                                // The 0x1A frame is resent while its reply parses as resend.
                                rebyte = operate1ACommand(rfidByteList, rfidStorageLocation);
                                responseResult = parsingResponseByteArray(rebyte);
                                responseType = responseResult.responseType;
                            }
                            // No reply or an error makes this copy start over: zz is decremented
                            // before continue, so the status poll runs again for the same label
                            // number.
                            if (responseType == ixvodorPrinterParsingProtocol.ResponseType.resnull || responseType == ixvodorPrinterParsingProtocol.ResponseType.error) {
                                zz--;
                                continue;
                            } else {
                                tempRfidString2Byte = null;
                                responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;
                            }
                        }
                    }
                    //循环发送标签数据
                    ArrayList<ixvodorPrinterByteArrayHelper> blockParamList = operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);
                    // A null or empty block list sends nothing and reports nothing for this copy,
                    // and the loop moves on to the next copy.
                    if (blockParamList != null && blockParamList.size() > 0) {
                        // The label height comes from this item's rectangle: index 1 for print
                        // directions 0 and 2, index 0 otherwise, times the vertical scale and
                        // passed through MathFloat.
                        float verticalScale = CreateTP60DotArray.verticalScale;//垂直缩放倍数
                        int labelHeight;
                        if (operateHelper.getPrintDirect() == 0 || operateHelper.getPrintDirect() == 2) {
                            labelHeight = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(xx)[1] * verticalScale);
                        } else {
                            labelHeight = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(xx)[0] * verticalScale);
                        }
                        for (int i = 0; i < blockParamList.size(); i++) {
                            ixvodorPrinterByteArrayHelper blockParam = blockParamList.get(i);
                            // Blocks are sent in list order with falling indices, so three blocks
                            // go out as 2, 1 and 0.
                            int blockIndex = blockParamList.size() - i - 1;
                            //发送点阵数据
                            while (responseType == ixvodorPrinterParsingProtocol.ResponseType.resend) {
                                // Each block frame carries the same label height and its own line
                                // count.
                                rebyte = operate1BCommand(blockParam.getByteArray(), blockIndex, blockParam.getHeight(), labelHeight);
                                responseResult = parsingResponseByteArray(rebyte);
                                responseType = responseResult.responseType;
                            }
                            //发送判断是否打印
                            while (responseType == ixvodorPrinterParsingProtocol.ResponseType.wait) {
                                rebyte = operateShakeHand(PrintTaskState.search);
                                //解析返回信息
                                responseResult = parsingResponseByteArray(rebyte);
                                responseType = responseResult.responseType;
                                // While the printer reports wait, status keeps being polled, and a
                                // resend reply is turned back into wait so that polling continues
                                // instead of leaving the loop.
                                if (responseType == ixvodorPrinterParsingProtocol.ResponseType.resend) {
                                    responseType = ixvodorPrinterParsingProtocol.ResponseType.wait;
                                }
                            }
                            // An exit reply is only noted here; the job is stopped after this copy
                            // has been counted.
                            if (responseType == ixvodorPrinterParsingProtocol.ResponseType.exit) {
                                isPrinterRequestStop = true;
                            }
                            // No reply or an error drops the remaining blocks and, through zz--,
                            // retries the whole copy from its first block.
                            if (responseType == ixvodorPrinterParsingProtocol.ResponseType.resnull || responseType == ixvodorPrinterParsingProtocol.ResponseType.error) {
                                zz--;
                                break;
                            } else {
                                responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;
                            }
                        }
                        //反馈打印结果
                        if (responseType != ixvodorPrinterParsingProtocol.ResponseType.resnull && responseType != ixvodorPrinterParsingProtocol.ResponseType.error) {
                            // Counts the copy as sent and raises the progress callback with 999.
                            operateHelper.setSendPrintNum(xx * operateHelper.getPrintCounts() + zz);
                            System.out.println("======打印第" + operateHelper.getSendPrintNum() + "张，结束======");
                            //回调发送打印进度
                            operateHelper.callbackPrinterOperateInterface(999);
                            //打印机请求停止时取消剩余打印
                            if (isPrinterRequestStop && operateHelper.getSendPrintNum() < operateHelper.getPrintListCount() * operateHelper.getPrintCounts()) {
                                // If the printer asked to stop before the last label, the rest of
                                // the job is cancelled and -1 is reported; a stop on the last
                                // label lets the loops finish normally.
                                System.out.println("打印机请求取消打印操作！");
                                operateCancelCommand();
                                operateHelper.callbackPrinterOperateInterface(-1);
                                return;
                            }
                        }
                    }
                }
                // After the copies loop, a break on exit or no reply ends the whole job with -1.
                if (responseType == ixvodorPrinterParsingProtocol.ResponseType.exit || responseType == ixvodorPrinterParsingProtocol.ResponseType.resnull) {
                    if (responseType == ixvodorPrinterParsingProtocol.ResponseType.resnull) {
                        System.out.println("打印机无应答！");
                    } else {
                        System.out.println("打印机请求取消打印操作！");
                    }
                    operateHelper.callbackPrinterOperateInterface(-1);
                    return;
                }
                // The finished item's data is taken off the head of each shared list and the ready
                // count is lowered, so the next item's data sits at index 0 for the following
                // pass.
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
            // All items and copies have been sent, so success is reported with 0.
            operateHelper.callbackPrinterOperateInterface(0);
            System.out.println("打印操作完成！");

        } catch (Exception ex) {
            // Any exception thrown during the job ends up here; only its message is logged, and
            // the caller receives OperateError.
            System.out.println("发送打印操作指令异常，原因：" + ex.getMessage());
            operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.OperateError);
        }
    }
}
