/*
 * Runs one print job on its own thread over a framed byte protocol. Each frame is 0x66, a two-byte
 * length, a command byte, the payload and a checksum, and every reply is parsed by the inherited
 * parsingResponseByteArray. run waits for a connection, a free serial port and queued dot data,
 * then sends a restore handshake. For every copy of every list entry it runs a status handshake
 * (0x10), an optional RFID frame (0x1A) and the bitmap block frames (0x1B). The responseType field
 * carries the last parsed reply between these steps. Each list entry's queue heads on the dot
 * array thread are taken at its start and removed once all its copies are done.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;

import java.util.ArrayList;

/**
 * 内部解析打印数据协议命令线程类
 */
class OperateP20PrinterRunnable extends ixvodorPrinterParsingProtocol implements Runnable {

    /**
     * Shared job context, also handed to the parent parser: pause, stop and auto-pause flags,
     * print counters, the dot array producer thread, the byte transport and the result callback.
     */
    private ixvodorPrinterOperateHelper operateHelper;


    public OperateP20PrinterRunnable(ixvodorPrinterOperateHelper _operateHelper) {
        super(_operateHelper);
        this.operateHelper = _operateHelper;
    }


    /**
     * Selects the state byte of the 0x10 handshake frame: search 0x00, pause 0x01, restore 0x02,
     * cancel 0x03.
     */
    private enum PrintTaskState{
        search,
        pause,
        restore,
        cancel
    }

    /**
     * Last reply type, shared by run and operateShakeHandCommand. It starts at resend so the first
     * send loop in run runs at least once, and every send loop repeats while it stays resend.
     */
    private ResponseType responseType = ResponseType.resend;

    /**
     * 发送任务握手
     */
    private byte[] operateShakeHand(PrintTaskState printTaskState){
        // Builds the fixed six-byte handshake frame: start 0x66, total length 6 written low byte
        // first (0x06, 0x00), command 0x10, the state byte, then the checksum. It returns the raw
        // reply for the caller to parse.
        byte[] send10Byte = new byte[6];
        send10Byte[0] = (byte)0x66;
        send10Byte[1] = (byte)0x06;
        send10Byte[2] = (byte)0x00;
        send10Byte[3] = (byte)0x10;
        switch (printTaskState){
            case pause:
                send10Byte[4] = (byte)0x01;
                break;
            case restore:
                send10Byte[4] = (byte)0x02;
                break;
            case cancel:
                send10Byte[4] = (byte)0x03;
                break;
            case search:
            default:
                send10Byte[4] = (byte)0x00;
                break;
        }
        // The checksum is computed over the whole array while its own last slot still holds the
        // initial zero.
        send10Byte[5] = operateHelper.getCheckNum(send10Byte);
        return operateHelper.sendMessage(send10Byte,0,true,10000);
    }
    /**
     * 执行任务握手
     */
    private void operateShakeHandCommand(){
        //Printer Request Stop ?
        if (responseType == ResponseType.exit) return;
        // A resnull left by an earlier step would skip the loop below, so it is turned back into
        // resend to force a fresh handshake. An exit has already returned above.
        if (responseType == ResponseType.resnull){
            responseType = ResponseType.resend;
        }
        // reError is the last printer error code reported to the callback. Comparing against it
        // means a code that repeats on every poll is reported only once, when it first appears.
        byte[] rebyte = null;
        int reError = 0;
        // Keeps polling while the printer reports pause, error or wait, or asks for a resend. The
        // loop ends on success, exit, resnull or any other reply, or when the app stops the job.
        while ((responseType == ResponseType.resend ||
                responseType == ResponseType.pause ||
                responseType == ResponseType.error ||
                responseType == ResponseType.wait) &&
                !operateHelper.isStopPrintThread()){
            //Printer Pause Operate ?
            if (operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()){
                // The app asked to pause but the printer is not yet paused. The flag is set first,
                // so this branch runs once per pause request, and the pause frame is resent until
                // the reply is no longer resend.
                System.out.println("程序请求暂停打印操作！");
                operateHelper.setPrinterAutoPause(true);
                responseType = ResponseType.resend;
                while (responseType == ResponseType.resend){
                    rebyte = operateShakeHand(PrintTaskState.pause);
                    ResponseResult responseResult = parsingResponseByteArray(rebyte);
                    responseType = responseResult.responseType;
                }
            }
            //Printer Restore Operate ?
            if (!operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()){
                // The app has resumed while the printer is still marked paused. This also runs on
                // the iteration after an error reply, because the error branch below sets the
                // auto-pause flag without the app pausing, so a restore frame is sent before the
                // next status poll.
                System.out.println("程序请求恢复打印操作！");
                operateHelper.setPrinterAutoPause(false);
                responseType = ResponseType.resend;
                while (responseType == ResponseType.resend){
                    rebyte = operateShakeHand(PrintTaskState.restore);
                    ResponseResult responseResult = parsingResponseByteArray(rebyte);
                    responseType = responseResult.responseType;
                }
                // Clearing the remembered error means a recurring error after the restore is
                // reported again.
                reError = 0;
            }

            //Task Handshake
            rebyte = operateShakeHand(PrintTaskState.search);
            // The plain status poll. Its reply decides whether the outer loop repeats and what, if
            // anything, is reported.
            ResponseResult responseResult = parsingResponseByteArray(rebyte);
            responseType = responseResult.responseType;
            //Printer Error
            if (responseType == ResponseType.error){
                // Marks the printer paused, so the next iteration sends a restore frame through
                // the branch above.
                operateHelper.setPrinterAutoPause(true);
            }
            //Printer ReqAutoPause
            if (responseType == ResponseType.pause){
                // The callback fires only when the pause came from the printer. If the app had
                // paused, or the printer was already marked paused, there is nothing new to
                // report.
                if (!operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()){
                    System.out.println("打印机请求暂停打印操作！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Pause);
                }
                operateHelper.setPrinterAutoPause(true);
            }
            //Printer ReqAutoRestore
            if (responseType == ResponseType.success){
                // A success while both the app and the printer are marked paused means the printer
                // resumed on its own, so the app is told to leave its pause state.
                if (operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()){
                    System.out.println("打印机请求恢复打印操作！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Restore);
                }
                operateHelper.setPrinterAutoPause(false);
                reError = 0;
            }

            // Runs only when the error code differs from the last one handled. For example, 0 then
            // 5 then 5 then 0 reports 5 once, then refreshes the progress text once when the code
            // returns to 0.
            if (reError != responseResult.reError){
                reError = responseResult.reError;
                // A non-zero code goes straight to the callback. A return to zero instead restores
                // the progress text for the current pause or printing state.
                if (reError != 0){
                    operateHelper.callbackPrinterOperateInterface(reError);
                }else{
                    if (operateHelper.isPausePrintThread()){
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                    }else{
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
     * 取消任务指令
     */
    private void operateCancelCommand(){
        // Does nothing unless the helper is in its stopping state. The local responseType below
        // shadows the field, so cancelling never changes the state that run inspects.
        if (!operateHelper.isStoppingPrintThread()) return;
        byte[] rebyte = null;
        // The cancel frame is resent until the reply is anything other than resend, whatever that
        // reply is.
        ResponseType responseType = ResponseType.resend;
        while (responseType == ResponseType.resend){
            rebyte = operateShakeHand(PrintTaskState.cancel);
            ResponseResult responseResult = parsingResponseByteArray(rebyte);
            responseType = responseResult.responseType;
        }
    }

    /**
     * 发送RFID存储内容指定指令
     */
    private byte[] operate1ACommand(ArrayList<byte[]> rfidByteList, ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation){
        // The frame overhead is 5 bytes: start, two length bytes, the command and the checksum.
        // Each RFID entry then adds a location byte, a length byte and its data. For example, one
        // 4-byte EPC entry gives an 11-byte frame: 66 0B 00 1A 01 04 d0 d1 d2 d3 plus the
        // checksum. An empty list gives a 5-byte frame with no payload.
        int sendByteTotalLength = 5;
        ArrayList<byte[]> rfidSendByteList = new ArrayList<>();
        for (byte[] rfidByte : rfidByteList){
            // The whole frame size is totalled before any entry is copied, so the frame array can
            // be allocated once.
            sendByteTotalLength += (2 + rfidByte.length);
            byte[] tempByteArray = new byte[2 + rfidByte.length];
            int tempByteIndex = 0;
            byte storageLocation;
            switch (rfidStorageLocation){
                case reserved:
                    storageLocation = 0x00;
                    break;
                case epc:
                default:
                    storageLocation = 0x01;
                    break;
                case tid:
                    storageLocation = 0x02;
                    break;
                case user:
                    storageLocation = 0x03;
                    break;
            }
            tempByteArray[tempByteIndex++] = storageLocation;
            // Only the low eight bits of the entry length fit in this byte. run pads its single
            // entry to an even length before calling.
            tempByteArray[tempByteIndex++] = (byte)(rfidByte.length & 0xff);
            for (byte tempByte : rfidByte){
                tempByteArray[tempByteIndex++] = tempByte;
            }
            rfidSendByteList.add(tempByteArray);
        }
        byte[] send1AByte = new byte[sendByteTotalLength];
        int tempByteIndex = 0;
        //Send Start
        send1AByte[tempByteIndex++] = (byte)0x66;
        //Send Length
        byte[] tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        // Above 255 the two bytes from the hex helper are written in reverse order. Otherwise only
        // its first byte is used, followed by 0x00, so the field is low byte first.
        if (sendByteTotalLength > 255){
            send1AByte[tempByteIndex++] = tempByteLengthArray[1];
            send1AByte[tempByteIndex++] = tempByteLengthArray[0];
        }else{
            send1AByte[tempByteIndex++] = tempByteLengthArray[0];
            send1AByte[tempByteIndex++] = (byte)0x00;
        }
        //Send Command
        send1AByte[tempByteIndex++] = (byte)0x1A;
        //Send Data
        for (byte[] tempByteArray : rfidSendByteList){
            for (byte tempByte : tempByteArray){
                send1AByte[tempByteIndex++] = tempByte;
            }
        }
        //Send Checksum
        send1AByte[sendByteTotalLength -1] = operateHelper.getCheckNum(send1AByte);
        // Uses the two-argument send, unlike the handshake and block frames, which pass extra
        // arguments.
        return operateHelper.sendMessage(send1AByte,0);
    }


    /**
     * 发送区块点阵数据指令
     */
    private byte[] operate1BCommand(byte[] blockBytes, int blockIndex, int blockLines, int labelHeight){
        // The 17-byte header is: start (1), length (2), command (1), clearance and darkness (1),
        // save and cut (1), total labels (2), current label (2), print times (1), label height
        // (2), block lines (2) and remaining blocks (2). The bitmap data follows, then one
        // checksum byte.
        int sendByteTotalLength = 17 + blockBytes.length + 1;
        byte[] send1BByte = new byte[sendByteTotalLength];
        int tempByteIndex = 0;
        //Send Start
        send1BByte[tempByteIndex++] = (byte)0x66;
        //Send Length
        byte[] tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        if (sendByteTotalLength > 255){
            send1BByte[tempByteIndex++] = tempByteLengthArray[1];
            send1BByte[tempByteIndex++] = tempByteLengthArray[0];
        }else{
            send1BByte[tempByteIndex++] = tempByteLengthArray[0];
            send1BByte[tempByteIndex++] = (byte)0x00;
        }
        //Send Command
        send1BByte[tempByteIndex++] = (byte)0x1B;

        // Darkness fills the low five bits. Positive values are masked to 0 to 31, so 33 becomes
        // 1. Zero or negative values select 31.
        int tempDarkness = operateHelper.getDarkness();
        if (tempDarkness > 0){
            tempDarkness = (tempDarkness & 0x1f);
        }else{
            tempDarkness = 31;
        }

        //torn mode : translucent=0x00, ddf=0x20, blackmark=0x40, none=0xe0
        byte labelClearanceByte;
        // A non-negative gap setting forces the ddf bits, 0x20, whatever clearance type is set.
        // For example, darkness 10 gives 0x2A here, while blackmark with no gap setting gives
        // 0x4A.
        if (operateHelper.getDdfGap() >= 0){
            labelClearanceByte = (byte)(0x20 | tempDarkness);
        }else{
            switch (operateHelper.getLabelClearanceType()){
                case translucent:
                    labelClearanceByte = (byte)tempDarkness;
                    break;
                case ddf:
                    labelClearanceByte = (byte)(0x20 | tempDarkness);
                    break;
                case blackmark:
                    labelClearanceByte = (byte)(0x40 | tempDarkness);
                    break;
                case none:
                default:
                    labelClearanceByte = (byte)(0xe0 | tempDarkness);
                    break;
            }
        }

        //Label Clearance Type
        send1BByte[tempByteIndex++] = labelClearanceByte;
        //Label Cutting Type
        int labelCutTupe = operateHelper.getLabelCutType();
        if (labelCutTupe >= 0){
            labelCutTupe = labelCutTupe & 0x07;
        }else{
            labelCutTupe = 7;
        }
        // Save type goes in bits 3 and 4, and cut type in bits 0 to 2, with a negative cut type
        // giving 7. For example, save value 1 with cut type 2 gives 0x0A.
        send1BByte[tempByteIndex++] = (byte)((operateHelper.getLabelSaveType().getValue() << 3 & 0x18) | labelCutTupe);

        //Total Print Count
        byte[] seqNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getPrintListCount() * operateHelper.getPrintCounts()));
        // The job total is entries times copies. For example, 3 entries with 2 copies each gives
        // 6, written as 06 00.
        if (operateHelper.getPrintListCount() * operateHelper.getPrintCounts() > 255){
            send1BByte[tempByteIndex++] = seqNumTemp[1];
            send1BByte[tempByteIndex++] = seqNumTemp[0];
        }else{
            send1BByte[tempByteIndex++] = seqNumTemp[0];
            send1BByte[tempByteIndex++] = 0;
        }

        //Current Print Order
        byte[] CurNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getCurrPrintNum()));
        if (operateHelper.getCurrPrintNum() > 255){
            send1BByte[tempByteIndex++] = CurNumTemp[1];
            send1BByte[tempByteIndex++] = CurNumTemp[0];
        }else{
            send1BByte[tempByteIndex++] = CurNumTemp[0];
            send1BByte[tempByteIndex++] = 0;
        }

        //Print Times
        send1BByte[tempByteIndex++] = 0x01;
        //Print Label Height
        byte[] tempModelHeightByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(labelHeight));
        if (labelHeight > 255){
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[1];
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[0];
        }else{
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[0];
            send1BByte[tempByteIndex++] = (byte)0x00;
        }

        //Dot BlockLines
        byte[] tempBlockLinesArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(blockLines));
        if (blockLines > 255){
            send1BByte[tempByteIndex++] = tempBlockLinesArray[1];
            send1BByte[tempByteIndex++] = tempBlockLinesArray[0];
        }else{
            send1BByte[tempByteIndex++] = tempBlockLinesArray[0];
            send1BByte[tempByteIndex++] = (byte)0x00;
        }
        //Block Remain Count
        send1BByte[tempByteIndex++] = (byte)(blockIndex & 0xff);
        // The high byte of the remaining-block count is always zero, so only the low eight bits of
        // blockIndex are carried.
        send1BByte[tempByteIndex++] = (byte)0x00;
        //Send Data
        for (byte bb : blockBytes){
            send1BByte[tempByteIndex++] = bb;
        }
        //Send Checksum
        send1BByte[sendByteTotalLength -1] = operateHelper.getCheckNum(send1BByte);
        // Returns the raw reply. run parses it and resends the same block while the parsed type is
        // resend.
        return operateHelper.sendMessage(send1BByte,0,true,10000);
    }


    /**
     * Every exit reports one result through callbackPrinterOperateInterface. Cancel paths that
     * have already sent labels (getSendPrintNum above zero) first send a cancel frame. Any
     * exception reports OperateError.
     */
    @Override
    public void run() {
        //Main Dot Print Thread
        try {
            //检测连接
            int checkNums = 0;
            // Checks the connection up to 10 times at 100 ms intervals, about one second, before
            // reporting Check_Connect_Error. A stop request is honoured before each check.
            while (!operateHelper.isConnected()){
                //Print DialogBox Stop Operate ?
                if (operateHelper.isStopPrintThread()){
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return ;
                }

                // checkNums reaches 10 only after ten failed checks and ten sleeps.
                if (checkNums >= 10){
                    System.out.println("打印机连接异常！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Check_Connect_Error);
                    return ;
                }
                checkNums++;
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //检测连接
            while (operateHelper.isCheckingConnection()){
                //Print DialogBox Stop Operate ?
                if (operateHelper.isStopPrintThread()){
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return ;
                }

                // Waits in 10 ms steps, with no time limit, for a connection check still in
                // progress. Only a stop request ends the wait early.
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //检测串口
            if (operateHelper.isSerialWorking()) {
                System.out.println("打印机串口被占用！");
                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_SerialPort_Busy_Error);
                return;
            }

            // Blocks until the dot array thread has at least one label queued, showing waiting
            // text and polling every 5 ms.
            while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() <= 0){
                //Print DialogBox Stop Operate ?
                if (operateHelper.isStopPrintThread()){
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return ;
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
            // Sends a restore handshake before any label. Whatever it last returns is left in
            // responseType for the first operateShakeHandCommand: exit there aborts the job, and
            // resnull becomes a new poll.
            while (responseType == ResponseType.resend){
                //Print DialogBox Stop Operate ?
                if (operateHelper.isStopPrintThread()){
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return ;
                }
                rebyte = operateShakeHand(PrintTaskState.restore);
                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                responseType = responseResult.responseType;
            }

            //Refresh Progress Button
            if (!operateHelper.isHiddenPrintButton()){
                // Refreshes the progress button with the current app pause state unless the button
                // is hidden.
                ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());
            }

            // i indexes list entries and also selects the matching label rectangle. printCounts
            // numbers the copies of that entry from 1, and it is decremented elsewhere to retry a
            // copy.
            for (int i = 0; i < operateHelper.getPrintListCount(); i++) {
                for (int printCounts = 1; printCounts <= operateHelper.getPrintCounts(); printCounts++) {
                    // Blocks in status polling until the printer reports success or a terminal
                    // reply, or the app stops the job.
                    operateShakeHandCommand();
                    //Printer No Response Or Request Stop
                    if (responseType == ResponseType.exit || responseType == ResponseType.resnull) {
                        // A missing reply and a printer cancel both end the job with -1. Only the
                        // console message differs.
                        if (responseType == ResponseType.resnull) {
                            System.out.println("打印机无应答！");
                        } else {
                            System.out.println("打印机请求取消打印操作！");
                        }
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }
                    //Print Request Stop ?
                    if (operateHelper.isStopPrintThread()) {
                        System.out.println("程序请求取消打印操作！");
                        if (operateHelper.getSendPrintNum() > 0) {
                            operateCancelCommand();
                        }
                        operateHelper.callbackPrinterOperateInterface(777);
                        return;
                    }

                    // 重置应答类型
                    responseType = ResponseType.resend;

                    // 更新当前打印序号
                    operateHelper.setCurrPrintNum(i * operateHelper.getPrintCounts() + printCounts);
                    // The current number is i times copies plus the copy number. With 3 entries of
                    // 2 copies, i=1 and copy 2 gives label 4 of 6. On the last label, when nothing
                    // is paused, the progress button is hidden.
                    if (operateHelper.getPrintListCount() * operateHelper.getPrintCounts() - operateHelper.getCurrPrintNum() <= 0 && !operateHelper.isPrinterAutoPause() && !operateHelper.isPausePrintThread()) {
                        ixvodorPrinterAsyncProgress.hiddenProgressButton();
                    }

                    // Waits for the producer to have this entry's dot data queued. If that thread
                    // stops while the wait continues, the job ends with -1 instead of waiting
                    // forever.
                    while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() == 0 ||
                            operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                        //Print DialogBox Stop Operate ?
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

                    // = 0A 数据校验
                    boolean hasPrintContent = true;
                    // A plain printer needs bitmap data. An RFID printer accepts an entry that has
                    // either an RFID string or bitmap data.
                    if (!operateHelper.isRFIDPrinter()) {
                        //检测CurrDotByteArrayList无数据
                        if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                            hasPrintContent = false;
                        }
                    } else {
                        if ((operateHelper.getDotArrayThreadClass().getRfidStringList().size() == 0) &&
                                (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0)) {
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
                    if (operateHelper.isPausePrintThread()) {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                    } else {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                    }
                    ixvodorPrinterAsyncProgress.showRemark = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.totalCount);
                    ixvodorPrinterAsyncProgress.showIntro = "";

                    // = 0B RFID Storage
                    String rfidString = "";
                    // RFID data, location and byte type are all read from the heads of their
                    // queues, which belong to the current entry. Location defaults to epc and byte
                    // type to single_byte when a queue is empty.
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
                        //检验RFID内容
                        if (rfidStorageByteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte) {
                            // Double-byte mode treats the string as hex digits, two per byte.
                            // Anything else fails the job with Print_Rfid_Error before any RFID
                            // frame is sent.
                            String rfidRegex = "^[A-Fa-f0-9]+$";
                            if (!rfidString.matches(rfidRegex)) {
                                System.out.println("RFID内容（" + rfidString + "），不符合双字节类型存储规则！");
                                if (operateHelper.getSendPrintNum() > 0) {
                                    operateCancelCommand();
                                }
                                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Print_Rfid_Error);
                                return;
                            }
                            // An odd digit count gets a trailing "0", so "ABC" becomes "ABC0" and
                            // then the bytes AB C0.
                            if (rfidString.length() % 2 != 0) {
                                //长度为单数补零
                                rfidString += "0";
                            }
                        }
                        byte[] tempRfidString2Byte = null;
                        switch (rfidStorageByteType) {
                            case single_byte:
                            default:
                                // Single-byte mode converts the string's characters through
                                // toHexString and keeps at most 256 hex digits, which is 128
                                // bytes. An empty result sends no RFID frame.
                                String tempRfidString = ixvodorPrinterByteHelper.toHexString(rfidString);
                                if (!tempRfidString.isEmpty()) {
                                    if (tempRfidString.length() > 256) {
                                        tempRfidString = tempRfidString.substring(0, 256);
                                    }
                                    tempRfidString2Byte = ixvodorPrinterByteHelper.HexString2Bytes(tempRfidString);
                                }
                                break;
                            case double_byte:
                                tempRfidString2Byte = new byte[rfidString.length() / 2];
                                for (int j = 0; j < rfidString.length(); j += 2) {
                                    char tempChar1 = rfidString.charAt(j);
                                    char tempChar2 = rfidString.charAt(j + 1);
                                    tempRfidString2Byte[j / 2] = ixvodorPrinterByteHelper.HexStringUnite2Bytes(tempChar1, tempChar2);
                                }
                                break;
                        }
                        if (tempRfidString2Byte != null) {
                            // An odd byte count is padded with one 0x00, so 3 bytes become 4.
                            // Single-byte input can still be odd here after the hex conversion.
                            if (tempRfidString2Byte.length % 2 != 0) {
                                //长度为单数补零
                                byte[] tempRfidStringByte = new byte[tempRfidString2Byte.length + 1];
                                System.arraycopy(tempRfidString2Byte, 0, tempRfidStringByte, 0, tempRfidString2Byte.length);
                                tempRfidStringByte[tempRfidStringByte.length - 1] = 0x00;
                                tempRfidString2Byte = tempRfidStringByte;
                            }
                            ArrayList<byte[]> rfidByteList = new ArrayList<>();
                            rfidByteList.add(tempRfidString2Byte);
                            // The RFID frame is resent until the reply is not resend.
                            while (responseType == ResponseType.resend) {
                                rebyte = operate1ACommand(rfidByteList, rfidStorageLocation);
                                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                                responseType = responseResult.responseType;
                            }
                            // A missing reply or an error undoes the copy increment and restarts
                            // this copy from the status handshake. The RFID frame and all blocks
                            // are then sent again.
                            if (responseType == ResponseType.resnull || responseType == ResponseType.error) {
                                //重试当前标签
                                printCounts--;
                                continue;
                            }
                            tempRfidString2Byte = null;
                            responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;
                        }
                    }

                    // = 0B Block 标签裁切高度
                    ArrayList<ixvodorPrinterByteArrayHelper> blockParamList = (ArrayList<ixvodorPrinterByteArrayHelper>) operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);
                    // The head of the dot queue holds this entry's blocks. If the list is null or
                    // empty, no block is sent and the sent-label count is not advanced for this
                    // copy.
                    if (blockParamList != null && blockParamList.size() > 0) {
                        int labelHeight;
                        float verticalScale = CreateP20DotArray.verticalScale;
                        // Directions 0 and 2 take the rectangle's second value as the label
                        // height, and the other directions take the first. Both are scaled by
                        // verticalScale and converted with MathFloat.
                        if (operateHelper.getPrintDirect() == 0 || operateHelper.getPrintDirect() == 2) {
                            labelHeight = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(i)[1] * verticalScale);
                        }else{
                            labelHeight = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(i)[0] * verticalScale);
                        }

                        boolean isPrinterRequestStop = false;
                        // 发送区块点阵数据
                        for (int bk = 0; bk < blockParamList.size(); bk++) {
                            ixvodorPrinterByteArrayHelper blockParam = blockParamList.get(bk);
                            // Counts down so the last block carries 0. With 3 blocks the frames
                            // carry 2, 1, 0.
                            int blockIndex = blockParamList.size() - bk - 1;
                            while (responseType == ResponseType.resend){
                                rebyte = operate1BCommand(blockParam.getByteArray(), blockIndex, blockParam.getHeight(), labelHeight);
                                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                                responseType = responseResult.responseType;
                            }

                            // While the printer reports wait, it is polled with status handshakes.
                            // A resend from the poll is treated as still waiting, so only another
                            // reply type ends the wait.
                            while (responseType == ResponseType.wait) {
                                rebyte = operateShakeHand(PrintTaskState.search);
                                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                                responseType = responseResult.responseType;
                                if (responseType == ResponseType.resend) {
                                    responseType = ResponseType.wait;
                                }
                            }
                            // A printer cancel is only noted here. The remaining blocks of this
                            // label are still sent, and the stop is acted on after the label
                            // completes.
                            if (responseType == ResponseType.exit) {
                                isPrinterRequestStop = true;
                            }
                            // A missing reply or an error abandons the rest of this label's blocks
                            // and retries the copy. The failing type is left in responseType for
                            // the check below and for the next handshake.
                            if (responseType == ResponseType.resnull || responseType == ResponseType.error) {
                                printCounts--;
                                break;
                            }
                            // Reset so the next block's send loop runs.
                            responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;
                        }

                        // Only a fully sent label advances the sent count and reports 999 to the
                        // callback.
                        if (!(responseType == ResponseType.resnull || responseType == ResponseType.error)) {
                            operateHelper.setSendPrintNum(i * operateHelper.getPrintCounts() + printCounts);
                            System.out.println("======打印第" + operateHelper.getSendPrintNum() + "张，结束======");

                            operateHelper.callbackPrinterOperateInterface(999);
                            // A printer cancel stops the job only when labels remain. If this was
                            // the final label, the loop finishes and the job completes normally.
                            if (isPrinterRequestStop && operateHelper.getSendPrintNum() < operateHelper.getPrintListCount() * operateHelper.getPrintCounts()) {
                                System.out.println("打印机请求取消打印操作！");
                                operateCancelCommand();
                                operateHelper.callbackPrinterOperateInterface(-1);
                                return;
                            }
                        }
                    }
                }
                // All copies of this entry are done, so the head of each producer queue is
                // dropped. The next entry then finds its own data at index 0.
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
                // Lowers the producer's waiting count, which the wait loops above test before each
                // entry.
                operateHelper.getDotArrayThreadClass().setPrintWaitCount(operateHelper.getDotArrayThreadClass().getPrintWaitCount() - 1);
            }
            // Reached only after every entry and copy has been processed without an early return.
            operateHelper.callbackPrinterOperateInterface(0);
            System.out.println("打印操作完成！");
        } catch (Exception ex) {
            // Any exception, such as a short label rectangle list or a failed cast of the queued
            // blocks, ends the job with OperateError.
            System.out.println("发送打印操作指令异常，原因：" + ex.getMessage());
            operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.OperateError);
        }
    }
}
