package com.ixvodor.wewinprinter_api;

import static com.ixvodor.wewinprinter_api.PrinterTestSupport.app;
import static com.ixvodor.wewinprinter_api.PrinterTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.ixvodor.wewinprinter_connect.bluetooth.BluetoothBLESearchHelper;
import com.ixvodor.wewinprinter_connect.bluetooth.BluetoothSearchHelper;
import com.ixvodor.wewinprinter_connect.wifi.WifiSearchHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
    private ixvodorPrinterOperateAPI api;
    private final List<String> found = new ArrayList<>();
    private final List<String> over = new ArrayList<>();
    private final List<Object> failed = new ArrayList<>();

    @Before
    public void setUp() {
        PrinterTestSupport.reset();
        api = PrinterTestSupport.api();
    }

    @After
    public void tearDown() {
        PrinterTestSupport.reset();
    }

    private static BluetoothDevice device(String mac, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    private static List<String> names(List<BluetoothDevice> devices) {
        List<String> names = new ArrayList<>();
        for (BluetoothDevice d : devices) names.add(d.getName());
        return names;
    }

    /** Stops the running search through the API and waits for the listener's last word. */
    private void stopAndAwaitOver() {
        assertTrue(api.isScanning());
        api.doStopSearch();
        assertFalse(api.isScanning());
        assertTrue(waitUntil(() -> !over.isEmpty() || !failed.isEmpty(), 2000));
    }

    private final BluetoothSearchHelper.SearchBluetoothListener bluetoothListener = new BluetoothSearchHelper.SearchBluetoothListener() {
        @Override public void onSearchBluetoothSuccess(List<BluetoothDevice> devices) { found.clear(); found.addAll(names(devices)); }
        @Override public void onSearchBluetoothOver(List<BluetoothDevice> devices) { over.addAll(names(devices)); }
        @Override public void onSearchBluetoothFailed(BluetoothSearchHelper.BluetoothErrorType type) { failed.add(type); }
    };

    @Test
    public void bluetoothSearchFindsTwoPrinters() {
        api.doSearchBluetooth(app(), bluetoothListener);
        assertTrue(waitUntil(api::isScanning, 2000));
        for (BluetoothDevice d : List.of(device("00:11:22:33:44:11", "P51-A"), device("00:11:22:33:44:12", "P30-B")))
            app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        assertTrue(waitUntil(() -> found.size() == 2, 1000));
        stopAndAwaitOver();
        assertEquals(List.of("P51-A", "P30-B"), over);
    }

    private final BluetoothBLESearchHelper.SearchBluetoothBLEListener bleListener = new BluetoothBLESearchHelper.SearchBluetoothBLEListener() {
        @Override public void onSearchBluetoothFailed(BluetoothBLESearchHelper.BluetoothBLEErrorType type) { failed.add(type); }
        @Override public void onSearchBluetoothSuccess(List<BluetoothDevice> devices) { found.clear(); found.addAll(names(devices)); }
        @Override public void onSearchBluetoothOver(List<BluetoothDevice> devices) { over.addAll(names(devices)); }
    };

    @Test
    public void bleSearchFindsTwoPrinters() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        api.doSearchBluetoothBLE(app(), bleListener);
        assertTrue(waitUntil(api::isScanning, 2000));
        for (ScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())
            for (BluetoothDevice d : List.of(device("00:11:22:33:44:21", "P51-BLE-A"), device("00:11:22:33:44:22", "CS18-BLE-B")))
                cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(d, null, -50, 0));
        assertTrue(waitUntil(() -> found.size() == 2, 1000));
        stopAndAwaitOver();
        assertEquals(List.of("P51-BLE-A", "CS18-BLE-B"), over);
    }

    @Test
    public void aSecondSearchWhileOneRunsStillFindsThePrinter() {
        api.doSearchBluetooth(app(), bluetoothListener);
        assertTrue(waitUntil(api::isScanning, 2000));
        api.doSearchBluetooth(app(), bluetoothListener);
        waitUntil(() -> false, 500); //the second search has stopped the first and started its own discovery
        assertTrue(waitUntil(api::isScanning, 2000));
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:11:22:33:44:11", "P51-A")));
        assertTrue(waitUntil(() -> found.size() == 1, 1000));
        stopAndAwaitOver();
        assertFalse(waitUntil(() -> !failed.isEmpty(), 300));
        assertEquals(List.of("P51-A"), over);
    }

    /** An adapter that refuses discovery, as Android does for an app without the scan permission. */
    @Implements(BluetoothAdapter.class)
    public static class DiscoveryRefusedShadow extends ShadowBluetoothAdapter {
        @Implementation protected boolean startDiscovery() { throw new SecurityException("Need android.permission.BLUETOOTH_SCAN permission"); }
    }

    @Test
    @Config(shadows = DiscoveryRefusedShadow.class)
    public void bluetoothSearchRefusedByTheAdapterFails() {
        api.doSearchBluetooth(app(), bluetoothListener);
        assertTrue(waitUntil(() -> !failed.isEmpty(), 2000));
        assertEquals(List.of(BluetoothSearchHelper.BluetoothErrorType.BLUETOOTH_ADAPTER_ERROR), failed);
        assertFalse(api.isScanning());
    }

    /** A BLE scanner that refuses to scan, as Android does for an app without the scan permission. */
    @Implements(BluetoothLeScanner.class)
    public static class ScanRefusedShadow extends ShadowBluetoothLeScanner {
        @Implementation protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) { throw new SecurityException("Need android.permission.BLUETOOTH_SCAN permission"); }
    }

    @Test
    @Config(shadows = ScanRefusedShadow.class)
    public void bleSearchRefusedByTheScannerFails() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        api.doSearchBluetoothBLE(app(), bleListener);
        assertTrue(waitUntil(() -> !failed.isEmpty(), 2000));
        assertEquals(List.of(BluetoothBLESearchHelper.BluetoothBLEErrorType.BLUETOOTH_SCAN_ERROR), failed);
        assertFalse(api.isScanning());
    }

    private final WifiSearchHelper.SearchWifiListener wifiListener = new WifiSearchHelper.SearchWifiListener() {
        @Override public void onSearchWifiSuccess(List<android.net.wifi.ScanResult> results) {
            found.clear();
            for (android.net.wifi.ScanResult r : results) found.add(r.SSID);
        }
        @Override public void onSearchWifiFailed(WifiSearchHelper.ErrorType type) { failed.add(type); }
        @Override public void onSearchWifiOver(List<android.net.wifi.ScanResult> results) {
            for (android.net.wifi.ScanResult r : results) over.add(r.SSID);
        }
    };

    @Test
    public void wifiSearchFindsTwoPrinters() {
        api.doSearchWifi(app(), wifiListener);
        assertTrue(waitUntil(api::isScanning, 2000));
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setScanResults(List.of(
                ShadowScanResult.newInstance("P51-WIFI-A", "02:00:00:00:00:01", "", -40, 2412),
                ShadowScanResult.newInstance("P70-WIFI-B", "02:00:00:00:00:02", "", -45, 2437)));
        app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertTrue(waitUntil(() -> found.size() == 2, 1000));
        stopAndAwaitOver();
        assertEquals(List.of("P51-WIFI-A", "P70-WIFI-B"), over);
    }

    @Test
    public void wifiSearchWithLocationOffFails() {
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        api.doSearchWifi(app(), wifiListener);
        assertTrue(waitUntil(() -> !failed.isEmpty(), 2000));
        assertEquals(List.of(WifiSearchHelper.ErrorType.LOCATION_SERVICE_UNENABLE), failed);
        assertFalse(api.isScanning());
    }

    @Test
    public void wifiSearchListsEachAccessPointOnceOverRepeatedScans() {
        api.doSearchWifi(app(), wifiListener);
        assertTrue(waitUntil(api::isScanning, 2000));
        ShadowWifiManager wifi = shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE));
        for (int scan = 0; scan < 2; scan++) { //each scan hands out new ScanResult objects for the same access points
            wifi.setScanResults(List.of(
                    ShadowScanResult.newInstance("P51-WIFI-A", "02:00:00:00:00:01", "", -40, 2412),
                    ShadowScanResult.newInstance("P70-WIFI-B", "02:00:00:00:00:02", "", -45, 2437)));
            app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            assertTrue(waitUntil(() -> found.size() >= 2, 1000));
        }
        waitUntil(() -> found.size() > 2, 500); //time for the second scan's results to be (wrongly) added
        stopAndAwaitOver();
        assertEquals(List.of("P51-WIFI-A", "P70-WIFI-B"), over);
    }

    /** The configured-network list as Android gives it while WIFI is off. */
    @Implements(WifiManager.class)
    public static class WifiOffShadow extends ShadowWifiManager {
        @Implementation protected List<WifiConfiguration> getConfiguredNetworks() { return null; }
    }

    @Test
    @Config(shadows = WifiOffShadow.class)
    public void networkStatesReadWhileWifiIsOffStayUnknown() {
        WifiSearchHelper helper = new WifiSearchHelper();
        helper.search(app(), wifiListener);
        assertTrue(waitUntil(helper::isScanning, 2000));
        assertEquals(WifiSearchHelper.StateType.unknown, helper.getScanResultState(ShadowScanResult.newInstance("P51-WIFI-A", "02:00:00:00:00:01", "", -40, 2412)));
        helper.forgetConfiguration("P51-WIFI-A");
        helper.stopSearch();
    }
}
