/*
 * Declares the enums and callback interfaces that callers use with the printer layer: printer-type
 * and storage checks, operation codes and connection kinds. Each override hands its arguments to
 * ixvodorPrinterOperateHelper unchanged. The two open methods also store the connection kind when
 * the open returns true, and getOperatePrinterType reports that stored kind. The listener setters
 * give callers' implementations of the three interfaces to the helper.
 */
package com.ixvodor.wewinprinter_api;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;

/**
 * Public facade: every method passes straight to ixvodorPrinterOperateHelper. The only state it adds
 * is the connection type of the last successful open.
 */
public class ixvodorPrinterOperateAPI extends ixvodorPrinterOperateHelper {
    /**
     * 检测打印机类型(200点阵或者300点阵)
     */
    public enum CheckPrinterType {
        /**
         * Result type of doCheckP70PrinterType.
         */
        check_300point,
        check_200point,
    }

    /**
     * 检测打印机存储类型
     */
    public enum CheckPrinterStoreType {
        /**
         * Result type of both doCheckP70SPrinterType and doCheckPrinterType.
         */
        check_StorePointArea_Empty,//点阵存储区为空
        check_StorePointArea_Full,//点阵存储区已使用
        check_Store200FontArea,//200点字库
        check_Store300FontArea,//300点字库
        check_Store300Point,//300点阵
    }

    /**
     * 设置打印机参数枚举
     */
    public enum OperatePrinterType {
        /**
         * Passed as the code argument of doOperatePrinter(OperatePrinterType, int), with printType
         * as its value.
         */
        operateIntoPaper,//入纸操作
        operateBackPaper,//退纸操作
        operateDarkness,//打印浓度
        operateShakeHand,//握手操作
        operateCheck,//检测打印机状态
        operatePrinterName,//设置打印机名称
        operatePrinterCharge,
        operateTearPaper,//设置撕纸模式
        operateManualCuttingPaper,//设置手动切纸
        operateAutoCuttingPaper,//设置自动切纸
        operateSendModelId,//发送打印机型号
    }

    /**
     * 打印机进行操作类型
     */
    public enum ixvodorPrinterOperatePrinterType {
        /**
         * none is the value before any successful open; the other constants are the connection
         * kinds that the open methods record.
         */
        none,
        bluetooth, wifi, wifi_direct, serialport,
    }

    public ixvodorPrinterOperateAPI(Context context) {
        super(context);
    }

    /**
     * Only the two open methods below write this field, and only after a true result. A failed
     * open keeps the earlier kind, and closing the connection leaves it as it was.
     */
    private ixvodorPrinterOperatePrinterType operatePrinterType = ixvodorPrinterOperatePrinterType.none;

    /**
     * Private, so callers cannot store a kind that no open returned true for.
     */
    private void setOperatePrinterType(ixvodorPrinterOperatePrinterType _operatePrinterType) {
        operatePrinterType = _operatePrinterType;
    }

    public ixvodorPrinterOperatePrinterType getOperatePrinterType() {
        return operatePrinterType;
    }

    /**
     * 打印机连接成功启动异步监听
     */
    public interface IPrinterConnectionInterface {
        /**
         * Receives the connection outcome as a boolean; it is registered through
         * setIPrinterConnectionInterface.
         */
        public void printerConnectionInterface(boolean isConnected);
    }

    /**
     * 打印机打印执行错误异步监听
     */
    public interface IPrintErrorInterface {
        /**
         * Receives an error code from a print run; it is registered through
         * setIPrintErrorInterface.
         */
        public void printErrorInterface(int errCode);
    }

    /**
     * 设置打印机列表参数线程
     */
    public interface ISetLabelParamListThread {
        /**
         * Takes a label parameter list and returns a Thread; it is registered through
         * setISetLabelParamListThread.
         */
        public Thread setLabelParamListThread(List<ixvodorPrinterLabelParamHelper> _labelParamList);
    }

    /**
     * 打开等待界面是否允许按BACK键或点击空白处消失
     *
     * @param isCancel 是否可以消失
     */
    @Override
    public void setCanCancelProgress(boolean isCancel) {
        // The flag goes to the helper unchanged; this class keeps no copy of it.
        super.setCanCancelProgress(isCancel);
    }

    /**
     * 打开等待界面如果允许按BACK键或点击空白处消失则需要设置取消打印线程
     *
     * @param _dismissRunnable 消失时取消打印线程
     */
    @Override
    public void setDismissRunnable(Runnable _dismissRunnable) {
        super.setDismissRunnable(_dismissRunnable);
    }

    /**
     * 设置进度界面点击取消线程
     *
     * @param _cancalRunnable 点击取消线程
     */
    @Override
    public void setCancalRunnable(Runnable _cancalRunnable) {
        super.setCancalRunnable(_cancalRunnable);
    }

    /**
     * 设置是否显示中文进度界面
     *
     * @param isChi 是否显示中文
     */
    @Override
    public void setChinese(boolean isChi) {
        super.setChinese(isChi);
    }

    /**
     * 检测P70打印机属于200点阵或者300点阵
     *
     * @return 200点阵或者300点阵打印机
     */
    @Override
    public synchronized CheckPrinterType doCheckP70PrinterType() {
        // synchronized locks this object, so on one instance this check and doCheckP70SPrinterType
        // never run at the same time.
        return super.doCheckP70PrinterType();
    }

    /**
     * 检测P70S打印机存储区类型
     *
     * @return 存储区类型
     */
    @Override
    public synchronized CheckPrinterStoreType doCheckP70SPrinterType() {
        return super.doCheckP70SPrinterType();
    }

    /**
     * 检测打印机类型信息
     *
     * @return 检测打印机类型信息
     */
    @Override
    public CheckPrinterStoreType doCheckPrinterType() {
        // Not synchronized, unlike the two P70 checks, so it can run while one of them is in
        // progress.
        return super.doCheckPrinterType();
    }


    /**
     * 设置执行列表参数
     *
     * @param _labelParamList 标签参数列表
     */
    @Override
    public void setLabelParamList(List<ixvodorPrinterLabelParamHelper> _labelParamList) {
        // The list is passed to the helper as given; nothing is copied here.
        super.setLabelParamList(_labelParamList);
    }

    /**
     * 设置标签名称
     *
     * @param labelName 标签名称
     */
    @Override
    public void setLabelName(String labelName) {
        super.setLabelName(labelName);
    }

    /**
     * 设置标签宽度
     *
     * @param labelWidth 标签宽度
     */
    @Override
    public void setLabelWidth(int labelWidth) {
        super.setLabelWidth(labelWidth);
    }

    /**
     * 设置标签高度
     *
     * @param labelHeight 标签高度
     */
    @Override
    public void setLabelHeight(int labelHeight) {
        super.setLabelHeight(labelHeight);
    }

    /**
     * 设置打印份数
     *
     * @param printCounts 打印份数
     */
    @Override
    public void setPrintCounts(int printCounts) {
        super.setPrintCounts(printCounts);
    }

    /**
     * 设置打印方向
     *
     * @param printDirect 打印方向
     */
    @Override
    public void setPrintDirect(int printDirect) {
        super.setPrintDirect(printDirect);
    }

    /**
     * 设置标签间隙
     *
     * @param ddfGap 间隙距离
     */
    @Override
    public void setDdfGap(int ddfGap) {
        super.setDdfGap(ddfGap);
    }

    /**
     * 设置打印浓度
     *
     * @param darkness 打印浓度
     */
    @Override
    public void setDarkness(int darkness) {
        super.setDarkness(darkness);
    }

    /**
     * 设置切纸类型
     *
     * @param labelCutType 切纸类型
     */
    @Override
    public void setLabelCutType(int labelCutType) {
        super.setLabelCutType(labelCutType);
    }

    /**
     * 设置背景图片
     *
     * @param backgroundBitmap 背景图片数据
     */
    @Override
    public void setBackgroundArray(Bitmap backgroundBitmap) {
        super.setBackgroundArray(backgroundBitmap);
    }

    /**
     * 设置打印任务列表次数
     *
     * @param printListCount 打印任务列表次数
     */
    @Override
    public void setPrintListCount(int printListCount) {
        super.setPrintListCount(printListCount);
    }

    /**
     * 获取打印机名称
     *
     * @return 打印机名称
     */
    @Override
    public String getPrinterName() {
        return super.getPrinterName();
    }

    /**
     * 连接打印机
     *
     * @param _operatePrinterType 指定连接类型方式
     * @param device 指定连接的打印机对象
     */
    @Override
    public boolean doOpenConnection(ixvodorPrinterOperatePrinterType _operatePrinterType, Object device) {
        // The helper's result is returned unchanged, and the kind is stored only on true. For
        // example, a wifi open that returns false leaves an earlier bluetooth kind in place.
        boolean bRet = super.doOpenConnection(_operatePrinterType, device);
        if (bRet) {
            setOperatePrinterType(_operatePrinterType);
        }
        return bRet;
    }

    /**
     * 通过蓝牙Mac地址连接打印机
     *
     * @param m_DeviceMacAddress 蓝牙MAC地址
     */
    @Override
    public boolean doOpenConnectionByBluetooth(String m_DeviceMacAddress) {
        // On success this always records bluetooth, whatever kind was stored before.
        boolean bRet = super.doOpenConnectionByBluetooth(m_DeviceMacAddress);
        if (bRet) {
            setOperatePrinterType(ixvodorPrinterOperatePrinterType.bluetooth);
        }
        return bRet;
    }

    /**
     * 获取是否已经建立连接
     *
     * @return 获取是否已经建立连接
     */
    @Override
    public boolean isConnected() {
        // Asks the helper, while getOperatePrinterType reads the field above, so the two answers
        // come from different state.
        return super.isConnected();
    }

    /**
     * 连接是否正在进行中
     *
     * @return 连接是否正在进行中
     */
    @Override
    public boolean isConnecting() {
        return super.isConnecting();
    }

    /**
     * 串口是否正在数据操作中
     *
     * @return 串口是否正在数据操作中
     */
    @Override
    public boolean isSerialWorking() {
        return super.isSerialWorking();
    }

    /**
     * 是否打印机正在打印中
     *
     * @return 是否打印机正在打印中
     */
    @Override
    public boolean isPrinting() {
        return super.isPrinting();
    }

    /**
     * 获取打印机打印当前进度
     *
     * @return 获取打印机打印当前进度
     */
    @Override
    public int getCurrPrintNum() {
        return super.getCurrPrintNum();
    }

    /**
     * 支持Wifi Direct方式连接后继续建立Socket
     */
    @Override
    public void doContinueOpenWifiDirectSocket() {
        super.doContinueOpenWifiDirectSocket();
    }

    /**
     * 关闭打印机连接
     */
    @Override
    public void doCloseConnection() {
        // Leaves operatePrinterType untouched.
        super.doCloseConnection();
    }

    /**
     * 停止打印机连接
     */
    public void doStopConnection() {
        // Has no @Override, yet calls the inherited doStopConnection, so the helper provides the
        // method.
        super.doStopConnection();
    }

    /**
     * 打开蓝牙
     */
    @Override
    public void doOpenBluetooth() {
        super.doOpenBluetooth();
    }

    /**
     * 关闭蓝牙
     */
    @Override
    public void doCloseBluetooth() {
        super.doCloseBluetooth();
    }

    /**
     * 打开无线
     */
    @Override
    public void doOpenWifi() {
        super.doOpenWifi();
    }

    /**
     * 关闭无线
     */
    @Override
    public void doCloseWifi() {
        super.doCloseWifi();
    }

    /**
     * 获取是否为RFID打印机
     *
     * @return 获取是否为RFID打印机
     */
    @Override
    public boolean isRFIDPrinter() {
        return super.isRFIDPrinter();
    }

    /**
     * 执行操作打印机
     *
     * @param code 操作类型
     * @param printType 操作参数
     * @return 返回接收到的数据
     */
    @Override
    public byte[] doOperatePrinter(OperatePrinterType code, int printType) {
        // Returns the helper's byte array as is, with no checks.
        return super.doOperatePrinter(code,printType);
    }

    /**
     * 执行操作打印机
     */
    @Override
    public void doOperatePrinter(Context context) {
        super.doOperatePrinter(context);
    }

    /**
     * 执行打印开始工作
     */
    @Override
    public void doOperatePrinterThread() {
        super.doOperatePrinterThread();
    }

    /**
     * 停止等待打印界面同时停止打印操作
     */
    @Override
    public void doStopOperatePrinter(final Context context) {
        // The context goes straight to the helper.
        super.doStopOperatePrinter(context);
    }

    /**
     * 暂停操作打印机
     */
    @Override
    public void doPauseOperatePrinter() {
        super.doPauseOperatePrinter();
    }

    /**
     * 设置打印机连接成功的异步监听
     *
     * @param _iPrinterConnectionInterface 打印机连接成功的异步监听
     */
    public void setIPrinterConnectionInterface(IPrinterConnectionInterface _iPrinterConnectionInterface) {
        // The helper stores the listener; this class keeps no reference to it.
        super.setIPrinterConnectionInterface(_iPrinterConnectionInterface);
    }

    /**
     * 打印机打印执行错误异步监听
     *
     * @param _iPrintErrorInterface 设置打印机打印执行错误异步监听
     */
    public void setIPrintErrorInterface(IPrintErrorInterface _iPrintErrorInterface) {
        super.setIPrintErrorInterface(_iPrintErrorInterface);
    }

    /**
     * 设置打印列表线程参数异步接口
     *
     * @param _isetLabelParamListThread 打印列表线程参数异步接口
     */
    public void setISetLabelParamListThread(ISetLabelParamListThread _isetLabelParamListThread) {
        // As with the other two listener setters, the interface implementation is passed to the
        // helper unchanged.
        super.setISetLabelParamListThread(_isetLabelParamListThread);
    }
}
