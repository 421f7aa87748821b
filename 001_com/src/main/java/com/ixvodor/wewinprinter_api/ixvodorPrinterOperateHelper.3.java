/*
 * Builds the background job that sends a label print to the printer and reports how it ends. It
 * first waits for the printer link and for the dot-array producer thread. For printers not named
 * P1200 it then checks printer status and the loaded label stock, and it may send the label height
 * and gap. For each copy it waits until the printer is ready and sends any background blocks, then
 * either font-library text commands or dot-array blocks, then a start-print command. Every outcome
 * goes to the main thread as an integer code through myHandler. The job consumes the per-copy list
 * that MyDotArrayThread fills, and it polls stop and pause flags throughout.
 */
package com.ixvodor.wewinprinter_api;

import android.content.Context;
import android.os.Handler;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.CheckPrinterStoreType;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.OperatePrinterType;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Implements the connection-property listener interface of ixvodorPrinterConnectionHelper. The
 * fields below hold per-job state that the print runnable reads while it runs on its own thread.
 */
class ixvodorPrinterOperateHelper implements ixvodorPrinterConnectionHelper.IPropertyConnectedListener {
    /**
     * Passed to ixvodorPrinterConnectionHelper.getInstance so the runnable can wait until an
     * ongoing connection check finishes.
     */
    private Context context;
    /**
     * Producer of per-copy dot data. The runnable reads its start flag, its ready-copy count and
     * the head of its dot list. A null value at any check point ends the job with -1.
     */
    private MyDotArrayThread dotArrayThreadClass;

    //获取系统语言标识
    private boolean isChinese = false;

    //判断是否有背景
    private boolean hasBackground = false;

    //获取背景属性
    private ArrayList<ixvodorPrinterByteArrayHelper> backgroundArray = null;

    //记录是否通知打印线程停止的变量
    private boolean isStopPrintThread = false;

    //记录是否通知打印线程暂停的变量
    private boolean isPausePrintThread = false;

    /**
     * Static, so a single value is shared by every instance of this helper.
     */
    private static String getMessage = "";

    //定义可以与主线程之间传送消息的Handler对象
    private Handler myHandler;

    /**
     * Only builds the Runnable and does not start it. The body blocks with Thread.sleep and
     * busy-wait loops and talks to the UI only through myHandler, so whoever runs it must do so on
     * a worker thread.
     */
    private Runnable printDotArrayRunnable() {
        Runnable currRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    //等待连接，最多检查10次，仍未连接则提示
                    int checkNums=0;
                    // Polls the connection about every 100 ms. Passes 0 to 9 sleep and increment
                    // the counter; once it reaches 10 while still disconnected, the job posts
                    // Check_Connect_Error. That gives roughly one second before giving up.
                    while(!isConnected() && checkNums <= 10){
                        if(checkNums>=10){
                            myHandler.sendEmptyMessage(Check_Connect_Error);
                            return;
                        }else{
                            checkNums++;
                            try{
                                Thread.sleep(100);
                            }catch(Exception e){

                            }
                        }
                    }

                    //检查点阵线程，如果为null，退出
                    if (dotArrayThreadClass == null) {
                        // -1 is the general failure code posted to myHandler throughout this job.
                        // It covers a missing producer, a null reply, a missing dot list and a
                        // cancelled job.
                        myHandler.sendEmptyMessage(-1);
                        return;
                    }

                    //最多等待1秒，等待点阵线程启动
                    Date waitDotArrayTimeStart = new Date();
                    // Measures elapsed wall-clock time from this start stamp. After more than 1000
                    // ms the loop breaks and the job goes on even if the dot thread never reported
                    // that it started.
                    long longWaitDotArrayTimeStart = waitDotArrayTimeStart.getTime();
                    while (!dotArrayThreadClass.isStartDotArrayThread()) {
                        Date waitDotArrayTimeEnd = new Date();
                        long longWaitDotArrayTimeEnd = waitDotArrayTimeEnd.getTime();
                        if ((longWaitDotArrayTimeEnd - longWaitDotArrayTimeStart) > 1000) {
                            break;
                        }

                        try {
                            Thread.sleep(100);
                        } catch (Exception ex) {

                        }
                    }

                    //检查是否没有打印内容
                    if (getPrintListCount() == 0) {
                        // An empty print list ends the job with No_Printing_Content before any
                        // command is sent.
                        myHandler.sendEmptyMessage(No_Printing_Content);
                        return;
                    }
                    //等待连接检测结束
                    while (ixvodorPrinterConnectionHelper.getInstance(context).isCheckingConnection()) {
                        try {
                            Thread.sleep(10);
                        } catch (Exception ex) {
                        }
                    }

                    byte[] rebyte = null;
                    //P1200以外的打印机，先检查打印机状态及模板
                    if (!getPrinterName().toLowerCase(Locale.US).startsWith("p1200")) {
                        // A null reply to the status check counts as a failure and ends the job
                        // with -1.
                        rebyte = doOperatePrinter(OperatePrinterType.operateCheck, 0);
                        if (rebyte == null) {
                            myHandler.sendEmptyMessage(-1);
                            return;
                        }

                        // Only a reply of at least 4 bytes whose third byte is -95 is read as
                        // status. Any other non-null reply skips both the status and template
                        // checks, and printing continues.
                        if (rebyte.length >= 4 && rebyte[2] == -95) {
                            byte tempByte = rebyte[3];
                            if (tempByte != 0) {
                                int reError = 0;

                                // The same status byte maps to different error codes on P30
                                // printers than on other models. Any status not in a table becomes
                                // Socket_Error.
                                if (getPrinterName().toLowerCase(Locale.US).startsWith("p30")) {
                                    switch (tempByte) {
                                        case 1:
                                            reError = Label_Input_Error;
                                            break;
                                        case 2:
                                            reError = MemoryCard_Error;
                                            break;
                                        case 3:
                                            reError = Label_Over_Error;
                                            break;
                                        case 4:
                                            reError = Label_Fake_Error;
                                            break;
                                        case 5:
                                            reError = Label_Unlock_Error;
                                            break;
                                        case 6:
                                            reError = Switch_Not_In_Place_Error;
                                            break;
                                        case 7:
                                            reError = Chip_Wrong_Error;
                                            break;
                                        default: //打印机其它异常
                                            reError = Socket_Error;
                                            break;
                                    }
                                } else {
                                    // Status values 6 and 7 are absent from this table, so on
                                    // non-P30 printers they fall to Socket_Error along with every
                                    // other unlisted value.
                                    switch (tempByte) {
                                        case 1:
                                            reError = Switch_Not_In_Place_Error;
                                            break;
                                        case 2:
                                            reError = EEPRom_Failed_Error;
                                            break;
                                        case 3:
                                            reError = Ribbon_Lost_Error;
                                            break;
                                        case 4:
                                            reError = Ribbon_Over_Error;
                                            break;
                                        case 5:
                                            reError = Label_Lost_Error;
                                            break;
                                        case 8:
                                            reError = Ribbon_Fake_Error;
                                            break;
                                        default: //打印机其它异常
                                            reError = Socket_Error;
                                            break;
                                    }
                                }

                                // Posts the mapped error and stops the job before any label data
                                // is sent.
                                myHandler.sendEmptyMessage(reError);
                                return;
                            } else { //状态数：00
                                //握手，获取打印机中的模板名及剩余标签数
                                rebyte = doOperatePrinter(OperatePrinterType.operateShakeHand, 0);
                                // The handshake is trusted only when the reply is exactly 26 bytes
                                // and byte 5 is not -1. Otherwise the template and label-count
                                // checks are skipped silently.
                                if (rebyte != null && rebyte.length == 26 && rebyte[5] != -1) {
                                    //rebyte[5]为模板名长度，模板名从rebyte[6]开始
                                    byte[] tempByteArray = new byte[(int) rebyte[5] & 0xFF];
                                    for (int x = 0; x < tempByteArray.length; x++) {
                                        tempByteArray[x] = rebyte[6 + x];
                                    }
                                    String hexString = ixvodorPrinterByteHelper.Bytes2HexString(tempByteArray);
                                    // Decodes the name bytes through a hex string, then lowercases
                                    // the result and strips spaces. The expected name taken from
                                    // getLabelName is only lowercased.
                                    String printerLabelName = ixvodorPrinterByteHelper.decode(hexString).toLowerCase(Locale.US).replace(" ", "");
                                    String modelName = getLabelName().toLowerCase(Locale.US);

                                    //P30打印机上，vd开头的模板名只比较“-”之前的部分
                                    if (getPrinterName().toLowerCase(Locale.US).startsWith("p30")) {
                                        // For example, with printer label "vd4030abc" and model
                                        // "vd40-30", the model is cut to "vd40" and the check
                                        // passes. Left uncut, "vd40-30" would not be found and the
                                        // job would fail.
                                        if (printerLabelName.startsWith("vd") && modelName.indexOf("-") >= 0) {
                                            modelName = modelName.substring(0, modelName.indexOf("-"));
                                        }
                                    }
                                    // This is a substring test, not an equality test. An empty
                                    // model name always passes, because indexOf("") returns 0.
                                    if (printerLabelName.indexOf(modelName) < 0) {
                                        myHandler.sendEmptyMessage(Label_Template_Error);
                                        return;
                                    }

                                    //获取打印机剩余标签数
                                    int paperCount = ((int) rebyte[20] & 0xFF) | ((int) (rebyte[21] << 8) & 0xFF00);
                                    // Zero labels left ends the job with Label_Over_Error before
                                    // any data is sent.
                                    if (paperCount == 0) //剩余0页
                                    {
                                        myHandler.sendEmptyMessage(Label_Over_Error);
                                        return;
                                    }
                                }
                            }
                        }
                        // rebyte is cleared so that later null tests on it refer only to the
                        // replies of later commands.
                        rebyte = null;
                    }


                    //发送A7指令，设置标签高度及间隙
                    if (getDdfGap() >= 0) {
                        byte[] sendDDFGapByte = new byte[8];
                        sendDDFGapByte[0] = 102;
                        sendDDFGapByte[1] = 0x08;
                        sendDDFGapByte[2] = -89;

                        //getbyte当前起始位置
                        int tempByteNum = 3;

                        int ByteArrayModelHeight = 0;

                        // Direction values 0 and 2 use the label height as the feed length; any
                        // other value uses the width. The same rule reappears in each timeout
                        // calculation below.
                        if (getPrintDirect() == 0 || getPrintDirect() == 2) {
                            ByteArrayModelHeight = getLabelHeight();
                        } else {
                            ByteArrayModelHeight = getLabelWidth();
                        }

                        byte[] tempModelHeightByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(ByteArrayModelHeight));

                        //填入当前页实际高度
                        if (ByteArrayModelHeight > 255) {
                            sendDDFGapByte[tempByteNum++] = tempModelHeightByteArray[1];
                            sendDDFGapByte[tempByteNum++] = tempModelHeightByteArray[0];
                        } else {
                            sendDDFGapByte[tempByteNum++] = tempModelHeightByteArray[0];
                            sendDDFGapByte[tempByteNum++] = 0x00;
                        }

                        //填入DDF长度
                        byte[] tempDDFGapHeightByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(getDdfGap()));
                        if (getDdfGap() > 255) {
                            sendDDFGapByte[tempByteNum++] = tempDDFGapHeightByteArray[1];
                            sendDDFGapByte[tempByteNum++] = tempDDFGapHeightByteArray[0];
                        } else {
                            sendDDFGapByte[tempByteNum++] = tempDDFGapHeightByteArray[0];
                            sendDDFGapByte[tempByteNum++] = 0x00;
                        }

                        //指令生成结束，加校验字符串
                        sendDDFGapByte[tempByteNum] = getCheckNum(sendDDFGapByte);
                        // Only a null reply counts as failure here. The content of a non-null
                        // reply is not examined.
                        rebyte = sendMessage(sendDDFGapByte);
                        if (rebyte == null) {
                            myHandler.sendEmptyMessage(-1);
                            return;
                        } else {
                            rebyte = null;
                        }
                    }

                    //等待点阵数据生成线程生成5份点阵数据后，开始执行发送打印指令操作
                    while (dotArrayThreadClass != null && dotArrayThreadClass.getPrintWaitCount() < 5) {
                        //更新进度条文字
                        ixvodorPrinterAsyncProgress.showMessage = isChinese() ? "等待生成..." : "Waiting to generate...";
                        if (isStopPrintThread()) {
                            break;
                        }


                        //剩余需打印内容较少时，不用等待5份点阵数据全部生成后再打印
                        if ((getPrintListCount() - getCurrPrintNum()) < 5) {
                            //可以发送打印指令
                            break;
                        }

                        try {
                            Thread.sleep(5);
                        } catch (Exception ex) {

                        }
                    }

                    //判断是否需要退出线程
                    if (isStopPrintThread()) {
                        System.out.println("取消打印操作！");
                        myHandler.sendEmptyMessage(-1);
                        return;
                    }

                    // Each pass sends one copy. The label parameters are read with
                    // getLabelParamList().get(xx), so that list needs at least getPrintListCount()
                    // entries.
                    for (int xx = 0; xx < getPrintListCount(); xx++) {
                        //赋值，当前发送打印数据时的打印第几份
                        setCurrPrintNum(xx + 1);

                        if (isStopPrintThread()) {
                            System.out.println("取消打印操作！");
                            myHandler.sendEmptyMessage(-1);
                            return;
                        }

                        //判断是否需要暂停线程
                        while (isPausePrintThread() && !isStopPrintThread()) {
                            try {
                                Thread.sleep(500);
                            } catch (Exception ex) {

                            }
                        }

                        //判断是否需要退出线程
                        if (isStopPrintThread()) {
                            System.out.println("取消打印操作！");
                            myHandler.sendEmptyMessage(-1);
                            return;
                        }


                        //判断点阵数据线程是否生成到当前点阵数据，如果没有，等待
                        while (dotArrayThreadClass != null && dotArrayThreadClass.getPrintWaitCount() == 0) {
                            if (isStopPrintThread()) {
                                break;
                            }

                            try {
                                Thread.sleep(5);
                            } catch (Exception ex) {

                            }
                        }

                        //判断是否需要退出线程
                        if (isStopPrintThread()) {
                            System.out.println("取消打印操作！");
                            myHandler.sendEmptyMessage(-1);
                            return;
                        }

                        //判断点阵数据是否存在
                        if (dotArrayThreadClass == null || dotArrayThreadClass.getCurrDotByteArrayList().size() <= 0) {
                            myHandler.sendEmptyMessage(-1);
                            return;
                        }

                        //发送AE指令，等待打印机可以接收下一份打印数据
                        byte[] sendByte = new byte[4];
                        sendByte[0] = 102;
                        sendByte[1] = 0x04;
                        sendByte[2] = -82;
                        sendByte[3] = getCheckNum(sendByte);

                        boolean isGoNext = false;
                        Date tempDate1 = new Date();
                        long tempDateLong1 = tempDate1.getTime();
                        // Keeps resending the readiness query until the printer accepts it, a stop
                        // is requested, the reply is null, or the timeout computed below runs out.
                        while (!isGoNext) {
                            if (isStopPrintThread()) {
                                System.out.println("取消打印操作！");
                                myHandler.sendEmptyMessage(-1);
                                return;
                            }

                            rebyte = sendMessage(sendByte);
                            if (rebyte == null) {
                                break;
                            }
                            // Status 0 and status 2 both end the wait. Status 2 is then reported
                            // as a cancel rather than treated as ready.
                            if (rebyte.length >= 4 && rebyte[2] == -82 && (rebyte[3] == 0 || rebyte[3] == 2)) {
                                isGoNext = true;
                                break;
                            }

                            //更新进度条文字
                            ixvodorPrinterAsyncProgress.showMessage = isChinese() ? "等待打印..." : "Waiting to print...";

                            //判断是否需要暂停线程
                            while (isPausePrintThread()) {
                                try {
                                    Thread.sleep(500);
                                } catch (Exception ex) {

                                }
                            }

                            Date tempDate2 = new Date();
                            long tempDateLong2 = tempDate2.getTime();

                            int currLabelHeight = 0;
                            if (getPrintDirect() == 0 || getPrintDirect() == 2) {
                                currLabelHeight = getLabelHeight();
                            } else {
                                currLabelHeight = getLabelWidth();
                            }

                            //根据标签长度与打印份数，计算等待时间
                            int sleepTime = 300 * ((currLabelHeight + 400) / 8) * getPrintCounts();
                            if (sleepTime < 10000) {
                                //最少等待10秒
                                sleepTime = 10000;
                            }
                            //超过等待时间则算失败
                            if ((tempDateLong2 - tempDateLong1) > sleepTime) {
                                break;
                            }
                        }

                        // A null reply breaks the poll loop and is reported as -1, ahead of the
                        // cancel and busy checks.
                        if (rebyte == null) {
                            myHandler.sendEmptyMessage(-1);
                            return;
                        }
                        // A printer reply of status 2 ends the job with Cancel_Printing_Error even
                        // though the poll loop treated it as done.
                        if (rebyte.length >= 4 && rebyte[2] == -82 && rebyte[3] == 2) {
                            myHandler.sendEmptyMessage(Cancel_Printing_Error);
                            return;
                        }
                        // Reaching the timeout without status 0 or 2 ends the job with
                        // Printer_Busy_Error.
                        if (!isGoNext) {
                            myHandler.sendEmptyMessage(Printer_Busy_Error);
                            return;
                        }


                        //防止在发送Sendbackgroundblock指令时，仍然显示为“等待生成”，修改进度条展示文字
                        ixvodorPrinterAsyncProgress.showMessage = showAsyncProcess();

                        //判断打印机存储方式
                        CheckPrinterStoreType chkPrinterStoreType = CheckPrinterStoreType.check_StorePointArea_Empty;
                        rebyte = null;
                        // Stays 200 unless the store type is the 300 font area. Later it decides
                        // whether regenerated dot data uses the 300-point type.
                        int fontAreaPrinterDTNum = 200;
                        if (chkPrinterStoreType == CheckPrinterStoreType.check_Store300FontArea) {
                            fontAreaPrinterDTNum = 300;
                        }

                        //获取模板参数
                        ixvodorPrinterLabelParamHelper labelParam = getLabelParamList().get(xx);

                        //发送背景图像块
                        if (hasBackground) {
                            chkPrinterStoreType = CheckPrinterStoreType.check_StorePointArea_Empty;

                            //等待背景点阵生成
                            while (backgroundArray == null) {
                                try {
                                    Thread.sleep(100);
                                } catch (Exception ex) {
                                }
                            }

                            // Retries use i-- so that a rejected block is sent again; the
                            // counter's reset rule is described at the retry below.
                            int reSendTimes = 5;
                            for (int i = 0; i < backgroundArray.size(); i++) {
                                //背景图像块
                                ixvodorPrinterByteArrayHelper blockParam = backgroundArray.get(i);

                                //发送AA指令：x + y + 宽度 + 高度 + 校验
                                byte[] sendByte2 = new byte[10];
                                sendByte2[0] = 102;
                                sendByte2[1] = 0x0A;
                                sendByte2[2] = -86;

                                //getbyte当前起始位置
                                int tempByteNum = 3;

                                //x点
                                sendByte2[tempByteNum++] = (byte) (((int) (blockParam.getLeft()) / 8) & 0xFF);

                                //y点
                                int currY = blockParam.getTop();

                                byte[] tempByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(currY));

                                // Y is a full dot value in two bytes, low byte first. For example,
                                // 300 is 0x012C, sent as 0x2C then 0x01.
                                if (currY > 255) {
                                    sendByte2[tempByteNum++] = tempByteArray[1];
                                    sendByte2[tempByteNum++] = tempByteArray[0];
                                } else {
                                    sendByte2[tempByteNum++] = tempByteArray[0];
                                    sendByte2[tempByteNum++] = 0x00;
                                }

                                //文本块宽度
                                int tempTxtByteWidth = (int) blockParam.getWidth() / 8;
                                // Width is rounded up to whole bytes. For example, 100 dots gives
                                // 100 / 8 = 12 with remainder 4, so 13 bytes are sent.
                                if (blockParam.getWidth() % 8 > 0) {
                                    tempTxtByteWidth++;
                                }
                                sendByte2[tempByteNum++] = (byte) (tempTxtByteWidth & 0xFF);


                                //文本块高度
                                int tempTxtByteHeght = blockParam.getHeight();

                                byte[] tempByteArray2 = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(tempTxtByteHeght));

                                if (tempTxtByteHeght > 255) {
                                    sendByte2[tempByteNum++] = tempByteArray2[1];
                                    sendByte2[tempByteNum++] = tempByteArray2[0];
                                } else {
                                    sendByte2[tempByteNum++] = tempByteArray2[0];
                                    sendByte2[tempByteNum++] = 0x00;
                                }

                                //指令生成结束，加校验字符串
                                sendByte2[tempByteNum] = getCheckNum(sendByte2);

                                rebyte = sendMessage(sendByte2);
                                if (rebyte == null) {
                                    myHandler.sendEmptyMessage(-1);
                                    return;
                                } else {
                                    rebyte = null;
                                }

                                //发送AB指令：点阵数据，前4个字节为指令头及总长度
                                byte[] currDotByte = blockParam.getByteArray();
                                int getDotByteLen = currDotByte.length;

                                // The AB frame has no separate length-code byte: byte 1 is the
                                // command and bytes 2 and 3 carry the total length. For example,
                                // 300 data bytes give a total of 304 = 0x0130, which takes two
                                // bytes.
                                byte[] sendByte3 = new byte[getDotByteLen + 4];
                                sendByte3[0] = 102;
                                sendByte3[1] = -85;

                                //取sendbyte字节总长度，转成高低位
                                byte[] sendByteCount_Temp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(getDotByteLen + 4));

                                //按低位、高位填入总长度
                                if ((getDotByteLen + 4) > 255) {
                                    sendByte3[2] = sendByteCount_Temp[1];
                                    sendByte3[3] = sendByteCount_Temp[0];
                                } else {
                                    sendByte3[2] = sendByteCount_Temp[0];
                                    sendByte3[3] = 0x00;
                                }

                                //循环添加block内的byte数组内容
                                int x = 4;
                                for (int ii = 0; ii < getDotByteLen; ii++) {
                                    sendByte3[x] = currDotByte[ii];
                                    x++;
                                }

                                rebyte = sendMessage(sendByte3);
                                if (rebyte == null) {
                                    myHandler.sendEmptyMessage(-1);
                                    return;
                                }

                                boolean reSendAB = false;
                                // A block counts as accepted only when the third byte is -85 and
                                // the fourth is 0. A reply too short to hold those bytes defaults
                                // to a value that asks for a resend.
                                byte tempByteStart = rebyte.length > 2 ? rebyte[2] : (byte) 0X00;
                                if (tempByteStart == -85) {
                                    byte tempByte = rebyte.length > 3 ? rebyte[3] : (byte) 0X01;
                                    if (tempByte != 0) {
                                        reSendAB = true;
                                    }
                                } else {
                                    reSendAB = true;
                                }

                                //失败时重发当前块，最多连续重试5次
                                if (reSendAB) {
                                    // i-- repeats this block on the next pass. reSendTimes is
                                    // declared outside the block loop and resets only on success.
                                    // After five failures in a row the job ends with -1.
                                    if (reSendTimes > 0) {
                                        i--;
                                        reSendTimes--;
                                    } else {
                                        myHandler.sendEmptyMessage(-1);
                                        return;
                                    }
                                    try {
                                        Random r = new Random();
                                        // Waits 0, 10, 20, 30 or 40 ms at random before the
                                        // resend.
                                        int sleepTime = r.nextInt(5) * 10;
                                        Thread.sleep(sleepTime);
                                    } catch (Exception ex) {
                                    }
                                } else {
                                    reSendTimes = 5;
                                }

                                rebyte = null;
                            }
                        }

                        //检查模板内容是否都可以用打印机字库打印
                        if ((chkPrinterStoreType == CheckPrinterStoreType.check_Store200FontArea || chkPrinterStoreType == CheckPrinterStoreType.check_Store300FontArea) && !hasBackground) {
                            boolean checkError = false;

                            for (ixvodorPrinterBlockParamHelper blockParam : labelParam.getBlockParamList()) {
                                // Images, and any view type whose name ends in "line", cannot be
                                // drawn by the printer font. A single such block disqualifies the
                                // copy.
                                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image || blockParam.getViewType().toString().endsWith("line")) {
                                    checkError = true;
                                    break;
                                }

                                //是否有自定义字库内容
                                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                                    // Text whose font path contains either of these names also
                                    // disqualifies the copy.
                                    if (blockParam.getPaintFontPath().indexOf("fzxh") >= 0 || blockParam.getPaintFontPath().indexOf("huakangshaonv") >= 0) {
                                        checkError = true;
                                        break;
                                    }

                                    //判断文本大小是否为字库支持的字号
                                    float currTextSize = blockParam.getPaintTextSize();
                                    byte currTextSizeByte = 0;
                                    // Sizes are matched by exact float equality against a fixed
                                    // table of 14 values mapped to codes 0 to 13. Any other size
                                    // leaves the code at 0.
                                    if (currTextSize == 21.1260f) {
                                        currTextSizeByte = 0;
                                    }
                                    if (currTextSize == 25.3944f) {
                                        currTextSizeByte = 1;
                                    }
                                    if (currTextSize == 29.6268f) {
                                        currTextSizeByte = 2;
                                    }
                                    if (currTextSize == 33.8592f) {
                                        currTextSizeByte = 3;
                                    }
                                    if (currTextSize == 39.5024f) {
                                        currTextSizeByte = 4;
                                    }
                                    if (currTextSize == 42.3240f) {
                                        currTextSizeByte = 5;
                                    }
                                    if (currTextSize == 50.7888f) {
                                        currTextSizeByte = 6;
                                    }
                                    if (currTextSize == 62.0752f) {
                                        currTextSizeByte = 7;
                                    }
                                    if (currTextSize == 67.7184f) {
                                        currTextSizeByte = 8;
                                    }
                                    if (currTextSize == 73.3616f) {
                                        currTextSizeByte = 9;
                                    }
                                    if (currTextSize == 101.5776f) {
                                        currTextSizeByte = 10;
                                    }
                                    if (currTextSize == 118.5072f) {
                                        currTextSizeByte = 11;
                                    }
                                    if (currTextSize == 135.4368f) {
                                        currTextSizeByte = 12;
                                    }
                                    if (currTextSize == 203.1552f) {
                                        currTextSizeByte = 13;
                                    }

                                    // Code 0 is both the first table entry and the "no match"
                                    // default. The second test tells them apart, so only unlisted
                                    // sizes set checkError.
                                    if (currTextSizeByte == 0 && currTextSize != 21.1260f) {
                                        checkError = true;
                                        break;
                                    }
                                }
                            }

                            if (checkError) {
                                //修改为自定义点阵
                                chkPrinterStoreType = CheckPrinterStoreType.check_StorePointArea_Empty;
                            }
                        }

                        //点阵空间冲突时，需重新生成点阵数据
                        boolean dotAreaReset = false;

                        //判断是否使用打印机字库模板
                        if (chkPrinterStoreType == CheckPrinterStoreType.check_Store200FontArea || chkPrinterStoreType == CheckPrinterStoreType.check_Store300FontArea) {
                            //发送AF指令
                            byte[] sendByte1 = new byte[5];
                            sendByte1[0] = 102;
                            sendByte1[1] = 0x05;
                            sendByte1[2] = -81;

                            //data 1：字库方式
                            sendByte1[3] = (byte) (1);
                            sendByte1[4] = getCheckNum(sendByte1);

                            isGoNext = false;

                            Date tempDate3 = new Date();
                            long tempDateLong3 = tempDate3.getTime();
                            // Same polling and timeout scheme as the readiness query, but only
                            // status 0 is accepted. Any other status keeps the loop polling until
                            // timeout.
                            while (true) {
                                if (isGoNext) {
                                    break;
                                }


                                if (isStopPrintThread()) {
                                    System.out.println("取消打印操作！");
                                    myHandler.sendEmptyMessage(-1);
                                    return;
                                }


                                rebyte = sendMessage(sendByte1);
                                if (rebyte == null) {
                                    break;
                                } else if (rebyte.length >= 4 && rebyte[2] == -81 && rebyte[3] == 0) {
                                    isGoNext = true;
                                    break;
                                } else {
                                    //更新进度条文字
                                    ixvodorPrinterAsyncProgress.showMessage = isChinese() ? "等待打印..." : "Waiting to print...";

                                    //判断是否需要暂停线程
                                    while (isPausePrintThread()) {
                                        try {
                                            Thread.sleep(500);
                                        } catch (Exception ex) {

                                        }
                                    }


                                    Date tempDate4 = new Date();
                                    long tempDateLong4 = tempDate4.getTime();


                                    int currLabelHeight = 0;
                                    if (getPrintDirect() == 0 || getPrintDirect() == 2) {
                                        currLabelHeight = getLabelHeight();
                                    } else {
                                        currLabelHeight = getLabelWidth();
                                    }

                                    //根据标签长度与打印份数，计算等待时间
                                    int sleepTime = 300 * ((currLabelHeight + 400) / 8) * getPrintCounts();
                                    if (sleepTime < 10000) {
                                        //最少等待10秒
                                        sleepTime = 10000;
                                    }
                                    //超过等待时间则算失败
                                    if ((tempDateLong4 - tempDateLong3) > sleepTime) {
                                        break;
                                    }
                                }
                            }
                            // A null reply gives -1 and a timeout gives Printer_Busy_Error. Only
                            // success reaches the block commands.
                            if (rebyte == null) {
                                myHandler.sendEmptyMessage(-1);
                                return;
                            } else {
                                rebyte = null;
                                if (!isGoNext) {
                                    myHandler.sendEmptyMessage(Printer_Busy_Error);
                                    return;
                                }
                            }


                            //获取成功后，再进行下列指令
                            ixvodorPrinterAsyncProgress.showMessage = showAsyncProcess();


                            //判断点阵线程是否为空
                            if (dotArrayThreadClass == null || dotArrayThreadClass.getCurrDotByteArrayList().size() <= 0) {
                                //出现异常，退出
                                myHandler.sendEmptyMessage(-1);
                                return;
                            }
                            // Element 0 is the current copy's dot data, since each finished copy
                            // removes the head. No blocks there switches this copy to regenerated
                            // point-area data.
                            ArrayList<ixvodorPrinterByteArrayHelper> blockParamList = dotArrayThreadClass.getCurrDotByteArrayList().get(0);
                            if (blockParamList == null || blockParamList.size() <= 0) {
                                dotAreaReset = true;
                                //修改为自定义点阵
                                chkPrinterStoreType = CheckPrinterStoreType.check_StorePointArea_Empty;
                            } else {
                                for (int i = 0; i < blockParamList.size(); i++) {
                                    // The index walks both lists in parallel: dot block i is
                                    // paired with label block i. The loop stops at the shorter
                                    // list, so extra entries in either list are not sent.
                                    if (blockParamList.size() <= i || labelParam.getBlockParamList().size() <= i) {
                                        break;
                                    }

                                    //位图数据
                                    ixvodorPrinterByteArrayHelper blockParam = blockParamList.get(i);

                                    //旋转角度加上打印方向
                                    int currRotation = Math.round(labelParam.getBlockParamList().get(i).getRotation());
                                    // Adds 90 degrees per direction step and wraps at 360. For
                                    // example, a rotation of 270 with direction 2 gives 450 % 360
                                    // = 90.
                                    currRotation += (90 * getPrintDirect());
                                    currRotation = currRotation % 360;

                                    //发送D1指令：x、y坐标（高位在前）
                                    byte[] sendByte2 = new byte[9];
                                    sendByte2[0] = 102;
                                    sendByte2[1] = 0x09;
                                    sendByte2[2] = -47;

                                    //getbyte当前起始位置
                                    int tempByteNum = 3;

                                    //x点
                                    int currX = (int) (blockParam.getLeft());
                                    // Unlike the AA frame, D1 writes X and Y as full dot values
                                    // with the high byte first, as the D1 comment states. For
                                    // example, 300 is sent as 0x01 then 0x2C.
                                    byte[] currXByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(currX));
                                    if (currX > 255) {
                                        sendByte2[tempByteNum++] = currXByteArray[0];
                                        sendByte2[tempByteNum++] = currXByteArray[1];
                                    } else {
                                        sendByte2[tempByteNum++] = 0x00;
                                        sendByte2[tempByteNum++] = currXByteArray[0];
                                    }

                                    //y点
                                    int currY = (int) (blockParam.getTop());
                                    byte[] currYByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(currY));
                                    if (currY > 255) {
                                        sendByte2[tempByteNum++] = currYByteArray[0];
                                        sendByte2[tempByteNum++] = currYByteArray[1];
                                    } else {
                                        sendByte2[tempByteNum++] = 0x00;
                                        sendByte2[tempByteNum++] = currYByteArray[0];
                                    }

                                    // The last data byte before the checksum is always 1 in this
                                    // frame.
                                    sendByte2[tempByteNum++] = (byte) (1);

                                    //指令生成结束，加校验字符串
                                    sendByte2[tempByteNum] = getCheckNum(sendByte2);

                                    rebyte = sendMessage(sendByte2);
                                    if (rebyte == null) {
                                        myHandler.sendEmptyMessage(-1);
                                        return;
                                    } else {
                                        rebyte = null;
                                    }

                                    //发送D2指令：字号、字体、旋转角度
                                    byte[] sendByte3 = new byte[7];
                                    sendByte3[0] = 102;
                                    sendByte3[1] = 0x07;
                                    sendByte3[2] = -46;

                                    byte currTextSizeByte = 0;

                                    float currTextSize = labelParam.getBlockParamList().get(i).getPaintTextSize();

                                    // Uses the same size table as the font check above, so any
                                    // size that passed the check maps to its own code.
                                    if (currTextSize == 21.1260f) {
                                        currTextSizeByte = 0;
                                    }
                                    if (currTextSize == 25.3944f) {
                                        currTextSizeByte = 1;
                                    }
                                    if (currTextSize == 29.6268f) {
                                        currTextSizeByte = 2;
                                    }
                                    if (currTextSize == 33.8592f) {
                                        currTextSizeByte = 3;
                                    }
                                    if (currTextSize == 39.5024f) {
                                        currTextSizeByte = 4;
                                    }
                                    if (currTextSize == 42.3240f) {
                                        currTextSizeByte = 5;
                                    }
                                    if (currTextSize == 50.7888f) {
                                        currTextSizeByte = 6;
                                    }
                                    if (currTextSize == 62.0752f) {
                                        currTextSizeByte = 7;
                                    }
                                    if (currTextSize == 67.7184f) {
                                        currTextSizeByte = 8;
                                    }
                                    if (currTextSize == 73.3616f) {
                                        currTextSizeByte = 9;
                                    }
                                    if (currTextSize == 101.5776f) {
                                        currTextSizeByte = 10;
                                    }
                                    if (currTextSize == 118.5072f) {
                                        currTextSizeByte = 11;
                                    }
                                    if (currTextSize == 135.4368f) {
                                        currTextSizeByte = 12;
                                    }
                                    if (currTextSize == 203.1552f) {
                                        currTextSizeByte = 13;
                                    }

                                    //字号
                                    sendByte3[3] = currTextSizeByte;

                                    //字体：songti为0，其它为1
                                    byte currFontTypeByte = 1;
                                    // Only the font path is consulted; any path without "songti"
                                    // sends font code 1.
                                    if (labelParam.getBlockParamList().get(i).getPaintFontPath().indexOf("songti") >= 0) {
                                        currFontTypeByte = 0;
                                    }
                                    sendByte3[4] = currFontTypeByte;

                                    byte currRotationByte = 0;
                                    // Only exact multiples of 90 get codes 1 to 3; every other
                                    // value sends 0. A negative rotation keeps a negative
                                    // remainder after % 360, so it also sends 0.
                                    if (currRotation == 90) {
                                        currRotationByte = 1;
                                    }
                                    if (currRotation == 180) {
                                        currRotationByte = 2;
                                    }
                                    if (currRotation == 270) {
                                        currRotationByte = 3;
                                    }
                                    sendByte3[5] = currRotationByte;
                                    sendByte3[6] = getCheckNum(sendByte3);

                                    rebyte = sendMessage(sendByte3);
                                    if (rebyte == null) {
                                        myHandler.sendEmptyMessage(-1);
                                        return;
                                    } else {
                                        rebyte = null;
                                    }

                                    //发送AB指令：点阵数据
                                    byte[] currDotByte = blockParam.getByteArray();
                                    int getDotByteLen = currDotByte.length;

                                    byte[] sendByte4 = new byte[getDotByteLen + 4];
                                    sendByte4[0] = 102;
                                    sendByte4[1] = -85;

                                    byte[] sendByteCount_Temp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(getDotByteLen + 4));
                                    if ((getDotByteLen + 4) > 255) {
                                        sendByte4[2] = sendByteCount_Temp[1];
                                        sendByte4[3] = sendByteCount_Temp[0];
                                    } else {
                                        sendByte4[2] = sendByteCount_Temp[0];
                                        sendByte4[3] = 0x00;
                                    }

                                    //循环添加block内的byte数组内容
                                    int x = 4;
                                    for (int ii = 0; ii < getDotByteLen; ii++) {
                                        sendByte4[x] = currDotByte[ii];
                                        x++;
                                    }

                                    //连续重试5次
                                    int reSendTimes = 5;
                                    // Sends the block up to five times. Status 1 or an unexpected
                                    // reply asks for a resend. Status 0 or 2 ends the loop at
                                    // once. A null reply ends the job with -1.
                                    while (reSendTimes > 0) {
                                        rebyte = sendMessage(sendByte4);
                                        if (rebyte == null) {
                                            myHandler.sendEmptyMessage(-1);
                                            return;
                                        }

                                        boolean reSendAB = false;
                                        byte tempByteStart = rebyte.length > 2 ? rebyte[2] : (byte) 0X00;
                                        if (tempByteStart == -85) {
                                            byte tempByte = rebyte.length > 3 ? rebyte[3] : (byte) 0X01;
                                            if (tempByte == 1) {
                                                reSendAB = true;
                                            }
                                            //点阵空间冲突，改为自定义点阵
                                            if (tempByte == 2) {
                                                dotAreaReset = true;
                                                chkPrinterStoreType = CheckPrinterStoreType.check_StorePointArea_Empty;
                                            }
                                        } else {
                                            reSendAB = true;
                                        }

                                        if (reSendAB) {
                                            reSendTimes--;
                                            try {
                                                Random r = new Random();
                                                int sleepTime = r.nextInt(5) * 10;
                                                Thread.sleep(sleepTime);
                                            } catch (Exception ex) {
                                            }
                                        } else {
                                            // Setting the counter to 0 ends the while loop for
                                            // this block without a separate break.
                                            reSendTimes = 0;
                                        }

                                        rebyte = null;
                                    }
                                }
                            }
                        }

                        //使用自定义点阵方式发送
                        if (chkPrinterStoreType == CheckPrinterStoreType.check_StorePointArea_Empty) {
                            //判断点阵线程是否为空
                            if (dotArrayThreadClass == null || dotArrayThreadClass.getCurrDotByteArrayList().size() <= 0) {
                                //出现异常，退出
                                myHandler.sendEmptyMessage(-1);
                                return;
                            }


                            // Regeneration replaces the copy's dot data before it is sent. The
                            // type becomes 300-point only when fontAreaPrinterDTNum is 300;
                            // otherwise the point-area type is passed unchanged.
                            if (dotAreaReset) {
                                //重新生成点阵数据
                                if (fontAreaPrinterDTNum == 300) {
                                    chkPrinterStoreType = CheckPrinterStoreType.check_Store300Point;
                                }
                                dotArrayThreadClass.DotArrayReSetThreadStart(labelParam, chkPrinterStoreType);
                                // Polls every 50 ms with no time limit until the producer reports
                                // that the reset is finished.
                                while (dotArrayThreadClass.isDotArrayReseting()) {
                                    try {
                                        Thread.sleep(50);
                                    } catch (Exception ex) {
                                    }
                                }


                                //再次发送AE指令，等待打印机可以接收打印数据
                                byte[] sendByte_Temp = new byte[4];
                                sendByte_Temp[0] = 102;
                                sendByte_Temp[1] = 0x04;
                                sendByte_Temp[2] = -82;
                                sendByte_Temp[3] = getCheckNum(sendByte_Temp);

                                boolean isGoNextTemp = false;
                                Date tempDateTemp1 = new Date();
                                long tempDateLongTemp1 = tempDateTemp1.getTime();
                                // Repeats the readiness wait with its own start stamp, so this
                                // timeout runs separately from the first readiness wait.
                                while (!isGoNextTemp) {
                                    if (isStopPrintThread()) {
                                        System.out.println("取消打印操作！");
                                        myHandler.sendEmptyMessage(-1);
                                        return;
                                    }

                                    rebyte = sendMessage(sendByte_Temp);
                                    if (rebyte == null) {
                                        break;
                                    }
                                    if (rebyte.length >= 4 && rebyte[2] == -82 && (rebyte[3] == 0 || rebyte[3] == 2)) {
                                        isGoNextTemp = true;
                                        break;
                                    }

                                    //更新进度条文字
                                    ixvodorPrinterAsyncProgress.showMessage = isChinese() ? "等待打印..." : "Waiting to print...";

                                    //判断是否需要暂停线程
                                    while (isPausePrintThread()) {
                                        try {
                                            Thread.sleep(500);
                                        } catch (Exception ex) {

                                        }
                                    }

                                    Date tempDate2 = new Date();
                                    long tempDateLong2 = tempDate2.getTime();

                                    int currLabelHeight = 0;
                                    if (getPrintDirect() == 0 || getPrintDirect() == 2) {
                                        currLabelHeight = getLabelHeight();
                                    } else {
                                        currLabelHeight = getLabelWidth();
                                    }

                                    //根据标签长度与打印份数，计算等待时间
                                    int sleepTime = 300 * ((currLabelHeight + 400) / 8) * getPrintCounts();
                                    if (sleepTime < 10000) {
                                        //最少等待10秒
                                        sleepTime = 10000;
                                    }
                                    //超过等待时间则算失败
                                    if ((tempDateLong2 - tempDateLongTemp1) > sleepTime) {
                                        break;
                                    }
                                }
                                if (rebyte == null) {
                                    myHandler.sendEmptyMessage(-1);
                                    return;
                                } else if (rebyte.length >= 4 && rebyte[2] == -82 && rebyte[3] == 2) {
                                    myHandler.sendEmptyMessage(Cancel_Printing_Error);
                                    return;
                                } else {
                                    rebyte = null;
                                    if (!isGoNextTemp) {
                                        myHandler.sendEmptyMessage(Printer_Busy_Error);
                                        return;
                                    }
                                }

                                ixvodorPrinterAsyncProgress.showMessage = showAsyncProcess();
                            }

                            //连续重试5次
                            int reSendTimes = 5;

                            ArrayList<ixvodorPrinterByteArrayHelper> blockParamList = dotArrayThreadClass.getCurrDotByteArrayList().get(0);
                            // A copy with no dot blocks is dropped from the head and the ready
                            // count is reduced. continue then skips the start-print command and
                            // setSendPrintNum for that copy.
                            if (blockParamList == null || blockParamList.size() <= 0) {
                                //当前份没有点阵数据，跳过
                                synchronized (dotArrayThreadClass) { dotArrayThreadClass.getCurrDotByteArrayList().remove(0); }
                                dotArrayThreadClass.setPrintWaitCount(dotArrayThreadClass.getPrintWaitCount() - 1);
                                continue;
                            }

                            //发送块传输
                            for (int i = 0; i < blockParamList.size(); i++) {
                                //位图数据
                                ixvodorPrinterByteArrayHelper blockParam = blockParamList.get(i);

                                //发送AA指令：x + y + 宽度 + 高度 + 校验
                                byte[] sendByte5 = new byte[10];
                                sendByte5[0] = 102;
                                sendByte5[1] = 0x0A;
                                sendByte5[2] = -86;

                                //getbyte当前起始位置
                                int tempByteNum = 3;

                                //x点
                                sendByte5[tempByteNum++] = (byte) (((int) (blockParam.getLeft()) / 8) & 0xFF);

                                //y点
                                int currY = blockParam.getTop();
                                byte[] tempByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(currY));
                                if (currY > 255) {
                                    sendByte5[tempByteNum++] = tempByteArray[1];
                                    sendByte5[tempByteNum++] = tempByteArray[0];
                                } else {
                                    sendByte5[tempByteNum++] = tempByteArray[0];
                                    sendByte5[tempByteNum++] = 0x00;
                                }

                                //文本块宽度
                                int tempTxtByteWidth = (int) blockParam.getWidth() / 8;
                                if (blockParam.getWidth() % 8 > 0) {
                                    tempTxtByteWidth++;
                                }

                                sendByte5[tempByteNum++] = (byte) (tempTxtByteWidth & 0xFF);

                                //文本块高度
                                int tempTxtByteHeght = blockParam.getHeight();
                                byte[] tempByteArray2 = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(tempTxtByteHeght));
                                if (tempTxtByteHeght > 255) {
                                    sendByte5[tempByteNum++] = tempByteArray2[1];
                                    sendByte5[tempByteNum++] = tempByteArray2[0];
                                } else {
                                    sendByte5[tempByteNum++] = tempByteArray2[0];
                                    sendByte5[tempByteNum++] = 0x00;
                                }

                                //指令生成结束，加校验字符串
                                sendByte5[tempByteNum] = getCheckNum(sendByte5);

                                rebyte = sendMessage(sendByte5);
                                if (rebyte == null) {
                                    myHandler.sendEmptyMessage(-1);
                                    return;
                                }

                                // The AA reply must carry -86 and status 0. A short reply or any
                                // other status asks for the block header to be sent again.
                                boolean reSendAA = false;
                                byte tempByteStart = rebyte.length > 2 ? rebyte[2] : (byte) 0X00;
                                if (tempByteStart == -86) {
                                    byte tempByte = rebyte.length > 3 ? rebyte[3] : (byte) 0X01;
                                    if (tempByte != 0) {
                                        reSendAA = true;
                                    }
                                } else {
                                    reSendAA = true;
                                }

                                // Dot data is sent only after the printer accepts the block
                                // header. A rejected header goes to the retry branch below without
                                // sending data.
                                if (!reSendAA) {
                                    rebyte = null;

                                    //发送AB指令：点阵数据
                                    byte[] currDotByte = blockParam.getByteArray();
                                    int getDotByteLen = currDotByte.length;

                                    byte[] sendByteCount_Temp = new byte[getDotByteLen + 4];
                                    sendByteCount_Temp[0] = 102;
                                    sendByteCount_Temp[1] = -85;

                                    byte[] sendTempByte_Temp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(getDotByteLen + 4));
                                    if ((getDotByteLen + 4) > 255) {
                                        sendByteCount_Temp[2] = sendTempByte_Temp[1];
                                        sendByteCount_Temp[3] = sendTempByte_Temp[0];
                                    } else {
                                        sendByteCount_Temp[2] = sendTempByte_Temp[0];
                                        sendByteCount_Temp[3] = 0x00;
                                    }

                                    //循环添加block内的byte数组内容
                                    int x = 4;
                                    for (int ii = 0; ii < getDotByteLen; ii++) {
                                        sendByteCount_Temp[x] = currDotByte[ii];
                                        x++;
                                    }

                                    rebyte = sendMessage(sendByteCount_Temp);
                                    if (rebyte == null) {
                                        myHandler.sendEmptyMessage(-1);
                                        return;
                                    }

                                    boolean reSendAB = false;
                                    byte tempByteStart1 = rebyte.length > 2 ? rebyte[2] : (byte) 0X00;
                                    if (tempByteStart1 == -85) {
                                        byte tempByte = rebyte.length > 3 ? rebyte[3] : (byte) 0X01;
                                        if (tempByte != 0) {
                                            reSendAB = true;
                                        }
                                    } else {
                                        reSendAB = true;
                                    }

                                    //失败时重发当前块
                                    if (reSendAB) {
                                        // i-- repeats the whole block, header and data, because
                                        // the loop resumes at the same index after i++.
                                        if (reSendTimes > 0) {
                                            i--;
                                            reSendTimes--;
                                            try {
                                                Random r = new Random();
                                                int sleepTime = r.nextInt(5) * 10;
                                                Thread.sleep(sleepTime);
                                            } catch (Exception ex) {
                                            }
                                        } else {
                                            myHandler.sendEmptyMessage(-1);
                                            return;
                                        }
                                    } else {
                                        reSendTimes = 5;
                                        rebyte = null;
                                    }
                                } else {
                                    // A rejected AA is retried in the same way. After five
                                    // failures in a row the job ends with -1.
                                    if (reSendTimes > 0) {
                                        i--;
                                        reSendTimes--;
                                        try {
                                            Random r = new Random();
                                            int sleepTime = r.nextInt(5) * 10;
                                            Thread.sleep(sleepTime);
                                        } catch (Exception ex) {
                                        }
                                    } else {
                                        myHandler.sendEmptyMessage(-1);
                                        return;
                                    }
                                }
                            }
                        }

                        //发送AD指令，开始打印：总份数、打印份数、是否最后一份
                        int labelSize = getPrintListCount();

                        byte[] sendByte6 = new byte[9];
                        sendByte6[0] = 102;
                        sendByte6[1] = 0x09;
                        sendByte6[2] = -83;

                        byte[] seqNumTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(labelSize));
                        if (labelSize > 255) {
                            sendByte6[3] = seqNumTemp[1];
                            sendByte6[4] = seqNumTemp[0];
                        } else {
                            sendByte6[3] = seqNumTemp[0];
                            sendByte6[4] = 0x00;
                        }

                        byte[] printCountTemp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(getPrintCounts()));
                        if (getPrintCounts() > 255) {
                            sendByte6[5] = printCountTemp[1];
                            sendByte6[6] = printCountTemp[0];
                        } else {
                            sendByte6[5] = printCountTemp[0];
                            sendByte6[6] = 0x00;
                        }

                        //最后一份标签发送01，否则发送00
                        sendByte6[7] = (byte) (getCurrPrintNum() == getPrintListCount() ? 01 : 00);

                        sendByte6[8] = getCheckNum(sendByte6);
                        rebyte = sendMessage(sendByte6);
                        if (rebyte == null) {
                            myHandler.sendEmptyMessage(-1);
                            return;
                        } else {
                            rebyte = null;
                        }

                        //记录打印数
                        setSendPrintNum(xx + 1);

                        //判断点阵线程是否为空
                        if (dotArrayThreadClass == null || dotArrayThreadClass.getCurrDotByteArrayList().size() <= 0) {
                            //出现异常，退出
                            myHandler.sendEmptyMessage(-1);
                            return;
                        }

                        // Removes this copy's data from the shared list while holding the
                        // producer's monitor, then lowers the ready count. This keeps element 0
                        // pointing at the next copy.
                        synchronized (dotArrayThreadClass) { dotArrayThreadClass.getCurrDotByteArrayList().remove(0); }
                        dotArrayThreadClass.setPrintWaitCount(dotArrayThreadClass.getPrintWaitCount() - 1);
                    }

                    // After every copy is sent, the model id is passed to the printer. Its reply
                    // is not checked.
                    doOperatePrinter(OperatePrinterType.operateSendModelId, getModelId());

                    //清除所有打印信息
                    doClearPrinterParam();


                    // Success is only logged here; no completion code is posted to myHandler.
                    System.out.println("打印操作完成！");
                } catch (Exception ex) {
                    // Any exception thrown in the job is logged and reported to the main thread as
                    // OperateError, so the job ends without rethrowing.
                    System.out.println("发送打印操作指令异常，原因：" + ex.getMessage());

                    myHandler.sendEmptyMessage(OperateError);
                }
            }
        };
        // Returns a new Runnable on every call; each call builds an independent job that reads the
        // same helper fields.
        return currRunnable;
    }
}
