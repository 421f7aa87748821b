/*
 * Checks the two debug switches of ixvodorPrinterOperateAPI. With image saving on, a two-label job
 * writes PNGs of each label and block into ixvodorPrinterDebug under external storage, each with a
 * black pixel. With debug messages on, sent and received frames are printed to System.out as
 * lowercase hex, and nothing is printed once the switch is off again.
 */
package com.ixvodor.wewinprinter_api;

import static com.ixvodor.wewinprinter_api.PrinterTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import com.ixvodor.standin.StandInPrinter;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.OperatePrinterType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DebugOutputTest {

    /**
     * Runs before and after each test and switches image saving off before reset, so the switch
     * never carries over to other tests.
     */
    @Before
    @After
    public void reset() {
        PrinterTestSupport.api().setSaveDebugImage(false);
        PrinterTestSupport.reset();
    }

    @Test
    public void savedDebugImagesArePngsOfEachLabelAndBlock() throws Exception {
        // External storage is marked mounted so the debug folder can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StandInPrinter printer = PrinterTestSupport.connectWifi("P51-DBG-01");
        ixvodorPrinterOperateAPI api = PrinterTestSupport.api();
        api.setSaveDebugImage(true);
        // Two labels, each built by the callback below with its own number in the text.
        api.setPrintListCount(2);
        api.setIPrinterSetLabelParamInterface((label, number) -> {
            label.setLabelWidth(200);
            label.setLabelHeight(100);
            ixvodorPrinterBlockParamHelper text = new ixvodorPrinterBlockParamHelper();
            text.setLeft(10);
            text.setTop(10);
            text.setWidth(150);
            text.setHeight(50);
            text.setPaintTextSize(40);
            text.setBlockTextParamList(new String[]{"LABEL " + number});
            label.setBlockParam(text);
        });
        api.doOperatePrinter(PrinterTestSupport.app());
        // Waits until the printer has counted both labels and printing has stopped, so all files
        // are written.
        assertTrue(waitUntil(() -> printer.labels() == 2 && !api.isPrinting(), 10000));

        File[] saved = new File(Environment.getExternalStorageDirectory(), "ixvodorPrinterDebug").listFiles();
        // A leading run of digits and an underscore is stripped before sorting; each label gives
        // one label file and one block file both numbered 1, so every name appears twice.
        List<String> names = Arrays.stream(saved).map(f -> f.getName().replaceFirst("^\\d+_", "")).sorted().toList();
        assertEquals(List.of("debug_block_1.png", "debug_block_1.png", "debug_label_1.png", "debug_label_1.png"), names);
        for (File f : saved) {
            byte[] png = Files.readAllBytes(f.toPath());
            Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
            if (f.getName().contains("label")) {
                // The label image is as wide as the head, not the 200-dot label, while its height
                // is the label's 100.
                assertEquals(576, image.getWidth()); // the P51 head: 72 bytes a line
                assertEquals(100, image.getHeight());
            }
            // Block images are checked too; hasBlack needs a pixel exactly equal to Color.BLACK.
            assertTrue(f.getName(), hasBlack(image));
        }
    }

    @Test
    public void outputDebugMessageDumpsSentAndReceivedBytesOnlyWhileOn() {
        PrinterTestSupport.connectWifi("P51-DBG-02");
        ixvodorPrinterOperateAPI api = PrinterTestSupport.api();
        // System.out is restored in the finally block, so a failing command cannot leave the
        // output captured.
        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        byte[] reply;
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            api.setOutputDebugMessage(true);
            // Only this first command runs with messages on; its reply is kept to build the
            // expected received line.
            reply = api.doOperatePrinterCommand(OperatePrinterType.operateCheck, 0);
            api.setOutputDebugMessage(false);
            api.doOperatePrinterCommand(OperatePrinterType.operatePrinterFirmware, 0);
        } finally {
            System.setOut(stdout);
        }
        String out = captured.toString(StandardCharsets.UTF_8);
        // "发送" marks a sent frame, followed by the frame in hex.
        assertTrue(out, out.contains("发送：660600100084"));
        StringBuilder hex = new StringBuilder();
        // Masking with 0xFF makes negative bytes print as two hex digits, matching the "接收"
        // (received) line.
        for (byte b : reply) hex.append(String.format("%02x", b & 0xFF));
        assertTrue(out, out.contains("接收：" + hex));
        // The second command ran with messages off, so its frame must not appear in the captured
        // output.
        assertFalse(out, out.contains("6605005045"));
    }

    /**
     * Scans row by row and stops at the first exact black pixel; an image with no pixels returns
     * false.
     */
    private static boolean hasBlack(Bitmap image) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) if (image.getPixel(x, y) == Color.BLACK) return true;
        }
        return false;
    }
}
