/*
 * Runs one print job on its own thread. It waits for a connection and for label data from a
 * separate dot-array thread. Then, for each print-list entry and each requested copy, it polls
 * printer status with the 10h task-state command, optionally writes RFID data with 1Ah, and
 * streams the label's dot-matrix blocks with 1Bh. The responseType field carries the printer's
 * last parsed answer between the status loop, the send loops and run(), and every send loop
 * repeats its command only while that value is resend. Pause and stop flags, progress counters and
 * result callbacks all go through the shared operate helper, and consumed label data is removed
 * from the dot-array thread's lists.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;

import java.util.ArrayList;

/**
 * 打印机操作线程实现类
 */
class OperateS1PrinterRunnable extends ixvodorPrinterParsingProtocol implements Runnable  {
    /**
     * Passed to the parser superclass as well as kept here. Every frame is checksummed and sent
     * through it, and it holds the pause, stop and auto-pause flags that are checked and updated
     * throughout the job.
     */
    private  ixvodorPrinterOperateHelper operateHelper;
    /**
     * Starts as resend so the first handshake loop in run() sends at least once. After each send
     * loop it holds the non-resend result that ended that loop, which later steps test before
     * resetting it to resend.
     */
    private ixvodorPrinterParsingProtocol.ResponseType responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;

    /**
     * 打印机任务状态枚举
     */
    private enum PrintTaskState {
        /**
         * Each value selects the action byte of the 10h frame in operateShakeHand: search 0x00,
         * pause 0x01, restore 0x02, cancel 0x03.
         */
        search,         //查询
        pause,          //暂停
        restore,        //恢复
        cancel          //取消
    }

    public OperateS1PrinterRunnable(ixvodorPrinterOperateHelper  _operateHelper){
        super(_operateHelper);
        this.operateHelper = _operateHelper;
    }

    /**
     * 执行打印任务状态指令（10h）
     * @param printTaskState 打印任务状态，查询、暂停、恢复、取消
     * @return 打印机返回信息（字节数组）
     */
    private byte[] operateShakeHand(PrintTaskState printTaskState){
        // The frame is six bytes: 0x66, the length 0x06 followed by 0x00, command 0x10, the action
        // byte, and a checksum.
        byte[] send10Byte = new byte[6];
        send10Byte[0] = 0x66;
        send10Byte[1] = 0x06;
        send10Byte[2] = 0x00;
        send10Byte[3] = 0x10;
        switch (printTaskState){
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
        // The checksum is computed while the last slot still holds the 0 that a new Java array
        // starts with, so getCheckNum sees the frame with an empty checksum byte.
        send10Byte[5] = this.operateHelper.getCheckNum(send10Byte);
        return this.operateHelper.sendMessage(send10Byte,0x00, true,10000);
    }

    /**
     * 执行打印任务状态指令流程（10h）
     */
    private void operateShakeHandCommand(){
        // Exit means the printer asked to stop, so the status loop is not entered again; run()
        // tests for exit right after this call returns.
        if(this.responseType == ixvodorPrinterParsingProtocol.ResponseType.exit) return;
        //如果打印机当前无响应，初始发送手机握手指令
        if(this.responseType == ixvodorPrinterParsingProtocol.ResponseType.resnull)
            this.responseType = ResponseType.resend;
        byte[] rebyte = null;
        int reError = 0;
        ixvodorPrinterParsingProtocol.ResponseResult responseResult;
        // Polling continues while the printer answers resend, pause, error or wait. It ends on
        // success, exit, resnull or any other type. A printer that stays paused or in error
        // therefore holds the job here until its state changes or a stop is requested.
        while (this.responseType == ResponseType.resend || this.responseType == ResponseType.pause
                || this.responseType == ixvodorPrinterParsingProtocol.ResponseType.error || this.responseType == ResponseType.wait){
            // A stop request leaves at once; run() checks the stop flag right after this call and
            // sends cancel if any label has already been sent.
            if(this.operateHelper.isStopPrintThread()){
                return;
            }
            // The app asked to pause but auto-pause is not yet set. Setting auto-pause first makes
            // this branch run once per request, and the pause command is repeated until the reply
            // is something other than resend.
            if(this.operateHelper.isPausePrintThread() && !this.operateHelper.isPrinterAutoPause()){
                //程序设置请求暂停打印操作
                System.out.println("程序请求暂停打印操作！");
                this.operateHelper.setPrinterAutoPause(true);
                this.responseType = ResponseType.resend;
                while (this.responseType == ResponseType.resend){
                    rebyte = this.operateShakeHand(PrintTaskState.pause);
                    responseResult = this.parsingResponseByteArray(rebyte);
                    this.responseType = responseResult.responseType;
                }
            }
            // The reverse case: the app cleared its pause while auto-pause is still set. Restore
            // is sent the same way, and the tracked error code is reset to 0 so the next nonzero
            // code is reported again.
            if (!this.operateHelper.isPausePrintThread() && this.operateHelper.isPrinterAutoPause()){
                //程序取消了已暂停的打印操作
                System.out.println("程序请求恢复打印操作！");
                this.operateHelper.setPrinterAutoPause(false);
                this.responseType = ResponseType.resend;
                while (this.responseType == ResponseType.resend){
                    rebyte = this.operateShakeHand(PrintTaskState.restore);
                    responseResult = this.parsingResponseByteArray(rebyte);
                    this.responseType = responseResult.responseType;
                }
                reError = 0;
            }
            //发送查询指令，并解析打印机返回信息
            rebyte = this.operateShakeHand(PrintTaskState.search);
            responseResult = this.parsingResponseByteArray(rebyte);
            this.responseType = responseResult.responseType;
            // An error answer is treated like a pause: auto-pause is set, so a later success
            // answer clears it.
            if(this.responseType == ixvodorPrinterParsingProtocol.ResponseType.error){
                this.operateHelper.setPrinterAutoPause(true);
            }
            if(this.responseType == ixvodorPrinterParsingProtocol.ResponseType.pause){
                // Printer_Pause is reported only when neither the app pause flag nor auto-pause
                // was already set. Repeated pause answers from the printer therefore give a single
                // callback.
                if (!this.operateHelper.isPausePrintThread() && !this.operateHelper.isPrinterAutoPause()) {
                    System.out.println("打印机请求暂停打印操作！");
                    this.operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Pause);
                }
                this.operateHelper.setPrinterAutoPause(true);
            }
            if(this.responseType == ixvodorPrinterParsingProtocol.ResponseType.success){
                // When success arrives while the app pause flag and auto-pause are both set,
                // Printer_Restore is reported. Auto-pause is cleared on every success answer.
                if(this.operateHelper.isPausePrintThread() && this.operateHelper.isPrinterAutoPause()){
                    System.out.println("打印机请求恢复打印操作！");
                    this.operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Restore);
                }
                this.operateHelper.setPrinterAutoPause(false);
                reError = 0;
            }
            // reError remembers the last code passed to the callback, so a run of identical
            // nonzero codes is reported once. A change back to 0 restores the normal progress text
            // instead.
            if(reError != responseResult.reError){
                reError = responseResult.reError;
                if(reError != 0) {
                    this.operateHelper.callbackPrinterOperateInterface(reError);
                    continue;
                }else {
                    // The progress title and message follow the app pause flag: pausing/printed
                    // when paused, printing/preprint otherwise.
                    if(this.operateHelper.isPausePrintThread()){
                        ixvodorPrinterAsyncProgress.showTitle = this.operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                        ixvodorPrinterAsyncProgress.showMessage = this.operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                    }else {
                        ixvodorPrinterAsyncProgress.showTitle = this.operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                        ixvodorPrinterAsyncProgress.showMessage = this.operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                    }
                    ixvodorPrinterAsyncProgress.showRemark = this.operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.totalCount);
                    ixvodorPrinterAsyncProgress.showIntro = "";
                }
            }
        }
    }

    /**
     * 执行打印取消指令流程（10h）
     */
    private void operateCancelCommand(){
        // Cancel is sent only while the helper reports that a stop is in progress; otherwise
        // nothing is sent.
        if(!this.operateHelper.isStoppingPrintThread()){
            //未处于停止打印状态，不发送取消指令
            return;
        }
        byte[] rebyte = null;
        ixvodorPrinterParsingProtocol.ResponseResult responseResult;
        ResponseType rt = ResponseType.resend;
        // The command is repeated until the answer is anything other than resend. The result is
        // kept in a local, so the shared responseType is left untouched.
        while (rt == ResponseType.resend){
            rebyte = this.operateShakeHand(PrintTaskState.cancel);
            responseResult = this.parsingResponseByteArray(rebyte);
            rt = responseResult.responseType;
        }
    }

    /**
     * 创建并发送1Ah指令，RFID打印指令
     * @param rfidByteList：RFID存储数据（字节数组）
     * @param rfidStorageLocation：RFID存储区域
     * @return 打印机返回信息（字节数组）
     */
    private byte[] operate1ACommand(ArrayList<byte[]> rfidByteList, ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation){
        // The 5 fixed bytes are the leading 0x66, two length bytes, command 0x1A and the trailing
        // checksum. Each RFID entry adds a location byte, a length byte and its data. Example: one
        // 4-byte entry gives 5 + 2 + 4 = 11 bytes.
        int sendByteTotalLength = 5;
        ArrayList<byte[]> rfidSendByteList = new ArrayList<>();
        for (byte[] rfidByte:rfidByteList){
            sendByteTotalLength += 2 + rfidByte.length;
            byte[] tempByteArray = new byte[2 + rfidByte.length];
            int tempByteIndex = 0;
            // Every entry gets the same location code, taken from the single location passed in;
            // epc and any unlisted value map to 0x01.
            switch (rfidStorageLocation){
                case reserved:
                    tempByteArray[tempByteIndex++] = 0x00;
                    break;
                case tid:
                    tempByteArray[tempByteIndex++] = 0x02;
                    break;
                case user:
                    tempByteArray[tempByteIndex++] = 0x03;
                    break;
                case epc:
                default:
                    tempByteArray[tempByteIndex++] = 0x01;
                    break;
            }
            tempByteArray[tempByteIndex++] = (byte) (rfidByte.length & 0xFF);
            for (byte tempByte:rfidByte){
                tempByteArray[tempByteIndex++] = tempByte;
            }
            rfidSendByteList.add(tempByteArray);
        }
        byte[] send1AByte = new byte[sendByteTotalLength];
        int tempByteIndex = 0;
        send1AByte[tempByteIndex++] = 0x66;
        // The length field is two bytes. Above 0xFF, the two bytes from the helper are written in
        // swapped order; otherwise the single byte is followed by 0x00. Every two-byte field in
        // the 1Bh frame uses the same layout.
        byte[] tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        if(sendByteTotalLength > 0xFF){
            send1AByte[tempByteIndex++] = tempByteLengthArray[1];
            send1AByte[tempByteIndex++] = tempByteLengthArray[0];
        }else {
            send1AByte[tempByteIndex++] = tempByteLengthArray[0];
            send1AByte[tempByteIndex++] = 0x00;
        }
        send1AByte[tempByteIndex++] = 0x1A;
        for (byte[] tempByteArray:rfidSendByteList){
            for (byte tempByte : tempByteArray){
                send1AByte[tempByteIndex++] = tempByte;
            }
        }
        // The checksum is written into the last slot, computed while that slot is still zero, as
        // in the 10h frame.
        send1AByte[sendByteTotalLength - 1] = this.operateHelper.getCheckNum(send1AByte);
        return this.operateHelper.sendMessage(send1AByte,0x00);
    }

    /**
     * 创建并发送1Bh指令，点阵打印指令
     * @param blockBytes：打印内容条码字节数组（已经转向处理的条码图像点阵字节数组）
     * @param blockIndex：打印区块顺序
     * @param blockLines：打印区块行数
     * @param labelHeight：标签纸高度
     * @return 打印机返回信息（字节数组）
     */
    private byte[] operate1BCommand(byte[] blockBytes,int blockIndex,int blockLines,int labelHeight){
        // The 17 header bytes are: 0x66, length (2), 0x1B, darkness/gap byte, cut/save byte, total
        // label count (2), current label number (2), 0x01, label height (2), block lines (2),
        // block index and 0x00. One more byte holds the checksum. Example: 100 bytes of dots give
        // 118 bytes, which fits the one-byte length form.
        int sendByteTotalLength = 17 + blockBytes.length + 1;
        byte[] send1BByte = new byte[sendByteTotalLength];
        int tempByteIndex = 0;
        send1BByte[tempByteIndex++] = 0x66;
        byte[] tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        if(sendByteTotalLength > 0xFF){
            send1BByte[tempByteIndex++] = tempByteLengthArray[1];
            send1BByte[tempByteIndex++] = tempByteLengthArray[0];
        }else {
            send1BByte[tempByteIndex++] = tempByteLengthArray[0];
            send1BByte[tempByteIndex++] = 0x00;
        }
        send1BByte[tempByteIndex++] = 0x1B;
        byte tempByte = 0;
        // Darkness fills the low five bits, and a value of 0 or below becomes 0x1F. Example:
        // darkness 40 gives 40 & 0x1F = 8.
        int tempDarkness = this.operateHelper.getDarkness();
        if (tempDarkness > 0){
            tempDarkness &= 0x1F;
        }else {
            tempDarkness = 0x1F;
        }
        // The top three bits carry the gap type. A non-negative DDF gap forces 0x20 whatever the
        // clearance type is. Example: darkness 8 with blackmark and a negative gap gives 0x48.
        if (this.operateHelper.getDdfGap() >= 0){
            tempByte = (byte) (tempDarkness | 0x20);
        }else {
            switch (this.operateHelper.getLabelClearanceType())
            {
                case ddf:
                    tempByte = (byte) (tempDarkness | 0x20);
                    break;
                case blackmark:
                    tempByte = (byte) (tempDarkness | 0x40);
                    break;
                case translucent:
                    tempByte = (byte) tempDarkness;
                    break;
                default:
                    tempByte = (byte) (tempDarkness | 0xE0);
                    break;
            }
        }
        send1BByte[tempByteIndex++] = tempByte;
        // The cut type fills the low three bits (a negative value becomes 7), and the save type's
        // value is shifted into bits 3–4. Example: cut 2 and save value 1 give 2 | 0x08 = 0x0A.
        int labelCutTupe = this.operateHelper.getLabelCutType();
        if(labelCutTupe >= 0){
            labelCutTupe &= 0x07;
        }else {
            labelCutTupe = 0x07;
        }
        tempByte = (byte) (labelCutTupe | (this.operateHelper.getLabelSaveType().getValue() << 3 & 0x18));
        send1BByte[tempByteIndex++] = tempByte;
        // The total is print-list count times copies. Example: 2 entries × 3 copies = 6, which is
        // written as 0x06 then 0x00.
        byte[] seqNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(this.operateHelper.getPrintListCount() * this.operateHelper.getPrintCounts()));
        if(this.operateHelper.getPrintListCount() * this.operateHelper.getPrintCounts() > 0xFF){
            send1BByte[tempByteIndex++] = seqNumTemp[1];
            send1BByte[tempByteIndex++] = seqNumTemp[0];
        }else {
            send1BByte[tempByteIndex++] = seqNumTemp[0];
            send1BByte[tempByteIndex++] = 0x00;
        }
        byte[] CurNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(this.operateHelper.getCurrPrintNum()));
        if(this.operateHelper.getCurrPrintNum() > 0xFF){
            send1BByte[tempByteIndex++] = CurNumTemp[1];
            send1BByte[tempByteIndex++] = CurNumTemp[0];
        }else {
            send1BByte[tempByteIndex++] = CurNumTemp[0];
            send1BByte[tempByteIndex++] = 0x00;
        }
        send1BByte[tempByteIndex++] = 0x01;
        // Label height and block line count use the same two-byte layout as the other counts.
        byte[] tempModelHeightByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(labelHeight));
        if(labelHeight > 0xFF){
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[1];
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[0];
        }else {
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[0];
            send1BByte[tempByteIndex++] = 0x00;
        }
        byte[] tempBlockLinesArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(blockLines));
        if(blockLines > 0xFF){
            send1BByte[tempByteIndex++] = tempBlockLinesArray[1];
            send1BByte[tempByteIndex++] = tempBlockLinesArray[0];
        }else {
            send1BByte[tempByteIndex++] = tempBlockLinesArray[0];
            send1BByte[tempByteIndex++] = 0x00;
        }
        // Only the low byte of the block index is sent; run() counts it down, so the last block of
        // a label carries 0.
        send1BByte[tempByteIndex++] = (byte) (blockIndex & 0xFF);
        send1BByte[tempByteIndex++] = 0x00;
        for (byte tempByteLine : blockBytes) {
            send1BByte[tempByteIndex++] = tempByteLine;
        }
        send1BByte[sendByteTotalLength - 1] = this.operateHelper.getCheckNum(send1BByte);
        return this.operateHelper.sendMessage(send1BByte,0x00, true,10000);
    }

    @Override
    public void run() {
        try {
            // Up to ten checks are made, 100 ms apart. On the pass where checkNums reaches 10,
            // Check_Connect_Error is reported. A stop request is checked before each test and ends
            // the job first.
            int checkNums = 0;
            while (!this.operateHelper.isConnected() && checkNums <= 10) {
                if (this.operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    this.operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                if (checkNums >= 10) {
                    System.out.println("打印机连接异常！");
                    this.operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Check_Connect_Error);
                    return;
                }
                checkNums++;
                try {
                    Thread.sleep(100);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            // Waits in 10 ms steps while the helper is still checking the connection, still
            // honouring a stop request.
            while (this.operateHelper.isCheckingConnection()) {
                if (this.operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    this.operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // If the serial port is busy, the job ends before any command is sent.
            if (this.operateHelper.isSerialWorking()) {
                System.out.println("打印机串口被占用！");
                this.operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_SerialPort_Busy_Error);
                return;
            }

            //打印线程开始任务
            while (this.operateHelper.getDotArrayThreadClass().getPrintWaitCount() <= 0) {
                if (this.operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    this.operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                ixvodorPrinterAsyncProgress.showTitle = this.operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                ixvodorPrinterAsyncProgress.showMessage = this.operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                ixvodorPrinterAsyncProgress.showRemark = "";
                ixvodorPrinterAsyncProgress.showIntro = "";
                try {
                    Thread.sleep(5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //声明打印机响应返回信息字节数组
            byte[] rebyte = null;
            //先发送手机握手指令，确认是否有效连接
            while (this.responseType == ResponseType.resend) {
                if (this.operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    this.operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                // The initial handshake is a restore command, repeated until the reply is not
                // resend. Its result stays in responseType and feeds the first
                // operateShakeHandCommand call, where resnull is turned back into resend and exit
                // skips the loop.
                rebyte = this.operateShakeHand(PrintTaskState.restore);
                ixvodorPrinterParsingProtocol.ResponseResult responseResult = parsingResponseByteArray(rebyte);
                responseType = responseResult.responseType;
            }

            if(!this.operateHelper.isHiddenPrintButton())
                ixvodorPrinterAsyncProgress.refreshProgressButton(this.operateHelper.isPausePrintThread());
            //开始执行取出点阵字节数组，进行打印操作
            for (int xx = 0; xx < this.operateHelper.getPrintListCount(); xx++) {
                for (int zz = 1; zz <= this.operateHelper.getPrintCounts(); zz++) {
                    this.operateShakeHandCommand();
                    // Resnull can arrive from the initial handshake or from a status query; either
                    // case ends the job with -1.
                    if(this.responseType == ResponseType.exit || this.responseType == ResponseType.resnull){
                        if(this.responseType == ResponseType.resnull){
                            System.out.println("打印机无应答！");
                        } else {
                            System.out.println("打印机请求取消打印操作！");
                        }
                        this.operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }

                    // Cancel is sent only if at least one label was fully sent, which sendPrintNum
                    // records.
                    if (this.operateHelper.isStopPrintThread()) {
                        System.out.println("程序请求取消打印操作！");
                        if(this.operateHelper.getSendPrintNum() > 0)
                        {
                            //如果有向打印机发送过打印指令，则发送取消指令
                            this.operateCancelCommand();
                        }
                        this.operateHelper.callbackPrinterOperateInterface(777);
                        return;
                    }
                    // Resetting to resend lets the RFID and block send loops below run.
                    this.responseType = ResponseType.resend;
                    // Labels are numbered across the whole job. Example: 3 copies, xx = 1, zz = 2
                    // gives label 5.
                    this.operateHelper.setCurrPrintNum(xx * this.operateHelper.getPrintCounts() + zz);
                    // On the last label the progress button is hidden, unless the job is paused by
                    // the app or the printer.
                    if(this.operateHelper.getPrintListCount() * this.operateHelper.getPrintCounts() - this.operateHelper.getCurrPrintNum() <= 0){
                        if(!this.operateHelper.isPrinterAutoPause() && !this.operateHelper.isPausePrintThread()) {
                            ixvodorPrinterAsyncProgress.hiddenProgressButton();
                        }
                    }
                    //查询该线程是否有等待打印的打印指令，如果没有，就等待
                    while (this.operateHelper.getDotArrayThreadClass().getPrintWaitCount() == 0 || this.operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                        if (this.operateHelper.isStopPrintThread()) {
                            System.out.println("程序请求取消打印操作！");
                            if(this.operateHelper.getSendPrintNum() > 0)
                            {
                                //如果有向打印机发送过打印指令，则发送取消指令
                                this.operateCancelCommand();
                            }
                            this.operateHelper.callbackPrinterOperateInterface(777);
                            return;
                        }

                        if(!this.operateHelper.getDotArrayThreadClass().isDotArrayThreadRunning())
                        {
                            System.out.println("点阵生成线程已终止，异常退出！");
                            if(this.operateHelper.getSendPrintNum() > 0)
                            {
                                //如果有向打印机发送过打印指令，则发送取消指令
                                this.operateCancelCommand();
                            }
                            this.operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        }

                        ixvodorPrinterAsyncProgress.showTitle = this.operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                        ixvodorPrinterAsyncProgress.showMessage = this.operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                        ixvodorPrinterAsyncProgress.showRemark = "";
                        ixvodorPrinterAsyncProgress.showIntro = "";
                        try {
                            Thread.sleep(5);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // On an RFID printer, a label with only RFID data still counts as content;
                    // otherwise dot data is required.
                    boolean hasPrintContent = true;
                    if(this.operateHelper.isRFIDPrinter()){
                        //如果打印机支持RFID指令，则RFID内容与点阵内容均为空时视为无打印内容
                        if((this.operateHelper.getDotArrayThreadClass().getRfidStringList().size() == 0)
                                && (this.operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0)){
                            hasPrintContent = false;
                        }
                    } else {
                        if(this.operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) hasPrintContent = false;
                    }
                    if(!hasPrintContent){
                        System.out.println("无打印内容！");
                        if(this.operateHelper.getSendPrintNum() > 0) {
                            this.operateCancelCommand();
                        }
                        this.operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.No_Printing_Content);
                        return;
                    }

                    System.out.println("======打印第" + this.operateHelper.getCurrPrintNum() + "张，开始======");
                    if(this.operateHelper.isPausePrintThread()){
                        ixvodorPrinterAsyncProgress.showTitle = this.operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                        ixvodorPrinterAsyncProgress.showMessage = this.operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                    }else {
                        ixvodorPrinterAsyncProgress.showTitle = this.operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                        ixvodorPrinterAsyncProgress.showMessage = this.operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                    }
                    ixvodorPrinterAsyncProgress.showRemark = this.operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.totalCount);
                    ixvodorPrinterAsyncProgress.showIntro = "";
                    //获取rfid指令参数
                    String rfidString = "";
                    // The first entries of the RFID lists belong to the current print-list entry.
                    // The location defaults to epc and the byte type to single_byte when their
                    // lists are empty.
                    if(this.operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0) rfidString = this.operateHelper.getDotArrayThreadClass().getRfidStringList().get(0);
                    if(!rfidString.isEmpty()){
                        ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation = ixvodorPrinterOperateAPI.RFIDStorageLocation.epc;
                        if(this.operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0) rfidStorageLocation = this.operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().get(0);
                        ixvodorPrinterOperateAPI.RFIDStorageByteType rfidStorageByteType = ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte;
                        if(this.operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0 ) rfidStorageByteType = this.operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().get(0);
                        // In double_byte mode the text must be hex digits, and an odd length gets
                        // a trailing "0". Example: "ABC" becomes "ABC0", which yields bytes 0xAB
                        // and 0xC0.
                        if(rfidStorageByteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte){
                            String rfidRegex = "^[A-Fa-f0-9]+$";
                            if(!rfidString.matches(rfidRegex)) {
                                System.out.println("RFID内容（" + rfidString + "），不符合双字节类型存储规则！");
                                if (this.operateHelper.getSendPrintNum() > 0) {
                                    //如果有向打印机发送过打印指令，则发送取消指令
                                    this.operateCancelCommand();
                                }
                                this.operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Print_Rfid_Error);
                                return;
                            }
                            if(rfidString.length() % 2 != 0) rfidString += "0";
                        }
                        byte[] tempRfidString2Byte = null;
                        switch (rfidStorageByteType){
                            case double_byte:
                                //将一个十六进制字符串每两位转换为一个字节
                                tempRfidString2Byte = new byte[rfidString.length() / 2];
                                for (int i = 0; i < rfidString.length(); i += 2) {
                                    char tempChar1 = rfidString.charAt(i);
                                    char tempChar2 = rfidString.charAt(i + 1);
                                    tempRfidString2Byte[i / 2] = ixvodorPrinterByteHelper.HexStringUnite2Bytes(tempChar1, tempChar2);
                                }
                                break;
                            default:
                                // In single-byte mode the helper turns the text into hex, capped
                                // at 256 characters before conversion. An empty result leaves the
                                // array null, so no 1Ah frame is sent.
                                rfidString = ixvodorPrinterByteHelper.toHexString(rfidString);
                                if(!rfidString.isEmpty()){
                                    if(rfidString.length() > 256) rfidString = rfidString.substring(0,256);
                                    tempRfidString2Byte = ixvodorPrinterByteHelper.HexString2Bytes(rfidString);
                                }
                                break;
                        }
                        if (tempRfidString2Byte != null){
                            // An odd byte count is padded with 0x00. Example: 3 bytes become 4.
                            if(tempRfidString2Byte.length % 2 != 0){
                                byte[] tempRfidStringByte = new byte[tempRfidString2Byte.length + 1];
                                System.arraycopy(
                                        tempRfidString2Byte,
                                        0,
                                        tempRfidStringByte,
                                        0,
                                        tempRfidString2Byte.length);
                                tempRfidStringByte[tempRfidStringByte.length - 1] = 0x00;
                                tempRfidString2Byte = tempRfidStringByte;
                            }
                            ArrayList<byte[]> rfidByteList = new ArrayList<>();
                            rfidByteList.add(tempRfidString2Byte);
                            //发送指令并返回打印机响应信息，直到打印机响应正确或错误，停止发送指令
                            while (this.responseType == ResponseType.resend) {
                                rebyte = this.operate1ACommand(rfidByteList,rfidStorageLocation);
                                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                                responseType = responseResult.responseType;
                            }
                            // After resnull or error, zz-- plus the loop's zz++ repeats the same
                            // copy from the top, including the status poll and the RFID write.
                            if (this.responseType == ResponseType.resnull || this.responseType == ResponseType.error) {
                                zz--;
                                continue;     //重新打印当前标签
                            }
                            // Clearing the array and resetting to resend lets the dot-block loop
                            // below send.
                            tempRfidString2Byte = null;
                            this.responseType = ResponseType.resend;
                        }
                    }

                    // Takes the first queued label: a list of dot blocks, each with its bytes and
                    // line height.
                    ArrayList<ixvodorPrinterByteArrayHelper> blockParamList = this.operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0); //取得第一个字节数组
                    if (blockParamList != null && blockParamList.size() > 0) {
                        int labelHeight = 0;
                        float verticalScale = CreateS1DotArray.verticalScale;
                        // Print directions 0 and 2 use the rectangle's second value as the height,
                        // other directions the first, scaled by verticalScale. The rectangle list
                        // is indexed by xx and is not consumed like the other lists.
                        if(this.operateHelper.getPrintDirect() == 0 || this.operateHelper.getPrintDirect() == 2){
                            labelHeight = ixvodorPrinterManager.getInstance().MathFloat(this.operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(xx)[1] * verticalScale);
                        } else {
                            labelHeight = ixvodorPrinterManager.getInstance().MathFloat(this.operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(xx)[0] * verticalScale);
                        }
                        ResponseResult responseResult;
                        ixvodorPrinterByteArrayHelper blockParam;
                        int blockIndex = 0;
                        boolean isPrinterRequestStop = false;

                        for (int i = 0; i < blockParamList.size(); i++) {
                            //开始发送点阵字节数组
                            blockParam = blockParamList.get(i);
                            // The block index counts down. Example: four blocks are sent with
                            // indexes 3, 2, 1, 0.
                            blockIndex = blockParamList.size() - i - 1;
                            //发送指令并返回打印机响应信息，直到打印机响应正确或错误，停止发送指令
                            while (this.responseType == ResponseType.resend) {
                                rebyte = this.operate1BCommand(blockParam.getByteArray(), blockIndex, blockParam.getHeight(), labelHeight);
                                responseResult = parsingResponseByteArray(rebyte);
                                responseType = responseResult.responseType;
                            }
                            // A wait answer is followed by status queries. A resend reply is
                            // mapped back to wait, so only another answer type ends the wait, and
                            // the block itself is not sent again.
                            while (this.responseType == ResponseType.wait){
                                //如果打印机返回等待响应，先查询打印机状态
                                rebyte = this.operateShakeHand(PrintTaskState.search);
                                responseResult = this.parsingResponseByteArray(rebyte);
                                this.responseType = responseResult.responseType;
                                if(this.responseType == ResponseType.resend)
                                    this.responseType = ResponseType.wait;
                            }
                            // Exit does not stop at once: the remaining blocks are still sent, and
                            // the check after the loop decides whether to cancel.
                            if (this.responseType == ResponseType.exit){
                                isPrinterRequestStop = true;
                            }
                            // On resnull or error the remaining blocks are abandoned, and zz--
                            // makes the same copy start again from its status poll.
                            if (this.responseType == ResponseType.resnull || this.responseType == ResponseType.error) {
                                zz--;
                                break;     //跳出i循环
                            }
                            this.responseType = ResponseType.resend;
                        }

                        // Only a label whose blocks all went through is counted: sendPrintNum is
                        // updated and 999 is passed to the callback.
                        if(this.responseType != ResponseType.resnull && this.responseType != ResponseType.error) {
                            this.operateHelper.setSendPrintNum(xx * this.operateHelper.getPrintCounts() + zz);
                            System.out.println("======打印第" + this.operateHelper.getSendPrintNum() + "张，结束======");
                            this.operateHelper.callbackPrinterOperateInterface(999);
                            // A stop request from the printer is acted on only if labels remain;
                            // after the last label the job finishes normally.
                            if(isPrinterRequestStop && (this.operateHelper.getSendPrintNum() < this.operateHelper.getPrintListCount() * this.operateHelper.getPrintCounts())) {
                                System.out.println("打印机请求取消打印操作！");
                                this.operateCancelCommand();
                                this.operateHelper.callbackPrinterOperateInterface(-1);
                                return;
                            }
                        }
                    }
                } //zz
                // After all copies, the head entries of the shared lists are dropped and the wait
                // count is lowered. The next xx pass then reads the next label at index 0.
                if (this.operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() > 0) {
                    this.operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().remove(0);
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
                this.operateHelper.getDotArrayThreadClass().setPrintWaitCount(this.operateHelper.getDotArrayThreadClass().getPrintWaitCount() - 1);
            } //xx
            // Reports 0 once every print-list entry and copy has been sent.
            this.operateHelper.callbackPrinterOperateInterface(0);
            System.out.println("打印操作完成！");
        } catch (Exception ex) {
            // Any exception while building, sending or parsing ends the job with OperateError; no
            // cancel command is sent on this path.
            System.out.println("发送打印操作指令异常，原因：" + ex.getMessage());
            this.operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.OperateError);
        }
    }
}
