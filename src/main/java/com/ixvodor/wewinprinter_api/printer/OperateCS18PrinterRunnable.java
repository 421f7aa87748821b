/*
 * Drives one print job as a background thread that consumes label data produced by a separate
 * dot-array thread. run() waits for a connection and for queued labels. For each template and each
 * copy, it then polls the printer through a handshake frame, optionally writes RFID data, and
 * sends the label image block by block. A copy is retried when the printer gives no reply or an
 * error. Every frame starts with 0x66, then two length bytes and a command byte, and ends with a
 * checksum from the helper. The responseType field is shared by run() and the handshake loop, and
 * progress goes to the helper's callback and to static fields of the async progress dialog.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;

import java.util.ArrayList;

/**
 * parsingResponseByteArray comes from the parsing-protocol parent and turns each raw reply into a
 * ResponseResult. That result carries a responseType and an error code, reError, which the send
 * loops here act on.
 */
class OperateCS18PrinterRunnable extends ixvodorPrinterParsingProtocol implements Runnable {
    /**
     * Selects the fifth byte of the handshake frame: search 0x00, pause 0x01, restore 0x02, cancel
     * 0x03. Within this class, search is the value used for plain status polling.
     */
    private enum PrintTaskState{
        search,
        pause,//暂停任务
        restore,//恢复任务
        cancel;//取消任务
    }

    private ixvodorPrinterOperateHelper operateHelper;
    /**
     * Holds the last parsed reply type, which run() and operateShakeHandCommand() both read and
     * write. It starts at resend so the first restore loop in run() sends at least once. Every
     * send loop repeats while this stays resend, so callers set it back to resend before issuing
     * the next command.
     */
    private ixvodorPrinterParsingProtocol.ResponseType responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;

    public OperateCS18PrinterRunnable(ixvodorPrinterOperateHelper _operateHelper) {
        //super为子类父类构造函数调用
        super(_operateHelper);
        //向此类变量赋值
        operateHelper = _operateHelper;
    }

    /**
     * 操作与打印机握手
     */
    private byte[] operateShakeHand(PrintTaskState printTaskState){
        // Builds a fixed six-byte frame: 0x66, the length 6 as two bytes, command 0x10, the
        // task-state byte, and the checksum.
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
        // The checksum is computed while the last slot is still zero, then stored in that slot.
        send10Byte[5] = operateHelper.getCheckNum(send10Byte);
        // Returns whatever reply bytes sendMessage gives back, for parsingResponseByteArray. The
        // other three arguments are passed through unchanged.
        return operateHelper.sendMessage(send10Byte, 0, true, 10000);
    }

    /**
     * Sends search frames until the reply is no longer resend, pause, error or wait. In the same
     * loop it turns the app's pause flag into pause or restore frames. isPrinterAutoPause marks
     * whether the printer is currently held, so each pause or restore frame goes out once per
     * change of the app's flag. Callers read the outcome from the responseType field.
     */
    private void operateShakeHandCommand(){
        // An exit reply is kept as it is, so run() sees it and aborts without any further polling.
        if (responseType == ixvodorPrinterParsingProtocol.ResponseType.exit) return;

        // A missed reply from the previous command becomes a retry rather than ending the poll
        // loop at once.
        if (responseType == ixvodorPrinterParsingProtocol.ResponseType.resnull){
            responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;
        }
        byte[] rebyte = null;
        // Tracks the last error code seen within this call. Starting at 0 means the first nonzero
        // code observed is passed to the callback.
        int reError = 0;
        // Pause and error replies keep this loop polling. A paused or faulted printer therefore
        // holds the thread here until the reply changes to another type or the app stops the job.
        while (responseType == ixvodorPrinterParsingProtocol.ResponseType.resend
                || responseType == ixvodorPrinterParsingProtocol.ResponseType.pause
                || responseType == ixvodorPrinterParsingProtocol.ResponseType.error
                || responseType == ixvodorPrinterParsingProtocol.ResponseType.wait){
            // A stop request leaves the loop with responseType unchanged; run() checks the stop
            // flag right after this method returns.
            if (operateHelper.isStopPrintThread()) break;
            // The app asked to pause and the printer is not yet held. The held mark is set first,
            // then pause frames are sent until the reply is anything but resend.
            if (operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()){
                System.out.println("程序请求暂停打印操作！");
                operateHelper.setPrinterAutoPause(true);
                responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;
                while (responseType == ixvodorPrinterParsingProtocol.ResponseType.resend){
                    rebyte = operateShakeHand(PrintTaskState.pause);
                    ResponseResult responseResult = parsingResponseByteArray(rebyte);
                    responseType = responseResult.responseType;
                }
            }
            // This is the reverse case: the app resumed while the printer is still held. The code
            // clears the mark, resets the error tracker and sends restore frames.
            if (!operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()){
                System.out.println("程序请求恢复打印操作！");
                operateHelper.setPrinterAutoPause(false);
                responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;
                reError = 0;
                while (responseType == ixvodorPrinterParsingProtocol.ResponseType.resend){
                    rebyte = operateShakeHand(PrintTaskState.restore);
                    ResponseResult responseResult = parsingResponseByteArray(rebyte);
                    responseType = responseResult.responseType;
                }
            }
            // This status poll follows any pause or restore frame. Its reply decides the branches
            // below and whether the outer loop runs again.
            rebyte = operateShakeHand(PrintTaskState.search);
            ResponseResult responseResult = parsingResponseByteArray(rebyte);
            responseType = responseResult.responseType;
            // An error reply also marks the printer as held. A later app resume is then answered
            // with a restore frame by the branch above.
            if (responseType == ixvodorPrinterParsingProtocol.ResponseType.error) operateHelper.setPrinterAutoPause(true);
            // The printer paused on its own. The pause callback fires only when neither the app
            // nor an earlier reply had already set the held state, so the pause is reported once.
            if (responseType == ixvodorPrinterParsingProtocol.ResponseType.pause) {
                if (!operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()){
                    System.out.println("打印机请求暂停打印操作！");
                    //======需要回调暂停打印操作接口======
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Pause);
                }
                operateHelper.setPrinterAutoPause(true);
            }
            // Success clears the held mark. If the app's pause flag is still set while the printer
            // was held, the restore callback reports that the printer resumed.
            if (responseType == ixvodorPrinterParsingProtocol.ResponseType.success) {
                if (operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()){
                    System.out.println("打印机请求恢复打印操作！");
                    //======需要回调恢复打印操作接口======
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_Restore);
                }
                operateHelper.setPrinterAutoPause(false);
                reError = 0;
            }
            // Only changes of the error code are reported. For example, replies error(5),
            // error(5), pause(0) give one callback with 5, then a dialog refresh when the code
            // drops to 0. A success reply carrying 0 resets reError beforehand, so it triggers
            // neither.
            if (reError != responseResult.reError){
                reError = responseResult.reError;
                if (reError != 0){
                    //======需要回调打印异常接口======
                    operateHelper.callbackPrinterOperateInterface(reError);
                }else{
                    //======需要刷新异步进程对话框======
                    if (operateHelper.isPausePrintThread()) {
                        // The static dialog fields get paused or printing text, chosen by the
                        // app's pause flag.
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
     * 打印取消操作
     */
    private void operateCancelCommand(){
        // Sends cancel only while the helper reports the job as stopping; otherwise it returns
        // without contacting the printer. A local responseType shadows the field, so the shared
        // value is left as it was.
        if (!operateHelper.isStoppingPrintThread()) return;
        byte[] rebyte = null;
        ResponseType responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;
        // Repeats the cancel frame until any reply other than resend arrives, no reply included.
        while (responseType == ixvodorPrinterParsingProtocol.ResponseType.resend){
            rebyte = operateShakeHand(PrintTaskState.cancel);
            ResponseResult responseResult = parsingResponseByteArray(rebyte);
            responseType = responseResult.responseType;
        }
    }

    /**
     * Builds and sends an RFID write frame. It holds 0x66, two length bytes, 0x1A, then per entry
     * a location byte, a length byte and the data, with the checksum last. The total is 5 plus (2
     * + data length) per entry, so one 12-byte entry gives 5 + 14 = 19 bytes. Every entry gets the
     * same location code.
     */
    private byte[] operate1ACommand(ArrayList<byte[]> rfidByteList, ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation){
        int sendByteTotalLength = 5;
        ArrayList<byte[]> rfidSendByteList = new ArrayList<>();
        for (byte[] rfidByte: rfidByteList) {
            sendByteTotalLength = sendByteTotalLength + (2 + rfidByte.length);
            byte[] tempByteArray = new byte[2 + rfidByte.length];
            int tempByteIndex = 0;
            byte storageLocation = 0x00;
            // Maps tid to 0x02, user to 0x03 and reserved to 0x00; any other location, epc
            // included, falls to 0x01.
            switch (rfidStorageLocation) {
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
                    break;
            }
            tempByteArray[tempByteIndex++] = storageLocation;
            // Only the low eight bits of the entry length are stored, so 300 bytes would be
            // written as 44.
            tempByteArray[tempByteIndex++] = (byte)(rfidByte.length & 0xff);
            for (byte tempByte: rfidByte) {
                tempByteArray[tempByteIndex++] = tempByte;
            }
            rfidSendByteList.add(tempByteArray);
        }
        byte[] send1AByte = new byte[sendByteTotalLength];
        int tempByteIndex = 0;
        send1AByte[tempByteIndex++] = 0x66;
        // The length fills two bytes. Above 255, the helper's first two bytes are written in
        // reverse order; otherwise its first byte is followed by 0x00. The same pattern is used
        // for every two-byte field in these frames.
        byte[] tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        if (sendByteTotalLength > 255){
            send1AByte[tempByteIndex++] = tempByteLengthArray[1];
            send1AByte[tempByteIndex++] = tempByteLengthArray[0];
        }else{
            send1AByte[tempByteIndex++] = tempByteLengthArray[0];
            send1AByte[tempByteIndex++] = 0x00;
        }
        send1AByte[tempByteIndex++] = 0x1A;
        for (byte[] tempByteArray : rfidSendByteList) {
            for (byte tempByte : tempByteArray) {
                send1AByte[tempByteIndex++] = tempByte;
            }
        }
        // The checksum slot is the final byte and is still zero when the checksum is computed.
        send1AByte[sendByteTotalLength - 1] = operateHelper.getCheckNum(send1AByte);
        // Uses the two-argument sendMessage, unlike the handshake and image frames.
        return operateHelper.sendMessage(send1AByte, 0);
    }

    /**
     * run() passes as blockIndex the number of blocks still to follow, so the last block carries 0,
     * and only its low byte is sent.
     */
    private byte[] operate1BCommand(byte[] blockBytes, int blockIndex, int blockLines, int labelHeight){
        // The header is 17 bytes: 0x66, two length bytes, 0x1B, the darkness/gap byte, the
        // cut/save byte, two bytes of total count, two bytes of current number, 0x01, two bytes of
        // label height, two bytes of block lines, the block index, and 0x00. The image bytes and
        // one checksum byte follow.
        int sendByteTotalLength = 17 + blockBytes.length + 1;
        byte[] send1BByte = new byte[sendByteTotalLength];
        int tempByteIndex = 0;
        send1BByte[tempByteIndex++] = (byte)0x66;
        byte[] tempByteLengthArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendByteTotalLength));
        if (sendByteTotalLength > 255){
            send1BByte[tempByteIndex++] = tempByteLengthArray[1];
            send1BByte[tempByteIndex++] = tempByteLengthArray[0];
        }else{
            send1BByte[tempByteIndex++] = tempByteLengthArray[0];
            send1BByte[tempByteIndex++] = 0x00;
        }
        send1BByte[tempByteIndex++] = 0x1B;//指令
        ///打印浓度
        int darkness = operateHelper.getDarkness();
        // Darkness keeps only its low five bits, so 40 becomes 8 and 31 stays 31. Zero or a
        // negative value falls back to 0x1f.
        if (darkness > 0){
            darkness = darkness & 0x1f;
        }else{
            darkness = 0x1f;
        }
        //标签间隙类型
        byte ddfHigh = 0x00;
        // A non-negative DdfGap forces 0x20 whatever the clearance type; otherwise the type picks
        // the upper bits. -0x20 is 0xE0 as a byte, so the default case sets all three upper bits.
        if (operateHelper.getDdfGap() >= 0) {
            ddfHigh = 0x20;
        }else{
            switch (operateHelper.getLabelClearanceType()){
                case ddf:
                    ddfHigh = 0x20; break;
                case translucent:
                    ddfHigh = 0x00; break;
                case blackmark:
                    ddfHigh = 0x40; break;
                default:
                    ddfHigh = -0x20; break;
            }
        }
        // The upper bits come from the gap type and the lower five from darkness. For example,
        // blackmark with darkness 8 gives 0x40 | 0x08 = 0x48.
        byte ledSet = (byte) (ddfHigh | darkness);
        send1BByte[tempByteIndex++] = ledSet;
        ///切刀方式、保存方式
        int printWorkType = operateHelper.getLabelCutType();
        // The cut type fills bits 0 to 2, and a negative value means 7. The save type's value,
        // masked to two bits, goes into bits 3 and 4, because << binds tighter than |. Cut 2 with
        // save value 1 gives 2 | 8 = 0x0A.
        if (printWorkType >= 0){
            printWorkType = printWorkType & 0x07;
        }else{
            printWorkType = 0x07;
        }
        int resSet = printWorkType | (operateHelper.getLabelSaveType().getValue() & 0x03) << 3;
        send1BByte[tempByteIndex++] = (byte)resSet;
        // Gives the total labels in the job, templates times copies, so 3 templates with 2 copies
        // each give 6.
        byte[] seqNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getPrintListCount() * operateHelper.getPrintCounts()));
        if (operateHelper.getPrintListCount() * operateHelper.getPrintCounts() > 255){
            send1BByte[tempByteIndex++] = seqNumTemp[1];
            send1BByte[tempByteIndex++] = seqNumTemp[0];
        }else{
            send1BByte[tempByteIndex++] = seqNumTemp[0];
            send1BByte[tempByteIndex++] = 0x00;
        }
        // Gives the one-based number of the label being sent, as set by run() just before.
        byte[] CurNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getCurrPrintNum()));
        if (operateHelper.getCurrPrintNum() > 255){
            send1BByte[tempByteIndex++] = CurNumTemp[1];
            send1BByte[tempByteIndex++] = CurNumTemp[0];
        }else{
            send1BByte[tempByteIndex++] = CurNumTemp[0];
            send1BByte[tempByteIndex++] = 0x00;
        }
        send1BByte[tempByteIndex++] = 0x01;
        // labelHeight is the scaled rectangle value computed in run(). blockLines is this block's
        // row count from the byte-array helper.
        byte[] tempModelHeightByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(labelHeight));//labelHeight
        if (labelHeight > 255){
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[1];
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[0];
        }else{
            send1BByte[tempByteIndex++] = tempModelHeightByteArray[0];
            send1BByte[tempByteIndex++] = 0x00;
        }
        byte[] tempBlockLinesArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(blockLines));
        if (blockLines > 255){
            send1BByte[tempByteIndex++] = tempBlockLinesArray[1];
            send1BByte[tempByteIndex++] = tempBlockLinesArray[0];
        }else{
            send1BByte[tempByteIndex++] = tempBlockLinesArray[0];
            send1BByte[tempByteIndex++] = 0x00;
        }
        //分块序号
        send1BByte[tempByteIndex++] = (byte)(blockIndex & 0xff);
        send1BByte[tempByteIndex++] = 0x00;
        for (byte tempByte: blockBytes) {
            send1BByte[tempByteIndex++] = tempByte;
        }
        send1BByte[sendByteTotalLength - 1] = operateHelper.getCheckNum(send1BByte);
        // run() parses this reply and keeps polling with search frames while the printer answers
        // wait.
        return operateHelper.sendMessage(send1BByte, 0, true, 10000);
    }

    @Override
    public void run() {
        try {
            int checkNums = 0;
            // Polls for a connection every 100 ms. After ten failed checks, about one second of
            // sleeping, it reports Check_Connect_Error.
            while (!operateHelper.isConnected()){
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                if (checkNums == 10){
                    System.out.println("打印机连接异常！");
                    operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Check_Connect_Error);
                    return;
                }else{
                    checkNums = checkNums + 1;
                    try {
                        Thread.sleep(100);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
            // Then waits in 10 ms steps for any connection check still in progress to finish.
            while (operateHelper.isCheckingConnection()){
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                try {
                    Thread.sleep(10);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            // A busy serial port ends the job before any frame is sent.
            if (operateHelper.isSerialWorking()){
                System.out.println("打印机串口被占用！");
                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Printer_SerialPort_Busy_Error);
                return;
            }

            // Blocks until the dot-array thread has at least one label queued, showing waiting
            // text meanwhile. A stop request is the only other way out of this loop.
            while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() <= 0){
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                //======需要刷新异步进程对话框======
                ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                ixvodorPrinterAsyncProgress.showRemark = "";
                ixvodorPrinterAsyncProgress.showIntro = "";
                try {
                    Thread.sleep(5);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            byte[] rebyte = null;
            // Sends restore frames until a reply other than resend arrives. This loop relies on
            // responseType still holding its initial resend.
            while (responseType == ixvodorPrinterParsingProtocol.ResponseType.resend) {
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                rebyte = operateShakeHand(PrintTaskState.restore);
                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                responseType = responseResult.responseType;
            }
            // Shows the pause/resume button in the state matching the app's pause flag, unless the
            // helper hides it.
            if (!operateHelper.isHiddenPrintButton()) ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());
            // The outer loop walks templates in the dot-array thread's queue order, and the inner
            // loop sends each copy with a one-based zz. The head of each shared queue belongs to
            // template xx and is removed only after all its copies are done.
            for (int xx = 0; xx < operateHelper.getPrintListCount(); xx = xx + 1) {
                for (int zz = 1; zz <= operateHelper.getPrintCounts(); zz = zz + 1) {
                    //判定是否有数据包正在处理
                    operateShakeHandCommand();
                    if (responseType == ixvodorPrinterParsingProtocol.ResponseType.exit
                            || responseType == ixvodorPrinterParsingProtocol.ResponseType.resnull) {
                        if (responseType == ixvodorPrinterParsingProtocol.ResponseType.resnull) {
                            System.out.println("打印机无应答！");
                        }else {
                            System.out.println("打印机请求取消打印操作！");
                        }
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }
                    if (operateHelper.isStopPrintThread()) {
                        System.out.println("程序请求取消打印操作！");
                        if (operateHelper.getSendPrintNum() > 0) operateCancelCommand();
                        operateHelper.callbackPrinterOperateInterface(777);
                        return;
                    }
                    // Each send loop below repeats while the value is resend, so the shared field
                    // must be reset before the next command.
                    responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;

                    // Computes the one-based label number across the job: with 3 copies, template
                    // xx = 1 and copy zz = 2 give 5.
                    operateHelper.setCurrPrintNum(xx * (operateHelper.getPrintCounts() * 1) + zz);
                    // On the last label, and only when neither pause state is set, the progress
                    // button is hidden.
                    if (operateHelper.getPrintListCount() * 1 * operateHelper.getPrintCounts() - operateHelper.getCurrPrintNum() <= 0
                            && !operateHelper.isPrinterAutoPause() && !operateHelper.isPausePrintThread()) {
                        ixvodorPrinterAsyncProgress.hiddenProgressButton();
                    }
                    // Waits until the dot-array thread has image data for the current template. A
                    // dead generator thread or a stop request ends the job, sending cancel only if
                    // some label was already sent.
                    while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() == 0
                            || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                        if (operateHelper.isStopPrintThread()) {
                            System.out.println("程序请求取消打印操作！");
                            if (operateHelper.getSendPrintNum() > 0) operateCancelCommand();
                            operateHelper.callbackPrinterOperateInterface(777);
                            return;
                        }
                        if (!operateHelper.getDotArrayThreadClass().isDotArrayThreadRunning()){
                            System.out.println("点阵生成线程已终止，异常退出！");
                            if (operateHelper.getSendPrintNum() > 0) operateCancelCommand();
                            operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        }
                        //======需要刷新异步进程对话框======
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                        ixvodorPrinterAsyncProgress.showRemark = "";
                        ixvodorPrinterAsyncProgress.showIntro = "";
                        try {
                            Thread.sleep(5);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }

                    // An RFID printer counts either RFID text or image data as content; other
                    // printers need image data.
                    boolean hasPrintContent = true;
                    if(operateHelper.isRFIDPrinter()){
                        hasPrintContent = !(operateHelper.getDotArrayThreadClass().getRfidStringList().size() == 0 &&
                                operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0);
                    }else{
                        hasPrintContent = operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() != 0;
                    }
                    if (!hasPrintContent){
                        System.out.println("无打印内容！");
                        if (operateHelper.getSendPrintNum() > 0) operateCancelCommand();
                        operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.No_Printing_Content);
                        return;
                    }
                    System.out.println("======打印第" + operateHelper.getCurrPrintNum() + "张，开始======");
                    //======需要刷新异步进程对话框======
                    if (operateHelper.isPausePrintThread()) {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                    }else{
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                    }
                    ixvodorPrinterAsyncProgress.showRemark = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.totalCount);
                    ixvodorPrinterAsyncProgress.showIntro = "";

                    //RFID编码解析
                    String rfidString = "";
                    if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0) {
                        rfidString = operateHelper.getDotArrayThreadClass().getRfidStringList().get(0);
                    }

                    if (!rfidString.isEmpty()) {
                        ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation = ixvodorPrinterOperateAPI.RFIDStorageLocation.epc;
                        if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0) {
                            rfidStorageLocation = operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().get(0);
                        }
                        ixvodorPrinterOperateAPI.RFIDStorageByteType rfidStorageByteType = ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte;
                        if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0){
                            rfidStorageByteType = operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().get(0);
                        }
                        // double_byte treats the text as hex digits, and anything else aborts with
                        // Print_Rfid_Error. An odd length is padded with '0', so "ABC" becomes
                        // "ABC0" and yields bytes from AB and C0.
                        if (rfidStorageByteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte){
                            String rfidRegex = "^[A-Fa-f0-9]+$";
                            if (!rfidString.matches(rfidRegex)){
                                System.out.println("RFID内容（" + rfidString + "），不符合双字节类型存储规则！");
                                if (operateHelper.getSendPrintNum() > 0) operateCancelCommand();
                                operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.Print_Rfid_Error);
                                return;
                            }
                            if (rfidString.length() % 2 != 0){
                                rfidString = rfidString + "0";
                            }
                        }
                        byte[] tempRfidString2Byte = null;
                        switch (rfidStorageByteType){
                            case double_byte:
                                tempRfidString2Byte = new byte[rfidString.length() / 2];
                                for (int i = 0; i < rfidString.length(); i = i + 2){
                                    char tempChar1 = rfidString.charAt(i);
                                    char tempChar2 = rfidString.charAt(i + 1);
                                    tempRfidString2Byte[i / 2] = ixvodorPrinterByteHelper.HexStringUnite2Bytes(tempChar1, tempChar2);
                                }
                                break;
                            default:
                                // Other byte types convert the text through toHexString and keep
                                // at most its first 256 characters before turning them into bytes.
                                // An empty result leaves nothing to write.
                                String tempRfidString = ixvodorPrinterByteHelper.toHexString(rfidString);
                                if (!tempRfidString.isEmpty()){
                                    if(tempRfidString.length() > 256) {//超过256个字符为无效字符
                                        tempRfidString = tempRfidString.substring(0, 256);
                                    }
                                    tempRfidString2Byte = ixvodorPrinterByteHelper.HexString2Bytes(tempRfidString);
                                }
                                break;
                        }
                        if (tempRfidString2Byte != null){
                            // The payload is padded with one 0x00 to an even length, so 5 bytes
                            // become 6.
                            if(tempRfidString2Byte.length % 2 != 0) {
                                byte[] tempRfidStringByte = new byte[tempRfidString2Byte.length + 1];
                                System.arraycopy(tempRfidString2Byte, 0, tempRfidStringByte, 0, tempRfidString2Byte.length);
                                tempRfidStringByte[tempRfidStringByte.length - 1] = 0x00;
                                tempRfidString2Byte = tempRfidStringByte;
                            }
                            ArrayList<byte[]> rfidByteList = new ArrayList<byte[]>();
                            rfidByteList.add(tempRfidString2Byte);
                            // responseType was reset to resend above, so the write frame is sent
                            // at least once and repeated while the reply asks for it.
                            while (responseType == ixvodorPrinterParsingProtocol.ResponseType.resend) {
                                rebyte = operate1ACommand(rfidByteList, rfidStorageLocation);
                                ResponseResult responseResult = parsingResponseByteArray(rebyte);
                                responseType = responseResult.responseType;
                            }
                            // No reply or an error retries this copy. zz is decremented so the
                            // loop increment returns to the same copy, and operateShakeHandCommand
                            // then polls until the printer recovers.
                            if (responseType == ixvodorPrinterParsingProtocol.ResponseType.resnull ||
                                    responseType == ixvodorPrinterParsingProtocol.ResponseType.error) {
                                zz = zz - 1;
                                continue;
                            }
                            tempRfidString2Byte = null;
                            // Reset so that the image send loop below runs.
                            responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;
                        }
                    }

                    // The head of the image queue holds the blocks for template xx. A null or
                    // empty list skips this copy without counting it as sent.
                    ArrayList<ixvodorPrinterByteArrayHelper> ixvodorPrinterByteArrayHelperList = operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);
                    if (ixvodorPrinterByteArrayHelperList == null || ixvodorPrinterByteArrayHelperList.size() <= 0){ continue; }
                    float verticalScale = CreateCS18DotArray.verticalScale;
                    int labelHeight = 0;
                    // Print direction 0 or 2 takes the second value of template xx's rectangle,
                    // and other directions take the first. The value is scaled by verticalScale
                    // and converted by MathFloat.
                    if (operateHelper.getPrintDirect() == 0 || operateHelper.getPrintDirect() == 2){
                        labelHeight = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(xx)[1] * verticalScale);
                    }else{
                        labelHeight = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(xx)[0] * verticalScale);
                    }
                    boolean isPrinterRequestStop = false;
                    for (int i = 0; i < ixvodorPrinterByteArrayHelperList.size(); i++) {
                        ixvodorPrinterByteArrayHelper ixvodorPrinterByteArrayHelper = ixvodorPrinterByteArrayHelperList.get(i);
                        // index counts down so that the final block carries 0; with 4 blocks the
                        // frames carry 3, 2, 1, 0.
                        int index = ixvodorPrinterByteArrayHelperList.size() - i - 1;
                        while (responseType == ixvodorPrinterParsingProtocol.ResponseType.resend) {
                            rebyte = operate1BCommand(ixvodorPrinterByteArrayHelper.getByteArray(), index, ixvodorPrinterByteArrayHelper.getHeight(), labelHeight);
                            ResponseResult responseResult = parsingResponseByteArray(rebyte);
                            responseType = responseResult.responseType;
                        }
                        //======获取是否打印成功======
                        while (responseType == ixvodorPrinterParsingProtocol.ResponseType.wait) {
                            rebyte = operateShakeHand(PrintTaskState.search);
                            ResponseResult responseResult = parsingResponseByteArray(rebyte);
                            responseType = responseResult.responseType;
                            if (responseType == ixvodorPrinterParsingProtocol.ResponseType.resend){
                                responseType = ixvodorPrinterParsingProtocol.ResponseType.wait;
                            }
                        }
                        // A printer stop is only recorded here. The remaining blocks are still
                        // sent, and the copy is counted before the job ends below.
                        if (responseType == ixvodorPrinterParsingProtocol.ResponseType.exit) {
                            isPrinterRequestStop = true;
                        }
                        // resnull or error drops the rest of the blocks. Through the check after
                        // this loop, the whole copy is then retried from its first block.
                        if (responseType == ixvodorPrinterParsingProtocol.ResponseType.resnull ||
                                responseType == ixvodorPrinterParsingProtocol.ResponseType.error) {
                            zz = zz - 1;
                            break;
                        }
                        responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;
                    }
                    if (responseType == ixvodorPrinterParsingProtocol.ResponseType.resnull ||
                            responseType == ixvodorPrinterParsingProtocol.ResponseType.error) continue;
                    // Counts the copy as sent; the earlier operateCancelCommand calls are skipped
                    // while this count is still 0.
                    operateHelper.setSendPrintNum(xx * (operateHelper.getPrintCounts() * 1) + zz);
                    System.out.println("======打印第" + operateHelper.getSendPrintNum() + "张，结束======");

                    //======需要回调打印完成接口======
                    operateHelper.callbackPrinterOperateInterface(999);

                    // A printer stop ends the job only if labels remain. On the last label the job
                    // finishes through the normal completion callback.
                    if (isPrinterRequestStop
                            && operateHelper.getSendPrintNum() < operateHelper.getPrintListCount() * 1 * operateHelper.getPrintCounts()) {
                        System.out.println("打印机请求取消打印操作！");
                        operateCancelCommand();
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }
                }
                // After all copies of template xx, drops the head of each shared queue and
                // decrements the wait count. This makes the dot-array thread's next template the
                // new head.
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
            //======需要回调打印完成接口======
            operateHelper.callbackPrinterOperateInterface(0);
            System.out.println("打印操作完成！");
        }catch (Exception ex){
            System.out.println("发送打印操作指令异常，原因：" + ex.getMessage());
            //======需要回调打印异常接口======
            operateHelper.callbackPrinterOperateInterface(ixvodorPrinterOperateHelper.OperateError);
        }
    }
}
