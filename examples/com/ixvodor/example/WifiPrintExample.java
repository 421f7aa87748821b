/*
 * Runs one complete print job through the operate API. It joins the printer's network, opens a
 * Wi-Fi connection by printer name, prints two labels, reads status and closes the connection. Two
 * latches carry the library's callbacks back to the test thread, and each wait has a timeout so
 * that a stalled step raises an exception instead of hanging. Every listener is registered before
 * the call that can fire it, so no early callback is lost.
 */
package com.ixvodor.example;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.ixvodor.standin.StandInPrinter;
import com.ixvodor.standin.WifiPrinterServer;
import com.ixvodor.wewinprinter_api.ixvodorPrinterBlockParamHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.OperateCheckStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What an app does with the library: connect to a Wi-Fi printer, print two labels (text and an image), read the
 * printer's status and close. The printer is the stand-in from stubs/ behind a loopback TCP port (WifiPrinterServer),
 * and the phone is Robolectric's. Run it with
 * {@code mvn -B -q test -Dtest=WifiPrintExample -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiPrintExample {

    private static final String PRINTER = "P51-0001";

    @Test
    public void printTwoLabelsOverWifi() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The resource block closes the server when the test ends, even after an exception.
        try (WifiPrinterServer server = new WifiPrinterServer(new StandInPrinter(PRINTER))) {
            server.join(context); //the phone is on the printer's network, which carries the printer's name
            ixvodorPrinterOperateAPI api = ixvodorPrinterOperateAPI.getInstance(context);

            CountDownLatch connected = new CountDownLatch(1);
            // This listener is set before doOpenConnection so that the connect callback cannot
            // fire before anyone is listening.
            api.setIPrinterConnectionInterface(new ixvodorPrinterOperateAPI.IPrinterConnectionInterface() {
                @Override public void OnPrinterConnectionChangeListener(boolean isConnection, Object device) {
                    System.out.println("Connected: " + isConnection);
                    // Only a successful connection releases the latch. A false change leaves the
                    // wait below to time out.
                    if (isConnection) connected.countDown();
                }

                @Override public void OnPrinterDisconnectChangeListener(ixvodorPrinterOperateAPI.PrinterDisconnectReason reason) {
                    System.out.println("Disconnected: " + reason);
                }

                // This callback follows an attribute query, so the printed DPI is the value that
                // query just stored.
                @Override public void OnPrinterGetDPIListener(byte[] resultBytes) {
                    System.out.println("Print head: " + api.getPrinterHorizontalDPI());
                }
            });
            api.doOpenConnection(ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.wifi, PRINTER);
            // await returns false after 5 seconds without a count-down, and that is turned into an
            // exception.
            if (!connected.await(5, TimeUnit.SECONDS)) throw new IllegalStateException("no connection to " + PRINTER);

            //Each label is filled when the library asks for it: number 1 gets text, number 2 an image
            api.setIPrinterSetLabelParamInterface((label, number) -> {
                // The label is 320 by 160. With a 16-pixel margin, the text block's width of 288 =
                // 320 - 2*16 fills the row, and the 96-pixel image ends at row 16 + 96 = 112,
                // inside the 160 rows.
                label.setLabelWidth(320);
                label.setLabelHeight(160);
                ixvodorPrinterBlockParamHelper block = new ixvodorPrinterBlockParamHelper();
                block.setLeft(16);
                block.setTop(16);
                if (number == 1) {
                    block.setWidth(288);
                    block.setHeight(64);
                    block.setPaintTextSize(48);
                    block.setBlockTextParamList(new String[]{"Label 1"});
                } else {
                    // The bitmap is erased to black, so every one of its 96*96 pixels prints dark.
                    Bitmap image = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
                    image.eraseColor(Color.BLACK);
                    block.setViewType(ixvodorPrinterBlockParamHelper.ViewTypeEnum.image);
                    block.setWidth(96);
                    block.setHeight(96);
                    block.setBitmap(image);
                }
                label.setBlockParam(block);
            });
            // The failure event and the over event both release this latch, so the wait ends on
            // either outcome. Per-label success events do not release it.
            CountDownLatch over = new CountDownLatch(1);
            api.setIPrinterOperationInterface(new ixvodorPrinterOperateAPI.IPrinterOperationInterface() {
                @Override public void OnPrinterOperateSuccessEvent(int labelCount) {
                    System.out.println("Printed label " + labelCount);
                }

                @Override public void OnPrinterOperateFailedEvent(int responseCode, int hasPrintNum, String notifyMessage) {
                    System.out.println("Print failed (" + responseCode + "): " + notifyMessage);
                    over.countDown();
                }

                @Override public void OnPrinterOperateOverEvent() {
                    System.out.println("Print job over");
                    over.countDown();
                }
            });
            // The count is set before the job starts, and it matches the two cases handled in the
            // label callback.
            api.setPrintListCount(2);
            api.doOperatePrinter(context);
            // This 10-second wait is what holds the test until the job reports its end.
            if (!over.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("the print job did not end");

            // The query runs after the job has ended, so it does not overlap with printing.
            HashMap<OperateCheckStatus, Object> status = api.doOperateCheckPrinter(Arrays.asList(OperateCheckStatus.printerStatus,
                    OperateCheckStatus.electricityPercent, OperateCheckStatus.labelRemainingLength));
            System.out.println("Printer status: " + status);
            api.doCloseConnection();

            // The printer is read inside the resource block, before the server is closed.
            StandInPrinter printer = server.printer();
            System.out.println("The printer received " + printer.labels() + " labels in " + printer.frames().size() + " frames");
        }
    }
}
