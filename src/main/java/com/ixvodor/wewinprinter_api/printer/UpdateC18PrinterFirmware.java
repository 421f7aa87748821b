/*
 * Runs a printer firmware upgrade on its own thread over the helper's existing connection, using
 * six command frames (0x51 to 0x56). Each frame starts with 0x66, carries a length field and ends
 * with a checksum from the helper, and each is sent with a 12-second read timeout. The constructor
 * installs this object as the helper's connection listener and keeps the previous listener. While
 * the helper reports an upgrade in progress, connection events are used to resume the wait in run;
 * otherwise they are passed on to the saved listener. run switches mode, queries the version,
 * requests the upgrade, writes 8192-byte blocks with retries, sends the application-package and
 * completion commands, and reports progress, failure or success through the callback.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;

/**
 * 升级C18打印机固件
 */
public class UpdateC18PrinterFirmware extends Thread implements ixvodorPrinterOperateAPI.IPrinterConnectionInterface {
    private ixvodorPrinterOperateHelper operateHelper;
    private byte[] fileByteArray;
    private ixvodorPrinterOperateAPI.IPrinterUpdateFirmwareInterface iPrinterUpdateFirmwareInterface;
    /**
     * Set by the connection listener and by run's bootloader branch, and polled by run's wait
     * loop; volatile makes the listener's write visible to the polling thread.
     */
    private volatile boolean isContinueUpdate  = false;
    /**
     * Only set at the start of run; createByteArray relies on it, so it gives wrong block bounds
     * if called before run computes it.
     */
    private int dataBlockNums = 0;                  //数据块个数
    /**
     * Payload size of every block except possibly the last; a 20000-byte image gives blocks of
     * 8192, 8192 and 3616 bytes.
     */
    private int byteArrayCount = 8192;              //数据块长度
    private static final int BLUETOOTH_READ_DATA_TIMEOUT = 12000;       //超时12秒
    /**
     * The listener that was registered before this object replaced it; it is reinstalled on the
     * first connection event seen after upgrading stops.
     */
    private ixvodorPrinterOperateAPI.IPrinterConnectionInterface tempInterface;

    /**
     * Registration happens here, not in run, so connection events reach this object as soon as it
     * is constructed, even before start is called.
     */
    public UpdateC18PrinterFirmware(ixvodorPrinterOperateHelper operateHelper, byte[] fileByteArray, ixvodorPrinterOperateAPI.IPrinterUpdateFirmwareInterface iPrinterUpdateFirmwareInterface)
    {
        this.operateHelper = operateHelper;
        this.fileByteArray = fileByteArray;
        this.iPrinterUpdateFirmwareInterface = iPrinterUpdateFirmwareInterface;
        tempInterface = operateHelper.getIPrinterConnectionInterface();
        operateHelper.setIPrinterConnectionInterface(this);
    }

    /**
     * 切换打印机为BOOT LOADER模式
     */
    private byte[] operate51Command(){
        byte[] send51ByteArray = new byte[6];
        send51ByteArray[0] = (byte)0x66;  send51ByteArray[1] = 0x06;     send51ByteArray[2] = 0x00;
        send51ByteArray[3] = 0x51;        send51ByteArray[4] = 0x00;
        // The checksum is computed over the whole array while its last slot still holds 0, then
        // written into that slot; every command builder follows this order.
        send51ByteArray[5] = operateHelper.getCheckNum(send51ByteArray);
        // Returns the printer's reply bytes, or null, which run treats as no answer.
        return operateHelper.sendMessage(send51ByteArray, 0, false, BLUETOOTH_READ_DATA_TIMEOUT);
    }

    /**
     * 查询当前BOOT LOADER版本号
     */
    private byte[] operate52Command(){
        byte[] send52ByteArray = new byte[5];
        send52ByteArray[0] = (byte)0x66;  send52ByteArray[1] = 0x05;     send52ByteArray[2] = 0x00;
        send52ByteArray[3] = 0x52;
        // run only checks this reply for null; the version bytes themselves are never read.
        send52ByteArray[4] = operateHelper.getCheckNum(send52ByteArray);
        return operateHelper.sendMessage(send52ByteArray, 0, false, BLUETOOTH_READ_DATA_TIMEOUT);
    }

    /**
     * 请求升级
     */
    private byte[] operate53Command(){
        byte[] send53ByteArray = new byte[12];
        send53ByteArray[0] = (byte)0x66;  send53ByteArray[1] = 0x0c;     send53ByteArray[2] = 0x00;
        // Byte 5 is the helper's checksum of the entire firmware image rather than of this frame.
        send53ByteArray[3] = 0x53;        send53ByteArray[4] = 0x01;     send53ByteArray[5] = operateHelper.getCheckNum(fileByteArray);
        send53ByteArray[6] = 0x00;
        // Bytes 7 to 10 hold the image length, low byte first; 20000 (0x4E20) becomes 0x20, 0x4E,
        // 0x00, 0x00.
        send53ByteArray[7] = (byte)(fileByteArray.length & 0xff);         send53ByteArray[8] = (byte)(fileByteArray.length >> 8 & 0xff);
        send53ByteArray[9] = (byte)(fileByteArray.length >> 16 & 0xff);   send53ByteArray[10] = (byte)(fileByteArray.length >> 24 & 0xff);
        send53ByteArray[11] = operateHelper.getCheckNum(send53ByteArray);
        return operateHelper.sendMessage(send53ByteArray, 0, false, BLUETOOTH_READ_DATA_TIMEOUT);
    }

    /**
     * 写入一个数据块
     * @param dataBlockIndex        数据块序号
     * @param sendDataByteArray     数据块内容
     */
    private byte[] operate54Command(int dataBlockIndex, byte[] sendDataByteArray){
        // Frame size is 7 plus the payload: header, two length bytes, command, two index bytes,
        // payload and checksum. A full block makes 8199 (0x2007), so byte 1 is 0x07 and byte 2 is
        // 0x20.
        byte[] send54ByteArray = new byte[7 + sendDataByteArray.length];
        send54ByteArray[0] = (byte)0x66;  send54ByteArray[1] = (byte)(send54ByteArray.length & 0xff);    send54ByteArray[2] = (byte)(send54ByteArray.length >> 8 & 0xff);
        send54ByteArray[3] = 0x54;
        // The block index is sent as 16 bits, low byte first; indexes above 65535 would wrap.
        send54ByteArray[4] = (byte)(dataBlockIndex & 0xff);         send54ByteArray[5] = (byte)(dataBlockIndex >> 8 & 0xff);
        if (sendDataByteArray != null && sendDataByteArray.length > 0)
        {
            System.arraycopy(sendDataByteArray, 0, send54ByteArray, 6, sendDataByteArray.length);
        }
        send54ByteArray[send54ByteArray.length - 1] = operateHelper.getCheckNum(send54ByteArray);
        return operateHelper.sendMessage(send54ByteArray, 0, false, BLUETOOTH_READ_DATA_TIMEOUT);
    }

    /**
     * 发送应用层程序包
     */
    private byte[] operate55Command(){
        byte[] send55ByteArray = new byte[5];
        send55ByteArray[0] = (byte)0x66;  send55ByteArray[1] = 0x05;     send55ByteArray[2] = 0x00;
        send55ByteArray[3] = 0x55;
        send55ByteArray[4] = operateHelper.getCheckNum(send55ByteArray);
        return operateHelper.sendMessage(send55ByteArray, 0, false, BLUETOOTH_READ_DATA_TIMEOUT);
    }

    /**
     * 通知打印机升级完成
     */
    private byte[] operate56Command(){
        byte[] send56ByteArray = new byte[5];
        send56ByteArray[0] = (byte)0x66;  send56ByteArray[1] = 0x05;     send56ByteArray[2] = 0x00;
        send56ByteArray[3] = 0x56;
        send56ByteArray[4] = operateHelper.getCheckNum(send56ByteArray);
        return operateHelper.sendMessage(send56ByteArray, 0, false, BLUETOOTH_READ_DATA_TIMEOUT);
    }

    /**
     * 创建数据包
     * @param dataBlockIndex        数据包序号
     */
    private byte[] createByteArray(int dataBlockIndex){
        // An index past the last block yields an empty array, which run sends as the
        // end-of-transfer packet.
        byte[] sendByteArray = new byte[0];
        if (dataBlockIndex > dataBlockNums - 1)
        {
            return sendByteArray;
        }else if (dataBlockIndex == dataBlockNums - 1)
        {
            // The last block takes the remainder: for 20000 bytes, index 2 copies 20000 - 2*8192 =
            // 3616 bytes. For an exact multiple such as 16384 bytes, the last block is a full 8192
            // bytes.
            sendByteArray = new byte[fileByteArray.length - dataBlockIndex * byteArrayCount];
        }else {
            sendByteArray = new byte[byteArrayCount];
        }
        System.arraycopy(fileByteArray, dataBlockIndex * byteArrayCount,
                sendByteArray, 0, sendByteArray.length);
        return sendByteArray;
    }

    public void run() {
        super.run();

        //计算总数据块个数
        dataBlockNums = fileByteArray.length / byteArrayCount;
        // Rounds up, and also forces one block for an empty image; that single block then has
        // length 0.
        if (dataBlockNums == 0 || fileByteArray.length % byteArrayCount > 0)
        {
            dataBlockNums = dataBlockNums + 1;
        }
        //1.切换升级模式 传输51指令切换BootLoader模式
        //2.查询BootLoader版本号
        //3.请求升级命令
        //4.传输数据包
        //5.应用层程序升级
        //6.通知打印机升级完成
        int progressMax = dataBlockNums + 5;
        // The progress scale is blocks + 5. Step 1 is the mode switch, step 2 the version query,
        // steps 3 to N+2 the blocks, N+4 the application package and N+5 completion.
        if (iPrinterUpdateFirmwareInterface != null)
        {
            iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(0, progressMax);
        }

        //切换升级模式
        byte[] reByte = operate51Command();
        // Byte 4 of the reply carries the mode code that is tested just below.
        if (reByte == null || reByte.length < 5)
        {
            operateHelper.setUpdatingFirmware(false);
            operateHelper.setPausedCheckConnection(false);
            System.out.println("升级打印机固件失败，打印机无应答！");
            if (iPrinterUpdateFirmwareInterface != null)
            {
                iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();
            }
            return;
        }
        if (reByte[4] == 0x02)
        {//APP模式,切换到BootLoader模式
            //断开连接等待，在重新连接......
            // Cleared so the loop below blocks until OnPrinterConnectionChangeListener reports the
            // reconnect.
            isContinueUpdate = false;           //通过重新连接标识更新操作过程
            // The connection is closed, the thread waits the full 12 seconds, then reopens with
            // the same printer type and device; the wait loop below continues only once the
            // listener reports a connection.
            operateHelper.doCloseConnection();
            try {
                Thread.sleep(BLUETOOTH_READ_DATA_TIMEOUT);
            } catch (Exception e) {
                e.printStackTrace();
            }
            operateHelper.doOpenConnection(operateHelper.operatePrinterType, operateHelper.deviceObject);

            operateHelper.setPausedCheckConnection(true);   //暂停连接检测，避免检测连接影响升级等待
            // Spins in 10 ms steps until any connection check already running has finished, so it
            // cannot interfere with the reconnect.
            while (operateHelper.isCheckingConnection())
            {
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }else if (reByte[4] == 0x01)
        {//已经是BootLoader模式
            isContinueUpdate = true;            //无需等待，直接更新
        }else {
            operateHelper.setUpdatingFirmware(false);
            operateHelper.setPausedCheckConnection(false);
            System.out.println("升级打印机固件失败，打印机切换模式失败！");
            if (iPrinterUpdateFirmwareInterface != null)
            {
                iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();
            }
            return;
        }

        // The loop ends either at once, when the printer was already in bootloader mode, or when
        // OnPrinterConnectionChangeListener reports isConnected during the upgrade.
        while (true)
        {
            if (isContinueUpdate)
            {
                break;
            }
            try {
                Thread.sleep(10);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (iPrinterUpdateFirmwareInterface != null)
        {
            iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(1, progressMax);
        }

        //查询BootLoader版本号
        reByte = operate52Command();
        // Only a missing reply counts as failure here; any non-null reply, even a short one, lets
        // the upgrade continue.
        if (reByte == null)
        {
            operateHelper.setUpdatingFirmware(false);
            operateHelper.setPausedCheckConnection(false);
            System.out.println("升级打印机固件失败，查询BootLoader版本号失败！");
            if (iPrinterUpdateFirmwareInterface != null)
            {
                iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();
            }
            return;
        }
        if (iPrinterUpdateFirmwareInterface != null)
        {
            iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(2, progressMax);
        }

        //请求升级
        reByte = operate53Command();
        // A zero status in byte 4 means the printer refused the upgrade request.
        if (reByte == null || reByte.length < 5 || reByte[4] == 0)
        {
            operateHelper.setUpdatingFirmware(false);
            operateHelper.setPausedCheckConnection(false);
            System.out.println("升级打印机固件失败，请求升级失败！");
            if (iPrinterUpdateFirmwareInterface != null)
            {
                iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();
            }
            return;
        }

        //连续写入数据包
        int sendTimes = 3;              //发送失败尝试次数
        // A failed block is retried by stepping i back. sendTimes allows three retries, so four
        // attempts in total, and is reset to 3 after each successful block; the limit therefore
        // applies per block.
        for (int i = 0; i < dataBlockNums; i++)
        {
            byte[] sendDataByteArray = createByteArray(i);
            reByte = operate54Command(i, sendDataByteArray);
            // Byte 6 of the reply is the block status; zero, or a reply shorter than 7 bytes,
            // counts as failure.
            if (reByte == null || reByte.length < 7 || reByte[6] == 0)
            {
                if (sendTimes <= 0)
                {
                    operateHelper.setUpdatingFirmware(false);
                    operateHelper.setPausedCheckConnection(false);
                    System.out.println("升级打印机固件失败，发送数据块" + i + "失败！");
                    if (iPrinterUpdateFirmwareInterface != null)
                    {
                        iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();
                    }
                    return;
                }
                sendTimes--;
                i--;
                continue;
            }
            sendTimes = 3;

            //成功向打印机发送完所有数据包
            if (i == dataBlockNums - 1 && sendDataByteArray.length == byteArrayCount)
            {
                //使用一个空数据包，来通知打印机传输完成
                int count = i + 1;
                sendDataByteArray = createByteArray(count);
                boolean isSuccess = false;
                while (sendTimes > 0)
                {
                    reByte = operate54Command(count, sendDataByteArray);
                    if (reByte == null || reByte.length < 7 || reByte[6] != 1)
                    {
                        sendTimes--;
                        continue;
                    }
                    isSuccess = true;
                    break;
                }
                if (!isSuccess)
                {
                    operateHelper.setUpdatingFirmware(false);
                    operateHelper.setPausedCheckConnection(false);
                    System.out.println("升级打印机固件失败，发送数据块" + count + "失败！");
                    if (iPrinterUpdateFirmwareInterface != null)
                    {
                        iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();
                    }
                    return;
                }
            }

            if (iPrinterUpdateFirmwareInterface != null)
            {
                // Block i maps to progress step i + 3, so the last block reports N + 2.
                iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(2 + i + 1, progressMax);
            }
        }

        //发送应用层程序包
        reByte = operate55Command();
        // Reply byte 4 is tested the same way as for the upgrade request: zero means rejected.
        if (reByte == null || reByte.length < 5 || reByte[4] == 0)
        {
            operateHelper.setUpdatingFirmware(false);
            operateHelper.setPausedCheckConnection(false);
            System.out.println("升级打印机固件失败，写入数据包失败！");
            if (iPrinterUpdateFirmwareInterface != null)
            {
                iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();
            }
            return;
        }
        if (iPrinterUpdateFirmwareInterface != null)
        {
            // After this step the completion command is sent and its reply is ignored, so success
            // is reported whatever the printer answers.
            iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(progressMax - 1, progressMax);
        }

        //通知打印机升级完成
        operate56Command();

        //升级完成，恢复连接检测
        operateHelper.setUpdatingFirmware(false);
        // Connection checking, paused before the reconnect, is resumed here and on every failure
        // path.
        operateHelper.setPausedCheckConnection(false);
        // Progress reaches its maximum before the success event fires.
        if (iPrinterUpdateFirmwareInterface != null)
        {
            iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(progressMax, progressMax);
        }
        if (iPrinterUpdateFirmwareInterface != null)
        {
            iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareSuccessEvent();
        }
        return;
    }

    /**
     * Once upgrading has stopped, the first event reinstalls the saved listener and forwards the
     * event to it. During an upgrade, a disconnect triggers a reopen with the reported device, and
     * a connect releases run's wait loop.
     */
    public void OnPrinterConnectionChangeListener(boolean isConnected, Object deviceObject) {
        if (!operateHelper.isUpdatingFirmware())
        {
            operateHelper.setIPrinterConnectionInterface(tempInterface);
            if (tempInterface != null)
            {
                tempInterface.OnPrinterConnectionChangeListener(isConnected, deviceObject);
            }
            return;
        }
        if (!isConnected)
        {//断开连接，等待重新连接，升级相关操作参数先不初始化
            operateHelper.doOpenConnection(operateHelper.operatePrinterType, deviceObject);
        }else {
            isContinueUpdate = true;
        }
    }

    /**
     * Disconnect events are dropped during an upgrade. Unlike the connection-change handler, this
     * handler never restores the saved listener.
     */
    public void OnPrinterDisconnectChangeListener(ixvodorPrinterOperateAPI.PrinterDisconnectReason printerDisconnectReason) {
        if (!operateHelper.isUpdatingFirmware() && tempInterface != null)
        {
            tempInterface.OnPrinterDisconnectChangeListener(printerDisconnectReason);
        }
    }

    @Override
    public void OnPrinterGetDPIListener(byte[] bytes) {
        // DPI replies are likewise forwarded only while no upgrade is running.
        if (!operateHelper.isUpdatingFirmware() && tempInterface != null)
        {
            tempInterface.OnPrinterGetDPIListener(bytes);
        }
    }
}
