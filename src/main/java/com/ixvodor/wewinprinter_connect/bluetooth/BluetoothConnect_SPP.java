/*
 * Connects to a printer over a Bluetooth RFCOMM socket on a background thread and reports the
 * outcome through IBluetoothSPPConnectionInterface. doConnectDeviceByBluetooth fires
 * OnBluetoothConnectStart, then a worker thread tries to enable the adapter, resolves the target
 * from a MAC string or a BluetoothDevice, and hands off to initSocket. initSocket pairs if needed,
 * then tries three UUID sockets and then reflective socket methods on channels 1 to 30, while a
 * Timer races it. The AtomicBoolean isCheckingConnectionTimeout decides whether the timer or the
 * worker reports the result of that timed phase. On success the socket's streams and device name
 * are kept for the getters until doCloseConnect releases them and clears the stop flag.
 */
package com.ixvodor.wewinprinter_connect.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.ixvodor.wewinprinter_api.printer.ixvodorPrinterManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class BluetoothConnect_SPP {
    /**
     * Timeout in seconds; multiplied by 1000 to seed ConnectionTimeout, so 10 gives 10000 ms.
     */
    private static final int BLUETOOTH_CONNECT_TIMEOUT = 10;
    /**
     * 判断是否在检测超时
     * The timer and the connect thread each clear it with getAndSet, so only the one that finds it
     * set reports the result.
     */
    private final AtomicBoolean isCheckingConnectionTimeout = new AtomicBoolean(false);

    /**
     * 获取蓝牙打印机设备
     */
    private BluetoothDevice mBluetoothDevice = null;

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    /**
     * 获取蓝牙打印机的蓝牙适配器
     */
    private BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Fetched lazily and cached; getDefaultAdapter returns null on hardware without Bluetooth,
     * which callers check for. doCloseConnect nulls the field, so the next call fetches the
     * adapter again.
     */
    public BluetoothAdapter getBluetoothAdapter() {
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        return mBluetoothAdapter;
    }

    /**
     * 蓝牙打印机的连接Socket
     */
    private BluetoothSocket bluetoothSocket = null;
    /**
     * 获取蓝牙打印机的输出数据流
     */
    private OutputStream outStream = null;

    /**
     * Set only after a successful connect in initSocket; null before that and after
     * doCloseConnect.
     */
    public OutputStream getOutStream() {
        return outStream;
    }

    /**
     * 获取蓝牙打印机的输入数据流
     */
    private InputStream inStream = null;

    /**
     * Set together with the output stream, from the same connected socket.
     */
    public InputStream getInStream() {
        return inStream;
    }

    /**
     * 获取打印机名
     */
    private String printerName = "";

    /**
     * Stays empty until a connect succeeds, then holds the device name, or an empty string when
     * the device reports no name.
     */
    public String getPrinterName() {
        return printerName;
    }

    /**
     * 是否停止连接
     */
    private boolean isStopConnection = false;

    /**
     * initSocket polls this flag at fixed checkpoints, during the bond wait and after each failed
     * socket attempt, so a cancel takes effect only at the next checkpoint, not inside a blocking
     * connect().
     */
    public boolean isStopConnection() {
        return isStopConnection;
    }

    /**
     * Set to true to cancel a running connect; doCloseConnect resets it to false so a later
     * connect is not cancelled at once.
     */
    public void setStopConnection(boolean isStopConnection) {
        this.isStopConnection = isStopConnection;
    }

    /**
     * 连接超时时间（毫秒）
     */
    private int ConnectionTimeout = BLUETOOTH_CONNECT_TIMEOUT * 1000;

    /**
     * Delay in milliseconds before the timer in initSocket reports a failed connection.
     */
    public int getConnectionTimeout() {
        return ConnectionTimeout;
    }

    /**
     * No range check here; the overload that takes milliseconds only calls this with a positive
     * value.
     */
    public void setConnectionTimeout(int connectionTimeout) {
        this.ConnectionTimeout = connectionTimeout;
    }

    /**
     * Holds the latest timeout timer; initSocket cancels the previous one before scheduling a new
     * one, so a stale timer cannot fire into a newer attempt.
     */
    private Timer connectTimeoutTimer;

    /**
     * A value of 0 or below keeps the current timeout, 10000 ms unless changed earlier, and a
     * positive value stays in effect for later calls that omit it.
     */
    public synchronized void doConnectDeviceByBluetooth(Object deviceObject, final IBluetoothSPPConnectionInterface iBluetoothConnectionInterface, int milliseconds) {
        if (milliseconds > 0) {
            setConnectionTimeout(milliseconds);
        }

        doConnectDeviceByBluetooth(deviceObject, iBluetoothConnectionInterface);
    }

    /**
     * 连接蓝牙打印机
     *
     * @param deviceObject                指定蓝牙设备对象，可以是MAC，也可以是BluetoothDevice对象
     * @param iBluetoothConnectionInterface 连接结果回调接口
     */
    public synchronized void doConnectDeviceByBluetooth(final Object deviceObject, final IBluetoothSPPConnectionInterface iBluetoothConnectionInterface) {
        // The start callback runs on the caller's thread before the worker starts. This method
        // returns as soon as the thread is launched, so its lock only guards the launch;
        // initSocket is also synchronized, so concurrent connects on one instance run their socket
        // phase one after another.
        if (iBluetoothConnectionInterface != null) {
            iBluetoothConnectionInterface.OnBluetoothConnectStart();
        }

        // Every OnBluetoothConnectOver call comes from this worker thread or from the timeout
        // Timer's thread, never from the caller's thread.
        new Thread(new Runnable() {
            public void run() {
                // Blocks while the adapter is switched on, up to about six seconds, and its
                // failures are only logged, so the checks below decide whether to go on.
                doOpenBluetooth();

                if (getBluetoothAdapter() == null) {
                    System.out.println("获取蓝牙设备失败！");

                    if (iBluetoothConnectionInterface != null) {
                        iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                    }

                    return;
                }

                // Checked again because doOpenBluetooth can return without the adapter being on,
                // after a refused enable() or its wait limit.
                if (!getBluetoothAdapter().isEnabled()) {
                    System.out.println("蓝牙设备未启动！");

                    if (iBluetoothConnectionInterface != null) {
                        iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                    }

                    return;
                }

                if (deviceObject == null) {
                    System.out.println("获取连接设备失败！");

                    if (iBluetoothConnectionInterface != null) {
                        iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                    }

                    return;
                }

                // An invalid MAC address is only logged and does not assign mBluetoothDevice here;
                // any type other than String or BluetoothDevice clears the field, so initSocket
                // then reports failure.
                if (deviceObject instanceof String) {
                    String macAddress = (String) deviceObject;

                    if (BluetoothAdapter.checkBluetoothAddress(macAddress)) {
                        //获取蓝牙对象
                        mBluetoothDevice = getBluetoothAdapter().getRemoteDevice(macAddress);
                    } else {
                        System.out.println("蓝牙地址无效！");
                    }
                } else if (deviceObject instanceof BluetoothDevice) {
                    mBluetoothDevice = (BluetoothDevice) deviceObject;
                } else {
                    mBluetoothDevice = null;
                }

                // Called on this worker thread; initSocket delivers the final
                // OnBluetoothConnectOver for every path that reaches the socket stage.
                initSocket(iBluetoothConnectionInterface);
            }
        }).start();
    }

    /**
     * 初始化Socket，通过回调返回是否连接成功
     *
     * @param iBluetoothConnectionInterface 连接结果回调接口
     */
    private synchronized void initSocket(final IBluetoothSPPConnectionInterface iBluetoothConnectionInterface) {
        // Service UUIDs tried in this order: the first two with secure RFCOMM sockets, the third
        // with an insecure one.
        String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
        String SPP_UUID_SECURE = "fa87c0d0-afac-11de-8a39-0800200c9a66";
        String SPP_UUID_INSECURE = "8ce255c0-200a-11e0-ac64-0800200c9a66";
        // Without a remote device there is nothing to pair or connect, so failure is reported
        // before any timer is armed.
        if (mBluetoothDevice == null) {
            bluetoothSocket = null;
            System.out.println("连接失败，未获取远程设备！");

            if (iBluetoothConnectionInterface != null) {
                iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
            }

            return;
        }

        // Captured once; a null name becomes an empty string so the later toLowerCase calls on it
        // cannot throw.
        String tempPrinterName = mBluetoothDevice.getName() == null ? "" : mBluetoothDevice.getName();

        if (isStopConnection()) {
            bluetoothSocket = null;
            System.out.println("连接取消！");

            if (iBluetoothConnectionInterface != null) {
                iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
            }

            return;
        }

        // Records that pairing was requested, so a device still unbonded after the wait loop is
        // reported as a pairing failure further down.
        boolean isRequestPair = false;

        if (mBluetoothDevice != null) {
            if (mBluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                //未配对
                isRequestPair = true;

                System.out.println("请求配对！");

                Method creMethod;

                try {
                    // createBond is looked up and invoked by reflection; its Boolean result goes
                    // through toString and parseBoolean, and false means the bond request did not
                    // start.
                    creMethod = BluetoothDevice.class.getMethod("createBond");

                    boolean isRequestPairResult = Boolean.parseBoolean(creMethod.invoke(mBluetoothDevice).toString());

                    if (!isRequestPairResult) {
                        bluetoothSocket = null;
                        System.out.println("配对失败！");

                        if (iBluetoothConnectionInterface != null) {
                            iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                        }

                        return;
                    }

                    System.out.println("等待配对...");
                    Date startDate = new Date();

                    // Polls the bond state every 100 ms for up to 10 s and checks for a cancel on
                    // each pass. A bond that completes after 3.2 s ends the loop after about 32
                    // passes; on timeout the loop breaks instead of returning, so the bond check
                    // after it reports the failure.
                    while (mBluetoothDevice != null && mBluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                        if (isStopConnection()) {
                            bluetoothSocket = null;
                            System.out.println("连接取消！");

                            if (iBluetoothConnectionInterface != null) {
                                iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                            }

                            return;
                        }

                        Date endDate = new Date();

                        if (endDate.getTime() - startDate.getTime() > 10 * 1000) {
                            bluetoothSocket = null;
                            System.out.println("配对超时！");

                            break;
                        }

                        try {
                            Thread.sleep(100);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    // Any failure in the reflective call, such as a missing method, an exception
                    // from invoke or a null result, lands here and reports failure.
                    bluetoothSocket = null;
                    System.out.println("无法配对！");

                    if (iBluetoothConnectionInterface != null) {
                        iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                    }

                    return;
                }
            }
        }

        if (mBluetoothDevice == null) {
            bluetoothSocket = null;
            System.out.println("连接失败，未获取远程设备！");

            if (iBluetoothConnectionInterface != null) {
                iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
            }

            return;
        }

        // Reached either bonded or after the 10 s bond wait ran out; the second case is reported
        // here as a pairing failure.
        if (isRequestPair) {
            if (mBluetoothDevice == null || mBluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                System.out.println("配对失败！");

                if (iBluetoothConnectionInterface != null) {
                    iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                }

                return;
            }

            System.out.println("配对成功！");
        }

        // Any running discovery is cancelled before the socket connects.
        System.out.println("开始Socket连接！");

        //取消搜索
        getBluetoothAdapter().cancelDiscovery();

        //已配对
        //使用SPP_UUID连接
        if (mBluetoothDevice != null && mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
            try {
                // Armed before the timer is scheduled so the timer task finds it true. From here
                // on, whichever of the timer and this thread first turns it from true to false is
                // the one that reports.
                isCheckingConnectionTimeout.set(true);

                if (connectTimeoutTimer != null) {
                    connectTimeoutTimer.cancel();
                }
                connectTimeoutTimer = new Timer();
                connectTimeoutTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // If this thread has already claimed the flag, the timer stays silent.
                        // Otherwise it reports failure, but it neither closes the socket nor stops
                        // this thread; the thread sees the cleared flag at its next check and
                        // returns silently, or closes a late socket at the final check.
                        if (!isCheckingConnectionTimeout.getAndSet(false)) {
                            return;
                        }

                        System.out.println("打印机连接超时！");

                        if (iBluetoothConnectionInterface != null) {
                            iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                        }
                    }
                }, getConnectionTimeout());

                //获取BluetoothSocket
                bluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
                // Blocks until the link is up or an exception is thrown; success skips all
                // fallbacks, because bluetoothSocket is then non-null.
                bluetoothSocket.connect();
            } catch (Exception e) {
                // A cleared flag means the timer has already reported, so this attempt is
                // abandoned without a callback.
                if (!isCheckingConnectionTimeout.get()) {
                    return;
                }

                String exceptionMessage = e.getMessage();

                System.out.println("创建蓝牙通信失败［" + "SPP_UUID" + "］，原因：" + exceptionMessage);

                // This message is taken to mean the printer is off and ends the attempt, unless
                // IsH50SeriesPrinter returns true for the lower-cased name, in which case the next
                // method is tried. getAndSet guards against the timer firing between the earlier
                // get and this report.
                if (exceptionMessage != null && exceptionMessage.contains("socket might closed or timeout") && !ixvodorPrinterManager.IsH50SeriesPrinter(tempPrinterName.toLowerCase(Locale.US))) {
                    if (!isCheckingConnectionTimeout.getAndSet(false)) {
                        return;
                    }

                    bluetoothSocket = null;
                    System.out.println("打印机未开机！");

                    if (iBluetoothConnectionInterface != null) {
                        iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                    }

                    return;
                }

                // A cancel that arrived during the blocking connect() is honoured here before the
                // next UUID is tried.
                if (isStopConnection()) {
                    if (!isCheckingConnectionTimeout.getAndSet(false)) {
                        return;
                    }

                    bluetoothSocket = null;
                    System.out.println("连接取消！");

                    if (iBluetoothConnectionInterface != null) {
                        iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                    }

                    return;
                }

                //如上使用SPP_UUID连接失败，尝试使用SPP_UUID_SECURE连接
                try {
                    //获取BluetoothSocket
                    bluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID_SECURE));
                    // Second attempt: a secure socket on the second UUID.
                    bluetoothSocket.connect();
                } catch (Exception ex) {
                    if (!isCheckingConnectionTimeout.get()) {
                        return;
                    }

                    exceptionMessage = ex.getMessage();

                    System.out.println("创建蓝牙通信失败［" + "SPP_UUID_SECURE" + "］，原因：" + exceptionMessage);

                    if (exceptionMessage != null && exceptionMessage.contains("socket might closed or timeout") && !ixvodorPrinterManager.IsH50SeriesPrinter(tempPrinterName.toLowerCase(Locale.US))) {
                        if (!isCheckingConnectionTimeout.getAndSet(false)) {
                            return;
                        }

                        bluetoothSocket = null;
                        System.out.println("打印机未开机！");

                        if (iBluetoothConnectionInterface != null) {
                            iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                        }

                        return;
                    }

                    if (isStopConnection()) {
                        if (!isCheckingConnectionTimeout.getAndSet(false)) {
                            return;
                        }

                        bluetoothSocket = null;
                        System.out.println("连接取消！");

                        if (iBluetoothConnectionInterface != null) {
                            iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                        }

                        return;
                    }

                    //如果使用SPP_UUID_SECURE连接失败，尝试使用SPP_UUID_INSECURE连接
                    try {
                        //获取BluetoothSocket
                        bluetoothSocket = mBluetoothDevice.createInsecureRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID_INSECURE));
                        // Third attempt: an insecure socket on the third UUID; if it fails the
                        // same way, the socket is nulled and the channel loop below takes over.
                        bluetoothSocket.connect();
                    } catch (Exception exce) {
                        if (!isCheckingConnectionTimeout.get()) {
                            return;
                        }

                        exceptionMessage = exce.getMessage();

                        System.out.println("创建蓝牙通信失败［" + "SPP_UUID_INSECURE" + "］，原因：" + exceptionMessage);

                        if (exceptionMessage != null && exceptionMessage.contains("socket might closed or timeout") && !ixvodorPrinterManager.IsH50SeriesPrinter(tempPrinterName.toLowerCase(Locale.US))) {
                            if (!isCheckingConnectionTimeout.getAndSet(false)) {
                                return;
                            }

                            bluetoothSocket = null;
                            System.out.println("打印机未开机！");

                            if (iBluetoothConnectionInterface != null) {
                                iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                            }

                            return;
                        }

                        //如上使用SPP_UUID_INSECURE连接失败，尝试使用指定端口反射方式连接
                        bluetoothSocket = null;
                    }
                }
            }
        }

        // Runs only when no socket was made above. Each channel i from 1 to 30 tries
        // createRfcommSocket, then createInsecureRfcommSocket, and the first connect() that
        // returns ends the loop, so the worst case is 60 attempts, cut short by the timeout.
        if (bluetoothSocket == null && mBluetoothDevice != null && !isStopConnection()) {
            //循环端口
            for (int i = 1; i < 31; ++i) {
                String methodName;

                // Checked at the top of each channel so that a timeout stops the loop without a
                // second report.
                if (!isCheckingConnectionTimeout.get()) {
                    return;
                }

                if (mBluetoothDevice == null) {
                    if (!isCheckingConnectionTimeout.getAndSet(false)) {
                        return;
                    }

                    bluetoothSocket = null;
                    System.out.println("连接失败，未获取远程设备！");

                    if (iBluetoothConnectionInterface != null) {
                        iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                    }

                    return;
                }

                if (isStopConnection()) {
                    if (!isCheckingConnectionTimeout.getAndSet(false)) {
                        return;
                    }

                    bluetoothSocket = null;
                    System.out.println("连接取消！");

                    if (iBluetoothConnectionInterface != null) {
                        iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                    }

                    return;
                }

                try {
                    methodName = "createRfcommSocket";
                    // Looked up by name through reflection, with channel i passed as the int
                    // argument.
                    bluetoothSocket = (BluetoothSocket) mBluetoothDevice.getClass().getMethod(methodName, int.class).invoke(mBluetoothDevice, i);
                    bluetoothSocket.connect();

                    //连接成功，跳出循环
                    break;
                } catch (Exception e) {
                    if (!isCheckingConnectionTimeout.get()) {
                        return;
                    }

                    String exceptionMessage = e.getMessage();

                    System.out.println("创建蓝牙通信失败［端口" + i + "、" + "Rfcomm］，原因：" + exceptionMessage);

                    // Same printer-off test as for the UUID attempts; it ends the whole loop
                    // rather than moving on to the next channel.
                    if (exceptionMessage != null && exceptionMessage.contains("socket might closed or timeout") && !ixvodorPrinterManager.IsH50SeriesPrinter(tempPrinterName.toLowerCase(Locale.US))) {
                        if (!isCheckingConnectionTimeout.getAndSet(false)) {
                            return;
                        }

                        bluetoothSocket = null;
                        System.out.println("打印机未开机！");

                        if (iBluetoothConnectionInterface != null) {
                            iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                        }

                        return;
                    }

                    if (isStopConnection()) {
                        if (!isCheckingConnectionTimeout.getAndSet(false)) {
                            return;
                        }

                        bluetoothSocket = null;
                        System.out.println("连接取消！");

                        if (iBluetoothConnectionInterface != null) {
                            iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                        }

                        return;
                    }

                    // The insecure variant is tried on the same channel before moving on; with
                    // channel 3, for example, a failed secure attempt is followed by an insecure
                    // attempt on channel 3 before channel 4 is tried.
                    try {
                        methodName = "createInsecureRfcommSocket";
                        bluetoothSocket = (BluetoothSocket) mBluetoothDevice.getClass().getMethod(methodName, int.class).invoke(mBluetoothDevice, i);
                        bluetoothSocket.connect();

                        //连接成功，跳出循环
                        break;
                    } catch (Exception ee) {
                        if (!isCheckingConnectionTimeout.get()) {
                            return;
                        }

                        exceptionMessage = ee.getMessage();

                        System.out.println("创建蓝牙通信失败［端口" + i + "、" + "Insecure］，原因：" + ee.getMessage());

                        if (exceptionMessage != null && exceptionMessage.contains("socket might closed or timeout") && !ixvodorPrinterManager.IsH50SeriesPrinter(tempPrinterName.toLowerCase(Locale.US))) {
                            if (!isCheckingConnectionTimeout.getAndSet(false)) {
                                return;
                            }

                            bluetoothSocket = null;
                            System.out.println("打印机未开机！");

                            if (iBluetoothConnectionInterface != null) {
                                iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                            }

                            return;
                        }

                        if (isStopConnection()) {
                            if (!isCheckingConnectionTimeout.getAndSet(false)) {
                                return;
                            }

                            bluetoothSocket = null;
                            System.out.println("连接取消！");

                            if (iBluetoothConnectionInterface != null) {
                                iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                            }

                            return;
                        }

                        //接着下次循环
                        bluetoothSocket = null;
                    }
                }
            }
        }

        // The timeout has already reported failure, so a connection made after it is closed unreported.
        if (!isCheckingConnectionTimeout.getAndSet(false)) {
            // The late socket is closed so no connection is left open after failure has been
            // reported.
            if (bluetoothSocket != null) {
                try {
                    bluetoothSocket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return;
        }

        // Defaults to false, so a null socket, such as after all 30 channels failed, or an
        // unconnected one is reported as failure.
        boolean isConnected = false;
        if (bluetoothSocket != null && bluetoothSocket.isConnected()) {
            try {
                // Streams are stored only after the claim above, so the getters never expose a
                // connection whose failure the timer has already reported.
                outStream = bluetoothSocket.getOutputStream();
                inStream = bluetoothSocket.getInputStream();

                printerName = tempPrinterName;

                if (printerName == null) {
                    isConnected = false;
                    System.out.println("获取打印机名失败！");
                } else {
                    isConnected = true;
                    System.out.println("连接Socket成功！");
                }
            } catch (Exception ex) {
                isConnected = false;
                System.out.println("获取数据流失败！");
            }
        } else {
            System.out.println("连接Socket失败！");
        }

        // Sends the single final result for the path where this thread won the claim.
        if (iBluetoothConnectionInterface != null) {
            iBluetoothConnectionInterface.OnBluetoothConnectOver(isConnected);
        }
    }

    /**
     * 关闭蓝牙打印机连接
     */
    public void doCloseConnect() {
        // Clearing the adapter makes getBluetoothAdapter fetch it again on next use; the device is
        // cleared too, so a new connect must supply one.
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
            mBluetoothAdapter = null;
        }

        if (mBluetoothDevice != null) {
            mBluetoothDevice = null;
        }

        // The input stream is closed first, then the output stream is flushed and closed, then the
        // socket; each close failure is only logged, so the remaining resources are still released
        // and the fields nulled.
        if (inStream != null) {
            try {
                inStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            inStream = null;
        }

        if (outStream != null) {
            try {
                outStream.flush();
                outStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            outStream = null;
        }

        if (bluetoothSocket != null) {
            try {
                bluetoothSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            bluetoothSocket = null;
        }

        printerName = "";

        // Reset last so a cancel requested for the closed connection does not carry over to the
        // next connect.
        setStopConnection(false);
    }

    /**
     * 启动蓝牙设备并等待其开启
     */
    public void doOpenBluetooth() {
        // Returns at once when there is no adapter or it is already on. enable() only starts the
        // switch-on, so the loop polls isEnabled every 500 ms.
        if (getBluetoothAdapter() == null) {
            return;
        }

        try {
            if (getBluetoothAdapter().isEnabled()) {
                return;
            }

            System.out.println("启动蓝牙设备！");

            boolean isStartBluetooth = getBluetoothAdapter().enable();
            if (!isStartBluetooth) {
                System.out.println("启动蓝牙设备失败！");

                return;
            }

            Date startDate = new Date();
            boolean isEnabledAdapter = true;

            while (!getBluetoothAdapter().isEnabled()) {
                Date endDate = new Date();
                // Elapsed time is compared in whole seconds, so 5900 ms gives 5 and keeps waiting,
                // while 6000 ms gives 6 and stops; the wait is therefore at least six seconds. A
                // timeout or exception is only logged.
                if ((endDate.getTime() - startDate.getTime()) / 1000 > 5) {
                    isEnabledAdapter = false;

                    break;
                }

                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (!isEnabledAdapter) {
                System.out.println("启动蓝牙设备失败======>超时！");
            }
        } catch (Exception ex) {
            System.out.println("启动蓝牙设备失败，原因：" + ex.getMessage());
        }
    }

    /**
     * 关闭蓝牙设备
     */
    public void doCloseBluetooth() {
        // getBluetoothAdapter fills mBluetoothAdapter when it returns non-null, so the field can
        // be used directly after this check.
        if (getBluetoothAdapter() == null) {
            return;
        }

        mBluetoothAdapter.disable();
    }

    /**
     * 蓝牙连接回调接口
     */
    public interface IBluetoothSPPConnectionInterface {
        /**
         * 蓝牙连接开始
         */
        void OnBluetoothConnectStart();

        /**
         * 蓝牙连接结束
         *
         * @param isConnected 是否连接成功
         */
        void OnBluetoothConnectOver(boolean isConnected);
    }
}
