/*
 * Joins an open Wi-Fi network by SSID, then opens a TCP socket to the printer on it and exposes
 * that socket's streams for other code to write and read. doConnectDeviceByWifi runs connect on a
 * new thread, which takes the SSID from the given object, turns Wi-Fi on, joins the network, polls
 * until it is current, and then connects the socket. The socket, streams and printer name are
 * fields written by that worker thread and read through the getters. setStopConnection can cancel
 * a pending attempt from another thread, and doCloseConnect resets everything and re-arms the next
 * attempt.
 */
package com.ixvodor.wewinprinter_connect.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.ixvodor.wewinprinter_utils.ixvodorPrinterCommonUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;

/**
 * WIFI打印机连接：加入打印机的无线网络，再与打印机建立Socket连接。
 * The printer is the access point it offers, so its address is the gateway of the joined network.
 * The system properties "ixvodor.wifi.host" and "ixvodor.wifi.port" point the link elsewhere.
 */
public class WifiConnect {
    /**
     * Bounds both the join polling and the socket connect, so with the 4 s Wi-Fi start-up wait a
     * failing attempt at the default can take about 24 s.
     */
    private static final int WIFI_CONNECT_TIMEOUT = 10 * 1000;//默认连接超时时间（毫秒）
    private static final int WIFI_PRINTER_PORT = 9100;//打印机默认端口

    /**
     * OnWifiConnectStart runs on the caller's thread before the worker starts; OnWifiConnectOver
     * runs on the worker thread, not the caller's.
     */
    public interface IWifiConnectionInterface {
        void OnWifiConnectStart();

        void OnWifiConnectOver(boolean isConnected);
    }

    private Context mContext;
    private Socket wifiSocket = null;
    private OutputStream outStream = null;
    private InputStream inStream = null;
    private String printerName = "";
    /**
     * Volatile because the caller's thread writes it while the worker reads it in its polling loop
     * and before connecting.
     */
    private volatile boolean isStopConnection = false;
    /**
     * Keeps the last positive timeout given, so later calls with 0 reuse it.
     */
    private int connectionTimeout = WIFI_CONNECT_TIMEOUT;

    public WifiConnect(Context context) {
        setContext(context);
    }

    public void setContext(Context context) {
        // Every WifiManager lookup goes through this context; if it is null, getWifiManager
        // returns null and connect reports false.
        mContext = ixvodorPrinterCommonUtil.getApplicationContext(context);
    }

    /**
     * While true, a pending connection gives up and reports false; false re-arms it.
     */
    public void setStopConnection(boolean isStopConnection) {
        this.isStopConnection = isStopConnection;
        // A local copy keeps a concurrent doCloseConnect, which nulls the field, from changing the
        // socket between the check and the close.
        Socket socket = wifiSocket;
        // Only a socket that is not yet connected is closed; this makes a blocking connect in the
        // worker throw and report false, while an established link is left for doCloseConnect.
        if (isStopConnection && socket != null && !socket.isConnected()) {
            try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public OutputStream getOutStream() {
        return outStream;
    }

    public InputStream getInStream() {
        return inStream;
    }

    public String getPrinterName() {
        return printerName;
    }

    private WifiManager getWifiManager() {
        return mContext == null ? null : (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    }

    //当前连接的WIFI信息
    public Object getWifiInfo() {
        WifiManager wifiManager = getWifiManager();
        return wifiManager == null ? null : wifiManager.getConnectionInfo();
    }

    /**
     * 连接WIFI打印机
     *
     * @param deviceObject      打印机的网络：ScanResult、WifiInfo或SSID字符串
     * @param connectTimeouts   连接超时时间（毫秒），不大于0时使用之前的设置
     */
    public void doConnectDeviceByWifi(final Object deviceObject, final IWifiConnectionInterface iWifiConnectionInterface, int connectTimeouts) {
        // A value of 0 or less keeps the previous timeout, for example the default 10000 ms.
        if (connectTimeouts > 0) {
            connectionTimeout = connectTimeouts;
        }
        if (iWifiConnectionInterface != null) {
            iWifiConnectionInterface.OnWifiConnectStart();
        }
        // Joining and connecting block for up to the timeout each, so they run off the caller's
        // thread.
        new Thread(new Runnable() {
            public void run() {
                boolean isConnected = connect(deviceObject);
                if (iWifiConnectionInterface != null) {
                    iWifiConnectionInterface.OnWifiConnectOver(isConnected);
                }
            }
        }).start();
    }

    private boolean connect(Object deviceObject) {
        String ssid = null;
        if (deviceObject instanceof ScanResult) {
            ssid = ((ScanResult) deviceObject).SSID;
        } else if (deviceObject instanceof WifiInfo) {
            ssid = ((WifiInfo) deviceObject).getSSID();
        } else if (deviceObject instanceof String) {
            ssid = (String) deviceObject;
        }
        WifiManager wifiManager = getWifiManager();
        // Quotes are stripped before the emptiness test, so an SSID of just two quote characters
        // counts as empty.
        if (ssid == null || ssid.replace("\"", "").trim().isEmpty() || wifiManager == null) {
            System.out.println("获取连接设备失败！");
            return false;
        }
        // WifiInfo.getSSID returns the name in quotes; the bare form is what joinNetwork compares
        // against and what becomes the printer name.
        ssid = ssid.replace("\"", "");
        doOpenWifi();
        if (!joinNetwork(wifiManager, ssid)) {
            System.out.println("加入打印机网络失败！");
            return false;
        }
        String host = System.getProperty("ixvodor.wifi.host");
        if (host == null) {
            host = Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway);
        }
        // Integer.getInteger falls back to 9100 when the property is unset or not a valid integer.
        int port = Integer.getInteger("ixvodor.wifi.port", WIFI_PRINTER_PORT);
        try {
            // The socket is created before the stop check so setStopConnection can close it during
            // connect; the check catches a stop requested after joining.
            wifiSocket = new Socket();
            if (isStopConnection) {
                throw new Exception("连接取消！");
            }
            wifiSocket.connect(new InetSocketAddress(host, port), connectionTimeout);
            outStream = wifiSocket.getOutputStream();
            inStream = wifiSocket.getInputStream();
            // Set only on success, so the name stays empty until a link is up.
            printerName = ssid;
            System.out.println("连接Socket成功！");
            return true;
        } catch (Exception e) {
            System.out.println("连接Socket失败，原因：" + e.getMessage());
            return false;
        }
    }

    //加入打印机的网络（开放网络），等待其成为当前连接
    private boolean joinNetwork(WifiManager wifiManager, String ssid) {
        // If the device is already on this network, no configuration is added.
        if (ssid.equals(wifiManager.getConnectionInfo().getSSID().replace("\"", ""))) {
            return true;
        }
        WifiConfiguration configuration = new WifiConfiguration();
        // WifiConfiguration expects the SSID in quotes, and KeyMgmt.NONE limits this to open
        // networks.
        configuration.SSID = "\"" + ssid + "\"";
        configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        // addNetwork returns -1 when it fails; enableNetwork then has no effect and the loop below
        // waits out the timeout.
        wifiManager.enableNetwork(wifiManager.addNetwork(configuration), true);
        Date startTime = new Date();
        // Checks every 100 ms until a stop or the timeout; at 10000 ms that is about 100 checks.
        while (!isStopConnection && new Date().getTime() - startTime.getTime() < connectionTimeout) {
            if (ssid.equals(wifiManager.getConnectionInfo().getSSID().replace("\"", ""))) {
                return true;
            }
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 关闭WIFI打印机连接
     */
    public void doCloseConnect() {
        // An exception from one close skips the later closes, but the fields below are reset
        // either way.
        try {
            if (inStream != null) inStream.close();
            if (outStream != null) outStream.close();
            if (wifiSocket != null) wifiSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        inStream = null;
        outStream = null;
        wifiSocket = null;
        printerName = "";
        // Clears the stop flag so the next connect is not cancelled straight away.
        setStopConnection(false);
    }

    /**
     * 启动WIFI并等待其开启
     */
    public void doOpenWifi() {
        WifiManager wifiManager = getWifiManager();
        if (wifiManager == null || wifiManager.isWifiEnabled()) {
            return;
        }
        wifiManager.setWifiEnabled(true);
        Date startTime = new Date();
        // Waits at most 4 s and returns whether or not Wi-Fi came on; connect proceeds in either
        // case.
        while (!wifiManager.isWifiEnabled() && new Date().getTime() - startTime.getTime() < 4000) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 关闭WIFI
     */
    public void doCloseWifi() {
        WifiManager wifiManager = getWifiManager();
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            // Leaves any open socket as it is; doCloseConnect handles that.
            wifiManager.setWifiEnabled(false);
        }
    }
}
