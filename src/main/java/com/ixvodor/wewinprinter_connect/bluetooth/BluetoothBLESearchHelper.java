/*
 * Scans for Bluetooth Low Energy devices and reports them to a listener on the main thread. Each
 * call to scanLeDevice runs on a new worker thread. That thread checks the context, BLE support,
 * location service and adapter, and turns Bluetooth on if needed. It then starts either the legacy
 * scan or the BluetoothLeScanner scan and blocks on a condition for up to BLUETOOTH_SEARCH_TIMEOUT
 * seconds, or until stopScanLeDevice signals. The scan callbacks add named, not-yet-seen devices
 * to the shared scanDevices list and post progress through mHandler. A search counter lets a
 * superseded worker exit without reporting, so only the latest search posts a final result or
 * error.
 */
package com.ixvodor.wewinprinter_connect.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.ixvodor.wewinprinter_utils.ixvodorPrinterCommonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 打印机BLE蓝牙搜索帮助类
 */
public class BluetoothBLESearchHelper {
    /**
     * 默认的搜索时长（s）
     */
    private static final int BLUETOOTH_SEARCH_TIMEOUT = 15;
    /**
     * Stays null until scanLeDevice stores a context, so getBluetoothAdapter called before any
     * search skips the BluetoothManager path.
     */
    private Context getContext() {
        return mContext;
    }

    /**
     * Keeps whatever ixvodorPrinterCommonUtil.getApplicationContext returns for the given context,
     * not the context itself.
     */
    private void setContext(Context _mContext) {
        mContext = ixvodorPrinterCommonUtil.getApplicationContext(_mContext);
    }
    // 上下文
    private Context mContext;
    // 蓝牙搜索是否已结束
    private boolean mDiscoveryFinished = true;
    // 蓝牙搜索监听接口
    private BluetoothBLESearchHelper.SearchBluetoothBLEListener mSearchBluetoothBLEListener;
    // 阻塞锁
    private Lock mLock;
    // 阻塞工具
    private Condition mCondition;
    // 设备列表
    private List<BluetoothDevice> scanDevices = new CopyOnWriteArrayList<BluetoothDevice>();
    // 当前搜索编号
    private int mSearchId = 0;
    // 蓝牙设备
    private BluetoothAdapter mBluetoothAdapter = null;
    // 主Handler，用于更新UI
    private Handler mHandler;

    /**
     * 获取蓝牙适配器
     * @return
     */
    @SuppressLint("NewApi")
    public BluetoothAdapter getBluetoothAdapter() {
        // The adapter is resolved lazily and cached; if both lookups yield null, the field stays
        // null and the next call tries again.
        if(mBluetoothAdapter == null) {
            if (getContext() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager != null) {
                    mBluetoothAdapter = bluetoothManager.getAdapter();
                }
            }

            // Reached below API 18, with no context, or when BluetoothManager gives no adapter;
            // the process-wide default adapter is used instead.
            if (mBluetoothAdapter == null) {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }
        }

        return mBluetoothAdapter;
    }

    /**
     * 是否正在搜索蓝牙设备
     * @return
     */
    public boolean isScanning() {
        // mDiscoveryFinished starts true and becomes false only after a scan has started, so this
        // is true only between that point and the next stopScanLeDevice.
        return !mDiscoveryFinished;
    }

    /**
     * The lock and condition pair the waiting worker thread with stopScanLeDevice; the handler is
     * bound to the main looper, so every listener call posted through it runs on the main thread.
     */
    public BluetoothBLESearchHelper(){
        mLock = new ReentrantLock();
        mCondition = mLock.newCondition();
        // 主界面Looper
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 枚举蓝牙BLE搜索错误
     */
    public enum BluetoothBLEErrorType {

        /**无Context*/
        NO_CONTEXT,
        /**搜索超时*/
        SEARCH_BLUETOOTH_TIMEOUT,
        /**搜索取消*/
        SEARCH_BLUETOOTH_CANCEL,
        /**无法启动蓝牙*/
        BLUETOOTH_ENABLE_ERROR,
        /**设备不支持BLE模式*/
        BLUETOOTH_UNSUPPORT_BLE,
        /**蓝牙设备异常*/
        BLUETOOTH_ADAPTER_ERROR,
        /**搜索设备异常*/
        BLUETOOTH_SCAN_ERROR,
        /**定位服务未开启*/
        LOCATION_SERVICE_UNENABLE
    }

    /**
     * 蓝牙BLE搜索监听
     */
    public interface SearchBluetoothBLEListener{
        /**
         * 搜索蓝牙错误
         *
         * @param errorType 错误类型
         */
        void onSearchBluetoothFailed(BluetoothBLEErrorType errorType);

        /**
         * 搜索到一个新的蓝牙设备
         *
         * @param devices
         */
        void onSearchBluetoothSuccess(List<BluetoothDevice> devices);

        /**
         * 搜索蓝牙结束
         */
        void onSearchBluetoothOver(List<BluetoothDevice> devices);
    }

    /**
     * 判断设备是否支持蓝牙BLE
     * @param context
     * @return
     */
    @SuppressLint("InlinedApi")
    public boolean isSurpportedBLE(Context context){
        // A null context answers false rather than throwing.
        if(context == null){
            System.out.println("判断设备是否支持蓝牙BLE失败，Context为null！");
            return false;
        }

        // BLE APIs exist only from API 18, so older systems answer false without querying
        // PackageManager.
        if (context != null
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            return context.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_BLUETOOTH_LE);
        else
            return false;
    }

    /**
     * 判断定位服务是否开启
     * @param context
     * @return
     */
    public boolean isEnabledLocationService(Context context){
        // A null context answers false, the same as a disabled location service.
        if(context == null){
            System.out.println("判断设备是否支持蓝牙BLE失败，Context为null！");
            return false;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return false;

        // Either provider is enough: GPS off with network on returns true; only both off returns
        // false.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return false;
        }

        return true;
    }

    /**
     * 自动启动搜索蓝牙BLE设备
     *
     */
    @SuppressLint("NewApi")
    public void scanLeDevice(Context context, SearchBluetoothBLEListener searchBluetoothBLEListener) {
        // Listener and context are single fields shared by all searches, so main-thread posts
        // still pending from an earlier search read whichever listener was stored last.
        mSearchBluetoothBLEListener = searchBluetoothBLEListener;
        setContext(context);
        // The enable wait, the sleeps and the condition wait all block, so they run on this thread
        // instead of the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Gives the worker thread a Looper; on the full path it is quit and then loop() is
                // entered, which returns at once because quit was already requested.
                Looper.prepare();
                // The checks run in a fixed order, and the first failure posts one error to the
                // main thread and ends the thread before any scan starts.
                if(getContext() == null){
                    System.out.println("启动蓝牙BLE搜索失败，Context为null！");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(mSearchBluetoothBLEListener != null)
                                mSearchBluetoothBLEListener.onSearchBluetoothFailed(BluetoothBLEErrorType.NO_CONTEXT);
                        }
                    });
                    return;
                }
                if(!isSurpportedBLE(getContext())){
                    System.out.println("蓝牙设备不支持BLE模式！");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(mSearchBluetoothBLEListener != null)
                                mSearchBluetoothBLEListener.onSearchBluetoothFailed(BluetoothBLEErrorType.BLUETOOTH_UNSUPPORT_BLE);
                        }
                    });
                    return;
                }
                if(!isEnabledLocationService(getContext())){
                    System.out.println("定位服务未开启！");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(mSearchBluetoothBLEListener != null)
                                mSearchBluetoothBLEListener.onSearchBluetoothFailed(BluetoothBLEErrorType.LOCATION_SERVICE_UNENABLE);
                        }
                    });
                    return;
                }

                if (getBluetoothAdapter() == null) {
                    System.out.println("获取蓝牙设备失败！");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(mSearchBluetoothBLEListener != null)
                                mSearchBluetoothBLEListener.onSearchBluetoothFailed(BluetoothBLEErrorType.BLUETOOTH_ADAPTER_ERROR);
                        }
                    });
                    return;
                }

                // enable() only requests the change, so the adapter state is polled below.
                if(!getBluetoothAdapter().isEnabled())
                    getBluetoothAdapter().enable();
                Date startDate = new Date();
                while(!getBluetoothAdapter().isEnabled()){
                    Date endDate = new Date();
                    // Integer division makes the limit about four seconds: 3999 ms gives 3, which
                    // is not greater than 3, while 4000 ms gives 4 and stops polling.
                    if((endDate.getTime() - startDate.getTime())/1000 > 3){
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Still off after the polling window, so this search is reported as
                // BLUETOOTH_ENABLE_ERROR.
                if(!getBluetoothAdapter().isEnabled()){
                    System.out.println("蓝牙设备未开启！");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mSearchBluetoothBLEListener != null)
                                mSearchBluetoothBLEListener.onSearchBluetoothFailed(BluetoothBLEErrorType.BLUETOOTH_ENABLE_ERROR);
                        }
                    });
                    return;
                }

                mLock.lock();
                // Each search captures its own number: the first call gets 1, and if a second call
                // raises mSearchId to 2, the first worker sees 1 != 2 when it wakes and exits
                // silently.
                final int searchId = ++mSearchId;
                mLock.unlock();
                // Signals the condition so any earlier worker stops waiting and sees that it has
                // been superseded.
                stopScanLeDevice();
                // An earlier search that is woken here no longer stops the shared callbacks, so a
                // scan it left running is stopped before the same callback is started again.
                if (leScanCallbackClass != null) {
                    getBluetoothAdapter().stopLeScan(leScanCallbackClass);
                }
                if (scanCallbackClass != null && getBluetoothAdapter().getBluetoothLeScanner() != null) {
                    getBluetoothAdapter().getBluetoothLeScanner().stopScan(scanCallbackClass);
                }
                // API 23 and below use the legacy startLeScan; newer systems use
                // BluetoothLeScanner. Each callback object is created once and reused, so later
                // stop calls match the instance that was started.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    if (leScanCallbackClass == null) {
                        leScanCallbackClass = new LeScanCallbackClass();
                    }
                    // startLeScan reports refusal through its return value, so false becomes a
                    // BLUETOOTH_SCAN_ERROR.
                    if (!getBluetoothAdapter().startLeScan(leScanCallbackClass)) {
                        System.out.println("蓝牙设备启动搜索失败！");
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mSearchBluetoothBLEListener != null)
                                    mSearchBluetoothBLEListener.onSearchBluetoothFailed(BluetoothBLEErrorType.BLUETOOTH_SCAN_ERROR);
                            }
                        });
                        return;
                    }
                } else {
                    if (scanCallbackClass == null) {
                        scanCallbackClass = new ScanCallbackClass();
                    }
                    // getBluetoothLeScanner can return null, for example while the adapter is off;
                    // that case ends the search with a scan error.
                    BluetoothLeScanner bluetoothScanner = getBluetoothAdapter().getBluetoothLeScanner();
                    if (bluetoothScanner == null) {
                        System.out.println("蓝牙设备启动搜索失败！");
                        // Like the other failures, this one is posted to mHandler.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mSearchBluetoothBLEListener != null)
                                    mSearchBluetoothBLEListener.onSearchBluetoothFailed(BluetoothBLEErrorType.BLUETOOTH_SCAN_ERROR);
                            }
                        });
                        return;
                    }
                    try {
                        // startScan returns nothing; a failure after this point arrives
                        // asynchronously in ScanCallbackClass.onScanFailed.
                        bluetoothScanner.startScan(scanCallbackClass);
                    } catch (SecurityException e) {
                        // Refused without the scan permission: reported like the failures above,
                        // instead of ending this thread with an uncaught exception.
                        System.out.println("蓝牙设备启动搜索失败！");
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mSearchBluetoothBLEListener != null)
                                    mSearchBluetoothBLEListener.onSearchBluetoothFailed(BluetoothBLEErrorType.BLUETOOTH_SCAN_ERROR);
                            }
                        });
                        return;
                    }
                }

                // The lock is held from here to the end. await releases it while waiting and takes
                // it back before returning, which lets stopScanLeDevice and newer searches get in
                // meanwhile.
                mLock.lock();
                scanDevices.clear();
                mDiscoveryFinished = false;

                try {
                    // Returns after 15 seconds or on a signal, and the return value is ignored. An
                    // interrupt is only logged, and the thread continues as if the wait had ended.
                    mCondition.await(BLUETOOTH_SEARCH_TIMEOUT, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    System.out.println("搜索蓝牙时阻塞异常，原因：" + e.getMessage());
                }

                // Checked before anything is posted, so a superseded search never reports a result
                // or an error.
                if (searchId != mSearchId) {
                    // A newer search has started and owns the scan callbacks and the list.
                    mLock.unlock();
                    return;
                }

                // A true flag means stopScanLeDevice ran during the wait. With no devices found, a
                // stop after 5 seconds reports SEARCH_BLUETOOTH_CANCEL, while a full 15-second
                // wait reports SEARCH_BLUETOOTH_TIMEOUT.
                final boolean cancelled = mDiscoveryFinished;
                // A snapshot, so the next search's clear() cannot change the list handed to
                // onSearchBluetoothOver.
                final List<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>(scanDevices);
                if (mSearchBluetoothBLEListener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // This runs later on the main thread with a copy of scanDevices. An
                            // empty list is reported as cancel or timeout depending on
                            // mDiscoveryFinished when the wait ended.
                            if (foundDevices.isEmpty()) {
                                if (cancelled) {
                                    mSearchBluetoothBLEListener.onSearchBluetoothFailed(BluetoothBLEErrorType.SEARCH_BLUETOOTH_CANCEL);
                                } else {
                                    mSearchBluetoothBLEListener.onSearchBluetoothFailed(BluetoothBLEErrorType.SEARCH_BLUETOOTH_TIMEOUT);
                                }
                            }else {
                                mSearchBluetoothBLEListener.onSearchBluetoothOver(foundDevices);
                            }
                        }
                    });
                }

                // Only sets the flag and signals the condition. The radio scans themselves are
                // stopped by the calls below, before unlock.
                stopScanLeDevice();

                // The radio scans are stopped while the lock is still held, so a newer search
                // cannot start its scan between these stops.
                if (leScanCallbackClass != null) {
                    getBluetoothAdapter().stopLeScan(leScanCallbackClass);
                }
                if (scanCallbackClass != null) {
                    BluetoothLeScanner leScanner = getBluetoothAdapter().getBluetoothLeScanner();
                    if (leScanner != null) {
                        leScanner.stopScan(scanCallbackClass);
                    }
                }
                mLock.unlock();
                // Ends the Looper prepared at the start of run().
                Looper.myLooper().quit();
                Looper.loop();
            }
        }).start();
    }

    /**
     * 停止当前的搜索工作
     */
    public void stopScanLeDevice() {
        // The search thread calls this while already holding mLock; ReentrantLock lets it reenter
        // instead of deadlocking. Callers on other threads wait until the worker is inside await
        // or has unlocked.
        mLock.lock();
        mDiscoveryFinished = true;
        mCondition.signalAll();
        mLock.unlock();
    }

    /**
     * 蓝牙设备搜索回调，6.0及以下版本
     */
    @SuppressLint("NewApi")
    class LeScanCallbackClass implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Unnamed devices are skipped, and contains() uses BluetoothDevice equality, which
            // compares addresses, so each address is added once per search.
            if (device == null || device.getName() == null || device.getName().isEmpty() || scanDevices.contains(device)) {
                return;
            }
            scanDevices.add(device);

            // Posts the live shared list, not a copy, so the listener sees its contents as of when
            // the post runs.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mSearchBluetoothBLEListener != null)
                        mSearchBluetoothBLEListener.onSearchBluetoothSuccess(scanDevices);
                }
            });
        }
    }

    /**
     * 蓝牙设备搜索回调，6.0以上版本
     */
    @SuppressLint("NewApi")
    class ScanCallbackClass extends ScanCallback {
        /**
         * Stops its own scan and calls the listener directly rather than through mHandler. The
         * waiting worker is not signalled, so it keeps waiting until the timeout or a stop.
         */
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            BluetoothLeScanner leScanner = getBluetoothAdapter().getBluetoothLeScanner();
            if (leScanner != null) {
                leScanner.stopScan(this);
            }
            System.out.println("蓝牙BLE搜索设备异常，错误码：======>" + errorCode);
            if (mSearchBluetoothBLEListener != null)
                mSearchBluetoothBLEListener.onSearchBluetoothFailed(BluetoothBLEErrorType.BLUETOOTH_SCAN_ERROR);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Same filtering as the legacy callback: null devices, empty or missing names and
            // already-listed addresses are ignored.
            BluetoothDevice device = result.getDevice();
            if (device == null || device.getName() == null || device.getName().isEmpty() || scanDevices.contains(device)) {
                return;
            }
            scanDevices.add(device);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mSearchBluetoothBLEListener != null) {
                        mSearchBluetoothBLEListener.onSearchBluetoothSuccess(scanDevices);
                    }
                }
            });
        }
    }
    /**搜索蓝牙回调*/
    private LeScanCallbackClass leScanCallbackClass;
    /**
     * Created on the first search above API 23 and kept, so later stopScan calls pass the same
     * instance that startScan received.
     */
    private ScanCallbackClass scanCallbackClass;
}
