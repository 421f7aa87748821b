/*
 * Runs doUpdatePrinterFirmware once per printer name with a random file whose size gives either a
 * partial last block or only full blocks. The listener appends each progress, success and failure
 * event to one list, which the tests compare in order. Checks cover the progress sequence, the
 * bytes the printer ends up holding, how many block frames were sent, failure when every try is
 * rejected, and the disconnect reason after an update.
 */
package com.ixvodor.wewinprinter_api;

import static com.ixvodor.wewinprinter_api.PrinterTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvodor.standin.StandInPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/** doUpdatePrinterFirmware on each of the three updaters (C18, CS18, P20). */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class FirmwareUpdateTest {

    // 20000 bytes: two full blocks and a part block; 16384: two full blocks and the closing empty block.
    @Parameters(name = "{0}")
    public static List<Object[]> printers() {
        return List.of(new Object[]{"C18-FW-01", 20000}, new Object[]{"CS18-FW-01", 16384}, new Object[]{"P20-FW-01", 20000});
    }

    private final String name;
    private final byte[] file;
    /**
     * CopyOnWriteArrayList lets the test thread poll the list while callbacks append to it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final ixvodorPrinterOperateAPI.IPrinterUpdateFirmwareInterface listener = new ixvodorPrinterOperateAPI.IPrinterUpdateFirmwareInterface() {
        @Override public void OnPrinterUpdateFirmwareSuccessEvent() { events.add("success"); }
        @Override public void OnPrinterUpdateFirmwareProgressEvent(long index, long length) { events.add(index + "/" + length); }
        @Override public void OnPrinterUpdateFirmwareFailedEvent() { events.add("failed"); }
    };

    public FirmwareUpdateTest(String name, int size) {
        this.name = name;
        file = new byte[size];
        // Seeding Random with the size gives the same file bytes on every run.
        new Random(size).nextBytes(file);
    }

    @Before
    @After
    public void reset() {
        PrinterTestSupport.reset();
    }

    private void update(StandInPrinter printer) {
        PrinterTestSupport.api().doUpdatePrinterFirmware(file, listener);
        // Waits up to 10 s for either outcome; the event list is the failure message.
        assertTrue(events.toString(), waitUntil(() -> events.contains("success") || events.contains("failed"), 10000));
        // The updating flag must be cleared by the time the outcome is reported, on success and on
        // failure.
        assertFalse(PrinterTestSupport.api().isUpdatingFirmware());
    }

    private int blockFrames(StandInPrinter printer) {
        // Counts frames whose byte 3 is 0x54, after checking the frame is long enough; these are
        // the block frames the assertions count.
        return (int) printer.frames().stream().filter(f -> f.length > 3 && f[3] == 0x54).count();
    }

    @Test
    public void sendsTheFileInBlocksRetryingARejectedOneAndReportsProgressAndSuccess() {
        StandInPrinter printer = PrinterTestSupport.connectWifi(name);
        printer.setRejectFirmwareBlocks(2);
        update(printer);
        // Ceiling of size over 8192: 20000 gives 3 blocks, 16384 gives 2.
        int blocks = (file.length + 8191) / 8192;
        // Total steps are blocks + 5: 8 for 20000 bytes, 7 for 16384.
        int total = blocks + 5;
        List<String> expected = new ArrayList<>();
        // For 20000 bytes this gives 0/8 to 5/8 and then 7/8, 8/8 and success, so 6/8 is never
        // reported; the two rejections add no progress steps.
        for (int i = 0; i <= blocks + 2; i++) expected.add(i + "/" + total);
        expected.addAll(List.of((total - 1) + "/" + total, total + "/" + total, "success"));
        assertEquals(expected, events);
        // The printer must hold the whole file despite the rejections. Block frames: 20000 gives 2
        // + 3 + 0 = 5, and 16384 gives 2 + 2 + 1 = 5.
        assertArrayEquals(file, printer.firmware());
        // two rejected tries, then each block once, and the empty block after a full last block
        assertEquals(2 + blocks + (file.length % 8192 == 0 ? 1 : 0), blockFrames(printer));
    }

    @Test
    public void printerRejectingEveryTryOfABlockGivesFailure() {
        StandInPrinter printer = PrinterTestSupport.connectWifi(name);
        // Every try is rejected, so each try is of the first block.
        printer.setRejectFirmwareBlocks(Integer.MAX_VALUE);
        update(printer);
        assertEquals("failed", events.get(events.size() - 1));
        assertFalse(events.contains("success"));
        // Four tries of that block are sent before failure is reported.
        assertEquals(4, blockFrames(printer));
    }

    @Test
    public void aPrinterSwitchedOffAfterAnUpdateReportsWhyItDisconnected() {
        // The connection listener is set before connecting, so both the connect and the later
        // disconnect are recorded.
        PrinterTestSupport.Events connection = new PrinterTestSupport.Events();
        PrinterTestSupport.api().setIPrinterConnectionInterface(connection);
        StandInPrinter printer = PrinterTestSupport.connectWifi(name);
        update(printer);
        printer.setStatus(StandInPrinter.Status.POWER_OFF);
        assertTrue(waitUntil(() -> connection.connected.contains(false), 5000));
        // Only one reason, power_off, shows the update itself caused no disconnect report.
        assertEquals(List.of(ixvodorPrinterOperateAPI.PrinterDisconnectReason.power_off), connection.reasons);
    }
}
