package com.ixvodor.wewinprinter_api;

import static com.ixvodor.wewinprinter_api.PrinterTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvodor.standin.StandInPrinter;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.OperateCheckStatus;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.PrinterDPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** Status, DPI, RFID and firmware versions read from a new-protocol, a legacy (P30), a P70 and a P70S printer. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PrinterStatusTest {
    /**
     * Order matters: each parameter list of values is matched to these keys by position, so both
     * must have eleven entries.
     */
    private static final List<OperateCheckStatus> KEYS = List.of(OperateCheckStatus.printerStatus,
            OperateCheckStatus.electricityPercent, OperateCheckStatus.isCharging, OperateCheckStatus.labelRemainingCount,
            OperateCheckStatus.labelTotalCount, OperateCheckStatus.labelRemainingLength, OperateCheckStatus.labelTotalLength,
            OperateCheckStatus.labelTypeNumber, OperateCheckStatus.hasRfid, OperateCheckStatus.printerHorizontalDpi,
            OperateCheckStatus.printerVerticalDpi);

    // Values in KEYS order; "" is what the library gives for a key the family does not report.
    @Parameters(name = "{0}")
    public static List<Object[]> printers() {
        return List.of(
                new Object[]{"P51-ST-01", 300, true, List.of("FW2.1.0", "HW3"), List.of(6, 57, 1, "", "", 120, 300, "T50x30", 1, 1, 2)},
                new Object[]{"P30-ST-01", 203, false, List.of(), List.of("", 57, 1, 120, 300, "", "", "T50x30", "", "", "")},
                new Object[]{"P70-ST-01", 300, true, List.of(), List.of(6, "", "", "", "", "", "", "", 1, "", "")},
                new Object[]{"P70S-ST-01", 300, true, List.of(), List.of(6, "", "", "", "", "", "", "", 1, "", "")});
    }

    private final String name;
    private final int dpi;
    private final boolean rfid;
    private final List<String> versions;
    private final Map<OperateCheckStatus, Object> expected = new HashMap<>();

    public PrinterStatusTest(String name, int dpi, boolean rfid, List<String> versions, List<Object> values) {
        this.name = name;
        this.dpi = dpi;
        this.rfid = rfid;
        this.versions = versions;
        for (int i = 0; i < KEYS.size(); i++) expected.put(KEYS.get(i), values.get(i));
    }

    @Before
    @After
    public void reset() {
        PrinterTestSupport.reset();
    }

    private ixvodorPrinterOperateAPI connect() {
        PrinterTestSupport.connectWifi(name, p -> {
            p.setStatus(StandInPrinter.Status.COVER_OPEN);
            p.setBattery(57, true);
            p.setMedia(120, 300);
            p.setLabelName("T50x30");
            p.setDpi(dpi);
            p.setRfid(true);
            p.setFirmwareVersions("FW2.1.0", "HW3");
        });
        return PrinterTestSupport.api();
    }

    @Test
    public void checkPrinterListListenerAndAutomaticFormsGiveTheReportedValues() {
        ixvodorPrinterOperateAPI api = connect();
        AtomicReference<Map<OperateCheckStatus, Object>> automatic = new AtomicReference<>();
        // Set before the checks so that an automatic report made meanwhile is caught.
        api.setIPrinterCheckStatusInterface(automatic::set);
        assertEquals(expected, numbersAsInts(api.doOperateCheckPrinter(KEYS)));

        AtomicReference<Map<OperateCheckStatus, Object>> delivered = new AtomicReference<>();
        api.doOperateCheckPrinter(KEYS, delivered::set);
        assertTrue(waitUntil(() -> delivered.get() != null, 3000));
        assertEquals(expected, numbersAsInts(delivered.get()));

        assertTrue(waitUntil(() -> automatic.get() != null, 3000));
        Map<OperateCheckStatus, Object> auto = numbersAsInts(automatic.get());
        // The automatic map may carry keys beyond KEYS, so only those are compared.
        auto.keySet().retainAll(KEYS);
        assertEquals(expected, auto);
    }

    @Test
    public void dpiRfidAndFirmwareVersionsAreThePrinters() {
        ixvodorPrinterOperateAPI api = connect();
        // Only 300 and 203 occur in the parameters, so any other value would map to DPI_203.
        PrinterDPI printerDpi = dpi == 300 ? PrinterDPI.DPI_300 : PrinterDPI.DPI_203;
        assertEquals(printerDpi, api.getPrinterHorizontalDPI());
        assertEquals(printerDpi, api.getPrinterVerticalDPI());
        assertEquals(rfid, api.isRFIDPrinter());
        // Only P51 reports versions; the other families give an empty list.
        assertEquals(versions, api.doOperateCheckPrinterFirmware());
    }

    /** The library boxes printerStatus as a Byte for P70/P70S and an Integer elsewhere; compare the numbers. */
    private static Map<OperateCheckStatus, Object> numbersAsInts(Map<OperateCheckStatus, Object> map) {
        Map<OperateCheckStatus, Object> r = new HashMap<>();
        // Strings such as the empty value and the label name pass through unchanged, while numbers
        // of any boxed type become Integer so that equals compares their values.
        map.forEach((k, v) -> r.put(k, v instanceof Number ? (Object) ((Number) v).intValue() : v));
        return r;
    }
}
