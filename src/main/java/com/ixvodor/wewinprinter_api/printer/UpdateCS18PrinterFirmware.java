/*
 * Runs a printer firmware update on its own thread, using a framed command protocol sent through
 * the shared ixvodorPrinterOperateHelper. The constructor makes this object the helper's
 * connection listener and keeps the previous one. While the helper reports an update in progress,
 * connection events drive the update; otherwise they go to the saved listener, which the next
 * connection change reinstalls. run() sends 0x51 (and reconnects if the printer asks), then 0x52,
 * 0x53 with the file checksum and length, the file as numbered 8192-byte 0x54 blocks, 0x55 and
 * 0x56. Each reply is checked at fixed byte positions, and progress, failure and success go to the
 * optional update callbacks.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;

/**
 * Construction alone swaps the helper's connection listener, before start() is ever called.
 */
public class UpdateCS18PrinterFirmware extends Thread implements ixvodorPrinterOperateAPI.IPrinterConnectionInterface {
    private byte[] fileByteArray; //需要发送的文件数据的字节流
    /**
     * Carries the transport and the update and pause flags that run() and the connection callbacks
     * share.
     */
    private ixvodorPrinterOperateHelper operateHelper;
    /**
     * May be null; every callback use is guarded by a null check.
     */
    private ixvodorPrinterOperateAPI.IPrinterUpdateFirmwareInterface iPrinterUpdateFirmwareInterface;
    /**
     * Set by run() for reply 01 or by OnPrinterConnectionChangeListener on reconnect, and polled
     * by run(). Being volatile, a write from the callback's thread reaches the polling loop.
     */
    private volatile boolean isContinueUpdate = false;
    /**
     * Computed at the start of run(); createByteArray depends on it being set first.
     */
    private int dataBlockNums = 0; //数据块数量
    /**
     * Also decides whether a trailing empty block must follow the last block.
     */
    private int byteArrayCount = 8192; //固定数据块长度
    /**
     * Captured in the constructor; events are forwarded to it only while no update is in progress.
     */
    private ixvodorPrinterOperateAPI.IPrinterConnectionInterface tempInterface;
    /**
     * Passed as the last argument of every sendMessage call.
     */
    private static final int BLUETOOTH_READ_DATA_TIMEOUT = 12000;

    public UpdateCS18PrinterFirmware(
            ixvodorPrinterOperateHelper operateHelper,
            byte[] fileByteArray,
            ixvodorPrinterOperateAPI.IPrinterUpdateFirmwareInterface iPrinterUpdateFirmwareInterface) {
        this.operateHelper = operateHelper;
        this.fileByteArray = fileByteArray;
        this.iPrinterUpdateFirmwareInterface = iPrinterUpdateFirmwareInterface;
        // Read before the next line overwrites it; in the other order this object would save
        // itself as the previous listener.
        tempInterface = operateHelper.getIPrinterConnectionInterface();
        operateHelper.setIPrinterConnectionInterface(UpdateCS18PrinterFirmware.this);
    }
    /** 0x51 请求升级 */
    private byte[] operate51Command(){
        // Frame layout shared by all commands: byte 0 is 102, bytes 1-2 the total frame length low
        // byte first, byte 3 the command code (81 is 0x51), then the payload, then a checksum
        // byte.
        byte[] send51ByteArray = new byte[6];
        send51ByteArray[0] = 102;
        send51ByteArray[1] = 6;
        send51ByteArray[2] = 0;
        send51ByteArray[3] = 81;
        send51ByteArray[4] = 0;
        // The checksum is taken over the whole frame while its own last byte is still 0.
        send51ByteArray[5] = operateHelper.getCheckNum(send51ByteArray);
        return operateHelper.sendMessage(send51ByteArray,0,false,BLUETOOTH_READ_DATA_TIMEOUT);
    }
    /** 0x52 查询BootLoader版本 */
    private byte[] operate52Command(){
        // Same layout with no payload, so the frame is 5 bytes long.
        byte[] send52ByteArray = new byte[5];
        send52ByteArray[0] = 102;
        send52ByteArray[1] = 5;
        send52ByteArray[2] = 0;
        send52ByteArray[3] = 82;
        send52ByteArray[4] = operateHelper.getCheckNum(send52ByteArray);
        return operateHelper.sendMessage(send52ByteArray,0,false,BLUETOOTH_READ_DATA_TIMEOUT);
    }
    /** 0x53 文件信息 */
    private byte[] operate53Command(){
        byte[] send53ByteArray = new byte[12];
        send53ByteArray[0] = 102;
        send53ByteArray[1] = 12;
        send53ByteArray[2] = 0;
        send53ByteArray[3] = 83;
        send53ByteArray[4] = 1;
        // Byte 5 is getCheckNum over the whole file, separate from the frame checksum in byte 11.
        send53ByteArray[5] = operateHelper.getCheckNum(fileByteArray);
        send53ByteArray[6] = 0;
        // File length, four bytes low first; 20000 bytes (0x4E20) gives 0x20, 0x4E, 0x00, 0x00.
        send53ByteArray[7] = (byte) (fileByteArray.length & 255);
        send53ByteArray[8] = (byte) (fileByteArray.length >> 8 & 255);
        send53ByteArray[9] = (byte) (fileByteArray.length >> 16 & 255);
        send53ByteArray[10] = (byte) (fileByteArray.length >> 24 & 255);
        send53ByteArray[11] = operateHelper.getCheckNum(send53ByteArray);
        return operateHelper.sendMessage(send53ByteArray,0,false,BLUETOOTH_READ_DATA_TIMEOUT);
    }
    /** 0x54 固件数据
     * @param dataBlockIndex 数据块编号
     * @param sendDataByteArray 原始数据字节流数组
     * */
    private byte[] operate54Command(int dataBlockIndex,byte[] sendDataByteArray){
        // Seven bytes of overhead: header, two length bytes, command, two index bytes and
        // checksum. An 8192-byte block gives 8199 (0x2007), so bytes 1 and 2 are 0x07 and 0x20.
        byte[] send54ByteArray = new byte[sendDataByteArray.length + 7];
        send54ByteArray[0] = 102;
        send54ByteArray[1] = (byte)(send54ByteArray.length & 255);
        send54ByteArray[2] = (byte)(send54ByteArray.length >> 8 & 255);
        send54ByteArray[3] = 84;
        // Block index in 16 bits, low byte first.
        send54ByteArray[4] = (byte)(dataBlockIndex & 255);
        send54ByteArray[5] = (byte)(dataBlockIndex >> 8 & 255);
        // An empty block copies nothing and produces a bare 7-byte frame, used for the trailing
        // empty block.
        if (sendDataByteArray != null && sendDataByteArray.length > 0)
            System.arraycopy(sendDataByteArray,0,send54ByteArray,6,sendDataByteArray.length);
        send54ByteArray[send54ByteArray.length - 1] = operateHelper.getCheckNum(send54ByteArray);
        return operateHelper.sendMessage(send54ByteArray,0,false,BLUETOOTH_READ_DATA_TIMEOUT);
    }
    /** 0x55 数据校验 */
    private byte[] operate55Command(){
        // Verification request, with no payload.
        byte[] send55ByteArray = new byte[5];
        send55ByteArray[0] = 102;
        send55ByteArray[1] = 5;
        send55ByteArray[2] = 0;
        send55ByteArray[3] = 85;
        send55ByteArray[4] = operateHelper.getCheckNum(send55ByteArray);
        return operateHelper.sendMessage(send55ByteArray,0,false,BLUETOOTH_READ_DATA_TIMEOUT);
    }
    /** 0x56 固件升级 */
    private byte[] operate56Command(){
        // Final update command, with no payload.
        byte[] send56ByteArray = new byte[5];
        send56ByteArray[0] = 102;
        send56ByteArray[1] = 5;
        send56ByteArray[2] = 0;
        send56ByteArray[3] = 86;
        send56ByteArray[4] = operateHelper.getCheckNum(send56ByteArray);
        return operateHelper.sendMessage(send56ByteArray,0,false,BLUETOOTH_READ_DATA_TIMEOUT);
    }

    /** 创建数据块的字节流数组
     * @param dataBlockIndex 数据块编号
     * @return 数据块的字节流数组
     * */
    private byte[] createByteArray(int dataBlockIndex){
        byte[] sendByteArray = new byte[0];
        // An index past the last block returns an empty array; run() relies on this for the
        // trailing block numbered dataBlockNums.
        if (dataBlockIndex > dataBlockNums - 1)
            return sendByteArray;
        // The last block takes the remainder. A 20000-byte file gives 3 blocks of 8192, 8192 and
        // 3616; a 16384-byte file gives 2 full blocks.
        if (dataBlockIndex == dataBlockNums - 1)
            sendByteArray = new byte[fileByteArray.length - dataBlockIndex * byteArrayCount];
        else
            sendByteArray = new byte[byteArrayCount];
        System.arraycopy(fileByteArray, dataBlockIndex * byteArrayCount, sendByteArray,0,sendByteArray.length);
        return sendByteArray;
    }
    @Override
    public void run() {
        super.run();
        dataBlockNums = fileByteArray.length / byteArrayCount;
        // Rounds up, and an empty file still gets one block, of length 0.
        if (dataBlockNums == 0 || fileByteArray.length % byteArrayCount > 0)
            dataBlockNums++;
        // Reported progress is 0 at start, 1 after the link is ready, 2 after 0x52, then 2+i+1 per
        // block, then totalSteps-1 and totalSteps. With 3 blocks, totalSteps is 8 and the values
        // are 0,1,2,3,4,5,7,8.
        int totalSteps = 5 + dataBlockNums;
        if (iPrinterUpdateFirmwareInterface != null)
            iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(0,totalSteps);
        byte[] reByte = operate51Command(); //请求升级
        // Replies to 0x51, 0x53 and 0x55 are judged by the byte at index 4.
        if (reByte != null && reByte.length >= 5){
            // Reply 02: the printer must be reconnected before the update can go on.
            if (reByte[4] == 02){
                operateHelper.doCloseConnection();
                try {
                    Thread.sleep(12000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Cleared just before reopening, so only a connection event from this reopen or
                // later releases the wait below.
                isContinueUpdate = false;
                operateHelper.doOpenConnection(operateHelper.operatePrinterType,operateHelper.deviceObject);
                // Pauses connection checking, then waits for any check already running to finish.
                operateHelper.setPausedCheckConnection(true);
                while (operateHelper.isCheckingConnection()){
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (reByte[4] == 01) {
                isContinueUpdate = true;
            } else {
                operateHelper.setUpdatingFirmware(false);
                operateHelper.setPausedCheckConnection(false);
                System.out.println("升级打印机固件失败，打印机切换模式失败！");
                if (iPrinterUpdateFirmwareInterface != null)
                    iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();
                return;
            }
            //等待重新连接
            while (!isContinueUpdate){
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (iPrinterUpdateFirmwareInterface != null)
                iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(1,totalSteps);
            // The 0x52 reply is checked only for being non-null.
            reByte = operate52Command(); //查询BootLoader版本
            if (reByte != null){
                if (iPrinterUpdateFirmwareInterface != null)
                    iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(2,totalSteps);
                reByte = operate53Command(); //文件信息
                if (reByte != null && reByte.length >= 5 && reByte[4] != 0){
                    // Retry budget, reset after each accepted block. A block can be sent up to 4
                    // times: failures take it from 3 to 2 to 1 to 0, and the fourth failure ends
                    // the update.
                    int sendTimes = 3; //发送的次数
                    for (int i = 0;i < dataBlockNums;i++){
                        byte sendDataByteArray[] = createByteArray(i); //创建数据块的字节流数组
                        reByte = operate54Command(i,sendDataByteArray); //固件数据
                        // A 0x54 reply is accepted if it has at least 7 bytes and the byte at
                        // index 6 is non-zero.
                        if (reByte != null && reByte.length >= 7 && reByte[6] != 0){
                            sendTimes = 3;
                            //最后一个数据块长度为8k时再发送一个空数据块
                            if (i == dataBlockNums - 1 && sendDataByteArray.length == byteArrayCount){
                                int udBlcokIndex = i + 1; //加1后的数据块编号
                                sendDataByteArray = createByteArray(udBlcokIndex); //创建数据块的字节流数组
                                boolean isSuccess = false;
                                // The trailing block gets at most 3 sends and needs the byte at
                                // index 6 to equal exactly 1.
                                while (sendTimes > 0){
                                    byte endReByte[] = operate54Command(udBlcokIndex,sendDataByteArray);
                                    if (endReByte != null && endReByte.length >= 7 && endReByte[6] == 1){
                                        isSuccess = true;
                                        break;
                                    }
                                    sendTimes--;
                                }
                                if (!isSuccess){
                                    operateHelper.setUpdatingFirmware(false);
                                    operateHelper.setPausedCheckConnection(false);
                                    System.out.println("升级打印机固件失败，发送数据块" + udBlcokIndex + "失败！");
                                    if (iPrinterUpdateFirmwareInterface != null)
                                        iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();
                                    return;
                                }
                            }
                            if (iPrinterUpdateFirmwareInterface != null)
                                iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(2 + i + 1,totalSteps);
                        } else {
                            if (sendTimes > 0){
                                sendTimes--;
                                // Decrementing i makes the for loop resend the same block.
                                i--;
                            }else {
                                // Every failure path clears the updating flag, so connection
                                // events reach the saved listener again, and undoes the
                                // connection-check pause before firing the failed callback.
                                operateHelper.setUpdatingFirmware(false);
                                operateHelper.setPausedCheckConnection(false);
                                System.out.println("升级打印机固件失败，发送数据块" + i + "失败！");
                                if (iPrinterUpdateFirmwareInterface != null)
                                    iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();
                                return;
                            }
                        }
                    }
                    reByte = operate55Command(); //数据校验
                    if (reByte != null && reByte.length >= 5 && reByte[4] != 0){
                        if (iPrinterUpdateFirmwareInterface != null)
                            iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(totalSteps - 1,totalSteps);
                        reByte = operate56Command(); //固件升级
                        // Flags are cleared before the final callbacks, so a listener reacting to
                        // them sees the helper out of update mode.
                        operateHelper.setUpdatingFirmware(false);
                        operateHelper.setPausedCheckConnection(false);
                        if (iPrinterUpdateFirmwareInterface != null)
                            iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(totalSteps,totalSteps);
                        if (iPrinterUpdateFirmwareInterface != null)
                            iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareSuccessEvent();
                    } else {
                        operateHelper.setUpdatingFirmware(false);
                        operateHelper.setPausedCheckConnection(false);
                        System.out.println("升级打印机固件失败，写入数据包失败！");
                        if (iPrinterUpdateFirmwareInterface != null)
                            iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();
                        return;
                    }
                } else {
                    operateHelper.setUpdatingFirmware(false);
                    operateHelper.setPausedCheckConnection(false);
                    System.out.println("升级打印机固件失败，请求升级失败！");
                    if (iPrinterUpdateFirmwareInterface != null)
                        iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();
                    return;
                }
            } else {
                operateHelper.setUpdatingFirmware(false);
                operateHelper.setPausedCheckConnection(false);
                System.out.println("升级打印机固件失败，查询BootLoader版本号失败！");
                if (iPrinterUpdateFirmwareInterface != null)
                    iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();
                return;
            }
        } else {
            operateHelper.setUpdatingFirmware(false);
            operateHelper.setPausedCheckConnection(false);
            System.out.println("升级打印机固件失败，打印机无应答！");
            if (iPrinterUpdateFirmwareInterface != null)
                iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();
            return;
        }
    }

    @Override
    public void OnPrinterConnectionChangeListener(boolean isConnected, Object deviceObject) {
        // Outside an update, the saved listener is reinstalled and gets this event.
        if (!operateHelper.isUpdatingFirmware()){
            operateHelper.setIPrinterConnectionInterface(tempInterface);
            if (tempInterface != null)
                tempInterface.OnPrinterConnectionChangeListener(isConnected,deviceObject);
        } else {
            if (!isConnected){
                // A drop during the update is answered by reopening, with the stored printer type
                // and the device from this event.
                operateHelper.doOpenConnection(operateHelper.operatePrinterType,deviceObject);
            } else {
                // A reconnect during the update releases the wait loop in run().
                isContinueUpdate = true;
            }
        }
    }

    @Override
    public void OnPrinterDisconnectChangeListener(ixvodorPrinterOperateAPI.PrinterDisconnectReason printerDisconnectReason) {
        // During an update, disconnect events are dropped and the listener is not reinstalled.
        if (!operateHelper.isUpdatingFirmware() && tempInterface != null)
            tempInterface.OnPrinterDisconnectChangeListener(printerDisconnectReason);
    }

    @Override
    public void OnPrinterGetDPIListener(byte[] szDPI) {
        // DPI results are dropped during an update in the same way.
        if (!operateHelper.isUpdatingFirmware() && tempInterface != null)
            tempInterface.OnPrinterGetDPIListener(szDPI);
    }
}
