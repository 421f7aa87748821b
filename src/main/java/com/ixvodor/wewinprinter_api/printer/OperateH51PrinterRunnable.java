/*
 * Runs one print job against the printer, building command frames here and sending them through
 * the shared helper, then acting on each reply as parsed by the inherited
 * parsingResponseByteArray. run waits for a connection and for the dot-array producer to have a
 * label ready, sends a restore handshake, and then walks every label and every copy. For each copy
 * it polls status and applies pause or restore, sends an optional RFID frame (0x1A), and then
 * sends the dot blocks (0x1B), repeating a copy when a reply is missing or an error. The
 * responseType field carries the last reply between run and operateShakeHandCommand, while pause,
 * stop and counter state lives in the helper. The producer's lists are consumed from index 0, one
 * label at a time, and outcomes are reported as integer codes through
 * callbackPrinterOperateInterface.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;

import java.util.ArrayList;

/**
 * Each reply's responseType decides whether a step is sent again (resend), polled (wait), retried
 * as a whole copy (resnull, error) or ended (exit).
 */
class OperateH51PrinterRunnable extends ixvodorPrinterParsingProtocol implements Runnable {

    /**
     * The same helper is handed to the superclass. It supplies the print settings, the pause and
     * stop flags read on every loop pass, the checksum, the transport, the callbacks and the
     * dot-array producer whose lists run consumes.
     */
    private ixvodorPrinterOperateHelper operateHelper;

    /**
     * Picks byte 4 of the 0x10 handshake frame: search 0, pause 1, restore 2, cancel 3. Search is
     * reached through the default branch.
     */
    private enum PrintTaskState
    {
        search, pause, restore, cancel
    }

    /**
     * Holds the last parsed reply across methods. Starting at resend makes the restore loop in run
     * send at least one frame, and each step that sends a new command resets it to resend before
     * looping.
     */
    private ResponseType responseType = ResponseType.resend;

    public OperateH51PrinterRunnable(ixvodorPrinterOperateHelper _operateHelper){
        super(_operateHelper);
        operateHelper = _operateHelper;
    }

    // 发送握手指令，0x10
    private byte[] operateShakeHand(PrintTaskState printTaskState){
        // Six-byte frame: lead 0x66, length 6 written low byte first as 0x06 0x00, command 0x10,
        // state byte, checksum. getCheckNum reads the array while the last byte is still zero, and
        // its result then fills that byte.
        byte[] send10Byte = new byte[6];
        send10Byte[0] = (byte) 0x66;
        send10Byte[1] = (byte) 0x06;
        send10Byte[2] = (byte) 0x00;
        send10Byte[3] = (byte) 0x10;
        switch (printTaskState){
            case pause: send10Byte[4] = (byte) 0x01; break;
            case restore: send10Byte[4] = (byte) 0x02; break;
            case cancel: send10Byte[4] = (byte) 0x03; break;
            default: send10Byte[4] = (byte) 0x00; break;
        }
        send10Byte[5] = operateHelper.getCheckNum(send10Byte);
        // Unlike operate1ACommand, this passes true and 10*1000 = 10000 as extra arguments. The
        // raw reply is returned unparsed, so every caller runs it through parsingResponseByteArray
        // itself.
        return operateHelper.sendMessage(send10Byte, 0, true, (10*1000));
    }
    // 循环发送握手指令，直到打印机可以接收打印内容或程序请求停止
    private void operateShakeHandCommand(){
        // An exit left by an earlier step makes this a no-op, so run's check right after the call
        // sees exit and ends the job with -1.
        if(responseType == ResponseType.exit) return;
        //设置为重发模式
        if(responseType == ResponseType.resnull) responseType = ResponseType.resend;
        //发送交互握手指令
        byte[] rebyte = null;
        // Last status code already reported, so the callback fires only when the code changes. It
        // starts at 0, so a printer code of 0 on the first pass triggers nothing.
        int reError = 0;
        // Keeps polling while the reply is resend, pause, error or wait. It leaves on success,
        // exit, resnull or any other type, or as soon as the helper reports a stop request, and
        // the leaving reply stays in the field for run to inspect.
        while ((responseType == ResponseType.resend || responseType == ResponseType.pause || responseType == ResponseType.error || responseType == ResponseType.wait) && !operateHelper.isStopPrintThread())
        {
           //如果程序接口控制暂停模式
            if(operateHelper.isPausePrintThread())
            {
                //如果打印机不是暂停模式
                if(!operateHelper.isPrinterAutoPause())
                {
                    // The program asked to pause but the flag is not set yet. The flag is set
                    // first, then pause frames repeat until the reply is anything but resend, and
                    // the status query below still runs on this pass.
                    System.out.println("程序请求暂停打印操作！");
                    //设置为打印机自动暂停模式
                    operateHelper.setPrinterAutoPause(true);
                    //发送暂停指令
                    responseType = ResponseType.resend;
                    while (responseType == ResponseType.resend)
                    {
                        rebyte = operateShakeHand(PrintTaskState.pause);
                        ixvodorPrinterParsingProtocol.ResponseResult resreslut = parsingResponseByteArray(rebyte);
                        responseType = resreslut.responseType;
                    }
                }
            }
            //如果程序接口控制恢复打印模式
            if(!operateHelper.isPausePrintThread())
            {
                //如果打印机是暂停模式
                if(operateHelper.isPrinterAutoPause())
                {
                    // Mirror of the pause branch: the flag is cleared, restore frames repeat until
                    // the reply is not resend, and reError is reset so the next nonzero status is
                    // reported again.
                    System.out.println("程序请求恢复打印操作！");
                    //设置为打印机不是自动暂停模式
                    operateHelper.setPrinterAutoPause(false);
                    //发送恢复指令
                    responseType = ResponseType.resend;
                    while (responseType == ResponseType.resend)
                    {
                        rebyte = operateShakeHand(PrintTaskState.restore);
                        ixvodorPrinterParsingProtocol.ResponseResult resreslut = parsingResponseByteArray(rebyte);
                        responseType = resreslut.responseType;
                    }
                    reError = 0;
                }
            }
            //发送查询状态指令
            rebyte = operateShakeHand(PrintTaskState.search);
            ixvodorPrinterParsingProtocol.ResponseResult resreslut = parsingResponseByteArray(rebyte);
            responseType = resreslut.responseType;
            // An error reply sets the auto-pause flag. Unless the program itself is pausing, the
            // next pass therefore enters the restore branch and sends a restore frame before
            // querying again.
            if(responseType == ResponseType.error)
            {
                //设置为打印机自动暂停模式
                operateHelper.setPrinterAutoPause(true);
            }
            //如果暂停响应
            if(responseType == ResponseType.pause)
            {
                // Printer_Pause is reported only when neither the program pause nor the flag
                // explains the pause. The flag is set in either case.
                if(!operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause())
                {
                    System.out.println("打印机请求暂停打印操作！");
                    //通知接口执行
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Pause);
                }
                //设置为打印机自动暂停模式
                operateHelper.setPrinterAutoPause(true);
            }
            //等到正常才进行下步操作
            if(responseType == ResponseType.success)
            {
                // Printer_Restore is reported only while the program still asks to pause and the
                // flag is set. Success then clears the flag and reError, and since success is not
                // in the loop condition, this is the normal way out.
                if(operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause())
                {
                    System.out.println("打印机请求恢复打印操作！");
                    //通知接口执行
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Restore);
                }
                operateHelper.setPrinterAutoPause(false);
                reError = 0;
            }
            //如果有状态码变化
            if(reError != resreslut.reError)
            {
                // Example with non-success replies carrying codes 0, 5, 5, 0 on four passes:
                // nothing on the first, a callback with 5 on the second, nothing on the third, and
                // a progress refresh on the fourth.
                reError = resreslut.reError;
                //响应错误码不为空，通知接口执行
                if(reError != 0) operateHelper.callbackPrinterOperateInterface(reError);
                else {
                    //显示进度内容
                    if(operateHelper.isPausePrintThread())
                    {
                        // The title and message follow the program pause flag, not the printer's
                        // own state.
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                    }
                    else
                    {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                    }
                    // The remark shows the totalCount message and the intro is cleared, matching
                    // the progress fields run sets before each copy.
                    ixvodorPrinterAsyncProgress.showRemark = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.totalCount);
                    ixvodorPrinterAsyncProgress.showIntro = "";
                }
            }
        }
    }
    // 手动停止打印动作，仅在正在停止打印时发送
    private void operateCancelCommand(){
        //如果不是停止打印操作
        if(!operateHelper.isStoppingPrintThread()) return;
        //发送停止指令
        byte[] rebyte = null;
        // A local variable is used here, so the shared responseType field keeps whatever run last
        // stored. Cancel frames repeat only while the reply is resend, and the method sends
        // nothing unless the helper reports that a stop is in progress.
        ResponseType responseType = ResponseType.resend;
        while (responseType == ResponseType.resend)
        {
            //发送停止指令
            rebyte = operateShakeHand(PrintTaskState.cancel);
            ixvodorPrinterParsingProtocol.ResponseResult resreslut = parsingResponseByteArray(rebyte);
            responseType = resreslut.responseType;
        }
    }
    // 发送RFID信息指令，0x1A
    /*
     * 参数解释
     * rfidByteList：RFID标准字符转换成符合其双字节互转规则的字节类型处理结果列表
     * rfidStorageLocation：RFID数据存储区域
     * */
    private byte[] operate1ACommand(ArrayList<byte[]> rfidByteList, ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation){
        // Starts at 5 for the lead byte, two length bytes, command 0x1A and trailing checksum, and
        // each entry adds 2 header bytes plus its data. Example: one 12-byte entry gives 5 + 14 =
        // 19, written as 0x13 0x00.
        int sendByteTotalLength = 5;
        ArrayList<byte[]> rfidSendByteList = new ArrayList<>();
        for (byte[] rfidByte:rfidByteList) {
            sendByteTotalLength += (2 + rfidByte.length);
            byte[] tempByteArray = new byte[2 + rfidByte.length];
            int tempByteIndex = 0; byte storageLocation;
            // The location code depends only on the argument, so every entry gets the same one:
            // epc 1, reserved 0, tid 2, user 3, and any other value 1.
            switch (rfidStorageLocation){
                case epc: storageLocation = (byte) 0x01; break;
                case reserved: storageLocation = (byte) 0x00; break;
                case tid: storageLocation = (byte) 0x02; break;
                case user: storageLocation = (byte) 0x03; break;
                default: storageLocation = (byte) 0x01; break;
            }
            tempByteArray[tempByteIndex++] = storageLocation;
            // The entry length is a single byte, so only the low eight bits of the data length are
            // kept. run always passes exactly one entry.
            tempByteArray[tempByteIndex++] = (byte) (rfidByte.length & 0xFF);
            for (byte tempByte:rfidByte) {
                tempByteArray[tempByteIndex++] = tempByte;
            }
            rfidSendByteList.add(tempByteArray);
        }
        byte[] send1AByte = new byte[sendByteTotalLength];
        int tempByteIndex = 0;
        send1AByte[tempByteIndex++] = (byte) 0x66;
        // The length covers the whole frame, including lead and checksum. Above 0xFF the two
        // helper bytes are written swapped; otherwise one byte is followed by 0x00, so the field
        // reads low byte first. Every two-byte field in operate1BCommand uses the same pattern.
        byte[] tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        if(sendByteTotalLength > 0xFF)
        {
            send1AByte[tempByteIndex++] = tempByteLengthArray[1];
            send1AByte[tempByteIndex++] = tempByteLengthArray[0];
        }
        else
        {
            send1AByte[tempByteIndex++] = tempByteLengthArray[0];
            send1AByte[tempByteIndex++] = 0x00;
        }
        send1AByte[tempByteIndex++] = (byte) 0x1A;
        for (byte[] tempByteArray:rfidSendByteList) {
            for (byte tempByte:tempByteArray) {
                send1AByte[tempByteIndex++] = tempByte;
            }
        }
        // The checksum fills the last slot only after every other byte is in place, because
        // getCheckNum reads the filled array.
        send1AByte[sendByteTotalLength - 1] = operateHelper.getCheckNum(send1AByte);
        //发送指令并接收响应
        return operateHelper.sendMessage(send1AByte, 0);
    }
    // 发送打印数据指令，0x1B
    /*
     * 参数解释
     * blockBytes：点阵数组的字节类型处理结果
     * blockIndex：块号
     * blockLines：块内总行数
     * labelHeight: 标签高度
     * */
    private byte[] operate1BCommand(byte[] blockBytes, int blockIndex, int blockLines, int labelHeight){
        // Counts 17 header bytes (lead, length pair, 0x1B, darkness, cut/save, total pair, current
        // pair, constant 1, height pair, line pair, block number, 0x00), then the data, then the
        // checksum. Example: 480 data bytes give 498, which is above 0xFF and so uses the swapped
        // branch.
        int sendByteTotalLength = 17 + blockBytes.length + 1;
        byte[] send1BByte = new byte[sendByteTotalLength];
        int tempByteIndex = 0;
        send1BByte[tempByteIndex++] = (byte) 0x66;
        byte[] tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        if(sendByteTotalLength > 0xFF)
        {
            send1BByte[tempByteIndex++] = tempByteLengthArray[1];
            send1BByte[tempByteIndex++] = tempByteLengthArray[0];
        }
        else
        {
            send1BByte[tempByteIndex++] = tempByteLengthArray[0];
            send1BByte[tempByteIndex++] = 0x00;
        }
        send1BByte[tempByteIndex++] = (byte) 0x1B;
        // A darkness above 0 keeps only bits 0 to 4 (0 to 31), and 0 or a negative value becomes
        // 31. Example: 40 & 0x1F = 8.
        int tempDarkness = operateHelper.getDarkness();
        if(tempDarkness > 0) tempDarkness &= 0x1F;
        else tempDarkness = 0x1F;
        byte tempDarknessByte = 0;
        // A non-negative ddf gap forces bit 0x20 whatever the clearance type. Otherwise
        // translucent adds nothing, blackmark adds 0x40, ddf adds 0x20 and any other type adds
        // 0xE0. Example: darkness 8 with blackmark gives 0x48.
        if(operateHelper.getDdfGap() >= 0)
        {
            tempDarknessByte = (byte) (tempDarkness | 0x20);
        }
        else
        {
            switch (operateHelper.getLabelClearanceType())
            {
                case translucent: tempDarknessByte = (byte) tempDarkness; break;
                case blackmark: tempDarknessByte = (byte) (tempDarkness | 0x40); break;
                case ddf: tempDarknessByte = (byte) (tempDarkness | 0x20); break;
                default: tempDarknessByte = (byte) (tempDarkness | 0xE0); break;
            }
        }
        send1BByte[tempByteIndex++] = tempDarknessByte;
        // The cut type goes in bits 0 to 2, with a negative value becoming 7, and the save type
        // value goes in bits 3 and 4. Shift binds before &, so the expression is (value << 3) &
        // 0x18. Example: cut 2 with save value 1 gives 0x0A.
        int labelCutTupe = operateHelper.getLabelCutType();
        if(labelCutTupe >= 0) labelCutTupe &= 0x07;
        else labelCutTupe = 0x07;
        send1BByte[tempByteIndex++] = (byte) (labelCutTupe | (operateHelper.getLabelSaveType().getValue() << 3 & 0x18));
        // The total number of copies in the job is label count × copies per label, for example 3 ×
        // 2 = 6, written in the same low-byte-first layout.
        byte[] seqNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getPrintListCount() * operateHelper.getPrintCounts()));
        if((operateHelper.getPrintListCount() * operateHelper.getPrintCounts()) > 0xFF)
        {
            send1BByte[tempByteIndex++] = seqNumTemp[1];
            send1BByte[tempByteIndex++] = seqNumTemp[0];
        }
        else
        {
            send1BByte[tempByteIndex++] = seqNumTemp[0];
            send1BByte[tempByteIndex++] = 0x00;
        }
        // run sets the current copy number before building this frame, so it ranges from 1 to the
        // total written just above.
        byte[] CurNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getCurrPrintNum()));
        if(operateHelper.getCurrPrintNum() > 0xFF)
        {
            send1BByte[tempByteIndex++] = CurNumTemp[1];
            send1BByte[tempByteIndex++] = CurNumTemp[0];
        }
        else
        {
            send1BByte[tempByteIndex++] = CurNumTemp[0];
            send1BByte[tempByteIndex++] = 0x00;
        }
        // Byte 10 of the frame is always 1.
        send1BByte[tempByteIndex++] = 1;
        // labelHeight arrives already scaled by verticalScale in run, and blockLines below is the
        // row count of this one block.
        byte[] tempModelHeightByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(labelHeight));
        if (labelHeight > 0xFF)
        {
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[1];
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[0];
        }
        else
        {
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[0];
            send1BByte[tempByteIndex++] = 0x00;
        }
        byte[] tempBlockLinesArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(blockLines));
        if(blockLines > 0xFF)
        {
            send1BByte[tempByteIndex++] = tempBlockLinesArray[1];
            send1BByte[tempByteIndex++] = tempBlockLinesArray[0];
        }
        else
        {
            send1BByte[tempByteIndex++] = tempBlockLinesArray[0];
            send1BByte[tempByteIndex++] = 0x00;
        }
        // The block number keeps only its low byte and is followed by a fixed 0x00. run counts
        // block numbers down, so the last block sent carries 0.
        send1BByte[tempByteIndex++] = (byte) (blockIndex & 0xFF);
        send1BByte[tempByteIndex++] = (byte) 0x00;
        for (byte tempByte:blockBytes) {
            send1BByte[tempByteIndex++] = tempByte;
        }
        // As with the handshake, the send passes true and 10000 as extra arguments.
        send1BByte[sendByteTotalLength - 1] = operateHelper.getCheckNum(send1BByte);
        //发送指令并接收响应
        return operateHelper.sendMessage(send1BByte, 0, true, (10*1000));
    }
    /**
     * Each return path first issues a callback: 777 for a program stop, -1 for a printer exit, a
     * missing reply during the handshake, or a stopped producer, and 0 when every copy is done.
     * 999 follows each copy sent, and any exception ends with OperateError.
     */
    @Override
    public void run() {
        try
        {
            // Allows up to 10 polls 100 ms apart, about one second, before Check_Connect_Error. A
            // stop request is checked first on every poll.
            int checkNums = 0;
            //等待串口连接
            while (!operateHelper.isConnected())
            {
                if(operateHelper.isStopPrintThread())
                {
                    System.out.println("程序请求取消打印操作！");
                    //通知接口执行
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                if(checkNums >= 10)
                {
                    System.out.println("打印机连接异常！");
                    //通知接口执行
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Check_Connect_Error);
                    return;
                }
                checkNums++;
                try {
                    Thread.sleep(100);
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
            }
            // This wait has no limit: it polls every 10 ms while the helper reports a connection
            // check in progress, and only a stop request ends it early.
            while (operateHelper.isCheckingConnection())
            {
                if(operateHelper.isStopPrintThread())
                {
                    System.out.println("程序请求取消打印操作！");
                    //通知接口执行
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                try {
                    Thread.sleep(10);
                } catch (Exception e4) {
                    e4.printStackTrace();
                }
            }
            // A busy serial port ends the job before any frame is sent.
            if(operateHelper.isSerialWorking())
            {
                System.out.println("打印机串口被占用！");
                //通知接口执行
                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_SerialPort_Busy_Error);
                return;
            }
            // Nothing is sent until the producer reports at least one label waiting, and the
            // progress shows the waiting texts meanwhile.
            while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() <= 0)
            {
                if(operateHelper.isStopPrintThread())
                {
                    System.out.println("程序请求取消打印操作！");
                    //通知接口执行
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                //显示进度内容
                ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                ixvodorPrinterAsyncProgress.showRemark = "";
                ixvodorPrinterAsyncProgress.showIntro = "";
                //等待
                try {
                    Thread.sleep(5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            byte[] rebyte = null;
            // The restore frame is repeated only while the reply is resend. Any other reply, exit
            // included, is left in the field for the first per-copy handshake, which aborts on
            // exit, resets resnull to resend and keeps polling on error.
            while (responseType == ResponseType.resend)
            {
                if(operateHelper.isStopPrintThread())
                {
                    System.out.println("程序请求取消打印操作！");
                    //通知接口执行
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                //发送恢复指令
                rebyte = operateShakeHand(PrintTaskState.restore);
                ixvodorPrinterParsingProtocol.ResponseResult resreslut = parsingResponseByteArray(rebyte);
                responseType = resreslut.responseType;
            }
            // The progress button is redrawn to match the program pause flag unless the helper
            // hides it.
            if(!operateHelper.isHiddenPrintButton())
                ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());
            //逐个标签、逐份打印
            for (int xx = 0; xx < operateHelper.getPrintListCount(); xx++){
                for (int zz = 1; zz <= operateHelper.getPrintCounts(); zz++){
                    //发送握手指令
                    operateShakeHandCommand();
                    // The handshake loop left on exit or resnull, so the printer either asked to
                    // stop or stopped answering, and the job ends with -1.
                    if(responseType == ResponseType.exit || responseType == ResponseType.resnull){
                        if(responseType == ResponseType.resnull) System.out.println("打印机无应答！");
                        else System.out.println("打印机请求取消打印操作！");
                        //通知接口执行
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }
                    //任务执行中任务取消测试
                    if(operateHelper.isStopPrintThread()){
                        System.out.println("程序请求取消打印操作！");
                        // A cancel frame is sent only if at least one copy was already recorded as
                        // sent.
                        if(operateHelper.getSendPrintNum() > 0) operateCancelCommand();
                        //通知接口执行
                        operateHelper.callbackPrinterOperateInterface(777);
                        return;
                    }
                    //设置为重发模式
                    responseType = ResponseType.resend;
                    //设置当前打印到第几张
                    operateHelper.setCurrPrintNum((xx * operateHelper.getPrintCounts())+ zz);
                    //如果打印完成则屏蔽等待弹窗按钮显示
                    if(((operateHelper.getPrintListCount() * operateHelper.getPrintCounts()) - operateHelper.getCurrPrintNum() <= 0) && !operateHelper.isPrinterAutoPause() && !operateHelper.isPausePrintThread())
                        ixvodorPrinterAsyncProgress.hiddenProgressButton();
                    //等待点阵数组生成完成，如果点阵生成线程已终止则退出
                    while ((operateHelper.getDotArrayThreadClass().getPrintWaitCount() == 0) || (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0)){
                        //任务执行中任务取消测试
                        if(operateHelper.isStopPrintThread()){
                            System.out.println("程序请求取消打印操作！");
                            if(operateHelper.getSendPrintNum() > 0) operateCancelCommand();
                            //通知接口执行
                            operateHelper.callbackPrinterOperateInterface(777);
                            return;
                        }
                        if(!operateHelper.getDotArrayThreadClass().isDotArrayThreadRunning()){
                            System.out.println("点阵生成线程已终止，异常退出！");
                            if(operateHelper.getSendPrintNum() > 0) operateCancelCommand();
                            // 通知接口执行
                            operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        }
                        //显示进度内容
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                        ixvodorPrinterAsyncProgress.showRemark = "";
                        ixvodorPrinterAsyncProgress.showIntro = "";
                        //等待
                        try {
                            Thread.sleep(5);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    //中断生成点阵数数据，并且无数据可以打印，并且数组无数据，则直接退出打印
                    //针对部份标签标签只打RFID信息不打印内容，采取的判断规则
                    boolean tempPrintFlag = false;
                    // An RFID printer may go on with only an RFID string; any other printer needs
                    // dot data.
                    if(operateHelper.isRFIDPrinter()){
                        if(operateHelper.getDotArrayThreadClass().getRfidStringList().size() != 0 || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() != 0)
                            tempPrintFlag = true;
                    }
                    else
                    {
                        if(operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() != 0)
                            tempPrintFlag = true;
                    }
                    if(!tempPrintFlag){
                        System.out.println("无打印内容！");
                        //任务执行中任务取消测试
                        if(operateHelper.getSendPrintNum() > 0) operateCancelCommand();
                        //通知接口执行
                        operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.No_Printing_Content);
                        return;
                    }
                    System.out.println("======打印第" + operateHelper.getCurrPrintNum() + "张，开始======");
                    //显示进度内容
                    if(operateHelper.isPausePrintThread())
                    {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                    }
                    else
                    {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                    }
                    ixvodorPrinterAsyncProgress.showRemark = operateHelper.showAsyncProcessMessage( ixvodorPrinterOperateHelper.AsyncProcessMessage.totalCount);
                    ixvodorPrinterAsyncProgress.showIntro = "";
                    //如果存在RFID信息则优先打印RFID信息
                    String rfidString = "";
                    // Index 0 of each RFID list belongs to the current label. A missing storage
                    // location or byte type falls back to epc and single_byte.
                    if(operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0) rfidString = operateHelper.getDotArrayThreadClass().getRfidStringList().get(0);
                    if (!rfidString.isEmpty())
                    {
                        //RFID数据类型判断
                        ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation = ixvodorPrinterOperateAPI.RFIDStorageLocation.epc;
                        if(operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0) rfidStorageLocation = operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().get(0);
                        ixvodorPrinterOperateAPI.RFIDStorageByteType rfidStorageByteType = ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte;
                        if(operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0) rfidStorageByteType = operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().get(0);
                        if(rfidStorageByteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte)
                        {
                            // Double-byte content must be hex digits only, and an odd length gets
                            // a trailing '0'. Example: "ABC" becomes "ABC0", which yields two
                            // bytes from the pairs "AB" and "C0".
                            String rfidRegex = "^[A-Fa-f0-9]+$";
                            if(!rfidString.matches(rfidRegex))
                            {
                                System.out.println("RFID内容（" + rfidString + "），不符合双字节类型存储规则！");
                                //任务执行中任务取消测试
                                if(operateHelper.getSendPrintNum() > 0) operateCancelCommand();
                                //通知接口执行
                                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Print_Rfid_Error);
                                return;
                            }
                            if (rfidString.length() % 2 != 0) rfidString = rfidString + "0";
                        }
                        // RFID信息转换成对应格式的字节数组
                        byte[] tempRfidString2Byte = null;
                        switch (rfidStorageByteType){
                            case double_byte:
                                tempRfidString2Byte = new byte[rfidString.length() / 2];
                                for (int i = 0; i < rfidString.length(); i+=2) {
                                    char tempChar1 = rfidString.charAt(i);
                                    char tempChar2 = rfidString.charAt(i + 1);
                                    tempRfidString2Byte[i / 2] = ixvodorPrinterByteHelper.HexStringUnite2Bytes(tempChar1, tempChar2);
                                }
                                break;
                            case single_byte:
                            default:
                                // Single-byte content is converted by the helper, and its output
                                // is cut to the first 256 characters before turning into bytes. An
                                // empty result leaves the array null, so no 0x1A frame is sent.
                                String tempRfidString = ixvodorPrinterByteHelper.toHexString(rfidString);
                                if (!tempRfidString.isEmpty())
                                {
                                    if(tempRfidString.length() > 256) tempRfidString = tempRfidString.substring(0, 256);
                                    tempRfidString2Byte = ixvodorPrinterByteHelper.HexString2Bytes(tempRfidString);
                                }
                                break;
                        }
                        if(tempRfidString2Byte != null)
                        {
                            //字节数为奇数时后补一个0
                            if (tempRfidString2Byte.length % 2 != 0){
                                byte[] tempRfidStringByte = new byte[tempRfidString2Byte.length + 1];
                                System.arraycopy(tempRfidString2Byte, 0, tempRfidStringByte, 0, tempRfidString2Byte.length);
                                tempRfidStringByte[tempRfidStringByte.length - 1] = 0;
                                tempRfidString2Byte = tempRfidStringByte;
                            }
                            ArrayList<byte[]> rfidByteList = new ArrayList<>();
                            rfidByteList.add(tempRfidString2Byte);
                            // The RFID frame goes before any dot block of the copy and repeats
                            // while the reply is resend.
                            while (responseType == ResponseType.resend)
                            {
                                //发送RFID和存储数据类型指令
                                rebyte = operate1ACommand(rfidByteList, rfidStorageLocation);
                                ixvodorPrinterParsingProtocol.ResponseResult resreslut = parsingResponseByteArray(rebyte);
                                responseType = resreslut.responseType;
                            }
                            // A missing reply or an error redoes the whole copy from the
                            // handshake, RFID frame included.
                            if(responseType == ResponseType.resnull || responseType == ResponseType.error)
                            {
                                zz--;
                                continue;
                            }
                            tempRfidString2Byte = null;
                            //设置为重发模式
                            responseType = ResponseType.resend;
                        }
                    }
                    //点阵转换成字节类型
                    ArrayList<ixvodorPrinterByteArrayHelper> blockParamList = operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);
                    if(blockParamList != null && blockParamList.size() > 0)
                    {
                        float verticalScale = CreateH51DotArray.verticalScale;
                        int labelHeight;
                        //按打印方向取标签高度
                        if(operateHelper.getPrintDirect() == 0 || operateHelper.getPrintDirect() == 2)
                        {
                            labelHeight = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(xx)[1] * verticalScale);
                        }
                        else
                        {
                            labelHeight = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(xx)[0] * verticalScale);
                        }
                        //发送点阵
                        boolean isPrinterRequestStop = false;
                        for(int i = 0; i < blockParamList.size(); i++) {
                            ixvodorPrinterByteArrayHelper blockParam = blockParamList.get(i);
                            //块号
                            int blockIndex = blockParamList.size()-i-1;
                            //指令响应
                            while (responseType == ResponseType.resend)
                            {
                                //发送点阵指并接收响应
                                rebyte = operate1BCommand(blockParam.getByteArray(), blockIndex, blockParam.getHeight(), labelHeight);
                                ixvodorPrinterParsingProtocol.ResponseResult resreslut = parsingResponseByteArray(rebyte);
                                responseType = resreslut.responseType;
                            }
                            //如果等待打印机完成打印
                            while (responseType == ResponseType.wait)
                            {
                                //发送握手指令
                                rebyte = operateShakeHand(PrintTaskState.search);
                                ixvodorPrinterParsingProtocol.ResponseResult resreslut = parsingResponseByteArray(rebyte);
                                responseType = resreslut.responseType;
                                if(responseType == ResponseType.resend)
                                {
                                    //继续等待
                                    responseType = ResponseType.wait;
                                }
                            }
                            // An exit reply is only remembered here: the remaining blocks are
                            // still sent, and the stop is acted on after the copy is counted.
                            if(responseType == ResponseType.exit)
                            {
                                isPrinterRequestStop = true;
                            }
                            // A missing reply or an error abandons the remaining blocks. zz--
                            // together with the continue below resends the copy from its first
                            // block.
                            if(responseType == ResponseType.resnull || responseType == ResponseType.error)
                            {
                                zz--;
                                break;
                            }
                            //设置为重发模式
                            responseType = ResponseType.resend;
                        }
                        if(responseType == ResponseType.resnull || responseType == ResponseType.error) continue;
                        // Recorded as the same copy number set earlier. The 999 callback follows
                        // for each copy that completes.
                        operateHelper.setSendPrintNum((xx * operateHelper.getPrintCounts()) + zz);
                        System.out.println("======打印第" + operateHelper.getSendPrintNum() + "张，结束======");
                        operateHelper.callbackPrinterOperateInterface(999);
                        // A printer stop request is honoured only when copies remain; on the last
                        // copy the job ends normally with 0.
                        if(isPrinterRequestStop && (operateHelper.getSendPrintNum() < (operateHelper.getPrintListCount() * operateHelper.getPrintCounts()))){
                            System.out.println("打印机请求取消打印操作！");
                            operateCancelCommand();
                            operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        }
                    }
                }
                //移除打印过的数据
                if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() > 0)
                    operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().remove(0);
                if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0)
                    operateHelper.getDotArrayThreadClass().getRfidStringList().remove(0);
                if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0)
                    operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().remove(0);
                if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0)
                    operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().remove(0);
                // The producer's waiting count drops by one label, which is what the wait loop at
                // the top of the next label checks.
                operateHelper.getDotArrayThreadClass().setPrintWaitCount(operateHelper.getDotArrayThreadClass().getPrintWaitCount()-1);
            }
            //通知接口执行
            operateHelper.callbackPrinterOperateInterface(0);
            System.out.println("打印操作完成！");
        }
        catch (Exception e)
        {
            // Any exception from the steps above ends the job with OperateError after logging its
            // message.
            System.out.println("发送打印操作指令异常，原因：" + e.getMessage());
            //通知接口执行
            operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.OperateError);
        }
    }
}
