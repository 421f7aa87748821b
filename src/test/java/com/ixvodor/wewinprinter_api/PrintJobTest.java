package com.ixvodor.wewinprinter_api;

import static com.ixvodor.wewinprinter_api.PrinterTestSupport.TWO_LABELS;
import static com.ixvodor.wewinprinter_api.PrinterTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixvodor.standin.StandInPrinter;
import com.ixvodor.standin.WifiPrinterServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

//A print job's settings, controls, progress dialog and the printer conditions that pause or end it
@RunWith(RobolectricTestRunner.class)
public class PrintJobTest {

    /**
     * The exact frame the new-protocol printer must receive when a running job is stopped; it is
     * compared whole with Arrays.equals.
     */
    private static final byte[] CANCEL_HANDSHAKE = {0x66, 0x06, 0x00, 0x10, 0x03, (byte) 0x81};

    private ixvodorPrinterOperateAPI api;
    private PrinterTestSupport.JobEvents events;

    @Before
    public void setUp() {
        PrinterTestSupport.reset();
        // Taken after reset, so api and events refer to the fresh singleton; tests that need
        // another set-up call setUp again.
        api = PrinterTestSupport.api();
        events = new PrinterTestSupport.JobEvents().listen();
        api.setIPrinterSetLabelParamInterface(TWO_LABELS);
        api.setPrintListCount(2);
    }

    @After
    public void tearDown() {
        PrinterTestSupport.reset();
    }

    /**
     * Connects, starts the job and returns only once JobEvents has seen over or failed, so the
     * printer's record is complete for the assertions.
     */
    private StandInPrinter printTwoLabels(String name) {
        StandInPrinter printer = PrinterTestSupport.connectWifi(name);
        api.doOperatePrinter(PrinterTestSupport.app());
        assertTrue(waitUntil(events::ended, 10000));
        return printer;
    }

    //Frames of one command: new protocol 66 LL LL CMD, legacy 66 LL CMD (not the 66 AB dot data)
    private static List<byte[]> frames(StandInPrinter printer, int cmd) {
        List<byte[]> found = new ArrayList<>();
        for (byte[] f : printer.frames()) {
            boolean isNew = printer.family() == StandInPrinter.Family.NEW_PROTOCOL;
            // For legacy frames the check on f[1] comes first, so a frame starting 66 AB is
            // dropped even when its third byte equals cmd.
            if (f[0] == 0x66 && (isNew ? f[3] == (byte) cmd : f[1] != (byte) 0xAB && f[2] == (byte) cmd)) found.add(f);
        }
        return found;
    }

    private static int le16(byte[] f, int i) {
        // Reads an unsigned little-endian 16-bit value at i: bytes 0x60 0x00 give 96, and 0xFF
        // 0x00 give 255 because each byte is masked before shifting.
        return (f[i] & 0xFF) | (f[i + 1] & 0xFF) << 8;
    }

    @Test
    public void newProtocolJobSettingsReachEachDotFrame() {
        api.setPrintCounts(2);
        api.setDarkness(10);
        api.setLabelClearanceType(ixvodorPrinterOperateAPI.LableClearanceType.blackmark);
        api.setLabelCutType(1);
        api.setLabelSaveType(ixvodorPrinterOperateAPI.SaveLabelType.answer_label);
        api.setPrintDirect(1);
        StandInPrinter printer = printTwoLabels("P51-0001");

        // On the new protocol, two labels times two copies are reported one by one as four
        // successes.
        assertEquals(Arrays.asList("success 1", "success 2", "success 3", "success 4", "over"), events.list);
        List<Integer> sheets = new ArrayList<>();
        for (byte[] f : frames(printer, 0x1B)) {
            assertEquals(0x40 | 10, f[4]);      //blackmark media, darkness 10
            assertEquals(1 | 1 << 3, f[5]);     //cut type 1, save type answer_label
            assertEquals(4, le16(f, 6));        //2 labels x 2 copies
            assertEquals(96, le16(f, 11));      //turned a quarter: the label's width runs along the feed
            if (!sheets.contains(le16(f, 8))) sheets.add(le16(f, 8));
        }
        // Keeps distinct sheet numbers in first-seen order, so this also proves the four sheets
        // went out as 1, 2, 3, 4 and in no other order.
        assertEquals(Arrays.asList(1, 2, 3, 4), sheets);
        assertEquals(4, printer.labels());
    }

    @Test
    public void legacyJobSettingsReachTheGapAndEndFrames() {
        api.setPrintCounts(3);
        api.setDdfGap(2);
        api.setPrintDirect(1);
        StandInPrinter printer = printTwoLabels("P50-0001");

        // Unlike the new protocol, the three copies are not reported as separate successes; the
        // count travels in the end frames instead.
        assertEquals(Arrays.asList("success 1", "success 2", "over"), events.list);
        List<byte[]> gap = frames(printer, 0xA7), end = frames(printer, 0xAD);
        // There is one gap frame for the whole job but one end frame per label.
        assertEquals(1, gap.size());
        assertEquals(96, le16(gap.get(0), 3));  //turned a quarter: the label's width runs along the feed
        // setDdfGap(2) arrives as 16, the gap times 8.
        assertEquals(2 * 8, le16(gap.get(0), 5));
        assertEquals(2, end.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(2, le16(end.get(i), 3));
            assertEquals(3, le16(end.get(i), 5)); //copies go to the printer, once per label
            assertEquals(i, end.get(i)[7]);       //last-label flag
        }
    }

    @Test
    public void stopDuringAJobCancelsItOnThePrinter() {
        events.then = e -> { if (e.equals("success 1")) api.doStopOperatePrinter(); };
        StandInPrinter printer = PrinterTestSupport.connectWifi("P51-0001");
        api.doOperatePrinter(PrinterTestSupport.app());

        // Both must hold: the cancel frame reached the printer, and the API no longer reports a
        // job running.
        assertTrue(waitUntil(() -> frames(printer, 0x10).stream().anyMatch(f -> Arrays.equals(CANCEL_HANDSHAKE, f))
                && !api.isPrinting(), 10000));
        assertEquals(Arrays.asList("success 1"), events.list);
        // Only the label finished before the stop was printed.
        assertEquals(1, printer.labels());
    }

    @Test
    public void stopAsALabelBeginsCancelsTheJobOnLegacyAndXmlPrinters() {
        for (String name : new String[]{"P50-0001", "P70-0001", "P70S-0001"}) {
            setUp();
            events.then = e -> { if (e.equals("success 1")) api.doStopOperatePrinter(); };
            PrinterTestSupport.connectWifi(name);
            api.doOperatePrinter(PrinterTestSupport.app());

            assertTrue(name, waitUntil(() -> !events.list.isEmpty() && !api.isPrinting(), 10000));
            // Waiting half a second confirms that no over or failed event follows the stop on
            // these families.
            assertFalse(name + " " + events.list, waitUntil(events::ended, 500));
            assertEquals(name, Arrays.asList("success 1"), events.list);
        }
    }

    @Test
    public void pauseHoldsAJobUntilRestored() {
        events.then = e -> { if (e.equals("success 1")) api.doPauseOperatePrinter(); };
        StandInPrinter printer = PrinterTestSupport.connectWifi("P50-0001");
        api.doOperatePrinter(PrinterTestSupport.app());

        assertTrue(waitUntil(() -> printer.labels() == 1, 10000));
        assertFalse(waitUntil(() -> printer.labels() > 1, 800)); //the job looks again every 500 ms
        // While held, the job still counts as printing.
        assertTrue(api.isPrinting());
        api.doRestoreOperatePrinter();
        assertTrue(waitUntil(events::ended, 10000));
        assertEquals(Arrays.asList("success 1", "success 2", "over"), events.list);
        assertEquals(2, printer.labels());
    }

    @Test
    public void pauseHoldsANewProtocolJobOnThePrinterUntilRestored() {
        events.then = e -> { if (e.equals("success 1")) api.doPauseOperatePrinter(); };
        api.setPrintListCount(3);
        StandInPrinter printer = PrinterTestSupport.connectWifi("P31-0001");
        api.doOperatePrinter(PrinterTestSupport.app());

        assertTrue(waitUntil(() -> printer.labels() == 1, 10000));
        // A pause asked through the API must neither print a second label nor report restored, and
        // the final event list likewise has no restored.
        assertFalse(waitUntil(() -> printer.labels() > 1 || events.list.contains("restored"), 1500));
        api.doRestoreOperatePrinter();
        assertTrue(waitUntil(events::ended, 10000));
        assertEquals(Arrays.asList("success 1", "success 2", "success 3", "over"), events.list);
        assertEquals(3, printer.labels());
    }

    @Test
    public void progressDialogShowsWhileTheJobRunsAndClosesAfter() {
        AtomicBoolean dismissed = new AtomicBoolean();
        api.setDismissRunnable(() -> dismissed.set(true));
        PrinterTestSupport.connectWifi("P51-0001");
        // A real Activity is passed here so the library has one to show its progress dialog in.
        api.doOperatePrinter(Robolectric.buildActivity(Activity.class).setup().get());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog may close after the end event, so both are polled together.
        assertTrue(waitUntil(() -> events.ended() && !dialog.isShowing(), 10000));
        assertEquals(Arrays.asList("success 1", "success 2", "over"), events.list);
        assertTrue(dismissed.get());
    }

    @Test
    public void cancelOnTheProgressDialogStopsTheJobAndRunsTheCancelRunnable() {
        AtomicBoolean cancelled = new AtomicBoolean();
        api.setCancalRunnable(() -> cancelled.set(true));
        api.setPrintListCount(3);
        StandInPrinter printer = PrinterTestSupport.connectWifi("P50-0001");
        api.doOperatePrinter(Robolectric.buildActivity(Activity.class).setup().get());
        Dialog dialog = ShadowDialog.getLatestDialog();

        // Pause shows only once the job is under way, so the test waits for it before clicking.
        // Cancel is looked up after the click, and its parent is checked for visibility.
        Button pause = button(dialog.getWindow().getDecorView(), "Pause");
        assertTrue(waitUntil(() -> pause.getVisibility() == View.VISIBLE, 10000));
        pause.performClick();
        Button cancel = button(dialog.getWindow().getDecorView(), "Cancel");
        assertEquals(View.VISIBLE, ((View) cancel.getParent()).getVisibility());
        cancel.performClick();

        assertTrue(waitUntil(() -> cancelled.get() && !api.isPrinting(), 10000));
        assertFalse(dialog.isShowing());
        // Three labels were asked for, so fewer than three proves that the cancel cut the job
        // short.
        assertTrue(printer.labels() < 3);
    }

    /**
     * Searches the view tree depth-first for the first Button whose text equals text, and returns
     * null if none matches.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    //The printer reports a condition before the job; the job pauses with the code's message and goes on once it clears
    private void assertPausesUntilCleared(StandInPrinter printer, Runnable clear, String paused) {
        // Clearing the condition as soon as the pause is reported lets the job resume; the
        // expected order shows the pause comes before any label.
        events.then = e -> { if (e.startsWith("paused")) clear.run(); };
        api.doOperatePrinter(PrinterTestSupport.app());

        assertTrue(waitUntil(events::ended, 10000));
        assertEquals(Arrays.asList(paused, "restored", "success 1", "success 2", "over"), events.list);
        assertEquals(2, printer.labels());
    }

    @Test
    public void printerPauseHoldsTheJobUntilThePrinterGoesOn() {
        StandInPrinter printer = PrinterTestSupport.connectWifi("P51-0001");
        printer.setStatus(StandInPrinter.Status.PAUSED);
        assertPausesUntilCleared(printer, () -> printer.setStatus(StandInPrinter.Status.OK), "paused 34 ");
    }

    @Test
    public void openCoverPausesTheJobUntilClosed() {
        StandInPrinter printer = PrinterTestSupport.connectWifi("P51-0001");
        printer.setStatus(StandInPrinter.Status.COVER_OPEN);
        assertPausesUntilCleared(printer, () -> printer.setStatus(StandInPrinter.Status.OK),
                "paused 6 Cover/locking lever is exceptional");
    }

    @Test
    public void labelsOfAnotherTemplatePauseTheJobUntilReplaced() {
        StandInPrinter printer = PrinterTestSupport.connectWifi("P31-0001");
        // The loaded label's name differs from the job's, which the P31 reports as a pause with
        // code 16.
        printer.setLabelName("ABC12F");
        api.setLabelName("ABC12T");
        assertPausesUntilCleared(printer, () -> printer.setLabelName("ABC12T"),
                "paused 16 Discrepancy between label and template!");
    }

    @Test
    public void outOfPaperSeenByTheStatusCheckRefusesTheJob() {
        List<Object> statuses = new CopyOnWriteArrayList<>();
        api.setIPrinterCheckStatusInterface(map -> statuses.add(map.get(ixvodorPrinterOperateAPI.OperateCheckStatus.printerStatus)));
        StandInPrinter printer = PrinterTestSupport.connectWifi("P51-0001");
        printer.setStatus(StandInPrinter.Status.OUT_OF_PAPER);
        // Waits until the automatic status callback has delivered 3 for this printer, so the
        // library knows the state before the job is started.
        assertTrue(waitUntil(() -> statuses.contains(3), 5000));
        api.doOperatePrinter(PrinterTestSupport.app());

        // A 0 ms limit still idles the looper and checks once or twice over about 5 ms, so the
        // refusal must be reported almost at once.
        assertTrue(waitUntil(events::ended, 0));
        assertEquals(Arrays.asList("failed 15 Labels are used up"), events.list);
        // No label data was sent, because the job was refused before printing.
        assertTrue(printer.blocks().isEmpty());
    }

    @Test
    public void legacyLabelsOfAnotherTemplateFailTheJob() {
        // Unlike the P31, a P30 ends the job with a failure for the same mismatch instead of
        // pausing.
        StandInPrinter printer = PrinterTestSupport.connectWifi("P30-0001");
        printer.setLabelName("ABC12F");
        api.setLabelName("ABC12T");
        api.doOperatePrinter(PrinterTestSupport.app());

        assertTrue(waitUntil(events::ended, 10000));
        assertEquals(Arrays.asList("failed 16 Discrepancy between label and template!"), events.list);
        assertTrue(printer.blocks().isEmpty());
    }

    @Test
    public void printerThatStopsAnsweringFailsTheJob() {
        StandInPrinter printer = PrinterTestSupport.connectWifi("P50-0001");
        // The printer goes silent after connecting, so the job's first exchange gets no answer.
        printer.setSilent(true);
        api.doOperatePrinter(PrinterTestSupport.app());

        assertTrue(waitUntil(events::ended, 10000));
        assertEquals(Arrays.asList("failed -1 Printing ended or no correspondence!"), events.list);
        assertTrue(printer.blocks().isEmpty());
    }

    @Test
    public void aLabelWithoutBlocksFailsTheJob() {
        // The label gets a width but no blocks at all.
        api.setIPrinterSetLabelParamInterface((label, number) -> label.setLabelWidth(96));
        StandInPrinter printer = PrinterTestSupport.connectWifi("P51-0001");
        api.doOperatePrinter(PrinterTestSupport.app());

        assertTrue(waitUntil(events::ended, 10000));
        assertEquals(Arrays.asList("failed -1 Printing ended or no correspondence!"), events.list);
        assertEquals(0, printer.labels());
    }

    @Test
    public void aJobOnAPrinterNotYetConnectedFailsWithTheConnectionError() {
        WifiPrinterServer server = PrinterTestSupport.serveWifi("P51-0001");
        // Silenced before the phone joins, so the connection attempt never completes.
        server.printer().setSilent(true);
        server.join(PrinterTestSupport.app());
        api.doOpenConnection(ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.wifi, "P51-0001");
        // Waits for the name to be taken rather than for isConnected, which never becomes true
        // here.
        assertTrue(waitUntil(() -> "P51-0001".equals(api.getPrinterName()), 5000));
        api.doOperatePrinter(PrinterTestSupport.app());

        assertTrue(waitUntil(events::ended, 10000));
        // Only the first event is checked.
        assertEquals("failed 23 Check connection mode!", events.list.get(0));
        assertTrue(server.printer().blocks().isEmpty());
    }
}
