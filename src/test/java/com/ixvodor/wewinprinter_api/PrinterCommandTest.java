package com.ixvodor.wewinprinter_api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixvodor.standin.StandInPrinter;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.OperatePrinterType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** doOperatePrinterCommand, every type, on a new-protocol (H51) and a legacy (P50) printer over Wi-Fi. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PrinterCommandTest {
    /**
     * Passed as the level argument with every command type.
     */
    private static final int LEVEL = 12;
    // Frames without their checksum; a type missing from a printer's map sends nothing and returns null.
    private static final Map<OperatePrinterType, String> NEW_PROTOCOL = Map.of(
            OperatePrinterType.operateCheck, "6606001000",
            OperatePrinterType.operatePrinterCharge, "660600b900",
            OperatePrinterType.operatePrinterFirmware, "66050050");
    private static final Map<OperatePrinterType, String> LEGACY = Map.ofEntries(
            Map.entry(OperatePrinterType.operateIntoPaper, "6607a200010c"),
            Map.entry(OperatePrinterType.operateBackPaper, "6607a201010c"),
            Map.entry(OperatePrinterType.operateDarkness, "6605a50c"),
            Map.entry(OperatePrinterType.operateShakeHand, "6605a000"),
            Map.entry(OperatePrinterType.operateCheck, "6605a100"),
            Map.entry(OperatePrinterType.operatePrinterName, "6605b500"),
            Map.entry(OperatePrinterType.operateCheckCuttingPaperType, "6606e50002"),
            Map.entry(OperatePrinterType.operateTearPaper, "6606e50100"),
            Map.entry(OperatePrinterType.operateManualCuttingPaper, "6606e50101"),
            Map.entry(OperatePrinterType.operateAutoCuttingPaper, "6606e50102"),
            Map.entry(OperatePrinterType.operateSendModelId, "6606bd0c00"));

    @Parameters(name = "{0}")
    public static List<Object[]> printers() {
        // Each entry is the model name, its frame map and the heartbeat frame the library keeps
        // sending while connected; heartbeats are ignored when checking what a command sent.
        return List.of(new Object[]{"H51-CMD-01", NEW_PROTOCOL, "660600100084"},
                new Object[]{"P50-CMD-01", LEGACY, "00000000"});
    }

    private final String name;
    private final Map<OperatePrinterType, String> frames;
    private final String heartbeat;

    public PrinterCommandTest(String name, Map<OperatePrinterType, String> frames, String heartbeat) {
        this.name = name;
        this.frames = frames;
        this.heartbeat = heartbeat;
    }

    @Before
    @After
    public void reset() {
        PrinterTestSupport.reset();
    }

    @Test
    public void eachCommandSendsItsFrameWithTheLevelAndReturnsThePrintersReply() {
        StandInPrinter printer = PrinterTestSupport.connectWifi(name);
        // Not connected; it only computes the reply the connected printer should have given.
        StandInPrinter twin = new StandInPrinter(name);
        for (OperatePrinterType type : OperatePrinterType.values()) {
            // Cleared for each type so the frames read below belong to this command and the
            // heartbeats around it.
            printer.clear();
            byte[] reply = PrinterTestSupport.api().doOperatePrinterCommand(type, LEVEL);
            List<String> sent = new ArrayList<>();
            for (byte[] f : printer.frames()) sent.add(hex(f));
            String frame = frames.containsKey(type) ? withChecksum(frames.get(type)) : null;
            if (frame == null) {
                assertNull(type.name(), reply);
                assertTrue(type + " sent " + sent, sent.stream().allMatch(heartbeat::equals));
                continue;
            }
            assertTrue(type + " sent " + sent, sent.contains(frame));
            // Heartbeats are removed unless the heartbeat is the expected frame itself. That is
            // the case for the H51 check, where 6606001000 plus checksum 84 equals the heartbeat.
            // distinct allows the frame to be sent more than once.
            assertEquals(type.name(), List.of(frame), sent.stream().filter(f -> !f.equals(heartbeat) || f.equals(frame)).distinct().toList());
            assertArrayEquals(type.name(), twin.handle(bytes(frame)), reply);
        }
    }

    private static String withChecksum(String hex) {
        int sum = 0;
        for (byte b : bytes(hex)) sum += b & 0xFF;
        // Adds the byte that brings the sum to a multiple of 256: for 0102 the sum 3 gives 253, so
        // the result is 0102fd. A sum ending in 00 gives 00, not 100, because of the final mask.
        return hex + String.format("%02x", (256 - (sum & 0xFF)) & 0xFF);
    }

    private static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        // Reads two hex digits per byte; an odd trailing digit is dropped by the integer division.
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xFF));
        return s.toString();
    }
}
