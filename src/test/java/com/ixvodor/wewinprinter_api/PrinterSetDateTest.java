package com.ixvodor.wewinprinter_api;

import static com.ixvodor.wewinprinter_api.PrinterTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvodor.standin.StandInPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PrinterSetDateTest {
    private final List<String> results = new CopyOnWriteArrayList<>();
    private final ixvodorPrinterOperateAPI.IPrinterSetDateInterface listener = new ixvodorPrinterOperateAPI.IPrinterSetDateInterface() {
        @Override public void OnPrinterSetDateSuccessEvent(int dateNum) { results.add("success " + dateNum); }
        @Override public void OnPrinterSetDateFailedEvent() { results.add("failed"); }
    };

    @Before
    @After
    public void reset() {
        PrinterTestSupport.reset();
    }

    @Test
    public void printerGetsTheDateAndItsAnswerComesBack() {
        StandInPrinter printer = PrinterTestSupport.connectWifi("P51-DATE-01");
        // Saturday 9 March 2024, 14:05:30
        PrinterTestSupport.api().doOperatePrinterSetDate(new GregorianCalendar(2024, 2, 9, 14, 5, 30).getTime(), 2, listener);
        // The number passed after the date comes back in the success callback, as success 2.
        assertTrue(waitUntil(() -> !results.isEmpty(), 3000));
        assertEquals(List.of("success 2"), results);
        // The set-date frame is the first whose fourth byte is 0x1C; orElseThrow fails the test if
        // none was sent.
        byte[] sent = printer.frames().stream().filter(f -> f.length > 3 && f[3] == 0x1C).findFirst().orElseThrow();
        assertEquals("[102, 14, 0, 28, 6, 3, 9, 24, 14, 5, 30, 0, 2, 19]", Arrays.toString(sent));
    }

    @Test
    public void printerRefusingTheDateGivesFailure() {
        StandInPrinter printer = PrinterTestSupport.connectWifi("P51-DATE-02");
        printer.setRefuseSetDate(true);
        PrinterTestSupport.api().doOperatePrinterSetDate(new GregorianCalendar(2024, 2, 9).getTime(), 1, listener);
        assertTrue(waitUntil(() -> !results.isEmpty(), 3000));
        assertEquals(List.of("failed"), results);
    }
}
