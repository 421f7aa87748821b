package com.ixvodor.wewinprinter_api;

import static com.ixvodor.wewinprinter_api.PrinterTestSupport.IMAGE_DOTS;
import static com.ixvodor.wewinprinter_api.PrinterTestSupport.LINE_DOTS;
import static com.ixvodor.wewinprinter_api.PrinterTestSupport.TWO_LABELS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvodor.standin.StandInPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

//Two labels of different content printed over Wi-Fi on a printer of each runnable ixvodorPrinterManager picks
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PrintFamiliesTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> printers() {
        return Arrays.asList(new Object[][]{{"CS18-0001"}, {"C18-0001"}, {"DS60-0001"}, {"HS50-0001"}, {"P51-0001"},
                {"P52-0001"}, {"CP50-0001"}, {"P31-0001"}, {"H51-0001"}, {"P20-0001"}, {"S1-0001"}, {"M1-0001"},
                {"P50-0001"}, {"P70-0001"}, {"P70S-0001"}});
    }

    private final String name;

    public PrintFamiliesTest(String name) {
        this.name = name;
    }

    /**
     * Runs before and after each test so that no connection, timer or singleton left by one
     * model's run leaks into the next.
     */
    @Before
    @After
    public void reset() {
        PrinterTestSupport.reset();
    }

    @Test
    public void printsTwoLabelsOfDifferentContent() {
        StandInPrinter printer = PrinterTestSupport.connectWifi(name);
        ixvodorPrinterOperateAPI api = PrinterTestSupport.api();
        PrinterTestSupport.JobEvents events = new PrinterTestSupport.JobEvents().listen();
        api.setIPrinterSetLabelParamInterface(TWO_LABELS);
        api.setPrintListCount(2);
        api.doOperatePrinter(PrinterTestSupport.app());

        assertTrue(PrinterTestSupport.waitUntil(events::ended, 10000));
        assertEquals(Arrays.asList("success 1", "success 2", "over"), events.list);
        assertEquals(2, printer.labels());
        if (printer.family() == StandInPrinter.Family.P70) {
            String text = printer.xml().get(0), image = printer.xml().get(1);
            assertTrue(text, text.contains("<msg>HI</msg>"));
            assertFalse(image, image.contains("HI"));
            assertEquals(image, 2, image.split("<type>6</type>").length - 1); //the line and the image
        } else {
            // The first label carries the text as well as the line, so only a lower bound is known
            // for it. The second is exact: 320 line dots plus 1024 image dots gives 1344.
            assertTrue(dots(printer, 1) > LINE_DOTS);
            assertEquals(LINE_DOTS + IMAGE_DOTS, dots(printer, 2));
        }
    }

    //Printed dots of one label, whatever the model's row order, byte order or band size
    private static int dots(StandInPrinter printer, int label) {
        int dots = 0;
        for (StandInPrinter.Block block : printer.blocks()) {
            if (block.label != label) continue;
            // Masking with 0xFF keeps a negative byte to its 8 bits, so (byte) 0xFF counts as 8,
            // where bitCount(-1) would give 32.
            for (byte b : block.data) dots += Integer.bitCount(b & 0xFF);
        }
        return dots;
    }
}
