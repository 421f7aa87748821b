/*
 * Public facade over the printer helper: a process-wide singleton plus the enums and callback
 * interfaces used by the parameter helpers and by listeners. getInstance creates the object once
 * and, on every call, hands the Context it was given to setContext, so the most recent caller's
 * context is the one kept. The methods cover connecting and searching over Bluetooth, BLE and
 * Wi-Fi, setting label options, starting, pausing, restoring and stopping a print, sending single
 * commands, status queries and firmware updates. Results that arrive later reach the interfaces
 * registered through the setIPrinter... methods, or listeners passed directly to calls such as
 * doOperateCheckPrinter.
 */
package com.ixvodor.wewinprinter_api;

import android.content.Context;

import com.ixvodor.wewinprinter_connect.bluetooth.BluetoothBLESearchHelper;
import com.ixvodor.wewinprinter_connect.bluetooth.BluetoothSearchHelper;
import com.ixvodor.wewinprinter_connect.wifi.WifiSearchHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Public entry point. Every method here only forwards to ixvodorPrinterOperateHelper. The enums and
 * listener interfaces it declares are used by the parameter helpers and by callbacks.
 */
public class ixvodorPrinterOperateAPI extends ixvodorPrinterOperateHelper {

    /**
     * Volatile, so a thread that sees a non-null value outside the lock also sees a fully
     * constructed object.
     */
    private static volatile ixvodorPrinterOperateAPI instance = null;

    /**
     * Double-checked locking: the lock is taken only while no instance exists. For example, a
     * first call with context A creates the object; a later call with context B returns that same
     * object after calling setContext(B).
     */
    public static ixvodorPrinterOperateAPI getInstance(Context context) {
        if (instance == null) {
            synchronized (ixvodorPrinterOperateAPI.class) {
                if (instance == null) {
                    instance = new ixvodorPrinterOperateAPI(context);
                }
            }
        }
        // This runs outside the lock, so when two threads call at the same time, whichever calls
        // setContext last decides the stored context.
        instance.setContext(context);
        return instance;
    }

    /**
     * Public, so calling it directly makes a separate object, not the one getInstance returns.
     */
    public ixvodorPrinterOperateAPI(Context context) {
        super(context);
    }

    /**
     * The constants are not in ascending resolution order, so compare them by constant and not by
     * ordinal.
     */
    public enum PrinterDPI {
        DPI_203_FontArea, DPI_300_FontArea, DPI_300, DPI_600, DPI_203, DPI_178, DPI_288
    }

    public enum ixvodorPrinterOperatePrinterType {
        none, bluetooth, bluetooth_ble, wifi, serialport
    }

    /**
     * Passed to OnPrinterDisconnectChangeListener to report why a link dropped.
     */
    public enum PrinterDisconnectReason {
        power_off, occupied, others
    }

    /**
     * Selects the command for doOperatePrinterCommand, which also takes a levelType int and
     * returns a byte array.
     */
    public enum OperatePrinterType {
        operateIntoPaper, operateBackPaper, operateDarkness, operateShakeHand, operateCheck,
        operatePrinterName, operatePrinterCharge, operateCheckCuttingPaperType,
        operateTearPaper, operateManualCuttingPaper, operateAutoCuttingPaper,
        operateSendModelId, operatePrinterFirmware
    }

    /**
     * The memory bank for RFID data. A label's rfidStorageLocation defaults to epc.
     */
    public enum RFIDStorageLocation {
        reserved, epc, tid, user
    }

    public enum RFIDStorageByteType {
        single_byte, double_byte
    }

    /**
     * Keys of the maps returned by doOperateCheckPrinter and passed to the status callbacks.
     * Values are typed Object, so readers must cast each one to the type that key carries.
     */
    public enum OperateCheckStatus {
        printerStatus, electricityPercent, printerBlackness,
        labelThickness, printerShearMode, isCharging,
        labelRemainingCount, labelTotalCount,
        labelRemainingLength, labelTotalLength,
        labelHeight, labelTypeNumber, ribbonNumber,
        printSpeed, hasCutter, hasBluetooth, hasWifi,
        hasRfid, hasM2M, printerHorizontalDpi, printerVerticalDpi
    }

    /**
     * Passed to setLabelClearanceType. The misspelled name is part of the public API and must stay
     * as it is.
     */
    public enum LableClearanceType {
        translucent, blackmark, ddf, none
    }

    /**
     * Each constant carries a fixed int code, read with getValue. Here that code matches the
     * ordinal, but unlike ordinal() it stays the same if the constants are reordered.
     */
    public enum SaveLabelType {
        none(0),//无
        answer_label(1),//答案标签
        today_label(2);//今日标签

        private final int value;

        SaveLabelType(int _value) {
            value = _value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Reports connection changes with an untyped Object payload, disconnect reasons, and a DPI
     * reply delivered as raw bytes.
     */
    public interface IPrinterConnectionInterface {
        void OnPrinterConnectionChangeListener(boolean isConnection, Object Object);

        void OnPrinterDisconnectChangeListener(PrinterDisconnectReason disconnectReason);

        void OnPrinterGetDPIListener(byte[] resultBytes);
    }

    /**
     * Receives the result of a one-off check: the listener passed to the two-argument
     * doOperateCheckPrinter.
     */
    public interface IPrinterCheckStatusInterface {
        void OnPrinterCheckStatusEvent(HashMap<OperateCheckStatus, Object> resultMap);
    }

    //打印机自动检测打印机状态
    public interface IPrinterAutoCheckStatusInterface {
        /**
         * Registered through setIPrinterCheckStatusInterface, not passed per call.
         */
        void OnPrinterAutoCheckStatusEvent(HashMap<OperateCheckStatus, Object> resultMap);
    }

    public interface IPrinterAutoPauseInterface {
        /**
         * hasPrintNum reports how many labels were printed before the pause; responseCode and
         * notifyMessage come with it.
         */
        void OnPrinterPausedEvent(int responseCode, int hasPrintNum, String notifyMessage);

        void OnPrinterRestoredEvent();
    }

    //打印机操作标签参数设置情况
    public interface IPrinterSetLabelParamInterface {
        /**
         * Receives a label's parameters together with a count.
         */
        void SetLabelParamThread(ixvodorPrinterLabelParamHelper blockHelper, int labelCount);
    }

    //打印机打印情况
    public interface IPrinterOperationInterface {
        void OnPrinterOperateOverEvent();

        /**
         * Carries a response code, the number already printed and a message.
         */
        void OnPrinterOperateFailedEvent(int responseCode, int hasPrintNum, String notifyMessage);

        void OnPrinterOperateSuccessEvent(int labelCount);
    }

    public interface IPrinterSetDateInterface {
        void OnPrinterSetDateSuccessEvent(int dateNum);

        void OnPrinterSetDateFailedEvent();
    }

    //打印机固件升级情况
    public interface IPrinterUpdateFirmwareInterface {
        void OnPrinterUpdateFirmwareSuccessEvent();

        /**
         * Reports progress as a position index out of a total length.
         */
        void OnPrinterUpdateFirmwareProgressEvent(long index, long length);

        void OnPrinterUpdateFirmwareFailedEvent();
    }

    /**
     * Reads the inherited operatePrinterType field directly instead of calling a superclass
     * getter.
     */
    public ixvodorPrinterOperatePrinterType getOperatePrinterType() {
        return operatePrinterType;
    }

    @Override
    public void doOpenConnection(ixvodorPrinterOperatePrinterType _operatePrinterType, Object _bluetoothDevice, int _timeout) {
        super.doOpenConnection(_operatePrinterType, _bluetoothDevice, _timeout);
    }

    @Override
    public void doOpenConnection(ixvodorPrinterOperatePrinterType _operatePrinterType, Object _bluetoothDevice, int _timeout, boolean _isDoSearchBLEDevice) {
        super.doOpenConnection(_operatePrinterType, _bluetoothDevice, _timeout, _isDoSearchBLEDevice);
    }

    @Override
    public void doOpenConnection(ixvodorPrinterOperatePrinterType _operatePrinterType, Object _bluetoothDevice) {
        super.doOpenConnection(_operatePrinterType, _bluetoothDevice);
    }

    @Override
    public void doCloseConnection() {
        super.doCloseConnection();
    }

    @Override
    public void doStopConnection() {
        super.doStopConnection();
    }

    @Override
    public void doOpenBluetooth() {
        super.doOpenBluetooth();
    }

    @Override
    public void doCloseBluetooth() {
        super.doCloseBluetooth();
    }

    @Override
    public void doOpenWifi() {
        super.doOpenWifi();
    }

    @Override
    public void doCloseWifi() {
        super.doCloseWifi();
    }

    @Override
    public void doStopSearch() {
        super.doStopSearch();
    }

    @Override
    public void doSearchBluetooth(Context context, BluetoothSearchHelper.SearchBluetoothListener searchBluetoothListener) {
        super.doSearchBluetooth(context, searchBluetoothListener);
    }

    @Override
    public void doSearchBluetoothBLE(Context context, BluetoothBLESearchHelper.SearchBluetoothBLEListener searchBluetoothBLEListener) {
        super.doSearchBluetoothBLE(context, searchBluetoothBLEListener);
    }

    @Override
    public void doSearchWifi(Context context, WifiSearchHelper.SearchWifiListener searchWifiListener) {
        super.doSearchWifi(context, searchWifiListener);
    }

    @Override
    public void doOperatePrinter(Context job_context) {
        super.doOperatePrinter(job_context);
    }

    @Override
    public void setDismissRunnable(Runnable runnable) {
        super.setDismissRunnable(runnable);
    }

    /**
     * The misspelled name matches the superclass method; renaming it here would stop it overriding
     * that method.
     */
    @Override
    public void setCancalRunnable(Runnable runnable) {
        super.setCancalRunnable(runnable);
    }

    @Override
    public void doStopOperatePrinter() {
        super.doStopOperatePrinter();
    }

    @Override
    public void doPauseOperatePrinter() {
        super.doPauseOperatePrinter();
    }

    @Override
    public void doRestoreOperatePrinter() {
        super.doRestoreOperatePrinter();
    }

    @Override
    public byte[] doOperatePrinterCommand(OperatePrinterType operatePrinterType, int levelType) {
        return super.doOperatePrinterCommand(operatePrinterType, levelType);
    }

    @Override
    public PrinterDPI getPrinterHorizontalDPI() {
        return super.getPrinterHorizontalDPI();
    }

    @Override
    public PrinterDPI getPrinterVerticalDPI() {
        return super.getPrinterVerticalDPI();
    }

    @Override
    public void doUpdatePrinterFirmware(byte[] fileByteArray, IPrinterUpdateFirmwareInterface _iPrinterUpdateFirmwareInterface) {
        super.doUpdatePrinterFirmware(fileByteArray, _iPrinterUpdateFirmwareInterface);
    }

    @Override
    public void doOperatePrinterSetDate(Date _printerDate, int reinstallType, IPrinterSetDateInterface _iPrinterSetDateInterface) {
        super.doOperatePrinterSetDate(_printerDate, reinstallType, _iPrinterSetDateInterface);
    }

    @Override
    public void setSaveDebugImage(boolean _isSaveDebugImage) {
        super.setSaveDebugImage(_isSaveDebugImage);
    }

    @Override
    public void setOutputDebugMessage(boolean _isOutputDebugMessage) {
        super.setOutputDebugMessage(_isOutputDebugMessage);
    }

    @Override
    public void setLabelName(String _labelName) {
        super.setLabelName(_labelName);
    }

    @Override
    public void setPrintCounts(int _printCounts) {
        super.setPrintCounts(_printCounts);
    }

    @Override
    public void setPrintDirect(int _printDirect) {
        super.setPrintDirect(_printDirect);
    }

    @Override
    public void setDdfGap(int _ddfGap) {
        super.setDdfGap(_ddfGap);
    }

    @Override
    public void setDarkness(int _darkness) {
        super.setDarkness(_darkness);
    }

    @Override
    public void setLabelCutType(int _cutType) {
        super.setLabelCutType(_cutType);
    }

    @Override
    public void setLabelSaveType(SaveLabelType _saveType) {
        super.setLabelSaveType(_saveType);
    }

    @Override
    public void setPrintListCount(int _printListCount) {
        super.setPrintListCount(_printListCount);
    }

    @Override
    public void setCardThickMode(int _cardThickMode) {
        super.setCardThickMode(_cardThickMode);
    }

    @Override
    public void setHiddenPrintButton(boolean _isHiddenPauseButton) {
        super.setHiddenPrintButton(_isHiddenPauseButton);
    }

    @Override
    public void setPopupToastMessage(boolean _isPopupToastMessage) {
        super.setPopupToastMessage(_isPopupToastMessage);
    }

    @Override
    public void setLabelClearanceType(LableClearanceType labelClearanceType) {
        super.setLabelClearanceType(labelClearanceType);
    }

    @Override
    public String getPrinterName() {
        return super.getPrinterName();
    }

    @Override
    public boolean isScanning() {
        return super.isScanning();
    }

    @Override
    public boolean isConnected() {
        return super.isConnected();
    }

    @Override
    public boolean isConnecting() {
        return super.isConnecting();
    }

    @Override
    public boolean isSerialWorking() {
        return super.isSerialWorking();
    }

    @Override
    public boolean isPrinting() {
        return super.isPrinting();
    }

    @Override
    public int getCurrPrintNum() {
        return super.getCurrPrintNum();
    }

    @Override
    public boolean isRFIDPrinter() {
        return super.isRFIDPrinter();
    }

    @Override
    public boolean isUpdatingFirmware() {
        return super.isUpdatingFirmware();
    }

    @Override
    public HashMap<OperateCheckStatus, Object> doOperateCheckPrinter(List<OperateCheckStatus> _keyList) {
        return super.doOperateCheckPrinter(_keyList);
    }

    @Override
    public void doOperateCheckPrinter(List<OperateCheckStatus> statusList, IPrinterCheckStatusInterface iPrinterCheckStatusInterface) {
        super.doOperateCheckPrinter(statusList, iPrinterCheckStatusInterface);
    }

    @Override
    public List<String> doOperateCheckPrinterFirmware() {
        return super.doOperateCheckPrinterFirmware();
    }

    @Override
    public void setIPrinterSetLabelParamInterface(IPrinterSetLabelParamInterface _iPrinterSetLabelParamInterface) {
        super.setIPrinterSetLabelParamInterface(_iPrinterSetLabelParamInterface);
    }

    @Override
    public void setIPrinterOperationInterface(IPrinterOperationInterface _iPrinterOperationInterface) {
        super.setIPrinterOperationInterface(_iPrinterOperationInterface);
    }

    @Override
    public void setIPrinterAutoPauseInterface(IPrinterAutoPauseInterface _iPrinterAutoPauseInterface) {
        super.setIPrinterAutoPauseInterface(_iPrinterAutoPauseInterface);
    }

    @Override
    public void setIPrinterConnectionInterface(IPrinterConnectionInterface _iPrinterConnectionInterface) {
        super.setIPrinterConnectionInterface(_iPrinterConnectionInterface);
    }

    /**
     * Despite its name, this method takes the auto-check interface. The one-off
     * IPrinterCheckStatusInterface is passed straight to doOperateCheckPrinter instead.
     */
    @Override
    public void setIPrinterCheckStatusInterface(IPrinterAutoCheckStatusInterface _iPrinterAutoCheckStatusInterface) {
        super.setIPrinterCheckStatusInterface(_iPrinterAutoCheckStatusInterface);
    }
}
