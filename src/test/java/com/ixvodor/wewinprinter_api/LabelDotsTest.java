/*
 * Prints one-label jobs on several printer names and counts the dots in the bands each printer
 * received. print() resets, connects over Wi-Fi, installs the label callback, sets one copy and a
 * direction, then waits for the job to end. dots() sums set bits over all received blocks, and
 * dotRows() counts rows with any dot, so tests can compare totals or row spans. Image blocks are
 * fully black, so each pixel that survives placement becomes one dot.
 */
package com.ixvodor.wewinprinter_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.ixvodor.standin.StandInPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

//The dots a one-label job puts on the printer: label width, scale, direction and block rotation
@RunWith(RobolectricTestRunner.class)
public class LabelDotsTest {

    /**
     * Runs before and after each test so no connection leaks between tests.
     */
    @Before
    @After
    public void reset() {
        PrinterTestSupport.reset();
    }

    private static ixvodorPrinterBlockParamHelper blackImage(float left, float top, int width, int height) {
        ixvodorPrinterBlockParamHelper block = PrinterTestSupport.block(ixvodorPrinterBlockParamHelper.ViewTypeEnum.image, left, top, width, height);
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // An all-black image makes the expected count width × height when nothing is clipped.
        image.eraseColor(Color.BLACK);
        block.setBitmap(image);
        return block;
    }

    private static StandInPrinter print(String name, int direct, ixvodorPrinterOperateAPI.IPrinterSetLabelParamInterface label) {
        // Resetting here lets one test print several jobs, as the rotation test does in its loop.
        PrinterTestSupport.reset();
        StandInPrinter printer = PrinterTestSupport.connectWifi(name);
        ixvodorPrinterOperateAPI api = PrinterTestSupport.api();
        // The job listener is attached before doOperatePrinter so the end of the job is not
        // missed.
        PrinterTestSupport.JobEvents events = new PrinterTestSupport.JobEvents().listen();
        api.setIPrinterSetLabelParamInterface(label);
        api.setPrintListCount(1);
        api.setPrintDirect(direct);
        api.doOperatePrinter(PrinterTestSupport.app());
        // Up to 10 s for the job to end; the printer is returned so its blocks can be counted.
        assertTrue(PrinterTestSupport.waitUntil(events::ended, 10000));
        return printer;
    }

    private static int dots(StandInPrinter printer) {
        int dots = 0;
        // Without the 0xFF mask a negative byte would widen to an int with 32 set bits and
        // overcount.
        for (StandInPrinter.Block block : printer.blocks()) for (byte b : block.data) dots += Integer.bitCount(b & 0xFF);
        return dots;
    }

    //Rows of the printed bands that hold at least one dot
    private static int dotRows(StandInPrinter printer) {
        int rows = 0;
        for (StandInPrinter.Block block : printer.blocks()) {
            // Assumes each block's data divides evenly into its lines; perRow is bytes per row.
            int perRow = block.data.length / block.lines;
            for (int r = 0; r < block.lines; r++) {
                boolean any = false;
                for (int i = 0; i < perRow; i++) any |= block.data[r * perRow + i] != 0;
                if (any) rows++;
            }
        }
        return rows;
    }

    @Test
    public void aLabelAsWideAsTheHeadKeepsEveryColumn() {
        //centred on the head (C18, 128 dots) and laid from its edge turned half round (P31, 288 dots)
        assertEquals(128 * 10, dots(print("C18-0001", 0, (label, n) -> {
            label.setLabelWidth(128);
            label.setLabelHeight(40);
            label.setBlockParam(blackImage(0, 0, 128, 10));
        })));
        // In direction 2 only the 8-dot-wide image is expected: 8 × 10 = 80 dots on a 288-dot
        // label.
        assertEquals(8 * 10, dots(print("P31-0001", 2, (label, n) -> {
            label.setLabelWidth(288);
            label.setLabelHeight(40);
            label.setBlockParam(blackImage(0, 0, 8, 10));
        })));
    }

    @Test
    public void aLegacyRowOneDotPastAByteKeepsItsLastDots() {
        // 97 dots is 12 full bytes plus one dot, so 970 dots means the single dot in the
        // thirteenth byte of each row survives.
        assertEquals(97 * 10, dots(print("P50-0001", 0, (label, n) -> {
            label.setLabelWidth(97);
            label.setLabelHeight(20);
            label.setBlockParam(blackImage(0, 0, 97, 10));
        })));
    }

    @Test
    public void aLineOnA300DpiLabelSpansItsBlockOnA203DpiPrinter() {
        //180 label dots at 300 dpi are 122 printer dots; the line is 6 dots thick at 300 dpi, about 4 printed rows
        int dots = dots(print("CS18-0001", 0, (label, n) -> {
            label.setHorizontalDPI(ixvodorPrinterOperateAPI.PrinterDPI.DPI_300);
            label.setVerticalDPI(ixvodorPrinterOperateAPI.PrinterDPI.DPI_300);
            label.setLabelWidth(180);
            label.setLabelHeight(60);
            ixvodorPrinterBlockParamHelper line = PrinterTestSupport.block(ixvodorPrinterBlockParamHelper.ViewTypeEnum.line, 0, 20, 180, 10);
            line.setLineWidth(6);
            label.setBlockParam(line);
        }));
        // The bound of 110 × 4 = 440 leaves slack under 122 × 4 = 488, since scaling the line
        // rounds its edges.
        assertTrue("dots " + dots, dots >= 110 * 4);
    }

    @Test
    public void aTallBlockTurnedAQuarterOnAP70SIsPrintedWhole() {
        // In direction 1 the whole 16 × 64 = 1024-dot image must arrive, none clipped by the 96 ×
        // 120 label.
        assertEquals(16 * 64, dots(print("P70S-0001", 1, (label, n) -> {
            label.setLabelWidth(96);
            label.setLabelHeight(120);
            label.setBlockParam(blackImage(8, 8, 16, 64));
        })));
    }

    @Test
    public void aBlockTurnedMinusNinetyPrintsAsTurned270() {
        // Only row spans are compared, so the test shows -90 and 270 turn the block the same way,
        // not how many dots each prints.
        int[] rows = new int[2];
        float[] rotations = {270, -90};
        for (int k = 0; k < 2; k++) {
            float rotation = rotations[k];
            rows[k] = dotRows(print("H51-0001", 0, (label, n) -> {
                label.setHorizontalDPI(ixvodorPrinterOperateAPI.PrinterDPI.DPI_300);
                label.setLabelWidth(200);
                label.setLabelHeight(100);
                ixvodorPrinterBlockParamHelper image = blackImage(20, 20, 32, 16);
                image.setRotation(rotation);
                label.setBlockParam(image);
            }));
        }
        assertEquals(rows[0], rows[1]);
    }
}
