/*
 * Runs a printer firmware update on its own thread and reports progress, failure or success to the
 * optional update callback. The constructor installs this object as the helper's connection
 * listener and keeps the previous listener. Events go to that previous listener only when the
 * helper reports no update in progress, and it is restored at that point. run asks the printer to
 * switch mode, which may mean reconnecting and waiting for the listener to set isContinueUpdate.
 * It then sends a query, an update request, the image in numbered blocks, and two closing
 * commands.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;

public class UpdateP20PrinterFirmware extends Thread implements ixvodorPrinterOperateAPI.IPrinterConnectionInterface {
    private ixvodorPrinterOperateHelper operateHelper;
    private byte[] fileByteArray;
    private ixvodorPrinterOperateAPI.IPrinterUpdateFirmwareInterface iPrinterUpdateFirmwareInterface;

    /**
     * Set by the connection listener on its calling thread and polled by run, hence volatile. run
     * spins in 10 ms steps until it is true.
     */
    private volatile boolean isContinueUpdate = false;

    /**
     * Computed at the start of run and read by createByteArray, so block slicing is only valid
     * after run has set it.
     */
    private int dataBlockNums = 0;
    /**
     * Payload size of every block except the last.
     */
    private int byteArrayCount = 8192;

    /**
     * Used as the reply timeout for every sendMessage call and as the 12-second sleep between
     * closing and reopening the link.
     */
    private static final int BLUETOOTH_READ_DATA_TIMEOUT = 12000;

    private ixvodorPrinterOperateAPI.IPrinterConnectionInterface tempInterface;

    public UpdateP20PrinterFirmware(ixvodorPrinterOperateHelper _operateHelper, byte[] _fileByteArray, ixvodorPrinterOperateAPI.IPrinterUpdateFirmwareInterface _iPrinterUpdateFirmwareInterface) {
        operateHelper = _operateHelper;
        fileByteArray = _fileByteArray;
        iPrinterUpdateFirmwareInterface = _iPrinterUpdateFirmwareInterface;
        // The current listener must be read before it is replaced; otherwise this object would be
        // stored as its own predecessor.
        tempInterface = operateHelper.getIPrinterConnectionInterface();
        operateHelper.setIPrinterConnectionInterface(this);
    }

    /**
     * Frame layout shared by every command: a fixed first byte, the frame length low byte first in
     * bytes 1 and 2 (6 here), the command code, any parameters, and a checksum. The checksum is
     * computed while its own slot is still zero.
     */
    private byte[] operate51Command() {
        byte[] send51ByteArray;

        send51ByteArray = new byte[6];
        send51ByteArray[0] = (byte) 0x66;
        send51ByteArray[1] = (byte) 0x06;
        send51ByteArray[2] = (byte) 0x00;
        send51ByteArray[3] = (byte) 0x51;
        send51ByteArray[4] = (byte) 0x00;
        send51ByteArray[5] = operateHelper.getCheckNum(send51ByteArray);

        return operateHelper.sendMessage(send51ByteArray, 0, false, BLUETOOTH_READ_DATA_TIMEOUT);
    }

    /**
     * run treats any non-null reply to this frame as success and ignores its content.
     */
    private byte[] operate52Command() {
        byte[] send52ByteArray;

        send52ByteArray = new byte[5];
        send52ByteArray[0] = (byte) 0x66;
        send52ByteArray[1] = (byte) 0x05;
        send52ByteArray[2] = (byte) 0x00;
        send52ByteArray[3] = (byte) 0x52;
        send52ByteArray[4] = operateHelper.getCheckNum(send52ByteArray);

        return operateHelper.sendMessage(send52ByteArray, 0, false, BLUETOOTH_READ_DATA_TIMEOUT);
    }

    /**
     * Bytes 4 to 6 carry 0x01, the helper's check value over the whole image, and 0x00. Bytes 7 to
     * 10 hold the image length low byte first: for 20000 = 0x4E20 they are 0x20, 0x4E, 0x00, 0x00.
     */
    private byte[] operate53Command() {
        byte[] send53ByteArray;

        send53ByteArray = new byte[12];
        send53ByteArray[0] = (byte) 0x66;
        send53ByteArray[1] = (byte) 0x0C;
        send53ByteArray[2] = (byte) 0x00;
        send53ByteArray[3] = (byte) 0x53;

        send53ByteArray[4] = (byte) 0x01;
        send53ByteArray[5] = operateHelper.getCheckNum(fileByteArray);
        send53ByteArray[6] = (byte) 0x00;

        send53ByteArray[7] = (byte) (fileByteArray.length & 0xff);
        send53ByteArray[8] = (byte) ((fileByteArray.length >> 8) & 0xff);
        send53ByteArray[9] = (byte) ((fileByteArray.length >> 16) & 0xff);
        send53ByteArray[10] = (byte) ((fileByteArray.length >> 24) & 0xff);

        send53ByteArray[11] = operateHelper.getCheckNum(send53ByteArray);
        return operateHelper.sendMessage(send53ByteArray, 0, false, BLUETOOTH_READ_DATA_TIMEOUT);
    }

    /**
     * The frame is 7 bytes plus the payload, and its length is written low byte first. A full
     * 8192-byte block gives 8199 = 0x2007, written as 0x07, 0x20, and an empty payload gives a
     * 7-byte frame. Only the low 16 bits of the block index are sent.
     */
    private byte[] operate54Command(int dataBlockIndex, byte[] sendDataByteArray) {
        byte[] send54ByteArray;

        send54ByteArray = new byte[7 + sendDataByteArray.length];
        send54ByteArray[0] = (byte) 0x66;
        send54ByteArray[1] = (byte) (send54ByteArray.length & 0xff);
        send54ByteArray[2] = (byte) ((send54ByteArray.length >> 8) & 0xff);
        send54ByteArray[3] = (byte) 0x54;
        send54ByteArray[4] = (byte) (dataBlockIndex & 0xff);
        send54ByteArray[5] = (byte) ((dataBlockIndex >> 8) & 0xff);
        if (sendDataByteArray != null && sendDataByteArray.length > 0) {
            System.arraycopy(sendDataByteArray, 0, send54ByteArray, 6, sendDataByteArray.length);
        }
        send54ByteArray[send54ByteArray.length - 1] = operateHelper.getCheckNum(send54ByteArray);

        return operateHelper.sendMessage(send54ByteArray, 0, false, BLUETOOTH_READ_DATA_TIMEOUT);
    }

    private byte[] operate55Command() {
        byte[] send55ByteArray;

        send55ByteArray = new byte[5];
        send55ByteArray[0] = (byte) 0x66;
        send55ByteArray[1] = (byte) 0x05;
        send55ByteArray[2] = (byte) 0x00;
        send55ByteArray[3] = (byte) 0x55;
        send55ByteArray[4] = operateHelper.getCheckNum(send55ByteArray);

        return operateHelper.sendMessage(send55ByteArray, 0, false, BLUETOOTH_READ_DATA_TIMEOUT);
    }

    /**
     * The reply to this final command is ignored, and success is reported whatever it returns.
     */
    private byte[] operate56Command() {
        byte[] send56ByteArray;

        send56ByteArray = new byte[5];
        send56ByteArray[0] = (byte) 0x66;
        send56ByteArray[1] = (byte) 0x05;
        send56ByteArray[2] = (byte) 0x00;
        send56ByteArray[3] = (byte) 0x56;
        send56ByteArray[4] = operateHelper.getCheckNum(send56ByteArray);

        return operateHelper.sendMessage(send56ByteArray, 0, false, BLUETOOTH_READ_DATA_TIMEOUT);
    }

    /**
     * Returns byteArrayCount bytes for every block but the last, and the remainder for the last.
     * For any index past the last it returns an empty array, which run sends as an end marker.
     * With 20000 bytes and 3 blocks, index 2 copies 20000 - 16384 = 3616 bytes from offset 16384.
     */
    private byte[] createByteArray(int dataBlockIndex) {
        byte[] sendByteArray = new byte[0];
        if (dataBlockIndex > dataBlockNums - 1) {
            return sendByteArray;
        } else if (dataBlockIndex == dataBlockNums - 1) {
            sendByteArray = new byte[fileByteArray.length - (dataBlockIndex * byteArrayCount)];
        } else {
            sendByteArray = new byte[byteArrayCount];
        }
        System.arraycopy(fileByteArray, dataBlockIndex * byteArrayCount, sendByteArray, 0, sendByteArray.length);
        return sendByteArray;
    }

    @Override
    public void run() {
        super.run();
        byte[] reByte;
        int sendTimes;
        int blockIndex;
        byte[] sendDataByteArray;
        boolean success;
        int totalSteps;
        int currentStep;
        // Rounds up and never yields zero blocks: 20000 bytes gives 3 blocks, 16384 gives exactly
        // 2, and 0 gives 1 empty block.
        dataBlockNums = fileByteArray.length / this.byteArrayCount;
        if (dataBlockNums == 0 || fileByteArray.length % this.byteArrayCount > 0) {
            dataBlockNums = dataBlockNums + 1;
        }
        // Progress jumps to totalSteps - 1 after the 55 reply, so with 3 blocks the reported steps
        // are 0, 1, 2, 3, 4, 5, 7, 8.
        totalSteps = dataBlockNums + 5;
        currentStep = 0;

        if (iPrinterUpdateFirmwareInterface != null) {
            iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(currentStep, totalSteps);
        }

        reByte = operate51Command();
        // Reply byte 4 chooses the path: 2 closes, sleeps, reopens and pauses the helper's
        // connection check; 1 continues at once. Any other value, or a reply shorter than 5 bytes,
        // fails the update.
        if (reByte != null && reByte.length >= 5) {
            if (reByte[4] == 2) {
                // Cleared before the link is closed so the loop below blocks until the listener
                // sees the link come back. A reply of 1 skips that wait.
                isContinueUpdate = false;
                operateHelper.doCloseConnection();
                try {
                    Thread.sleep(BLUETOOTH_READ_DATA_TIMEOUT);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                operateHelper.doOpenConnection(operateHelper.operatePrinterType, operateHelper.deviceObject);
                operateHelper.setPausedCheckConnection(true);

                while (operateHelper.isCheckingConnection()) {
                    try {
                        Thread.sleep(10);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else if (reByte[4] == 1) {
                isContinueUpdate = true;
            } else {
                operateHelper.setUpdatingFirmware(false);
                operateHelper.setPausedCheckConnection(false);
                System.out.println("升级打印机固件失败，打印机切换模式失败！");
                if (iPrinterUpdateFirmwareInterface != null) {
                    iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();
                }
                return;
            }

            // There is no time limit here; the loop exits once the listener sees the link
            // connected while the helper reports an update in progress.
            while (!isContinueUpdate) {
                try {
                    Thread.sleep(10);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            currentStep++;
            if (iPrinterUpdateFirmwareInterface != null) {
                iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(currentStep, totalSteps);
            }

            reByte = operate52Command();
            if (reByte == null) {
                operateHelper.setUpdatingFirmware(false);
                operateHelper.setPausedCheckConnection(false);
                System.out.println("升级打印机固件失败，查询BootLoader版本号失败！");
                if (iPrinterUpdateFirmwareInterface != null) {
                    iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();
                }
                return;
            } else {
                currentStep++;
                if (iPrinterUpdateFirmwareInterface != null) {
                    iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(currentStep, totalSteps);
                }
            }

            reByte = operate53Command();
            // The printer accepts the update request only if reply byte 4 is non-zero.
            if (reByte != null && reByte.length >= 5 && reByte[4] != 0) {
                // sendTimes is the retry budget for the current block. A failed send steps
                // blockIndex back, so the increment at the loop end resends the same block. That
                // gives three retries, or four attempts, before failing, and each accepted block
                // resets the budget to 3.
                sendTimes = 3;
                blockIndex = 0;
                while (blockIndex < dataBlockNums) {
                    sendDataByteArray = createByteArray(blockIndex);
                    reByte = operate54Command(blockIndex, sendDataByteArray);
                    // A block counts as accepted when the reply has at least 7 bytes and byte 6 is
                    // non-zero.
                    if (reByte == null || reByte.length < 7 || reByte[6] == 0) {
                        if (sendTimes > 0) {
                            blockIndex--;
                            sendTimes--;
                        } else {
                            operateHelper.setUpdatingFirmware(false);
                            operateHelper.setPausedCheckConnection(false);
                            System.out.println("升级打印机固件失败，发送数据块" + blockIndex + "失败！");
                            if (iPrinterUpdateFirmwareInterface != null) {
                                iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();
                            }
                            return;
                        }
                    } else {
                        sendTimes = 3;
                        // A full-sized last block is followed by an empty block to mark the end
                        if (blockIndex == dataBlockNums - 1 && sendDataByteArray.length == byteArrayCount) {
                            // Moves one index past the last, where createByteArray gives an empty
                            // array, and sends that up to three times, needing reply byte 6 to
                            // equal exactly 1. It then steps back so the progress update and loop
                            // increment still run once. A 16384-byte image thus ends with a 7-byte
                            // frame for block 2.
                            blockIndex++;
                            sendDataByteArray = createByteArray(blockIndex);
                            success = false;
                            for (; sendTimes > 0; sendTimes--) {
                                reByte = operate54Command(blockIndex, sendDataByteArray);
                                if (reByte != null && reByte.length >= 7 && reByte[6] == 1) {
                                    success = true;
                                    break;
                                }
                            }
                            blockIndex--;
                            if (!success) {
                                operateHelper.setUpdatingFirmware(false);
                                operateHelper.setPausedCheckConnection(false);
                                System.out.println("升级打印机固件失败，发送数据块" + (blockIndex + 1) + "失败！");
                                if (iPrinterUpdateFirmwareInterface != null) {
                                    iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();
                                }
                                return;
                            }
                        }
                        currentStep++;
                        if (iPrinterUpdateFirmwareInterface != null) {
                            iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(currentStep, totalSteps);
                        }
                    }
                    blockIndex++;
                }

                reByte = operate55Command();
                // The write counts as finished only if reply byte 4 is non-zero.
                if (reByte != null && reByte.length >= 5 && reByte[4] != 0) {
                    currentStep = totalSteps - 1;
                    if (iPrinterUpdateFirmwareInterface != null) {
                        iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(currentStep, totalSteps);
                    }

                    reByte = operate56Command();
                    // The flags are cleared before the last callbacks. After this, the next
                    // connection change forwards to and restores the previous listener.
                    operateHelper.setUpdatingFirmware(false);
                    operateHelper.setPausedCheckConnection(false);

                    currentStep++;
                    if (iPrinterUpdateFirmwareInterface != null) {
                        iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(currentStep, totalSteps);
                    }

                    if (iPrinterUpdateFirmwareInterface != null) {
                        iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareSuccessEvent();
                    }

                    return;
                } else {
                    operateHelper.setUpdatingFirmware(false);
                    operateHelper.setPausedCheckConnection(false);
                    System.out.println("升级打印机固件失败，写入数据包失败！");
                    if (iPrinterUpdateFirmwareInterface != null) {
                        iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();
                    }
                    return;
                }
            } else {
                operateHelper.setUpdatingFirmware(false);
                operateHelper.setPausedCheckConnection(false);
                System.out.println("升级打印机固件失败，请求升级失败！");
                if (iPrinterUpdateFirmwareInterface != null) {
                    iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();
                }
                return;
            }
        } else {
            operateHelper.setUpdatingFirmware(false);
            operateHelper.setPausedCheckConnection(false);
            System.out.println("升级打印机固件失败，打印机无应答！");
            if (iPrinterUpdateFirmwareInterface != null) {
                iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent();
            }
            return;
        }
    }

    /**
     * During an update, a lost link is reopened with the event's device object, and a restored
     * link releases run's wait. Otherwise the previous listener is reinstalled and receives this
     * event. The swap therefore undoes itself only on the first connection change after the update
     * flag is cleared.
     */
    @Override
    public void OnPrinterConnectionChangeListener(boolean isConnected, Object deviceObject) {
        if (operateHelper.isUpdatingFirmware()) {
            if (!isConnected) {
                operateHelper.doOpenConnection(operateHelper.operatePrinterType, deviceObject);
            } else {
                isContinueUpdate = true;
            }
        } else {
            operateHelper.setIPrinterConnectionInterface(tempInterface);
            if (tempInterface != null) {
                tempInterface.OnPrinterConnectionChangeListener(isConnected, deviceObject);
            }
        }
    }

    @Override
    public void OnPrinterGetDPIListener(byte[] dpiByteArray) {
        // During an update this event is dropped rather than forwarded, and unlike the connection
        // listener it does not restore the previous listener.
        if (!operateHelper.isUpdatingFirmware() && tempInterface != null) {
            tempInterface.OnPrinterGetDPIListener(dpiByteArray);
        }
    }

    @Override
    public void OnPrinterDisconnectChangeListener(ixvodorPrinterOperateAPI.PrinterDisconnectReason printerDisconnectReason) {
        if (!operateHelper.isUpdatingFirmware() && tempInterface != null) {
            tempInterface.OnPrinterDisconnectChangeListener(printerDisconnectReason);
        }
    }
}
