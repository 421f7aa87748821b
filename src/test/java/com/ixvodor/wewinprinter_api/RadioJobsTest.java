package com.ixvodor.wewinprinter_api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RadioJobsTest {

    @Test
    public void wifiSwitchesOffAndOn() {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        ixvodorPrinterOperateAPI api = ixvodorPrinterOperateAPI.getInstance(context);
        api.doCloseWifi();
        assertFalse(wifiManager.isWifiEnabled());
        api.doOpenWifi();
        assertTrue(wifiManager.isWifiEnabled());
    }

    @Test
    public void bluetoothSwitchesOnAndOff() {
        Context context = RuntimeEnvironment.getApplication();
        ixvodorPrinterOperateAPI api = ixvodorPrinterOperateAPI.getInstance(context);
        api.doOpenBluetooth();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        api.doCloseBluetooth();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }
}
