package com.ixvodor.wewinprinter_connect.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ixvodor.wewinprinter_utils.ixvodorPrinterCommonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * wifi搜索器
 */
public class WifiSearchHelper {
    private WifiManager mWifiManager;
    private Handler mHandler;
    private SearchWifiListener mSearchWifiListener;//WIFI搜索监听器
    private Lock mLock;
    private Condition mCondition;

    private Context mContext;
    private Context getContext() {
        return mContext;
    }
    /**
     * 设置上下文对象，在这个方法中会将传入的上下文对象设置为应用的上下文，这是为了防止Activity或Service导致的内存泄漏
     * @param _mContext 上下文对象
     */
    private void setContext(Context _mContext) {
        // The application context is kept so the helper does not hold on to an Activity or
        // Service.
        mContext = ixvodorPrinterCommonUtil.getApplicationContext(_mContext);//获取应用上下文对象
    }

    /**
     * Starts as true, so a new helper reports isScanning() as false until a search sets it to
     * false, just before it waits for results.
     */
    private boolean mIsWifiScanCompleted = true;
    public boolean isScanning() {
        return !mIsWifiScanCompleted;
    }

    private static final int WIFI_SEARCH_TIMEOUT = 15;//查找周围WIFI超时时间：15秒
    private List<ScanResult> scanResults = new ArrayList<>();//搜索到的Wifi设备

    private boolean hasRegisterReceiver = false;//标识是否成功注册广播接收器
    // 当前搜索编号
    private int mSearchId = 0;
    private boolean isWaitingWifiEnabled = false;//标识是否等待WIFI启用

    /**
     * 获取WIFIManager
     * @return WIFIManager对象
     */
    public WifiManager getWifiManager() {
        // Created lazily on first use, and null until a context has been set through search.
        if (mWifiManager == null) {
            if (getContext() == null)//上下文对象未设置
                return null;//返回null
            mWifiManager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);//根据上下文对象实例化一个WIFIMANAGER
        }
        return mWifiManager;
    }

    /**
     * 搜索WIFI监听器
     */
    public interface SearchWifiListener {
        /**
         * 搜索WIFI需要做的工作
         * @param tempSearchResults 正在扫描搜索到的WIFI列表
         */
        void onSearchWifiSuccess(List<ScanResult> tempSearchResults);
        /**
         * 搜索WIFI失败需要做的工作
         * @param errorType 错误类型
         */
        void onSearchWifiFailed(ErrorType errorType);
        /**
         * 搜索WIFI完成需要做的工作
         * @param tempSearchResults 搜索结束的WIFI列表
         */
        void onSearchWifiOver(List<ScanResult> tempSearchResults);
    }

    //搜索WIFI失败错误类型
    public enum ErrorType {
        SEARCH_WIFI_TIMEOUT,//搜索WIFI超时时间到
        WIFI_ENABLE_ERROR,//WIFI启用异常
        WIFI_ADAPTER_ERROR,//未获取到WIFI设备
        NO_CONTEXT,//没有上下文对象
        SEARCH_WIFI_CANCEL,//搜索WIFI被取消
        LOCATION_SERVICE_UNENABLE//GPS定位未启用
    }

    //扫描结果的连接状态类型
    public enum StateType {
        /**
         * 已连接
         */
        connected,
        /**
         * 未连接
         */
        unconnected,
        /**
         * 未知
         */
        unknown
    }

    /**
     * 获取当前已连接接入点的SSID
     * @return 已连接接入点的SSID
     */
    public String getConnectedSSID() {
        WifiManager tempWifiManager = getWifiManager();//获取WIFIMANAGER
        if (tempWifiManager == null) {//未获取到WIFIMANAGER
            System.out.println("获取当前连接的SSID失败，未获取到WIFI设备！");
            return "";
        }
        String mConnectedSSID = tempWifiManager.getConnectionInfo().getSSID();//已连接接入点的SSID
        if ((mConnectedSSID == null) || (mConnectedSSID.isEmpty()))//已连接SSID为空或为空字符串
            return "";//返回空
        else
            return mConnectedSSID.replace("\"", "");//返回已连接接入点名称
    }

    /**
     * wifi搜索构造函数，在这里初始化消息处理器和锁
     */
    public WifiSearchHelper() {
        // Every listener callback is posted to the main thread, whichever thread produced it.
        mHandler = new Handler(Looper.getMainLooper());
        mLock = new ReentrantLock();
        mCondition = mLock.newCondition();
    }

    /**
     * 启动Wifi搜索
     * @param context 上下文对象
     * @param searchWifiListener WIFI搜索监听器
     */
    public void search(final Context context, final SearchWifiListener searchWifiListener) {
        // Listener and context are replaced on every call, so a search still running reports to
        // the latest listener.
        mSearchWifiListener = searchWifiListener;//设置搜索WIFI监听器
        setContext(context);//设置上下文对象
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This worker thread gets its own Looper. It is quit before loop() at the end, so
                // the thread ends there.
                Looper.prepare();//初始化Looper
                int searchId = -1;
                try {
                    if (getContext() == null) {//没有上下文对象
                        System.out.println("启动WIFI搜索失败，Context为null！");
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mSearchWifiListener != null)//事件监听器不为空
                                    mSearchWifiListener.onSearchWifiFailed(ErrorType.NO_CONTEXT);//搜索WIFI失败需要做的工作
                            }
                        });
                        return;
                    }
                    WifiManager tempWifiManager = getWifiManager();
                    if (tempWifiManager == null) {
                        System.out.println("启动WIFI搜索失败，未获取到WIFI设备！");
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mSearchWifiListener != null)//事件监听器不为空
                                    mSearchWifiListener.onSearchWifiFailed(ErrorType.WIFI_ADAPTER_ERROR);//搜索WIFI失败需要做的工作
                            }
                        });
                        return;
                    }
                    // From API 23, WIFI scan results need location services enabled, so the search
                    // fails early instead of scanning with nothing to return.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!isEnabledLocationService(getContext())) {//GPS定位未启用
                            System.out.println("GPS定位未开启！");
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mSearchWifiListener != null)//事件监听器不为空
                                        mSearchWifiListener.onSearchWifiFailed(ErrorType.LOCATION_SERVICE_UNENABLE);//搜索WIFI失败需要做的工作
                                }
                            });
                            return;
                        }
                    }
                    if (!tempWifiManager.isWifiEnabled())//WIFI未开启
                        tempWifiManager.setWifiEnabled(true);//启动WIFI
                    Date startTime = new Date();
                    while (true) {
                        // Polls every 100 ms. Integer division keeps the loop going until 4000 ms
                        // have passed: 3999 / 1000 = 3 still loops, and 4000 / 1000 = 4 stops.
                        if ((!tempWifiManager.isWifiEnabled()) && ((new Date().getTime() - startTime.getTime()) / 1000 <= 3))
                            try {
                                Thread.sleep(100);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        else
                            break;
                    }
                    if (!tempWifiManager.isWifiEnabled()) {//WIFI仍未开启
                        System.out.println("WIFI设备未开启！");
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mSearchWifiListener != null)//事件监听器不为空
                                    mSearchWifiListener.onSearchWifiFailed(ErrorType.WIFI_ENABLE_ERROR);//搜索WIFI失败需要做的工作
                            }
                        });
                        return;
                    }
                    // This search takes a new search id, so any earlier search still blocked in
                    // await is signalled by stopSearch and ends without reporting. This must run
                    // before scanning is marked as started (mIsWifiScanCompleted = false, below),
                    // because stopSearch sets mIsWifiScanCompleted back to true. The earlier
                    // search's results are cleared right after.
                    mLock.lock();
                    searchId = ++mSearchId;
                    mLock.unlock();
                    stopSearch();//停止搜索
                    scanResults.clear();//清空接收到的新的扫描结果
                    try {
                        // Set before registering so the finally block unregisters, while this is
                        // still the current search. It is reset on failure, and then no broadcast
                        // arrives, so the mCondition.await below runs its full 15 seconds.
                        hasRegisterReceiver = true;//标记已注册广播接收器
                        IntentFilter filter = new IntentFilter();
                        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                        getContext().registerReceiver(mWifiReceiver, filter);
                    } catch (Exception ex) {
                        hasRegisterReceiver = false;//注册广播接收器失败
                        System.out.println("注册WIFI接收器异常，原因：" + ex.getMessage());
                    }
                    // When the scan is refused, WIFI is switched off and on. The thread then waits
                    // up to 15000 ms (15 * 1000) for the WIFI_STATE_CHANGED broadcast to clear
                    // isWaitingWifiEnabled, and retries the scan once only if that happened.
                    if (!tempWifiManager.startScan()) {
                        isWaitingWifiEnabled = true;//标记正在等待WIFI启用
                        tempWifiManager.setWifiEnabled(false);//禁用WIFI
                        tempWifiManager.setWifiEnabled(true);//启用WIFI
                        long tempStartTime = (new Date()).getTime();//获取等待开始时间
                        while (true) {
                            // The loop ends as soon as the broadcast clears the flag or the
                            // 15-second limit passes, whichever comes first.
                            if ((isWaitingWifiEnabled) && ((new Date().getTime() - tempStartTime) <= WIFI_SEARCH_TIMEOUT * 1000))
                                try {
                                    Thread.sleep(100);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            else
                                break;
                        }
                        if (!isWaitingWifiEnabled)//已完成等待WIFI启用操作
                            tempWifiManager.startScan();
                    }
                    //START：开始搜索WIFI
                    mLock.lock();
                    mIsWifiScanCompleted = false;//标记正在搜索WIFI
                    try {
                        // The receiver never signals the condition, so this wait ends only when
                        // stopSearch is called or after 15 seconds. Afterwards,
                        // mIsWifiScanCompleted tells the two apart: true means stopped, false
                        // means timed out.
                        mCondition.await(WIFI_SEARCH_TIMEOUT, TimeUnit.SECONDS);
                    } catch (InterruptedException ex) {
                        System.out.println("搜索WIFI时阻塞异常，原因：" + ex.getMessage());
                    }
                    if (searchId != mSearchId) {
                        // A newer search has started and owns the receiver and the list.
                        mLock.unlock();
                        return;
                    }
                    final boolean cancelled = mIsWifiScanCompleted;
                    // The listener gets the same scanResults instance that the next search clears
                    // (scanResults.clear(), right after its stopSearch()).
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mSearchWifiListener != null) {//事件监听器不为空
                                if (scanResults.isEmpty()) {//未找到任何设备
                                    // An empty list is reported as SEARCH_WIFI_CANCEL or
                                    // SEARCH_WIFI_TIMEOUT depending on that flag. A non-empty list
                                    // always goes to onSearchWifiOver, whether the search was
                                    // stopped or timed out.
                                    if (cancelled)//被手动停止
                                        mSearchWifiListener.onSearchWifiFailed(ErrorType.SEARCH_WIFI_CANCEL);//搜索WIFI失败需要做的工作
                                    else//WIFI搜索超时
                                        mSearchWifiListener.onSearchWifiFailed(ErrorType.SEARCH_WIFI_TIMEOUT);//搜索WIFI失败需要做的工作
                                } else
                                    mSearchWifiListener.onSearchWifiOver(scanResults);//搜索WIFI完成需要做的工作
                            }
                        }
                    });
                    stopSearch();//停止搜索
                    // The lock taken just before the wait is held through it and released only
                    // here. stopSearch re-locks it, which a ReentrantLock allows on
                    // the same thread.
                    mLock.unlock();
                    //END：开始搜索WIFI
                } catch (Exception ex) {
                    System.out.println("搜索WIFI线程异常，原因：" + ex.getMessage());
                } finally {
                    try {
                        if (hasRegisterReceiver && searchId == mSearchId)
                            getContext().unregisterReceiver(mWifiReceiver);
                    } catch (Exception ex) {
                        System.out.println("卸载WIFI接收器异常，原因：" + ex.getMessage());
                    }
                }
                Looper.myLooper().quit();
                Looper.loop();//启用Looper
            }
        }).start();
    }

    /**
     * 停止搜索流程
     */
    public void stopSearch() {
        mLock.lock();
        mIsWifiScanCompleted = true;//WIFI搜索结束
        mCondition.signalAll();
        mLock.unlock();
    }

    /**
     * WIFI广播接收器
     */
    private BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WifiManager tempWifiManager = getWifiManager();
            if ((tempWifiManager == null) || (intent == null))//WIFIMANAGER或意图对象为空
                return;
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                List<ScanResult> tempSearchList = tempWifiManager.getScanResults();
                for (ScanResult tempResult : tempSearchList) {
                    // Only access points (by BSSID) not yet in the list are added: each broadcast
                    // brings new ScanResult objects, which compare by identity. Each new one posts
                    // one onSearchWifiSuccess call, which receives the whole shared list.
                    boolean isListed = false;
                    for (ScanResult listedResult : scanResults)
                        isListed = isListed || TextUtils.equals(listedResult.BSSID, tempResult.BSSID);
                    if (!isListed) {
                        scanResults.add(tempResult);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (mSearchWifiListener != null)//事件监听器不为空
                                        mSearchWifiListener.onSearchWifiSuccess(scanResults);//搜索WIFI需要做的工作
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }
            // Any WIFI state change, not only "enabled", ends the wait in search. This check is
            // separate from the scan-results check above.
            if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION))//WIFI状态发生改变
                isWaitingWifiEnabled = false;//标记结束正在等待WIFI启用
        }
    };

    /**
     * 获取搜索到结果的WIFI状态类型
     * @param scanResult 扫描结果
     * @return WIFI状态类型
     */
    public StateType getScanResultState(ScanResult scanResult) {
        WifiManager tempWifiManager = getWifiManager();//获取WIFI管理器
        if (tempWifiManager == null) {//未获取到WIFIMANAGER
            System.out.println("获取WIFI扫描结果状态失败，未获取到WIFI设备！");
            return StateType.unknown;//未知
        }
        StateType tempStateType = StateType.unknown;
        // Quotes are stripped on both sides so quoted and unquoted forms compare equal.
        String resultSSID = scanResult.SSID.replace("\"", "");//搜索到接入点的名称
        String connectedSSID = tempWifiManager.getConnectionInfo().getSSID().replace("\"", "");//已连接接入点名称
        if ((connectedSSID == null) || (connectedSSID.isEmpty()))//已连接SSID为空或为空字符串
            return tempStateType;//未知
        // The result counts as connected when its SSID matches the current connection, and as
        // unconnected when it matches only a saved configuration. Otherwise it stays unknown.
        if (resultSSID.equals(connectedSSID)) {//已连接接入点SSID与搜索到设备SSID相同
            tempStateType = StateType.connected;
        }
        else {
            List<WifiConfiguration> unConnectedConfigurations = tempWifiManager.getConfiguredNetworks();//未连接接入点的配置信息
            // The list is null while WIFI is off; the state then stays unknown.
            if (unConnectedConfigurations == null)
                return tempStateType;
            for (WifiConfiguration tempConfiguration : unConnectedConfigurations) {
                if (resultSSID.equals(tempConfiguration.SSID.replace("\"", ""))) {//两个SSID名称相同
                    tempStateType = StateType.unconnected;//标记为未连接
                    break;
                }
            }
        }
        return tempStateType;
    }

    /**
     * 断开当前网络连接配置
     */
    public void disconnectConfiguration() {
        WifiManager tempWifiManager = getWifiManager();
        if (tempWifiManager == null) {
            System.out.println("断开当前网络连接失败，未获取到WIFI设备！");
            return;
        }
        int connectdNetworkId = tempWifiManager.getConnectionInfo().getNetworkId();
        // A network id of -1 means there is no current connection, so there is nothing to disable.
        if (connectdNetworkId != -1) {//当前有网络连接
            tempWifiManager.disableNetwork(connectdNetworkId);//禁用当前网络连接
            tempWifiManager.disconnect();
        }
    }

    /**
     * 忘记指定SSID的网络连接配置
     * @param SSID 指定网络名称
     */
    public void forgetConfiguration(String SSID) {
        WifiManager tempWifiManager = getWifiManager();//获取WIFI管理器
        if (tempWifiManager == null) {
            System.out.println("忘记指定SSID网络失败，未获取到WIFI设备！");
            return;
        }
        int forgetNetworkId = -1;//需要忘记的网络ID
        int connectdNetworkId = tempWifiManager.getConnectionInfo().getNetworkId();//已连接接入点的网络ID
        if (connectdNetworkId != -1) {//已连接接入点不为空
            String connectdSSID = tempWifiManager.getConnectionInfo().getSSID().replace("\"", "");//已连接接入点的SSID
            // SSID is compared with the connected SSID after its quotes are removed, so it must be
            // passed without quotes.
            if (connectdSSID.equals(SSID)) {//已连接接入点SSID与指定忘记的相同
                disconnectConfiguration();//断开当前网络连接配置
                forgetNetworkId = connectdNetworkId;//标记被连接接入点的网络ID为需要忘记的网络ID
            }
        }
        // When the SSID is not the current connection, it is looked up among saved configurations.
        // If neither matches, nothing is removed.
        if (forgetNetworkId == -1) {
            List<WifiConfiguration> unConnectedConfigurations = tempWifiManager.getConfiguredNetworks();//未连接接入点的配置信息
            // The list is null while WIFI is off; nothing is removed then.
            if (unConnectedConfigurations == null)
                return;
            for (WifiConfiguration tempConfiguration : unConnectedConfigurations) {
                // Null entries in the configured list are skipped.
                if (tempConfiguration == null)
                    continue;
                String unConnectSSID = tempConfiguration.SSID.replace("\"", "");//未连接的接入点SSID
                if (unConnectSSID.equals(SSID)) {
                    forgetNetworkId = tempConfiguration.networkId;//标记忘记的接入点的网络ID
                    break;
                }
            }
        }
        if (forgetNetworkId != -1) {//可以忘记网络
            tempWifiManager.removeNetwork(forgetNetworkId);//移除网络连接配置
            // The removal is saved only when a matching network id was found.
            tempWifiManager.saveConfiguration();//保存当前网络连接配置
        }
    }

    /**
     * 判断是否启用了GPS定位
     * @param context 上下文对象
     * @return 是否启用了GPS定位
     */
    public boolean isEnabledLocationService(Context context) {
        if (context == null) {
            System.out.println("判断是否启动了GPS定位失败，Context为null！");
            return false;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return false;
        // Either the GPS or the network location provider being enabled counts as enabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
