/*
 * Sends a list of pre-rendered labels to a connected printer over a byte protocol and reports each
 * outcome through a Handler. The runnable built below runs one label at a time: it takes the first
 * block list the dot-array thread has queued, opens the job with an 8-byte A1 frame, sends a
 * 156-byte AD header describing the label, and then streams the dot data as AB frames. Every
 * printer reply is matched against the frame it answers, and check replies are decoded by
 * IsPrinterNormal. A label's entry is removed from the shared queue, and its wait count lowered,
 * only after all of its blocks are accepted. Stop and pause requests are polled between steps.
 */
package com.ixvodor.wewinprinter_api;

import android.content.Context;
import android.os.Handler;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

/**
 * Holds the state the print runnable reads. The context fetches the connection singleton, and
 * myHandler receives every result as an empty message whose what is -1, a printer error code or a
 * named constant.
 */
class ixvodorPrinterOperateHelper implements ixvodorPrinterConnectionHelper.IPropertyConnectedListener{
     /**
     * 上下文对象
     * */
    private Context context;
    /**
     * 填充异步消息对象
     * */
    private Handler myHandler;
    /**
     * DDF间隙高度
     */
    private int ddfGap=-1;
    /**
     * 判断是否中断打印标识
     */
    private boolean isStopPrintThread = false;
    /**
     * 判断是否暂停打印标识
     */
    private boolean isPausePrintThread = false;
     /**
     * 标签点阵图生成的线程类对象
     * */
    private MyDotArrayThread dotArrayThreadClass;
    /**
     * 给用户显示信息
     */
    private static String getMessage = "";
    /**
     * A reply whose third byte echoes 0xA1 is a printer check reply carrying status bytes. The
     * array needs at least 3 bytes or indexing throws; the callers below first require more than 4
     * bytes, because IsPrinterNormal reads index 4.
     */
    private boolean IsCheckIns(byte[] rebyte)
    {
        boolean IsCheckIns = false;
        if (rebyte[2]==(byte)0xA1)
        {
            IsCheckIns = true; //返回为检查指令
        }
        return IsCheckIns;
    }
    /**
     * 判断返回的状态判断打印机是否异常
     * @param rebyte 返回的检测码
     * @return 判断的结果（0：正常；）
     */
    private int IsPrinterNormal(byte[] rebyte)
    {

        // Starts at 0, meaning normal, and returns the first mapped code found. Byte 3 holds error
        // flags and byte 4 status flags, and in both a 1 means fine, so the reply must have at
        // least 5 bytes.
        int reError = 0;
        byte tempByte = rebyte[3];
        // Character i of the binary string is treated as bit 7 - i, so the last character is bit
        // 0.
        String binString = ixvodorPrinterByteHelper.Bytes2Bin(new byte[]{tempByte});

        //Errors
        if (binString.indexOf("0") >= 0) //错误信号
        {
            // Each 0 is mapped to a code by its bit number. Bit 6 has no case and leaves reError
            // at 0, so the scan moves on. Example: "11110111" has its 0 at i = 4, which is bit 3,
            // giving 22.
            for (int i=0;i<binString.length();i++)
            {
                String singleBin =binString.substring(i,i+1);
                if (!singleBin.equals("1"))
                {
                    switch (7 - i)
                    {
                        case 0:
                            reError = 6;
                            break;
                        case 1:
                            reError = 10;
                            break;
                        case 2:
                            reError = 8;
                            break;
                        case 3:
                            reError = 22;
                            break;
                        case 4:
                            reError = 32;
                            break;
                        case 5:
                            reError = 25;
                            break;
                        case 7:
                            reError = 24;
                            break;
                    }
                    // The first bit that maps to a code ends the error scan, so lower bits cannot
                    // replace it.
                    if (reError!=0)
                    {
                        break;
                    }
                }
            }

        }

        //Status
        binString = ixvodorPrinterByteHelper.Bytes2Bin(new byte[]{rebyte[4]});
        // The status byte is checked even when byte 3 already gave a code. If the first 0 found
        // here maps to a case, it replaces that code. Example: error 22 from byte 3 with status
        // "11111110" (bit 0) returns 29.
        if ((binString.indexOf("0") >= 0)) //状态信号
        {
            // Bits 6 and 7 have no case. A 0 there keeps any code from byte 3 and so breaks at
            // once; otherwise the scan goes on to the lower bits.
            for(int i=0;i<8;i++)
            {
                String singleBin = binString.substring(i,i+1);
                if (!singleBin.equals("1"))
                {
                    switch (7 - i)
                    {
                        case 0:
                            reError = 29;
                            break;
                        case 1:
                            reError = 26;
                            break;
                        case 2:
                            reError = 27;
                            break;
                        case 3:
                            reError = 28;
                            break;
                        case 4:
                            reError = 30;
                            break;
                        case 5:
                            reError = 31;
                            break;
                    }
                    // An unmapped 0 with reError still 0 lets the scan continue to the next bit.
                    if (reError==0)
                    {

                    } else
                    {
                        break;
                    }
                }
            }
        }

        // Error codes 31 and 32 are treated by the print loop as "storage full, wait"; any other
        // non-zero code aborts the job.
        return reError;
    }
     /**
     * 打印标签的线程方法
     * */
    private Runnable printWholeBlockDotArrayRunnable() {
        // Builds but does not start the job; the caller must run it on a worker thread. Each exit
        // path sends exactly one Handler message, except normal completion, which calls
        // doClearPrinterParam and only prints a log line.
        Runnable currRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    //检测打印机连接状态：如果10次内都未连接，则异常退出
                    int checkNums = 0;
                    // Up to 11 checks with 10 sleeps of 100 ms give the printer about one second
                    // to connect before Check_Connect_Error is sent.
                    while (!isConnected()) {
                        if (checkNums >= 10) {
                            myHandler.sendEmptyMessage(Check_Connect_Error);
                            return;
                        }
                        checkNums++;
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                    }
                    // Without the dot-array producer there is no label data to send, so the job
                    // fails with -1.
                    if (dotArrayThreadClass == null) {
                        myHandler.sendEmptyMessage(-1);
                        return;
                    }
                    //等待点阵图线程启动
                    //记录等待开始时间
                    Date waitDotArrayTimeStart = new Date();
                    long longWaitDotArrayTimeStart = waitDotArrayTimeStart.getTime();
                    // Waits at most about 1000 ms for the dot-array thread to report it has
                    // started. On timeout the code goes on anyway, and the per-label wait below
                    // covers late data.
                    while (!dotArrayThreadClass.isStartDotArrayThread()) {
                        //是否超时
                        //记录当前时间
                        Date waitDotArrayTimeEnd = new Date();
                        long longWaitDotArrayTimeEnd = waitDotArrayTimeEnd.getTime();
                        //超过1000ms则不再等待
                        if ((longWaitDotArrayTimeEnd - longWaitDotArrayTimeStart) > 1000) {
                            break;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                    }
                    // An empty print list is reported as No_Printing_Content before any frame is
                    // sent.
                    if (getPrintListCount() == 0) {
                        myHandler.sendEmptyMessage(No_Printing_Content);
                        return;
                    }
                    //等待连接检测结束
                    ixvodorPrinterConnectionHelper printeHelperReceiveRunFlag = ixvodorPrinterConnectionHelper.getInstance(context);
                    // Polls every 10 ms, with no timeout, until the connection singleton finishes
                    // its connection check.
                    while (printeHelperReceiveRunFlag.isCheckingConnection()) {
                        try {
                            Thread.sleep(10);
                        } catch (Exception e) {
                        }
                    }
                    byte[] rebyte = null;
                    // The count is read again on each pass. A retry does x-- then continue, and
                    // the loop's x++ brings the index back to the same label.
                    for (int x = 0; x < getPrintListCount(); x++) {
                        // Reset per label. It is set when any reply reports code 31 or 32, and it
                        // makes the whole label start again from A1.
                        boolean isWaiting=false;
                        // The printer-facing number is 1-based. It is also sent in the AD header
                        // and compared with the list count for the cut type.
                        setCurrPrintNum(x + 1);
                        //判断是否取消操作
                        if (isStopPrintThread()) {
                            System.out.println("取消打印操作！");
                            myHandler.sendEmptyMessage(-1);
                            return;
                        }
                        //判断是否暂停
                        while (isPausePrintThread() && !isStopPrintThread()) {
                            try {
                                Thread.sleep(500);
                            } catch (Exception e) {
                            }
                        }
                        //再次判断是否取消操作
                        if (isStopPrintThread()) {
                            System.out.println("取消打印操作！");
                            myHandler.sendEmptyMessage(-1);
                            return;
                        }
                        //等待点阵图生成
                        while (dotArrayThreadClass != null && dotArrayThreadClass.getPrintWaitCount() == 0 && !isStopPrintThread()) {
                            try {
                                Thread.sleep(5);
                            } catch (Exception e) {
                            }
                        }
                        //再次判断是否取消打印操作
                        if (isStopPrintThread()) {
                            System.out.println("取消打印操作！");
                            myHandler.sendEmptyMessage(-1);
                            return;
                        }
                        if (dotArrayThreadClass == null) {
                            myHandler.sendEmptyMessage(-1);
                            return;
                        }
                        //2.我方发送A1开始打印作业

                        //判断是否需要发送静字
                        ixvodorPrinterOperateAPI.CheckPrinterStoreType PrintType = ixvodorPrinterOperateAPI.CheckPrinterStoreType.check_StorePointArea_Empty;
                        // Layout: bytes 0-1 and 4-5 both hold length 6, the frame size 8 minus 2;
                        // byte 2 is 0x66, byte 3 the command and byte 6 a flag. Byte 7 is still 0
                        // when the checksum is computed over the array.
                        byte[] sendA1Byte = new byte[8];
                        sendA1Byte[0] = 0x06;
                        sendA1Byte[1] = 0x00;
                        sendA1Byte[2] = (byte) 0X66;
                        sendA1Byte[3] = (byte) 0XA1;
                        sendA1Byte[4] = 0x06;
                        sendA1Byte[5] = 0x00;
                        sendA1Byte[6] = 0x00; //是否发送静字，0不发送、1发送)
                        sendA1Byte[7] = getP70SCheckNum(sendA1Byte);

                        // A null reply aborts the job with -1. Malformed replies are retried
                        // instead.
                        rebyte = sendMessage(sendA1Byte);
                        if (rebyte == null) {
                            myHandler.sendEmptyMessage(-1);
                            return;
                        }
                        boolean reSendA1=false;
                        // A usable A1 reply must echo 0xA1 and be at least 15 bytes long, since
                        // byte 14 is read. The value 0x01 there selects the stored-point mode that
                        // scales the label length below.
                        if (rebyte.length >= 15 && rebyte[2] == (byte) 0XA1)
                        {
                            //检查硬件区域是否有静字
                            byte tempByte = rebyte[14];
                            if (tempByte == (byte) 0x01) //有静字
                            {
                                PrintType = ixvodorPrinterOperateAPI.CheckPrinterStoreType.check_Store300Point;
                            }

                            // Codes 31 and 32 mean the printer cannot accept data yet, so the same
                            // label is retried after a pause. Any other code is passed to the
                            // Handler and ends the job.
                            int reError = IsPrinterNormal(rebyte);
                            if (reError!=0)
                            {
                                if (reError == 32|| reError==31) //打印机存储区满，等待
                                {
                                    isWaiting=true;
                                }
                                else
                                {
                                    myHandler.sendEmptyMessage(reError);
                                    return;
                                }
                            }
                        }
                        else
                        {
                            // A short or unexpected reply repeats A1. There is no retry count
                            // here; only a null reply or a stop request ends the repeats.
                            rebyte = null;
                            reSendA1=true;
                        }

                        //重发A1指令
                        if (reSendA1 || isWaiting)
                        {
                            try{
                                Thread.sleep(50);
                            }catch (Exception ex){}
                            // Repeats the current label after 50 ms, starting again from the stop,
                            // pause and data checks.
                            x--;
                            continue;
                        }
                        //3.根据收到的硬件信息进行分包
                        //5.按大包发送线程一接收数据:AD

                        //根据AD指令，发送分包头
                        byte[] sendADByte = new byte[156];

                        int tempByteNum = 0;
                        sendADByte[tempByteNum++] = (byte) 0x9A;
                        sendADByte[tempByteNum++] = (byte) 0x00;
                        sendADByte[tempByteNum++] = (byte) 0X66;

                        sendADByte[tempByteNum++] = (byte) 0XAD;

                        sendADByte[tempByteNum++] = (byte) 0X9A;
                        sendADByte[tempByteNum++] = (byte) 0x00;

                        // Only the low 8 bits of the darkness are sent.
                        sendADByte[tempByteNum++] = (byte) (getDarkness() & 0XFF);

                        // This local shadows the ddfGap field. A gap of 16 is sent with flag 0
                        // unless getDdfGap() returns 0 or more. The 160 is always replaced by one
                        // of the branches below.
                        int ddfGap = 16;
                        int ddfTag = 160;
                        if (getDdfGap()>=0) {
                            //DDF纸
                            sendADByte[tempByteNum++] = (byte) 0X01;
                            ddfGap = getDdfGap();
                        }
                        else
                        {
                            sendADByte[tempByteNum++] = (byte) 0X00;
                        }
                        // Two-byte fields are low byte first. A value up to 255 is written as its
                        // byte followed by 0x00, and a larger value puts the second converted byte
                        // ahead of the first. The same pattern is repeated for the fields below.
                        byte[] tempDDFGapHeightByteArray=ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(ddfGap));
                        if (ddfGap>255) {
                            sendADByte[tempByteNum++] = tempDDFGapHeightByteArray[1];
                            sendADByte[tempByteNum++] = tempDDFGapHeightByteArray[0];
                        }
                        else {
                            sendADByte[tempByteNum++] = tempDDFGapHeightByteArray[0];
                            sendADByte[tempByteNum++] = (byte) 0X00;
                        }

                        //Y比例
                        float verticalScale = (float) (1.0);
                        // The scale is chosen from the A1 reply of this same attempt, because
                        // PrintType is reset at the top of each label.
                        if (PrintType == ixvodorPrinterOperateAPI.CheckPrinterStoreType.check_Store300Point) //300点地址
                        {
                            verticalScale = (float) 1.47783251231527;
                        }
                        // Directions 0 and 2 use the label height as the feed length, and the
                        // others use the width. Example: a height of 40 in stored-point mode gives
                        // 40 × 1.4778 ≈ 59.11, which MathFloat with 0 places turns into the
                        // integer parsed here.
                        if ((getPrintDirect())==0 || (getPrintDirect())==2) {
                            ddfTag = Integer.parseInt(MathFloat((float) (getLabelHeight() * verticalScale), 0).toString());
                        }
                        else {
                            ddfTag = Integer.parseInt(MathFloat((float) (getLabelWidth() * verticalScale), 0).toString());
                        }
                        byte[] tempModelHeightByteArray=ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(ddfTag));
                        if (ddfTag>255) {
                            sendADByte[tempByteNum++] = tempModelHeightByteArray[1];
                            sendADByte[tempByteNum++] = tempModelHeightByteArray[0];
                        }
                        else {
                            sendADByte[tempByteNum++] = tempModelHeightByteArray[0];
                            sendADByte[tempByteNum++] = (byte) 0X00;
                        }

                        // getPrintCounts() is encoded the same way, followed by the list size and
                        // the 1-based current number.
                        byte[] printCountTemp=ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(getPrintCounts()));
                        if (getPrintCounts()>255) {
                            sendADByte[tempByteNum++] = printCountTemp[1];
                            sendADByte[tempByteNum++] = printCountTemp[0];
                        }
                        else {
                            sendADByte[tempByteNum++] = printCountTemp[0];
                            sendADByte[tempByteNum++] = (byte) 0X00;
                        }

                        byte[] seqNumTemp=ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(getPrintListCount()));
                        if (getPrintListCount()>255) {
                            sendADByte[tempByteNum++] = seqNumTemp[1];
                            sendADByte[tempByteNum++] = seqNumTemp[0];
                        }
                        else {
                            sendADByte[tempByteNum++] = seqNumTemp[0];
                            sendADByte[tempByteNum++] = (byte) 0X00;
                        }

                        byte[] CurNumTemp=ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(getCurrPrintNum()));
                        if (getCurrPrintNum()>255) {
                            sendADByte[tempByteNum++] = CurNumTemp[1];
                            sendADByte[tempByteNum++] = CurNumTemp[0];
                        }
                        else {
                            sendADByte[tempByteNum++] = CurNumTemp[0];
                            sendADByte[tempByteNum++] = (byte) 0X00;
                        }

                        //非最后一张时，类型3改为1
                        int labelCutTupe=getLabelCutType();
                        // Cut type 3 is kept only for the last label. With 5 labels, labels 1 to 4
                        // send 1 and label 5 sends 3.
                        if (labelCutTupe==3 && getPrintListCount()!=getCurrPrintNum()){
                            labelCutTupe=1;
                        }
                        sendADByte[tempByteNum++] = (byte) (labelCutTupe & 0XFF);//刀模类型

                        // Eight zero bytes follow the cut type, then 128 more, filling indices 19
                        // to 154.
                        sendADByte[tempByteNum++] = (byte) 0X00;//起点位置(前四个字节一般都是为0)
                        sendADByte[tempByteNum++] = (byte) 0X00;
                        sendADByte[tempByteNum++] = (byte) 0X00;
                        sendADByte[tempByteNum++] = (byte) 0X00;

                        sendADByte[tempByteNum++] = (byte) 0X00;
                        sendADByte[tempByteNum++] = (byte) 0X00;
                        sendADByte[tempByteNum++] = (byte) 0X00;
                        sendADByte[tempByteNum++] = (byte) 0X00;
                        //128个0
                        for (int j = 0; j < 128; j++) {
                            sendADByte[tempByteNum++] = (byte) 0X00;
                        }

                        // Index 155 is still 0 when the checksum is computed over the whole array,
                        // and tempByteNum ends at 156.
                        sendADByte[tempByteNum++] = getP70SCheckNum(sendADByte);

                        //发送AD指令，失败时最多重发5次
                        int reSendTimes = 5;
                        // Up to 5 tries. A counter is lowered only when a resend is needed, so it
                        // reaches 0 only after five rejected tries and stays at 1 or more on
                        // success.
                        while (reSendTimes > 0) {
                            rebyte = sendMessage(sendADByte);
                            if (rebyte == null) {
                                myHandler.sendEmptyMessage(-1);
                                return;
                            }
                            boolean reSendAD = false;
                            // Missing bytes get defaults: no echo byte counts as an unknown reply,
                            // and an AD echo without a status byte counts as rejected. Both lead
                            // to a resend.
                            byte tempByteStart = rebyte.length > 2 ? rebyte[2] : (byte) 0X00;
                            if (tempByteStart==(byte) 0XAD)
                            {
                                byte tempByte = rebyte.length > 3 ? rebyte[3] : (byte) 0X01;
                                if (tempByte!=(byte) 0X00)
                                {
                                    reSendAD = true;
                                }
                            }
                            else if (rebyte.length > 4 && IsCheckIns(rebyte))
                            {
                                int reError = IsPrinterNormal(rebyte);
                                if (reError!=0)
                                {
                                    if (reError == 32 || reError==31) //打印机存储区满，等待
                                    {
                                        //重新发送AD
                                        isWaiting=true;
                                    }
                                    else //不能处理的错误
                                    {
                                        myHandler.sendEmptyMessage(reError);
                                        return;
                                    }
                                }
                            }
                            else
                            {
                                reSendAD = true;
                            }

                            if (!reSendAD)
                            {
                                break;
                            }
                            reSendTimes--;
                            try {
                                // Waits a random 0, 10, 20, 30 or 40 ms before the next try.
                                Thread.sleep(new Random().nextInt(5)*10);
                            } catch (Exception e) {
                            }
                        }

                        // Five rejected AD tries end the job with -1.
                        if (reSendTimes == 0)
                        {
                            myHandler.sendEmptyMessage(-1);
                            return;
                        }
                        if (!isWaiting)
                        {
                            //小包(点阵块)发送
                            ixvodorPrinterAsyncProgress.showMessage = showAsyncProcess();
                            // Entry 0 of the producer's list holds the current label's blocks. It
                            // stays there until every block is accepted, so a restarted label
                            // sends the same data again.
                            ArrayList<ixvodorPrinterByteArrayHelper> blockParamList = (ArrayList) dotArrayThreadClass.getCurrDotByteArrayList().get(0);
                            for (int i = 0; i < blockParamList.size(); i++) {
                                ixvodorPrinterByteArrayHelper blockParam = blockParamList.get(i);
                                //发送小包
                                byte[] sendABByte = new byte[7];
                                sendABByte[0] = (byte) 0X00;
                                sendABByte[1] = (byte) 0X00;
                                sendABByte[2] = (byte) 0X66;
                                sendABByte[3] = (byte) 0XAB;

                                byte[] blockParamArray = blockParam.getByteArray();

                                byte[] blockParamArrayLength=ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(blockParamArray.length+6));
                                if (blockParamArray.length+6>255) {
                                    sendABByte[0] = blockParamArrayLength[1];
                                    sendABByte[1] = blockParamArrayLength[0];

                                    sendABByte[4] = blockParamArrayLength[1];
                                    sendABByte[5] = blockParamArrayLength[0];
                                }
                                else {
                                    sendABByte[0] = blockParamArrayLength[0];
                                    sendABByte[1] = (byte) 0X00;

                                    sendABByte[4] = blockParamArrayLength[0];
                                    sendABByte[5] = (byte) 0X00;
                                }
                                // Counts the blocks still to follow, so with 3 blocks the frames
                                // carry 2, 1 and then 0 on the last one.
                                sendABByte[6] = (byte) (blockParamList.size() - i - 1);
                                sendABByte = ixvodorPrinterByteHelper.byteArrayMerger(sendABByte, blockParamArray);

                                byte[] checkSum=new byte[1];
                                checkSum[0]=getP70SCheckNum(sendABByte);
                                // The checksum covers the header and data and is appended as the
                                // final byte.
                                sendABByte = ixvodorPrinterByteHelper.byteArrayMerger(sendABByte,checkSum);

                                //发送AB指令，失败时最多重发5次
                                reSendTimes = 5;
                                // Same retry rules as AD: a non-zero AB status or an unknown reply
                                // resends, a 31 or 32 check reply sets isWaiting, and any other
                                // error ends the job.
                                while (reSendTimes > 0) {
                                    rebyte = sendMessage(sendABByte);
                                    if (rebyte == null) {
                                        myHandler.sendEmptyMessage(-1);
                                        return;
                                    }
                                    boolean reSendAB = false;
                                    byte tempByteStart = rebyte.length > 2 ? rebyte[2] : (byte) 0X00;
                                    if (tempByteStart==(byte) 0XAB)
                                    {
                                        byte tempByte = rebyte.length > 3 ? rebyte[3] : (byte) 0X01;
                                        if (tempByte!=(byte) 0X00)
                                        {
                                            //AB指令返回错误，重新发送
                                            reSendAB=true;
                                        }
                                    }
                                    else if (rebyte.length > 4 && IsCheckIns(rebyte))
                                    {
                                        int reError = IsPrinterNormal(rebyte);
                                        if (reError!=0)
                                        {
                                            if (reError == 32 || reError==31) //打印机存储区满，等待
                                            {
                                                isWaiting=true;
                                            }
                                            else //不能处理的错误
                                            {
                                                myHandler.sendEmptyMessage(reError);
                                                return;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        reSendAB = true;
                                    }
                                    //判断是否需要重新发送命令
                                    if (!reSendAB)
                                    {
                                        break;
                                    }
                                    reSendTimes--;
                                    try {
                                        Thread.sleep(new Random().nextInt(5)*10);
                                    } catch (Exception e) {
                                    }
                                }
                                if (reSendTimes == 0)
                                {
                                    myHandler.sendEmptyMessage(-1);
                                    return;
                                }
                                // A storage-full reply mid-label stops the block loop; blocks
                                // already sent are not tracked.
                                if (isWaiting)
                                {
                                    break;
                                }
                            }
                            // Waits 100 ms and then redoes the whole label, from A1 through every
                            // block.
                            if (isWaiting)
                            {
                                try{
                                    Thread.sleep(100);
                                }catch (Exception ex){}
                                x--;
                                continue;
                            }
                            // Records how many labels have been fully sent, using the same 1-based
                            // count.
                            setSendPrintNum(x + 1);
                            if (dotArrayThreadClass!=null && dotArrayThreadClass.getCurrDotByteArrayList().size()>0)
                            {
                                // The list removal holds the dot-array object's lock. The
                                // wait-count decrement on the next line runs after that lock is
                                // released.
                                synchronized (dotArrayThreadClass) { dotArrayThreadClass.getCurrDotByteArrayList().remove(0); }
                                dotArrayThreadClass.setPrintWaitCount(dotArrayThreadClass.getPrintWaitCount()-1);
                            }
                            else
                            {
                                // If the list is already empty here, the job fails with -1 instead
                                // of moving on.
                                myHandler.sendEmptyMessage(-1);
                                return;
                            }
                        }
                        else
                        {
                            //等待50ms钟
                            try{
                                Thread.sleep(50);
                            }catch (Exception ex){}
                            // A storage-full answer to AD means no blocks were sent, so after 50
                            // ms the same label starts again from A1.
                            x--;
                            continue;
                        }
                    }
                    // Reached only after every label has been sent and removed from the queue.
                    doClearPrinterParam();
                    System.out.println("打印操作完成！");
                    return;
                } catch (Exception ex) {
                    System.out.println("发送打印操作指令异常，原因："+ex.getMessage());
                    // Any exception thrown while sending, including from the helper calls, ends
                    // the job with OperateError.
                    myHandler.sendEmptyMessage(OperateError);
                    return;
                }
            }
        };
        // Each call returns a new Runnable, but all of them share this object's fields and the
        // producer's queue.
        return currRunnable;
    }

}
