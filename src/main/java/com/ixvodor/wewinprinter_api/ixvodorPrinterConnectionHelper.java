/*
 * Keeps one process-wide printer link over Bluetooth SPP, Bluetooth BLE, Wi-Fi or a bound
 * serial-port service, and also handles device searching, command exchange and a timer-driven
 * heartbeat. openSocket stores the link type in operateType and starts the matching transport. Its
 * start callback sets isConnecting, and its finish callback either closes the link and reports
 * failure or captures the streams, service and printer name and starts the heartbeat. The first
 * heartbeat run asks IPropertyConnectedListener for printer attributes and only then sets
 * isConnected; later runs send a model-specific probe, forward replies, and on a null reply cancel
 * the timer, close the link and report why. Send methods route by operateType, and closeSocket
 * relies on operateType still holding the opened type.
 */
package com.ixvodor.wewinprinter_api;

import android.content.Context;
import android.os.Handler;

import com.ixvodor.wewinprinter2015_interface.IPrinterService;
import com.ixvodor.wewinprinter_api.printer.ixvodorPrinterManager;
import com.ixvodor.wewinprinter_connect.bluetooth.BluetoothBLESearchHelper;
import com.ixvodor.wewinprinter_connect.bluetooth.BluetoothConnect_BLE;
import com.ixvodor.wewinprinter_connect.bluetooth.BluetoothConnect_SPP;
import com.ixvodor.wewinprinter_connect.bluetooth.BluetoothSearchHelper;
import com.ixvodor.wewinprinter_connect.serial.SerialPortConnect;
import com.ixvodor.wewinprinter_connect.wifi.WifiConnect;
import com.ixvodor.wewinprinter_connect.wifi.WifiSearchHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterCommonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 打印机驱动连接助手类
 */
class ixvodorPrinterConnectionHelper {

    /**
     * Holds the value returned by ixvodorPrinterCommonUtil.getApplicationContext in setContext;
     * the searches read it through getContext().
     */
    private Context mContext;
    private Context getContext() { return mContext; }

    /**
     * The four transports are created once in the constructor and reused for every connection, so
     * they are non-null for the helper's whole life.
     */
    private BluetoothConnect_SPP bluetoothConnect_spp = null;
    private BluetoothConnect_BLE bluetoothConnect_ble = null;
    private WifiConnect wifiConnect = null;
    /**
     * Set only when a serial-port connection succeeds and dropped by closeSocket; the serial send
     * paths and the heartbeat battery update depend on it.
     */
    private IPrinterService iService = null;
    private SerialPortConnect serialPortConnect = null;

    /**
     * Each search helper is created lazily by its first search call and kept afterwards, so
     * doStopSearch can reach every helper that was ever started.
     */
    private BluetoothSearchHelper bluetoothSearchHelper = null;
    private BluetoothBLESearchHelper bluetoothBleSearchHelper = null;
    private WifiSearchHelper wifiSearchHelper = null;

    /**
     * The streams are captured from SPP or Wi-Fi when a connection succeeds. SendData and
     * ReceiveData use them whenever operateType is neither BLE nor serial port.
     */
    private OutputStream outStream = null;			//getSocket OutStream
    private InputStream inStream = null;			//getSocket InputStream

    /**
     * Given in seconds; it becomes the default 2000 ms for ReadDataTimeout.
     */
    private final static int READ_SOCKET_DATA_TIMEOUT = 2;          //读取蓝牙或WIFI会话数据超时时间，单位：秒
    /**
     * Each SPP or Wi-Fi SendByteData call overwrites this value. The heartbeat's ReceiveData calls
     * reuse whatever value the last call left, which is 2000 ms until one passes a positive
     * timeout.
     */
    private int ReadDataTimeout = READ_SOCKET_DATA_TIMEOUT * 1000;	//读取蓝牙或WIFI会话数据超时时间，单位：毫秒
    /***
     * 是否扫描BLE设备
     */
    private boolean isDoSearchBLEDevice = false;

    /**
     * ixvodorPrinter打印机操作类型
     */
    private ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType operateType = ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.none;
    /**
     * ixvodorPrinter打印机连接助手类实例
     */
    private static volatile ixvodorPrinterConnectionHelper instance;
    /**
     * 打印机型号
     */
    private String printerName = "";
    /**
     * 打印机是否正在处理连接状态
     */
    private boolean isConnecting = false;
    /**
     * 是否暂停连接
     */
    private boolean isStopConnection = false;
    /**
     * 是否暂停连接检测
     */
    private boolean isPausedCheckConnection = false;
    /**
     * 心跳检测逻辑是否正在运行
     */
    private boolean isRunning_Public = false;
    /**
     * 打印机是否调试
     */
    private boolean isOutputDebugMessage = false;

    /**
     * Created once in the constructor; every transport's success callback restarts this same
     * heartbeat object through startCheck.
     */
    private ConnectedListener connectedListener;
    /**
     * Gets the first-run attribute query, connection updates and disconnect reasons; with no
     * listener set, the first heartbeat run cannot mark the link connected.
     */
    private IPropertyConnectedListener iPropertyConnectedListener;
    /**
     * Receives every non-null heartbeat reply.
     */
    private IPropertyAutoCheckStatusListener iPropertyAutoCheckStatusListener;

    /**
     * 设置上下文
     *
     * @param _mContext
     */
    public void setContext(Context _mContext) {
        // The context is stored as returned by ixvodorPrinterCommonUtil.getApplicationContext and
        // pushed to the transports that take one. SPP is not updated here.
        mContext = ixvodorPrinterCommonUtil.getApplicationContext(_mContext);
        // The null checks matter only if a transport field is missing; the constructor calls this
        // method after creating all of them.
        if (bluetoothConnect_ble != null)
            bluetoothConnect_ble.setContext(mContext);
        if (wifiConnect != null)
            wifiConnect.setContext(mContext);
        if (serialPortConnect != null)
            serialPortConnect.setContext(mContext);
    }

    /**
     * 设置连接BLE设备时是否扫描设备
     *
     * @param isDoSearch
     */
    public void setDoSearchBLEDevice(boolean isDoSearch) {
        // Read only when openSocket starts a BLE connection, so a change takes effect on the next
        // BLE connect, not on the current one.
        isDoSearchBLEDevice = isDoSearch;
    }

    /**
     * A null name is turned into an empty string so the heartbeat can call toLowerCase and
     * startsWith on the result without a null check.
     */
    public String getPrinterName() {
        if (this.printerName == null) this.printerName = "";
        return this.printerName;
    }

    /**
     * 打印机是否正在处理连接状态(Connected状态或Disconnected状态时，isConnecting则会被设为False)
     */
    public boolean isConnecting() { return isConnecting; }

    public boolean isStopConnection() { return isStopConnection; }

    /**
     * Setting true also cancels the connecting state and forwards the flag to SPP, BLE and Wi-Fi
     * but not to the serial-port transport. Every transport finish callback calls this with false
     * once an attempt ends.
     */
    public void setStopConnection(boolean _isStopConnection) {
        isStopConnection = _isStopConnection;
        if (_isStopConnection) isConnecting = false;
        bluetoothConnect_spp.setStopConnection(_isStopConnection);
        bluetoothConnect_ble.setStopConnection(_isStopConnection);
        wifiConnect.setStopConnection(_isStopConnection);
    }

    /***
     * 设置是否要暂停心跳连接检测,暂停连接检测操作必须要跟随恢复心跳连接检测的操作.
     * @param _isPausedCheckConnection
     */
    public void setPausedCheckConnection(boolean _isPausedCheckConnection) {
        // Only the heartbeat task reads this; while it is true every tick returns at once, so a
        // printer that goes away is not detected until checking is resumed.
        isPausedCheckConnection = _isPausedCheckConnection;
    }

    public boolean isPausedCheckConnection() {
        return isPausedCheckConnection;
    }

    /**
     * True while a heartbeat run is probing; it reads false during the first-run attribute
     * callback, because that run clears the flag around the callback.
     */
    public boolean isCheckingConnection() {
        return isRunning_Public;
    }

    /**
     * Only the BLE transport gets this flag; locally it gates the timeout messages in
     * ReceiveData(int).
     */
    public void setOutputDebugMessage(boolean _isOutputDebugMessage) {
        isOutputDebugMessage = _isOutputDebugMessage;
        if (bluetoothConnect_ble != null)
            bluetoothConnect_ble.setOutputDebugMessage(_isOutputDebugMessage);
    }

    /**
     * 设置IPropertyConnectedListener监听器（其它UI界面获取当前打印机连接状态、打印机属性等状态数据）
     */
    public void setIPropertyConnectedListener(IPropertyConnectedListener _iPropertyConnectedListener) {
        iPropertyConnectedListener = _iPropertyConnectedListener;
    }

    /***
     * 设置IPropertyAutoCheckStatusListener监听器(打印机自动状态查询返回数据)
     * @param listener
     */
    public void setIPropertyAutoCheckStatusListener(IPropertyAutoCheckStatusListener listener){
        iPropertyAutoCheckStatusListener = listener;
    }

    /**
     * Reachable only through getInstance. The transports are built with the raw context, and
     * setContext then replaces it with the application context where a transport accepts one.
     */
    private ixvodorPrinterConnectionHelper(Context _context) {
        bluetoothConnect_spp = new BluetoothConnect_SPP();
        bluetoothConnect_ble = new BluetoothConnect_BLE(_context);
        wifiConnect = new WifiConnect(_context);
        serialPortConnect = new SerialPortConnect(_context);
        connectedListener = new ConnectedListener();
        setContext(_context);
    }

    /**
     * 获取 ixvodorPrinterConnectionHelper 实例
     *
     * @param _context
     * @return
     */
    public static ixvodorPrinterConnectionHelper getInstance(Context _context) {
        // Double-checked locking on the volatile field makes concurrent first calls create a
        // single instance.
        if (instance == null) {
            synchronized (ixvodorPrinterConnectionHelper.class) {
                if (instance == null) {
                    instance = new ixvodorPrinterConnectionHelper(_context);
                }
            }
        }
        // Runs on every call, not only the first, so the context from the most recent getInstance
        // caller replaces the earlier one.
        instance.setContext(_context);
        return instance;
    }

    /**
     * 与打印机建立连接
     *
     * @param operateType     打印机操作的类型
     * @param deviceObject    操作连接的设备对象
     * @param connectTimeouts 连接超时时间(单位:毫秒)
     */
    public synchronized void openSocket(ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType operateType, Object deviceObject, int connectTimeouts){

        // Any running search is stopped before a connection is attempted, even when the call then
        // returns early because another attempt is in progress.
        this.doStopSearch();
        // isConnecting is set by a transport's start callback and cleared by the first heartbeat
        // run, closeSocket or setStopConnection(true); while it is set, new connect requests are
        // dropped without any callback.
        if(isConnecting()){
            return;
        }
        // isConnected is set only by the first heartbeat run, so a link still waiting for that run
        // is not closed here.
        if (isConnected()) {
            //已有连接，先关闭连接
            this.closeSocket();
        }

        try {
            // Stored before the transport is called, because closeSocket, the send methods and the
            // heartbeat all branch on it. A type other than the four handled below starts nothing
            // but is still stored.
            this.operateType = operateType;

            if (operateType == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.bluetooth) {
                // SPP path: the streams are copied out only when the connection succeeds, and
                // every later SPP byte exchange goes through them.
                bluetoothConnect_spp.doConnectDeviceByBluetooth(deviceObject, new BluetoothConnect_SPP.IBluetoothSPPConnectionInterface() {
                    @Override
                    public void OnBluetoothConnectStart() {
                        // Marks the attempt as in progress so a second openSocket call returns
                        // early until the attempt ends.
                        isConnecting = true;
                    }

                    @Override
                    public void OnBluetoothConnectOver(boolean isConnected) {
                        ixvodorPrinterConnectionHelper.this.setStopConnection(false); //当连接进入Dis_Connected或Connected状态时，设置isStopConnection为False
                        // On failure closeSocket resets the shared state, and the listener is told
                        // the link is down with no device object.
                        if (!isConnected) {
                            closeSocket();
                            if (iPropertyConnectedListener != null) {
                                iPropertyConnectedListener.UpdatePrinterConnection(false, null);
                            }
                            return;
                        }
                        // isConnected is still false after these assignments; the heartbeat's
                        // first run decides it once the printer answers the attribute query.
                        outStream = bluetoothConnect_spp.getOutStream();
                        inStream = bluetoothConnect_spp.getInStream();
                        printerName = bluetoothConnect_spp.getPrinterName();
                        //启动连接状态监测心跳
                        connectedListener.startCheck(1000);
                    }
                }, connectTimeouts);
            }

            // BLE path: no streams are captured, because all BLE traffic goes through
            // bluetoothConnect_ble.SendData and SendDataPro.
            if (operateType == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.bluetooth_ble) {
                bluetoothConnect_ble.setDoSearchDevice(isDoSearchBLEDevice);// 设置是否扫描BLE设备
                bluetoothConnect_ble.doConnectDeviceByBluetooth(deviceObject, new BluetoothConnect_BLE.IBluetoothBLEConnectionInterface() {
                    @Override
                    public void OnBluetoothConnectStart() {
                        isConnecting = true;
                    }

                    @Override
                    public void OnBluetoothConnectOver(boolean isConnected) {
                        ixvodorPrinterConnectionHelper.this.setStopConnection(false);
                        if (!isConnected) {
                            closeSocket();
                            if (iPropertyConnectedListener != null) {
                                iPropertyConnectedListener.UpdatePrinterConnection(false, null);
                            }
                            return;
                        }
                        // Only the name is captured; the BLE transport keeps its own data channel.
                        printerName = bluetoothConnect_ble.getPrinterName();
                        //启动连接状态监测心跳
                        connectedListener.startCheck(1000);
                    }
                }, connectTimeouts);
            }

            // Wi-Fi path: mirrors SPP, copying the socket streams on success so SendData and
            // ReceiveData can use them.
            if (operateType == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.wifi) {
                wifiConnect.doConnectDeviceByWifi(deviceObject, new WifiConnect.IWifiConnectionInterface() {
                    @Override
                    public void OnWifiConnectStart() {
                        isConnecting = true;
                    }

                    @Override
                    public void OnWifiConnectOver(boolean isConnected) {
                        ixvodorPrinterConnectionHelper.this.setStopConnection(false); //当连接进入Dis_Connected或Connected状态时，设置isStopConnection为False
                        if (!isConnected) {
                            closeSocket();
                            if (iPropertyConnectedListener != null) {
                                iPropertyConnectedListener.UpdatePrinterConnection(false, null);
                            }
                            return;
                        }
                        outStream = wifiConnect.getOutStream();
                        inStream = wifiConnect.getInStream();
                        printerName = wifiConnect.getPrinterName();

                        //启动连接状态监测心跳
                        connectedListener.startCheck(1000);
                    }
                }, connectTimeouts);
            }

            // Serial path: a service is bound instead of a socket, and connectTimeouts is not
            // passed on.
            if (operateType == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.serialport) {
                serialPortConnect.doBindService(new SerialPortConnect.ISerialPortConnectionInterface() {
                    @Override
                    public void OnSerialPortConnectStart() {
                        isConnecting = true;
                    }

                    @Override
                    public void OnSerialPortConnectOver(boolean isConnected) {
                        ixvodorPrinterConnectionHelper.this.setStopConnection(false); //当连接进入Dis_Connected或Connected状态时，设置isStopConnection为False
                        if (!isConnected) {
                            closeSocket();
                            if (iPropertyConnectedListener != null) {
                                iPropertyConnectedListener.UpdatePrinterConnection(false, null);
                            }
                            return;
                        }
                        // The service handle is what SendDataBySerial, the serial heartbeat probe
                        // and the battery update call into.
                        iService = serialPortConnect.getService();
                        printerName = serialPortConnect.getPrinterName();

                        //启动连接状态监测心跳
                        connectedListener.startCheck(10000);
                    }
                });
            }

        } catch (Exception ex) {
            // Exceptions are only logged; no listener is notified from this path.
            System.out.println("建立连接失败，原因：" + ex.getMessage());
        }
    }

    /**
     * 关闭连接
     */
    public void closeSocket() {
        // Not synchronized: it is called from connection callbacks, from the heartbeat timer
        // thread and by callers.
        try {
            // Stopping first sets isStopScan, so a heartbeat run cannot close the link again; if
            // no run is active, stopCheck also schedules one final run that reports the disconnect
            // to the listener on the timer thread.
            connectedListener.stopCheck();//停止心跳检测机制

            // Only the transport matching operateType is closed, so operateType must not be
            // changed between openSocket and this call.
            if (operateType == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.bluetooth) {
                bluetoothConnect_spp.doCloseConnect();
            }
            if (operateType == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.bluetooth_ble) {
                bluetoothConnect_ble.doCloseConnect();
            }
            if (operateType == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.wifi) {
                wifiConnect.doCloseConnect();
            }
            if (operateType == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.serialport) {
                // The service handle is dropped before unbinding, so serial sends that check
                // iService stop reaching the service.
                if (iService != null) {
                    iService = null;
                }
                serialPortConnect.unBindService();
            }

            // Resetting operateType to none sends later byte calls into the SPP/Wi-Fi branch of
            // SendByteData; the heartbeat switch then reports no device object.
            operateType = ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.none;
            isConnected = false;
            isConnecting = false;
            printerName = "";
            System.out.println("连接已断开！");
        } catch (Exception ex) {
            System.out.println("关闭连接失败，原因：" + ex.getMessage());
        }
    }

    /**
     * 是否连接状态
     */
    private boolean isConnected = false;

    public boolean isConnected() {
        return isConnected;
    }

    /***
     * 是否正在扫描周边设备
     * @return
     */
    public boolean isScanning(){
        // Reports only the helper of the last started search; after doStopSearch sets the mode to
        // none this returns false.
        boolean isScanning = false;
        switch (searchMode){
            case bluetooth:
                if(bluetoothSearchHelper != null){
                    isScanning = bluetoothSearchHelper.isScanning();
                }
                break;
            case wifi:
                if(wifiSearchHelper != null){
                    isScanning = wifiSearchHelper.isScanning();
                }
                break;
            case bluetooth_ble:
                if(bluetoothBleSearchHelper != null){
                    isScanning = bluetoothBleSearchHelper.isScanning();
                }
                break;
            default:
                break;
        }
        return isScanning;
    }

    /***
     * 打开蓝牙
     */
    public void openBluetooth() {
        bluetoothConnect_spp.doOpenBluetooth();
    }

    /***
     * 关闭蓝牙
     */
    public void closeBluetooth() {
        bluetoothConnect_spp.doCloseBluetooth();
    }

    /**
     * 打开Wifi连接
     */
    public void openWifi() {
        wifiConnect.doOpenWifi();
    }

    /**
     * 关闭Wifi连接
     */
    public void closeWifi() {
        wifiConnect.doCloseWifi();
    }

    /***
     * 设置BLE连接的MTU
     * @param bleMTU
     */
    public void setBluetoothBleMtu(int bleMTU) {
        // Guards against a missing BLE transport; the constructor normally creates one, so the MTU
        // is passed on in practice.
        if(bluetoothConnect_ble == null){
            return;
        }
        bluetoothConnect_ble.setBleMtu(bleMTU);
    }

    /***
     * 启动搜索周边Wifi设备
     * @param searchWifiListener 执行搜索过程中的状态回调监听器
     */
    public void doSearchWifi(WifiSearchHelper.SearchWifiListener searchWifiListener){

        // The mode is set before starting so isScanning queries this helper; searches of other
        // kinds that are already running are not stopped here.
        searchMode = SearchMode.wifi;

        // The helper is created on first use and reused by later Wi-Fi searches.
        if(wifiSearchHelper == null){wifiSearchHelper = new WifiSearchHelper();}

        wifiSearchHelper.search(getContext(), searchWifiListener);
    }

    /***
     * 启动蓝牙搜索周边蓝牙设备
     * @param searchBluetoothListener 执行搜索过程中的状态回调监听器
     */
    public void doSearchBluetooth(BluetoothSearchHelper.SearchBluetoothListener searchBluetoothListener){

        searchMode = SearchMode.bluetooth;

        // The helper is created on first use and reused; the classic Bluetooth search is started
        // with the thread-based search type.
        if(bluetoothSearchHelper == null){bluetoothSearchHelper = new BluetoothSearchHelper();}

        bluetoothSearchHelper.search(getContext(), searchBluetoothListener, BluetoothSearchHelper.SearchType.SearchByThread);
    }

    /***
     * 启动低功耗蓝牙扫描周边BLE设备
     * @param searchBluetoothBLEListener 扫描中回调监听器
     */
    public void doSearchBluetoothBLE(BluetoothBLESearchHelper.SearchBluetoothBLEListener searchBluetoothBLEListener){

        searchMode = SearchMode.bluetooth_ble;

        // The helper is created on first use and reused by later BLE scans.
        if(bluetoothBleSearchHelper == null){bluetoothBleSearchHelper = new BluetoothBLESearchHelper();}

        bluetoothBleSearchHelper.scanLeDevice(getContext(), searchBluetoothBLEListener);
    }

    /**
     * Records which kind of search was started last, so that isScanning knows which helper to ask.
     */
    protected enum SearchMode {none, bluetooth, bluetooth_ble, wifi}
    private SearchMode searchMode = SearchMode.none;

    /***
     * 停止搜索周边设备
     */
    public void doStopSearch() {

        // Every helper created so far is stopped, whatever searchMode holds.
        if (bluetoothSearchHelper != null) {
            bluetoothSearchHelper.stopSearch();
        }
        if (bluetoothBleSearchHelper != null) {
            bluetoothBleSearchHelper.stopScanLeDevice();
        }
        if (wifiSearchHelper != null) {
            wifiSearchHelper.stopSearch();
        }
        searchMode = SearchMode.none;
    }

    /***
     * 串口打印机是否正在工作中
     * @return True:正在工作中；False：空闲中
     */
    public boolean isSerialPortWorking(){
        // A serial link asks the service directly. Every other link type returns the flag written
        // by the latest heartbeat probe, which compares the reply with four 0x2A bytes.
        if(operateType == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.serialport){
            return serialPortConnect.isSerialPortWorking();
        }
        return connectedListener.isSerialPortWorking();
    }

    /**
     * 发送指令并等待接收Byte数据
     *
     * @param data 要发送的指令数据
     * @return
     */
    public synchronized byte[] SendByteData(byte[] data) {
        // Length 0 means the reply length is read from the reply header.
        return SendByteData(data, 0);
    }

    /**
     * 发送指令并等待接收Byte数据
     *
     * @param data         要发送的指令数据
     * @param lenReceiver  接收数据的大小：<=0接收长度动态设置;
     * @return
     */
    public synchronized byte[] SendByteData(byte[] data, int lenReceiver){
        // Timeout 0 gives the 2000 ms default on SPP and Wi-Fi; BLE gets the 0 unchanged.
        return SendByteData(data, lenReceiver, 0);
    }

    /**
     * 发送指令并等待接收Byte数据
     *
     * @param data               要发送的指令数据
     * @param lenReceiver        接收数据的大小：<=0接收长度动态设置;
     * @param readDataTimeouts   接收数据超时时间,单位：毫秒。<=0使用 READ_SOCKET_DATA_TIMEOUT 为默认超时时间
     * @return
     */
    public synchronized byte[] SendByteData(byte[] data, int lenReceiver, int readDataTimeouts) {
        // BLE: the timeout and expected length go to the BLE transport unchanged, including zero
        // or negative values.
        if (operateType == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.bluetooth_ble) {
            bluetoothConnect_ble.setReadDataTimeout(readDataTimeouts);
            return bluetoothConnect_ble.SendData(data, lenReceiver);
        } else if (operateType == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.serialport) {
            return SendDataBySerial(data);
        } else {
            // Also taken when operateType is none or any other value; this branch uses the shared
            // socket streams.
            byte[] tempByte = null;

            // For example 500 gives a 500 ms wait per read phase, while 0 or -1 gives 2000 ms.
            if (readDataTimeouts > 0) {
                ReadDataTimeout = readDataTimeouts;
            } else {
                ReadDataTimeout = READ_SOCKET_DATA_TIMEOUT * 1000; //毫秒
            }

            // Data is written in 1024-byte chunks. For example, 2500 bytes go out as 1024, 1024
            // and 452.
            int reInt = SendData(data, 1024);
            // The reply is read only after a successful write. A failed write (no stream or an
            // exception) is retried once, and if the retry fails as well the method returns null.
            if (reInt >= 0) {
                tempByte = ReceiveData(lenReceiver);
            } else {
                //如果发送失败，再重新发一次
                reInt = SendData(data, 1024);
                if (reInt >= 0) {
                    tempByte = ReceiveData(lenReceiver);
                }
            }
            return tempByte;
        }
    }

    /**
     * 发送指令（不等待打印机应答返回）
     *
     * @param data 要发送的指令数据
     */
    public synchronized void SendByteDataPro(byte[] data) {
        // Fire-and-forget: nothing is read back, so any reply stays in the stream for the next
        // read.
        if (operateType == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.bluetooth_ble) {
            bluetoothConnect_ble.SendDataPro(data);
            return;
        } else if (operateType == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.serialport) {
            SendDataBySerialPro(data);
            return;
        } else {
            final int defaultSingleLen = 1024;//默认单包发送数据包大小
            int reInt = SendData(data, defaultSingleLen);
            // At most two attempts are made, and the second attempt's result is ignored.
            if (reInt < 0) {
                //如果发送失败，再重新发一次
                SendData(data, defaultSingleLen);
            }
        }
    }

    /**
     * 从输入流中获取接收消息(ReceiveData)
     *
     * @param limitedLen
     * @return
     */
    private synchronized byte[] ReceiveData(int limitedLen) {
        // Stays null when there is no input stream, a wait phase times out, or an exception is
        // thrown.
        byte[] result = null;
        // Counts the bytes of the current frame already copied into tempByte, so later reads
        // continue at that offset.
        int len = 0;
        try {
            if (inStream != null) {
                //获取接收的头标志串
                long startTime = (new Date()).getTime();
                // With lengths masked to 0..255, a frame always fits in this 256-byte buffer.
                byte[] tempByte = new byte[256];
                int requestLength = 0;
                //未指定长度时，先读取并确认数据头(0x66)
                if (limitedLen <= 0) {
                    requestLength = inStream != null ? inStream.available() : 0;
                    while (requestLength < 1) {
                        if (((new Date()).getTime() - startTime) > ReadDataTimeout) {
                            if (isOutputDebugMessage)
                                System.out.println("读取数据不成功，接收数据超时！======>" + len + "字节");
                            return result;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        requestLength = inStream != null ? inStream.available() : 0;
                    }
                    len = len + inStream.read(tempByte, 0, 1);
                    // A byte other than 0x66 is discarded and the method calls itself again with a
                    // fresh timer, so each stray byte uses up one recursive call before a header
                    // is found.
                    if (len < 1 || tempByte[0] != 0x66) {
                        return ReceiveData(limitedLen);
                    }
                }

                //识别数据长度
                startTime = (new Date()).getTime();
                if (limitedLen <= 0) {
                    // New-protocol printers send two length bytes after the header, and older
                    // models send one.
                    if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                        requestLength = inStream != null ? inStream.available() : 0;
                        while (requestLength < 2) {
                            if (((new Date()).getTime() - startTime) > ReadDataTimeout) {
                                if (isOutputDebugMessage)
                                    System.out.println("读取数据不成功，接收数据超时！======>" + len + "字节");
                                return result;
                            }
                            try {
                                Thread.sleep(50);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            requestLength = inStream != null ? inStream.available() : 0;
                        }
                        // The two bytes land at positions 1 and 2, directly after the header at
                        // position 0.
                        len = len + inStream.read(tempByte, 1, 2);
                        // The final mask keeps only the low eight bits, so the result equals
                        // tempByte[1] read unsigned. For example, 66 06 00 gives 6.
                        limitedLen = ((tempByte[2] << 8 | tempByte[1]) & 0xFF);
                    } else {
                        requestLength = inStream != null ? inStream.available() : 0;
                        while (requestLength < 1) {
                            if (((new Date()).getTime() - startTime) > ReadDataTimeout) {
                                if (isOutputDebugMessage)
                                    System.out.println("读取数据不成功，接收数据超时！======>" + len + "字节");
                                return result;
                            }
                            try {
                                Thread.sleep(50);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            requestLength = inStream != null ? inStream.available() : 0;
                        }
                        len = len + inStream.read(tempByte, 1, 1);
                        // The length counts the whole frame including the header and the length
                        // byte. For example, 66 0A leaves 10 - 2 = 8 bytes to read.
                        limitedLen = (tempByte[1] & 0xFF);
                    }
                } else {
                    // A caller-given length skips the header check and is masked to 0..255. For
                    // example, 26 stays 26, while 300 becomes 44.
                    limitedLen = limitedLen & 0xFF;
                }

                startTime = (new Date()).getTime();
                //等待数据读取完整
                requestLength = inStream != null ? inStream.available() : 0;
                // Waits until the stream holds the rest of the frame. For example, with limitedLen
                // 10 and len 2, it waits until 8 bytes are available.
                while (requestLength < limitedLen - len) {
                    if (((new Date()).getTime() - startTime) > ReadDataTimeout) {
                        if (isOutputDebugMessage)
                            System.out.println("读取数据不成功，接收数据超时！======>" + (len + requestLength) + "字节");
                        return result;
                    }
                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    requestLength = inStream != null ? inStream.available() : 0;
                }
                // Math.max stops a negative count when the announced length is shorter than the
                // bytes already read, for example a length byte of 0 or 1.
                len = len + inStream.read(tempByte, len, Math.max(0, limitedLen - len));

                //将成功获取的数据提取出来
                result = new byte[limitedLen];
                System.arraycopy(tempByte, 0, result, 0, limitedLen);
            }
        } catch (Exception e) {
            System.out.println("接收信息失败，原因：" + e.getMessage());
        }
        return result;
    }

    /**
     * 将数据（data）写入输出流
     *
     * @param data
     * @param singleSendCount
     * @return
     */
    private synchronized int SendData(byte[] data, int singleSendCount) {
        // The result is the full data length on success and -1 when there is no stream or a write
        // throws. An empty array returns 0, which SendByteData treats as success.
        int sentCount;
        try {
            if (outStream != null) {
                // Chunking applies only for a positive chunk size and longer data; the heartbeat
                // passes 0 and writes in one call.
                if (singleSendCount > 0 && data.length > singleSendCount) {
                    int remaining = data.length;
                    // Writes whole chunks while at least one full chunk remains. For 2500 bytes,
                    // remaining goes 1476, then 452, and the loop breaks at x = 2048.
                    for (int x = 0; x < data.length; x += singleSendCount) {
                        if (remaining >= singleSendCount) {
                            remaining -= singleSendCount;

                            outStream.write(data, x, singleSendCount);
                            outStream.flush();
                        } else {
                            break;
                        }
                    }
                    // The tail starts at data.length - remaining, which is 2500 - 452 = 2048 in
                    // that example.
                    if (remaining > 0) {
                        outStream.write(data, (data.length - remaining), remaining);
                        outStream.flush();
                    }
                } else {
                    outStream.write(data);
                    outStream.flush();
                }

                sentCount = data.length;
            } else {
                sentCount = -1;
            }
        } catch (Exception e) {
            sentCount = -1;
            System.out.println("发送信息失败，原因：" + e.getMessage());
        }
        return sentCount;
    }

    /***
     * 串口模式命令发送
     * @param sendByte
     * @return
     */
    private synchronized byte[] SendDataBySerial(byte[] sendByte) {
        // Sending is allowed while the link is still connecting, since isConnected stays false
        // until the first heartbeat run.
        if (!this.isConnected() && !isConnecting()) return null;
        byte[] _callbackByte = null;
        try {
            if (iService == null) return null;
            // The service reply is returned as is; an exception leaves the result null.
            _callbackByte = iService.callIxvodorPrinterService(sendByte);

        } catch (Exception ex) {
            System.out.println("串口操作发送消息异常，原因：" + ex.getMessage());
        }
        return _callbackByte;
    }

    /***
     * 串口模式命令单纯发送
     * @param sendByte
     */
    private synchronized void SendDataBySerialPro(byte[] sendByte) {
        if (!this.isConnected() && !isConnecting()) return;
        try {
            if (iService == null) return;
            iService.callIxvodorPrinterService(sendByte);
        } catch (Exception ex) {
            System.out.println("串口操作发送消息异常，原因：" + ex.getMessage());
        }
    }

    /**
     * 发送字符串并等待接收消息
     *
     * @param sendStr
     * @param type
     * @return
     */
    public synchronized String SendByteData(String sendStr, charsetType type) {
        // Returns an empty string when both write attempts fail or no reply arrives.
        String tempString = "";
        // Same single retry as the byte variant, but this text path refuses to send until
        // isConnected is true.
        int reInt = SendData(sendStr, type);
        if (reInt >= 0) {
            tempString = ReceiveData(type);
        } else {
            reInt = SendData(sendStr, type);
            if (reInt >= 0) {
                tempString = ReceiveData(type);
            }
        }
        return tempString;
    }

    /**
     * 提供了几个常用的文字编码
     */
    public enum charsetType {GB2312, GBK, UTF8}

    /**
     * 将文本（sendStr）写入缓存
     *
     * @param sendStr
     * @param type
     * @return
     */
    private synchronized int SendData(String sendStr, charsetType type) {
        // Unlike the byte path, this does not send during the connecting phase before the first
        // heartbeat run.
        if (!this.isConnected()) {
            return -1;
        }
        int sentCount;
        try {
            if (outStream != null) {
                String charset = "";
                // UTF8 and any other value fall to the default and are encoded as UTF-8.
                switch (type) {
                    case GB2312:
                        charset = "GB2312";
                        break;
                    case GBK:
                        charset = "GBK";
                        break;
                    default:
                        charset = "UTF-8";
                }
                // An unsupported charset name throws here, and the catch then reports -1.
                byte[] data = sendStr.getBytes(charset);
                // The whole text is written in one call, without the 1024-byte chunking of the
                // byte path.
                outStream.write(data);
                sentCount = data.length;
                outStream.flush();
            } else {
                sentCount = -1;
            }

        } catch (Exception e) {
            sentCount = -1;
            System.out.println("发送信息失败，原因：" + e.getMessage());
        }
        return sentCount;
    }

    /**
     * 读取（接收）字符串数据
     *
     * @param type 字符串编码类型，比如 GBK，GB2312,UTF-8等等
     * @return
     */
    private synchronized String ReceiveData(charsetType type) {
        String receivedStr = "";
        if (!this.isConnected()) {
            return receivedStr;
        }

        try {
            if (inStream != null) {
                // Polling makes up to 400 sleeps of at least 5 ms each, so the wait for the first
                // byte lasts roughly two seconds or more.
                int n = 0; //延时计数器
                int x = 200; //延时周期
                int i = 0;

                while ((i = (inStream != null ? inStream.available() : 0)) == 0 && n < x * 2) {
                    n += 1;
                    Thread.sleep(5);
                }

                // Only the bytes available at this moment are read; bytes that arrive later stay
                // in the stream.
                if (i > 0) {

                    byte[] data = new byte[i];
                    int rInt = inStream != null ? inStream.read(data) : 0;
                    if (rInt > 0) {
                        String charset = "";
                        switch (type) {
                            case GB2312:
                                charset = "GB2312";
                                break;
                            case GBK:
                                charset = "GBK";
                                break;
                            default:
                                charset = "UTF-8";
                        }
                        receivedStr = new String(data, charset);
                    }
                } else {
                    System.out.println("未收到应答，接收数据超时！");
                }

            }

        } catch (Exception e) {
            System.out.println("接收信息失败，原因：" + e.getMessage());
        }

        return receivedStr;
    }

    /**
     * 连接状态监听器（暂停连接检测操作必须要跟随恢复心跳连接检测的操作）
     */
    class ConnectedListener {
        /**
         * 心跳检测定时器
         */
        private Timer mScanConnectionTimer;
        /**
         * Set by startCheck and consumed by the next run, which then performs the first-connect
         * attribute query instead of a probe.
         */
        private boolean isFirstStart = false;
        /**
         * Set by stopCheck. A run that sees it skips probing, cancels the timer and reports the
         * disconnect, but does not close the socket.
         */
        private boolean isStopScan = false; //是否停止检测的标志

        /***
         * 开启心跳连接状态检测
         * @param intervalMillis 设置定时查询的间隔（毫秒）
         */
        public void startCheck(int intervalMillis) {

            // Both flags are reset before scheduling so the first run performs the connect check
            // rather than a stop.
            isStopScan = false;
            isFirstStart = true;
            System.out.println("启动心跳监测！");

            // The timer is reused while it exists; a run that cancels it also sets it to null, so
            // a later start builds a new Timer.
            if (mScanConnectionTimer == null)
                mScanConnectionTimer = new Timer();

            // Timer.schedule with a period runs with fixed delay starting now. If a run is active,
            // the start is retried 50 ms later through a Handler, which needs a Looper on the
            // calling thread.
            if (!isRunning_Private) {
                mScanConnectionTimer.schedule(ConnectedListenerTimerTask(), 0, intervalMillis);
            } else {
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startCheck(intervalMillis);
                    }
                }, 50);
            }
        }

        /***
         * 停止心跳连接状态检测
         */
        public void stopCheck() {
            // Only sets the flag and logs; the actual teardown happens in the heartbeat run that
            // sees this flag.
            isStopScan = true;
            System.out.println("结束心跳监测！");

            // When no run is active, a one-shot run is scheduled so the stop is processed. An
            // active run sees isStopScan itself, and with no timer nothing is scheduled.
            if (!isRunning_Private && mScanConnectionTimer != null)
                mScanConnectionTimer.schedule(ConnectedListenerTimerTask(), 0);
        }

        /***
         * P70打印机首次连接时返回的状态数据(第13字节起的7个字节)
         */
        private byte[] tempP70ReceiveB5Byte;
        /**
         * Written by the socket probes in checkConnectOperate and read through isSerialPortWorking
         * on non-serial links.
         */
        private boolean isSerialPortWorking = false;
        public boolean isSerialPortWorking(){
            return isSerialPortWorking;
        }

        /**
         * 心跳检测逻辑是否正在运行
         */
        private boolean isRunning_Private = false;

        /**
         * A new task is built on each call because java.util.Timer refuses to schedule the same
         * TimerTask twice.
         */
        private synchronized TimerTask ConnectedListenerTimerTask() {
            return new TimerTask() {
                @Override
                public void run() {
                    // These guards keep runs from overlapping. A run is skipped while a previous
                    // one is active, while checking is paused, or when the link is not connected
                    // and this is neither the first run after connecting nor stopCheck's run.
                    if (isRunning_Private || isPausedCheckConnection()) {
                        return;
                    }
                    if (!isConnected() && !isFirstStart && !isStopScan) {
                        return;
                    }

                    if (isCheckingConnection()) {
                        return;
                    }
                    // The private flag blocks overlapping runs and delays startCheck, and the
                    // public flag is what isCheckingConnection exposes.
                    isRunning_Private = true;
                    isRunning_Public = true;

                    byte[] receiveByte = null;
                    // Set when the printer reports power-off or occupied, so the generic reason is
                    // not sent as well.
                    boolean isPrinterRequestDisconnect = false;

                    // A stop run skips all probing, which leaves receiveByte null and leads to the
                    // disconnect branch below.
                    if (!isStopScan) {
                        //isFirstStart用于首次连接成功后立即告知调用者，打印机已连接成功，便于初始化相关逻辑
                        if (isFirstStart) {
                            // Clears the P70 status bytes saved from any earlier connection before
                            // the new printer is queried.
                            tempP70ReceiveB5Byte = null;

                            isFirstStart = false;
                            // isRunning_Public is cleared while CheckPrinterAttributeEvent runs,
                            // so isCheckingConnection() reports false during that callback. It is
                            // set again right after the callback block below.
                            isRunning_Public = false;

                            // Without this listener receiveByte stays null, isConnected is never
                            // set, and the end of the run cancels the timer.
                            if (iPropertyConnectedListener != null) {
                                try {
                                    Thread.sleep(200);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The listener's answer decides the connection: any non-null reply
                                // marks the link connected.
                                receiveByte = iPropertyConnectedListener.CheckPrinterAttributeEvent();
                                // An H50 reply of null becomes a one-byte array so it counts as
                                // connected. The later length checks (20, 9 and 6 bytes) then skip
                                // it.
                                if (ixvodorPrinterManager.IsH50SeriesPrinter(getPrinterName()) && receiveByte == null) {
                                    receiveByte = new byte[1];//H50系列打印机无返回数据时，仍视为已连接
                                }
                                isConnected = receiveByte != null;
                                // closeSocket's stopCheck finds this run active and only sets
                                // isStopScan, so this run ends in the disconnect branch and the
                                // listener gets a second false update with the reason others.
                                if (!isConnected) closeSocket();
                                isConnecting = false;

                                Object connectObject = null;
                                // A serial link, or operateType already reset to none, leaves the
                                // connect object null.
                                switch (operateType) {
                                    case bluetooth:
                                        connectObject = bluetoothConnect_spp.getBluetoothDevice();
                                        break;
                                    case bluetooth_ble:
                                        connectObject = bluetoothConnect_ble.getBluetoothDevice();
                                        break;
                                    case wifi:
                                        connectObject = wifiConnect.getWifiInfo();
                                        break;
                                }
                                iPropertyConnectedListener.UpdatePrinterConnection(isConnected, connectObject);
                            }

                            isRunning_Public = true;

                            String printerName = getPrinterName().toLowerCase(Locale.US);
                            // For plain P70 models (not P70S), bytes 13 to 19 of a reply of at
                            // least 20 bytes are saved. Later probes append these 7 bytes to the
                            // 13-byte reply to build a 20-byte status.
                            if (receiveByte != null && receiveByte.length >= 20) {
                                if (printerName.startsWith("p70")) {

                                    if (printerName.startsWith("p70s")) {
                                        //P70S系列无需保存
                                    } else {
                                        //P70
                                        tempP70ReceiveB5Byte = new byte[7];
                                        System.arraycopy(receiveByte, 13, tempP70ReceiveB5Byte, 0, tempP70ReceiveB5Byte.length);
                                    }
                                }
                            }
                        } else {
                            // Later probes hold the helper's monitor so they do not interleave on
                            // the streams with the synchronized send and receive methods.
                            synchronized (ixvodorPrinterConnectionHelper.this) {
                                receiveByte = checkConnectOperate();
                            }
                        }

                        if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                            // Checks bytes 3 to 7 and requires at least 9 bytes before reading
                            // them.
                            if (receiveByte != null && receiveByte.length >= 9) {
                                //打印机关机：第4~8字节均为0x2A
                                if ((receiveByte[3] & 0xff) == 0x2a &&
                                        (receiveByte[4] & 0xff) == 0x2a &&
                                        (receiveByte[5] & 0xff) == 0x2a &&
                                        (receiveByte[6] & 0xff) == 0x2a &&
                                        (receiveByte[7] & 0xff) == 0x2a) {
                                    if (iPropertyConnectedListener != null)
                                        iPropertyConnectedListener.PrinterDisconnectReason(ixvodorPrinterOperateAPI.PrinterDisconnectReason.power_off);
                                    // Nulling the reply sends this run to the disconnect branch
                                    // after the specific reason has been reported.
                                    receiveByte = null;
                                    isPrinterRequestDisconnect = true;
                                }
                            }
                            //打印机被占用：66 06 00 11 00 83
                            if (receiveByte != null &&
                                    receiveByte.length == 6 &&
                                    (receiveByte[0] & 0xff) == 0x66 &&
                                    (receiveByte[1] & 0xff) == 0x06 &&
                                    (receiveByte[2] & 0xff) == 0x00 &&
                                    (receiveByte[3] & 0xff) == 0x11 &&
                                    (receiveByte[4] & 0xff) == 0x00 &&
                                    (receiveByte[5] & 0xff) == 0x83) {
                                if (iPropertyConnectedListener != null)
                                    iPropertyConnectedListener.PrinterDisconnectReason(ixvodorPrinterOperateAPI.PrinterDisconnectReason.occupied);
                                receiveByte = null;
                                isPrinterRequestDisconnect = true;
                            }
                            // Runs only while a serial service is held. The low seven bits of byte
                            // 5 are the level, and 0x7F is reported as 100; for example 0xB2 gives
                            // 0x32, which is 50.
                            if (receiveByte != null && receiveByte.length >= 6 && iService != null) {
                                try {
                                    int batteryLevel = (receiveByte[5] & 0x7F);
                                    iService.setBatteryLevel(batteryLevel == 0x7F ? 100 : batteryLevel);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // Both flags are cleared before the listener callbacks, so a callback can
                    // start a new check without being delayed.
                    isRunning_Public = false;
                    isRunning_Private = false;

                    // Each non-null reply, including the H50 one-byte placeholder, is forwarded on
                    // every tick.
                    if (receiveByte != null) {
                        if(iPropertyAutoCheckStatusListener != null){
                            iPropertyAutoCheckStatusListener.OnPrinterAutoCheckStatusEvent(receiveByte);
                        }
                    } else {
                        //结束该心跳检测线程
                        if (mScanConnectionTimer != null) {
                            // Cancelling discards all scheduled runs, and nulling the field lets
                            // the next startCheck create a fresh Timer.
                            mScanConnectionTimer.cancel();
                            mScanConnectionTimer = null;
                        }
                        // On a stop run the caller is already closing the link; otherwise the link
                        // is closed here only if it is still marked connected.
                        if (!isStopScan) {
                            System.out.println("打印机已关机或超出范围...");
                            if (isConnected())
                                closeSocket();
                        }

                        // Both failure runs and stop runs end here, so the listener always hears a
                        // disconnect after the timer is cancelled.
                        if (iPropertyConnectedListener != null) {
                            if (!isPrinterRequestDisconnect)//非打印机主动断开时，原因归为其它
                                iPropertyConnectedListener.PrinterDisconnectReason(ixvodorPrinterOperateAPI.PrinterDisconnectReason.others);
                            iPropertyConnectedListener.UpdatePrinterConnection(false, null);
                        }
                    }
                }
            };
        }

        /**
         * 检测连接心跳状态操作(最底层实现)
         *
         * @return
         */
        private byte[] checkConnectOperate() {
            // A null result tells the heartbeat that the link is gone.
            byte[] receiveByte = null;
            // New-protocol printers receive the same six-byte status query on every transport.
            if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                byte[] sendByte = new byte[]{(byte) 0x66, (byte) 0x06, (byte) 0x00, (byte) 0x10, (byte) 0x00, (byte) 0x84};
                if (operateType == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.bluetooth_ble) {
                    // BLE reads with dynamic length and whatever read timeout BLE was last given.
                    receiveByte = bluetoothConnect_ble.SendData(sendByte, 0);
                } else if (operateType == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.serialport) {
                    try {
                        // Any exception, including a missing service handle, leaves the result
                        // null and ends the heartbeat.
                        receiveByte = iService.callIxvodorPrinterService(sendByte);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (inStream == null || outStream == null) {
                    System.out.println("Socket通道已关闭！");
                } else {
                    // Cleared before each probe on this path and set again only from the reply
                    // comparison below.
                    isSerialPortWorking = false;
                    if (SendData(new byte[]{0x66, 0x06, 0x00, 0x10, 0x00, (byte) 0x84}, 0) > 0) {
                        // Dynamic-length read using the last ReadDataTimeout, 2000 ms by default.
                        receiveByte = ReceiveData(0);

                        isSerialPortWorking = Arrays.equals(receiveByte, new byte[]{0x2A, 0x2A, 0x2A, 0x2A});
                    }
                }
            } else {
                // Older models are probed by name prefix; BLE and serial links also go through
                // this socket check.
                if (inStream == null || outStream == null) {
                    System.out.println("Socket通道已关闭！");
                } else {

                    String printName = getPrinterName().toLowerCase(Locale.US);

                    // P30 is given a fixed 26-byte reply length, so ReceiveData skips the header
                    // check.
                    if (printName.startsWith("p30")) {
                        byte[] sendA0Byte = new byte[]{0x66, 0x05, (byte) 0xA0, 0x00, (byte) 0xF5};
                        if (SendData(sendA0Byte, 0) > 0) {
                            receiveByte = ReceiveData(26);
                        }
                    } else if (printName.startsWith("p70")) {

                        // P70S replies are read with the length taken from the reply header.
                        if (printName.startsWith("p70s")) {
                            //P70S系列
                            byte[] sendA1Byte = new byte[]{0x06, 0x00, 0x66, (byte) 0xA1, 0x06, 0x00, 0x00, (byte) 0xF3};
                            if (SendData(sendA1Byte, 0) > 0) {
                                receiveByte = ReceiveData(0);
                            }
                        } else {
                            //P70
                            byte[] sendA1Byte = new byte[]{0x06, 0x0A, 0x16, 0x0F, 0x00, 0x00, 0x00, 0x00, (byte) 0xA1};
                            // The 13-byte reply counts only when P70 status bytes were saved at
                            // connect; otherwise the result stays null and the heartbeat
                            // disconnects.
                            if (SendData(sendA1Byte, 0) > 0) {
                                byte[] receiveA1Byte = ReceiveData(13);
                                if (receiveA1Byte != null && tempP70ReceiveB5Byte != null) {
                                    receiveByte = ixvodorPrinterByteHelper.byteArrayMerger(receiveA1Byte, tempP70ReceiveB5Byte);
                                }
                            }
                        }
                    } else {

                        // Other models get four zero bytes, and any reply within the short wait
                        // counts as alive.
                        try {
                            //等待应答的超时时间(毫秒)
                            final int probeTimeout = operateType == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.wifi ? 200 : 100;

                            outStream.write((new byte[4]));
                            outStream.flush();
                            int count = 0;
                            Date startDate = new Date();
                            // Busy-polls without sleeping until data is available or the timeout
                            // passes.
                            do {
                                count = (inStream != null ? inStream.available() : 0);
                                if (new Date().getTime() - startDate.getTime() > probeTimeout) {
                                    break;
                                }
                            } while (count == 0); //一直等到有返回数据或超时

                            // A timeout gives an empty array, not null, so silence alone is not
                            // treated as a disconnect on this path.
                            receiveByte = new byte[(count < 0) ? 0 : count];
                            isSerialPortWorking = false;
                            if(count > 0){
                                // Reads the bytes available at that moment; a short read leaves
                                // the rest of the array as zeros.
                                if (inStream != null) inStream.read(receiveByte);

                                isSerialPortWorking = Arrays.equals(receiveByte, new byte[]{0x2A, 0x2A, 0x2A, 0x2A});
                            }

                        } catch (IOException e) {
                            // Only an I/O failure on this path produces null and thus a
                            // disconnect.
                            receiveByte = null;
                        }
                    }
                }
            }

            return receiveByte;
        }
    }

    /**
     * IPropertyConnectedListener，用于监测打印机是否连接成功后的下一步触发方法。
     */
    public interface IPropertyConnectedListener {
        /***
         * 检测打印机连接成功后的下一步操作回调
         */
        byte[] CheckPrinterAttributeEvent();

        /***
         * 更新当前打印机的连接状态
         * @param isConnected
         * @param connectObject
         */
        void UpdatePrinterConnection(boolean isConnected, Object connectObject);

        /***
         * 获取到打印机断开连接的原因
         * @param reason
         */
        void PrinterDisconnectReason(ixvodorPrinterOperateAPI.PrinterDisconnectReason reason);
    }

    /**
     * IPropertyAutoCheckStatusListener，用于接收打印机自动状态查询返回结果回调。
     */
    public interface IPropertyAutoCheckStatusListener {
        /***
         * 打印机自动状态查询返回结果回调
         * @param machineStatus 心跳检测返回的数据
         */
        void OnPrinterAutoCheckStatusEvent(byte[] machineStatus);
    }
}
