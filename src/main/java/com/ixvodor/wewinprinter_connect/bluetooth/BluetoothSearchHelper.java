/*
 * Runs a classic Bluetooth discovery and reports the named devices it finds to one listener,
 * always through a Handler on the main looper. search either passes the shared worker Runnable to
 * a progress dialog helper together with a dismiss listener, or runs it on a new thread. The
 * worker turns the adapter on if needed, registers a found receiver and a discovery-finished
 * receiver, starts discovery, then blocks on mCondition for up to BLUETOOTH_SEARCH_TIMEOUT seconds
 * until stopSearch signals it. mLock guards the search id and the finished flag, and lstDevices is
 * shared between the found receiver, the worker and the posted callbacks.
 */
package com.ixvodor.wewinprinter_connect.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterCommonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 蓝牙搜索帮助类
 */
public class BluetoothSearchHelper {
    /**
     * Seconds the worker waits on mCondition for discovery to end; the earlier wait for the
     * adapter to turn on uses its own fixed limit.
     */
    private static final int BLUETOOTH_SEARCH_TIMEOUT = 15;
    /**
     * Guards mSearchId and mDiscoveryFinished; mCondition is created from it, so stopSearch must
     * hold it to signal the waiting worker.
     */
    private Lock mLock;
    private Condition mCondition;
    /**
     * Bound to the main looper, so every listener callback runs on the main thread whichever
     * thread search or the worker runs on.
     */
    private Handler mHandler;
    private SearchBluetoothListener mSearchBluetoothListener;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True whenever no discovery wait is active; the worker clears it under mLock just before
     * awaiting, and stopSearch sets it back.
     */
    private boolean mDiscoveryFinished = true;
    private String localeLanguage = "";
    private boolean hasRegisterReceiver = false;
    /**
     * Cleared at the start of each worker run and filled by _foundReceiver; this same instance is
     * handed to the listener, so it can change after a callback has received it.
     */
    private List<BluetoothDevice> lstDevices = new ArrayList<BluetoothDevice>();
    private Context mContext;
    // 当前搜索编号
    private int mSearchId = 0;

    /**
     * Returns whatever setContext stored; the receivers are registered and unregistered on this
     * context.
     */
    private Context getContext() {
        return mContext;
    }

    private void setContext(Context value) {
        mContext = ixvodorPrinterCommonUtil.getApplicationContext(value);
    }

    /**
     * 是否拥蓝牙适配器
     *
     * @return
     */
    public Boolean hasAdapter() {
        // The adapter is looked up and cached by getBluetoothAdapter, so this also triggers the
        // first lookup.
        if (getBluetoothAdapter() != null) {
            return true;
        }
        return false;
    }

    /**
     * 是否已开启蓝牙
     *
     * @return
     */
    public boolean isEnabled() {
        if (getBluetoothAdapter() != null && getBluetoothAdapter().isEnabled()) {
            return true;
        }
        return false;
    }

    /**
     * 获取蓝牙适配器
     *
     * @return
     */
    @SuppressLint("NewApi")
    public BluetoothAdapter getBluetoothAdapter() {
        // Looked up lazily and cached: with a context on API 18 or later it asks BluetoothManager,
        // otherwise or on failure it falls back to getDefaultAdapter; a null result is retried on
        // the next call.
        if (mBluetoothAdapter == null) {
            if (getContext() != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    BluetoothManager manager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
                    if (manager != null) {
                        mBluetoothAdapter = manager.getAdapter();
                    }
                }
            }
            if (mBluetoothAdapter == null) {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }
        }
        return mBluetoothAdapter;
    }

    /**
     * 是否正在扫描
     *
     * @return
     */
    public boolean isScanning() {
        return !mDiscoveryFinished;
    }

    /**
     * The language is read once here, so the dialog text follows the locale at construction time,
     * not at each search.
     */
    public BluetoothSearchHelper() {
        mLock = new ReentrantLock();
        mCondition = mLock.newCondition();
        mHandler = new Handler(Looper.getMainLooper());
        localeLanguage = Locale.getDefault().getLanguage();
    }

    /**
     * 搜索蓝牙设备<br>
     * SPP协议<br>
     *
     * @param context 上下文对象
     * @param listen  蓝牙搜索监听器
     * @param type    蓝牙搜索类型
     */
    public void search(Context context, SearchBluetoothListener listen,
                       SearchType type) {
        // The listener is stored before the context check so that even a NO_CONTEXT failure
        // reaches it; a later search replaces it for any callbacks still pending from an earlier
        // one.
        mSearchBluetoothListener = listen;
        setContext(context);
        try {
            if (getContext() == null) {
                System.out.println("启动蓝牙SPP搜索失败，Context为null！");
                // Posted rather than called directly, so the listener always hears about failures
                // asynchronously on the main thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mSearchBluetoothListener != null) {
                            mSearchBluetoothListener
                                    .onSearchBluetoothFailed(BluetoothErrorType.NO_CONTEXT);
                        }
                    }
                });
                return;
            }
            // Search uses the progress dialog path; any other value, such as SearchByThread, takes
            // the default branch, and a null type throws here and is only printed by the catch
            // below.
            switch (type) {
                case Search:
                    ixvodorPrinterAsyncProgress.progressRingShowCancelButton(
                            getContext(),
                            mHandler,
                            "",
                            (localeLanguage.contains("zh")) ? "正在搜索..."
                                    : "Searching...", "", "",
                            _discoveryWorker,
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface arg0) {
                                    // Dismissing the dialog cancels discovery and calls
                                    // stopSearch, which wakes the worker early with
                                    // mDiscoveryFinished true, so an empty result is then reported
                                    // as a cancel.
                                    BluetoothAdapter adapter = getBluetoothAdapter();
                                    if (adapter != null) {
                                        if (adapter.isDiscovering()) {
                                            adapter.cancelDiscovery();
                                        }
                                    }
                                    stopSearch();
                                }
                            }, null);
                    break;
                default:
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The new thread needs its own Looper; it is quit before Looper.loop()
                            // so this thread ends after the worker returns.
                            Looper.prepare();
                            _discoveryWorker.run();
                            Looper.myLooper().quit();
                            Looper.loop();
                        }
                    }).start();
                    break;
            }
        } catch (Exception ex) {
            // Exceptions here are only printed; the listener is not told.
            System.out.println("搜索蓝牙设备列表异常，原因：" + ex.getMessage());
        }
    }

    /**
     * 停止搜索
     */
    public void stopSearch() {
        // Sets the finished flag and wakes every waiter under the lock; it is called by the
        // finished receiver, the dialog dismiss, and by the worker itself before and after its
        // wait.
        mLock.lock();
        mDiscoveryFinished = true;
        mCondition.signalAll();
        mLock.unlock();
    }

    private Runnable _discoveryWorker = new Runnable() {
        public void run() {
            // Stays -1 until this run takes an id, so the finally block does not unregister
            // receivers on behalf of a run that returned early.
            int searchId = -1;
            try {
                // 获取蓝牙设备
                if (!hasAdapter()) {
                    System.out.println("获取蓝牙设备失败！");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mSearchBluetoothListener != null) {
                                mSearchBluetoothListener
                                        .onSearchBluetoothFailed(BluetoothErrorType.BLUETOOTH_ADAPTER_ERROR);
                            }
                        }
                    });
                    return;
                }
                BluetoothAdapter adapter = getBluetoothAdapter();
                // enable only requests the change; the loop below polls until the adapter reports
                // enabled.
                if (!adapter.isEnabled()) {
                    // 开启蓝牙
                    adapter.enable();
                }
                Date dtStart = new Date();
                while (true) {
                    if (adapter.isEnabled()) {
                        break;
                    } else {
                        // 等待蓝牙打开或超时
                        Date dt = new Date();
                        // Polls every 100 ms; with integer division the elapsed seconds must
                        // exceed 3, so 3999 ms gives 3 and keeps waiting, while 4000 ms gives 4
                        // and stops.
                        if ((dt.getTime() - dtStart.getTime()) / 1000 > 3) {
                            break;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                if (!adapter.isEnabled()) {
                    System.out.println("蓝牙设备未开启！");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mSearchBluetoothListener != null) {
                                mSearchBluetoothListener
                                        .onSearchBluetoothFailed(BluetoothErrorType.BLUETOOTH_ENABLE_ERROR);
                            }
                        }
                    });
                    return;
                }
                // 取消可能正在运行的扫描
                mLock.lock();
                // Taking a new id and then calling stopSearch wakes any earlier worker still
                // waiting; that worker sees a different id and returns without posting a result or
                // unregistering.
                searchId = ++mSearchId;
                mLock.unlock();
                stopSearch();
                lstDevices.clear();
                // 关注蓝牙设备发现广播
                try {
                    // Set before registering and reset if either registration throws; the finally
                    // block only unregisters when it is still true.
                    hasRegisterReceiver = true;
                    IntentFilter discoveryFilter = new IntentFilter(
                            BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                    getContext().registerReceiver(_discoveryFinishedReceiver,
                            discoveryFilter);
                    IntentFilter foundFilter = new IntentFilter(
                            BluetoothDevice.ACTION_FOUND);
                    getContext().registerReceiver(_foundReceiver, foundFilter);
                } catch (Exception ex) {
                    hasRegisterReceiver = false;
                    System.out.println("注册蓝牙接收器异常，原因："
                            + ex.getMessage());
                }
                // 启动蓝牙发现
                adapter.startDiscovery();
                // Lock is taken before clearing the finished flag, so a
                // stopSearch from the finished broadcast or dialog dismiss cannot slip in before
                // await; await releases the lock while waiting and returns on signalAll or after
                // BLUETOOTH_SEARCH_TIMEOUT seconds.
                mLock.lock();
                // Cleared while holding the lock, so a stopSearch call has to wait until await
                // releases it and cannot be lost.
                mDiscoveryFinished = false;
                try {
                    // 等待蓝牙搜索完成
                    mCondition.await(BLUETOOTH_SEARCH_TIMEOUT,
                            TimeUnit.SECONDS);
                } catch (InterruptedException ex) {
                    System.out.println("搜索蓝牙时阻塞异常，原因："
                            + ex.getMessage());
                }
                // mSearchId is read here while the lock is still held, so the comparison sees any
                // newer id taken during the wait.
                if (searchId != mSearchId) {
                    // A newer search has started and owns the receivers and the list.
                    mLock.unlock();
                    return;
                }
                // 搜索完成后回调
                final boolean cancelled = mDiscoveryFinished;
                // The posted task reads lstDevices when it runs on the main thread, not when it is
                // posted.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mSearchBluetoothListener != null) {
                            if (lstDevices == null || lstDevices.isEmpty()) {
                                // mDiscoveryFinished is captured before this task is posted;
                                // true is reported as a cancel, false as a timeout.
                                if (cancelled) {
                                    mSearchBluetoothListener
                                            .onSearchBluetoothFailed(BluetoothErrorType.SEARCH_BLUETOOTH_CANCEL);
                                } else {
                                    mSearchBluetoothListener
                                            .onSearchBluetoothFailed(BluetoothErrorType.SEARCH_BLUETOOTH_TIMEOUT);
                                }
                            } else {
                                mSearchBluetoothListener
                                        .onSearchBluetoothOver(lstDevices);
                            }
                        }
                    }
                });
                // Resets the flag so isScanning reports false; calling it while holding mLock
                // works because the lock is reentrant.
                stopSearch();
                mLock.unlock();
                // Discovery may still be running here, for example after the 15 second await timed
                // out.
                if (adapter.isDiscovering()) {
                    adapter.cancelDiscovery();
                }
            } catch (Exception ex) {
                System.out.println("搜索蓝牙线程异常，原因：" + ex.getMessage());
                // The adapter refused a call (enable or startDiscovery, e.g. without permission),
                // so the search ends with a failure instead of no result at all.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mSearchBluetoothListener != null) {
                            mSearchBluetoothListener
                                    .onSearchBluetoothFailed(BluetoothErrorType.BLUETOOTH_ADAPTER_ERROR);
                        }
                    }
                });
            } finally {
                // 取消注册广播
                try {
                    // Skipped when a newer search has taken over, so the receivers it registered
                    // stay in place.
                    if (hasRegisterReceiver && searchId == mSearchId) {
                        getContext().unregisterReceiver(_foundReceiver);
                        getContext().unregisterReceiver(
                                _discoveryFinishedReceiver);
                    }
                } catch (Exception ex) {
                    System.out.println("卸载蓝牙接收器异常，原因：" + ex.getMessage());
                }
            }
        }
    };

    /**
     * Ignores devices with a null or empty name; duplicates are filtered with List.contains, which
     * relies on BluetoothDevice.equals, and the whole live list is posted after each new device.
     */
    private BroadcastReceiver _foundReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            BluetoothDevice device = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null || device.getName() == null
                    || device.getName().isEmpty()) {
                return;
            }
            // 过滤设备
            if (lstDevices.contains(device)) {
                return;
            }
            lstDevices.add(device);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mSearchBluetoothListener != null) {
                        mSearchBluetoothListener
                                .onSearchBluetoothSuccess(lstDevices);
                    }
                }
            });
        }
    };

    /**
     * Any discovery-finished broadcast ends the wait through stopSearch, after which the worker
     * reports what lstDevices holds.
     */
    private BroadcastReceiver _discoveryFinishedReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            stopSearch();
        }
    };

    /**
     * 打开蓝牙<br>
     * 需要相应权限
     */
    public void openBluetooth() {
        // Only requests the adapter to turn on and returns at once; it does not wait for the state
        // to change.
        if (getBluetoothAdapter() != null
                && !getBluetoothAdapter().isEnabled()) {
            getBluetoothAdapter().enable();
        }
    }

    /**
     * 关闭蓝牙<br>
     * 需要相应权限
     */
    public void closeBluetooth() {
        // Only requests the adapter to turn off when it is currently on; the change completes
        // later.
        if (getBluetoothAdapter() != null && getBluetoothAdapter().isEnabled()) {
            getBluetoothAdapter().disable();
        }
    }

    /**
     * All three methods are invoked through mHandler, so implementations run on the main thread;
     * onSearchBluetoothSuccess may be called many times per search, while onSearchBluetoothOver or
     * onSearchBluetoothFailed ends the search.
     */
    public interface SearchBluetoothListener {

        /**
         * 搜索过程中回调<br>
         * 搜索到设备即刻返回
         *
         * @param devices 设备列表
         */
        public void onSearchBluetoothSuccess(List<BluetoothDevice> devices);

        /**
         * 搜索完成后回调
         *
         * @param devices 设备列表
         */
        public void onSearchBluetoothOver(List<BluetoothDevice> devices);

        /**
         * 搜索失败
         *
         * @param type 失败错误类型
         */
        public void onSearchBluetoothFailed(BluetoothErrorType type);
    }

    /**
     * 搜索模式
     */
    public enum SearchType {
        // 阻塞线程搜索模式
        Search,
        // 线程搜索模式
        SearchByThread,
    }

    /**
     * TIMEOUT and CANCEL are only sent when the list is empty after the wait, ENABLE_ERROR when
     * the adapter is still off after about four seconds, ADAPTER_ERROR when there is no adapter or
     * the worker throws, and NO_CONTEXT when search gets a null context.
     */
    public enum BluetoothErrorType {
        /**
         * 蓝牙搜索超时
         */
        SEARCH_BLUETOOTH_TIMEOUT,
        /**
         * 蓝牙未开启
         */
        BLUETOOTH_ENABLE_ERROR,
        /**
         * 获取蓝牙适配器失败
         */
        BLUETOOTH_ADAPTER_ERROR,
        /**
         * 未传递Context
         */
        NO_CONTEXT,
        /**
         * 手动取消
         */
        SEARCH_BLUETOOTH_CANCEL,
    }

}
