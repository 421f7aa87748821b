/*
 * Drives ixvodorPrinterOperateAPI through connecting over SPP, BLE, Wi-Fi and the serial-port
 * service, and through lost, refused, stopped and closed connections. Printers come from
 * StandInPrinter objects attached through the socket and GATT shadows, a WifiPrinterServer, or an
 * installed StandInPrinterService. Results are read from the callbacks recorded in
 * PrinterTestSupport.Events and from the API getters. Callbacks arrive after doOpenConnection
 * returns, so each test polls with waitUntil under a time limit.
 */
package com.ixvodor.wewinprinter_api;

import static com.ixvodor.wewinprinter_api.PrinterTestSupport.app;
import static com.ixvodor.wewinprinter_api.PrinterTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixvodor.standin.PrinterGattShadow;
import com.ixvodor.standin.PrinterSocketShadow;
import com.ixvodor.standin.StandInPrinter;
import com.ixvodor.standin.StandInPrinterService;
import com.ixvodor.standin.WifiPrinterServer;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.PrinterDPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.PrinterDisconnectReason;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Both shadows are active for every test here; the SPP and BLE tests attach their printer to a
 * device address through them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PrinterSocketShadow.class, PrinterGattShadow.class})
public class ConnectionJobsTest {
    private ixvodorPrinterOperateAPI api;
    // JUnit builds a new test object per test, so each test starts with empty event lists.
    private final PrinterTestSupport.Events events = new PrinterTestSupport.Events();

    @Before
    public void setUp() {
        // The listener is set before any doOpenConnection, so the first connection callback is
        // always recorded.
        PrinterTestSupport.reset();
        api = PrinterTestSupport.api();
        api.setIPrinterConnectionInterface(events);
    }

    @After
    public void tearDown() {
        // Resetting again after the test leaves no connection behind for later test classes.
        PrinterTestSupport.reset();
    }

    /** Connected as reported and as the getters say, at the printer's 300 dpi; two heartbeats later still so. */
    private void assertConnectedAndKept(StandInPrinter p, ixvodorPrinterOperatePrinterType type, Object device) {
        // The 5 s bound covers the connect and the first reply; only one true and nothing else may
        // have arrived.
        assertTrue(waitUntil(() -> !events.connected.isEmpty(), 5000));
        assertEquals(List.of(true), events.connected);
        assertEquals(device, events.devices.get(0));
        // The DPI bytes must have reached the listener, not only the connected flag.
        assertTrue(events.dpiBytes != null && api.isConnected());
        assertEquals(PrinterDPI.DPI_300, api.getPrinterHorizontalDPI());
        assertEquals(p.name(), api.getPrinterName());
        assertEquals(type, api.getOperatePrinterType());
        // Two more frames within 4 s, with the link still up and no further callback, show the
        // connection is kept after the connect.
        int frames = p.frames().size();
        assertTrue(waitUntil(() -> p.frames().size() >= frames + 2, 4000));
        assertTrue(api.isConnected());
        assertEquals(List.of(true), events.connected);
    }

    @Test
    public void connectsOverSppToALegacyP30() {
        StandInPrinter p = new StandInPrinter("P30-SPP-01");
        p.setDpi(300);
        BluetoothDevice device = PrinterSocketShadow.attach("00:11:22:33:44:01", p);
        // SPP is opened by the address string of the attached device.
        api.doOpenConnection(ixvodorPrinterOperatePrinterType.bluetooth, device.getAddress());
        assertConnectedAndKept(p, ixvodorPrinterOperatePrinterType.bluetooth, device);
    }

    @Test
    public void connectsOverBleToANewProtocolP51() {
        StandInPrinter p = new StandInPrinter("P51-BLE-01");
        p.setDpi(300);
        BluetoothDevice device = PrinterGattShadow.attach("00:11:22:33:44:02", p);
        api.doOpenConnection(ixvodorPrinterOperatePrinterType.bluetooth_ble, device.getAddress());
        assertConnectedAndKept(p, ixvodorPrinterOperatePrinterType.bluetooth_ble, device);
        assertEquals(0x10, events.dpiBytes[3]);
    }

    @Test
    public void connectsOverWifiToAP70() {
        WifiPrinterServer server = PrinterTestSupport.serveWifi("P70-WIFI-01");
        server.printer().setDpi(300);
        server.join(app());
        // For Wi-Fi the target is the name the server was created with, and the device reported
        // back is compared with the WifiInfo of the network joined above.
        api.doOpenConnection(ixvodorPrinterOperatePrinterType.wifi, "P70-WIFI-01");
        WifiInfo joined = ((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        assertConnectedAndKept(server.printer(), ixvodorPrinterOperatePrinterType.wifi, joined);
    }

    @Test
    public void connectsOverTheSerialPortServiceToAnH51AndPassesItsBatteryOn() {
        StandInPrinter p = new StandInPrinter("H51-SERIAL-01");
        p.setDpi(300);
        p.setBattery(80, false);
        StandInPrinterService service = new StandInPrinterService(p).install();
        // The serial-port type takes no device, so the service must be installed before this call.
        api.doOpenConnection(ixvodorPrinterOperatePrinterType.serialport, null);
        assertTrue(waitUntil(() -> !events.connected.isEmpty(), 5000));
        assertEquals(List.of(true), events.connected);
        assertEquals(PrinterDPI.DPI_300, api.getPrinterHorizontalDPI());
        assertEquals("H51-SERIAL-01", api.getPrinterName());
        assertEquals(ixvodorPrinterOperatePrinterType.serialport, api.getOperatePrinterType());
        // Within 1 s the battery level set on the printer (80) must reach the service.
        assertTrue(waitUntil(() -> service.batteryLevel() == 80, 1000));
        assertTrue(service.client() != null && api.isConnected());
    }

    @Test
    public void aPrinterThatStopsAnsweringIsReportedGone() {
        // connectWifi returns a printer that is already connected.
        StandInPrinter p = PrinterTestSupport.connectWifi("P51-WIFI-02");
        p.setSilent(true);
        // With the printer silent, the drop takes up to 5 s and is reported with reason others,
        // exactly once.
        assertTrue(waitUntil(() -> events.connected.contains(false), 5000));
        assertEquals(List.of(PrinterDisconnectReason.others), events.reasons);
        assertFalse(api.isConnected());
    }

    @Test
    public void aPrinterThatPowersOffIsReportedSo() {
        StandInPrinter p = PrinterTestSupport.connectWifi("P51-WIFI-03");
        p.setStatus(StandInPrinter.Status.POWER_OFF);
        // A power-off status is reported as power_off, and within a shorter 3 s window than the
        // silent case.
        assertTrue(waitUntil(() -> events.connected.contains(false), 3000));
        assertEquals(List.of(PrinterDisconnectReason.power_off), events.reasons);
        assertFalse(api.isConnected());
    }

    @Test
    public void aPrinterThatIsNotThereIsNotConnected() {
        // The device is bonded and named but never attached to a shadow, so the connect must fail
        // with one false and leave neither connected nor connecting.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:03");
        shadowOf(device).setName("P51-OFF-01");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        api.doOpenConnection(ixvodorPrinterOperatePrinterType.bluetooth, device);
        assertTrue(waitUntil(() -> !events.connected.isEmpty(), 3000));
        assertEquals(List.of(false), events.connected);
        assertFalse(api.isConnected() || api.isConnecting());
    }

    @Test
    public void aSecondConnectWhileOneIsUnderWayIsRefused() {
        WifiPrinterServer server = PrinterTestSupport.serveWifi("P51-WIFI-04");
        // The first connect waits for a network that is not joined yet, so it stays pending while
        // the second call is made.
        api.doOpenConnection(ixvodorPrinterOperatePrinterType.wifi, "P51-WIFI-04", 5000);
        api.doOpenConnection(ixvodorPrinterOperatePrinterType.wifi, "P51-WIFI-05", 100);
        // No callback within 300 ms and still connecting show the second call neither replaced nor
        // ended the first; after the join the name is that of the first target.
        assertFalse(waitUntil(() -> !events.connected.isEmpty(), 300));
        assertTrue(api.isConnecting());
        server.join(app());
        assertTrue(waitUntil(() -> api.isConnected() && !events.connected.isEmpty(), 3000));
        assertEquals("P51-WIFI-04", api.getPrinterName());
        assertEquals(List.of(true), events.connected);
    }

    @Test
    public void stopConnectionEndsAConnectUnderWay() {
        WifiPrinterServer server = PrinterTestSupport.serveWifi("P51-WIFI-06");
        api.doOpenConnection(ixvodorPrinterOperatePrinterType.wifi, "P51-WIFI-06");
        assertTrue(api.isConnecting());
        // Stopping while connecting yields one false, and zero server connections show no link was
        // ever made.
        api.doStopConnection();
        assertTrue(waitUntil(() -> !events.connected.isEmpty(), 1000));
        assertEquals(List.of(false), events.connected);
        assertFalse(api.isConnected() || api.isConnecting());
        assertEquals(0, server.connections());
    }

    @Test
    public void closeConnectionDropsTheLink() {
        PrinterTestSupport.connectWifi("P51-WIFI-07");
        // Connected state and name are cleared as soon as doCloseConnection returns; the false
        // callback may follow within 1 s.
        api.doCloseConnection();
        assertFalse(api.isConnected());
        assertEquals("", api.getPrinterName());
        assertTrue(waitUntil(() -> events.connected.contains(false), 1000));
    }
}
