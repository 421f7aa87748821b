package com.ixvodor.wewinprinter_api;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.ixvodor.standin.PrinterSocketShadow;
import com.ixvodor.standin.StandInPrinter;
import com.ixvodor.standin.WifiPrinterServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Shared support for tests that drive the library from {@link ixvodorPrinterOperateAPI} against a StandInPrinter.
 * <pre>
 *   &#64;Before and &#64;After:  PrinterTestSupport.reset();     // fresh library singletons, stand-ins closed
 *   ixvodorPrinterOperateAPI api = PrinterTestSupport.api();
 *   StandInPrinter p = PrinterTestSupport.connectWifi("P51-0001"); // served on loopback, connected over Wi-Fi
 *   ... api.doOperatePrinter(...) ...
 *   assertTrue(PrinterTestSupport.waitUntil(() -&gt; p.labels() == 2, 10_000)); // then read p.frames(), p.blocks()
 *   Events events = new Events(); api.setIPrinterConnectionInterface(events);  // records the connection callbacks
 * </pre>
 * waitUntil runs the main looper while it waits, so callbacks the library posts there arrive. The library's
 * heartbeat runs every second in real time from the moment of connecting. For the other links see
 * ConnectionJobsTest: PrinterSocketShadow.attach (SPP) and PrinterGattShadow.attach (BLE), each with its shadow
 * in &#64;Config(shadows = ...), and new StandInPrinterService(printer).install() (serial port).
 */
final class PrinterTestSupport {
    private static final List<WifiPrinterServer> servers = new ArrayList<>();

    private PrinterTestSupport() {}

    static Context app() { return RuntimeEnvironment.getApplication(); }

    static ixvodorPrinterOperateAPI api() { return ixvodorPrinterOperateAPI.getInstance(app()); }

    /** Closes the link, stops searches and timers of the library's singletons, then drops them and the stand-ins. */
    static void reset() {
        try {
            ixvodorPrinterConnectionHelper helper = (ixvodorPrinterConnectionHelper) field(ixvodorPrinterConnectionHelper.class, "instance").get(null);
            if (helper != null) {
                helper.doStopSearch();
                helper.closeSocket();
                cancel(field(ixvodorPrinterConnectionHelper.ConnectedListener.class, "mScanConnectionTimer").get(field(ixvodorPrinterConnectionHelper.class, "connectedListener").get(helper)));
                Object spp = field(ixvodorPrinterConnectionHelper.class, "bluetoothConnect_spp").get(helper);
                cancel(field(spp.getClass(), "connectTimeoutTimer").get(spp));
            }
            field(ixvodorPrinterConnectionHelper.class, "instance").set(null, null);
            field(ixvodorPrinterOperateAPI.class, "instance").set(null, null);
            for (WifiPrinterServer s : servers) s.close();
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException(e);
        }
        servers.clear();
        PrinterSocketShadow.reset();
    }

    /** A stand-in printer of that name (the name picks the model) served on loopback; the phone has not joined it. */
    static WifiPrinterServer serveWifi(String name) {
        try {
            WifiPrinterServer server = new WifiPrinterServer(new StandInPrinter(name));
            servers.add(server);
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Serves a stand-in of that name, joins its network and connects over Wi-Fi through the API; fails if not connected in 5 s. */
    static StandInPrinter connectWifi(String name) {
        return connectWifi(name, p -> {});
    }

    /** As connectWifi(name), with the stand-in set up first (DPI, RFID, ... that the library reads on connecting). */
    static StandInPrinter connectWifi(String name, Consumer<StandInPrinter> setUp) {
        WifiPrinterServer server = serveWifi(name);
        setUp.accept(server.printer());
        server.join(app());
        ixvodorPrinterOperateAPI api = api();
        api.doOpenConnection(ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.wifi, name);
        assertTrue("not connected to " + name, waitUntil(api::isConnected, 5000));
        return server.printer();
    }

    /** Polls {@code condition} for up to {@code millis} of real time, running the main looper between polls. */
    static boolean waitUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Records what IPrinterConnectionInterface reports, from whatever thread. */
    static final class Events implements ixvodorPrinterOperateAPI.IPrinterConnectionInterface {
        final List<Boolean> connected = new CopyOnWriteArrayList<>();
        final List<Object> devices = new CopyOnWriteArrayList<>();
        final List<ixvodorPrinterOperateAPI.PrinterDisconnectReason> reasons = new CopyOnWriteArrayList<>();
        volatile byte[] dpiBytes;

        @Override public void OnPrinterConnectionChangeListener(boolean isConnection, Object device) {
            devices.add(device == null ? "null" : device);
            connected.add(isConnection);
        }

        @Override public void OnPrinterDisconnectChangeListener(ixvodorPrinterOperateAPI.PrinterDisconnectReason reason) { reasons.add(reason); }

        @Override public void OnPrinterGetDPIListener(byte[] resultBytes) { dpiBytes = resultBytes; }
    }

    /** Dots of the line on both labels of {@link #TWO_LABELS} and of the image on the second. */
    static final int LINE_DOTS = 80 * 4, IMAGE_DOTS = 32 * 32;

    /** 96 x 120-dot labels at 203 dpi: the first says "HI", the second holds a black 32 x 32 image; both an 80 x 4 line below. */
    static final ixvodorPrinterOperateAPI.IPrinterSetLabelParamInterface TWO_LABELS = (label, number) -> {
        label.setLabelWidth(96);
        label.setLabelHeight(120);
        ixvodorPrinterBlockParamHelper line = block(ixvodorPrinterBlockParamHelper.ViewTypeEnum.line, 8, 100, 80, 4);
        line.setLineWidth(4);
        label.setBlockParam(line);
        if (number == 1) {
            ixvodorPrinterBlockParamHelper text = block(ixvodorPrinterBlockParamHelper.ViewTypeEnum.text, 8, 8, 80, 40);
            text.setPaintTextSize(32);
            text.setBlockTextParamList(new String[]{"HI"});
            label.setBlockParam(text);
        } else {
            Bitmap image = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
            image.eraseColor(Color.BLACK);
            ixvodorPrinterBlockParamHelper picture = block(ixvodorPrinterBlockParamHelper.ViewTypeEnum.image, 16, 16, 32, 32);
            picture.setBitmap(image);
            label.setBlockParam(picture);
        }
    };

    static ixvodorPrinterBlockParamHelper block(ixvodorPrinterBlockParamHelper.ViewTypeEnum type, float left, float top, float width, float height) {
        ixvodorPrinterBlockParamHelper block = new ixvodorPrinterBlockParamHelper();
        block.setViewType(type);
        block.setLeft(left);
        block.setTop(top);
        block.setWidth(width);
        block.setHeight(height);
        return block;
    }

    /** Records what IPrinterOperationInterface and IPrinterAutoPauseInterface report; {@code then} runs on the reporting thread after each. */
    static final class JobEvents implements ixvodorPrinterOperateAPI.IPrinterOperationInterface, ixvodorPrinterOperateAPI.IPrinterAutoPauseInterface {
        final List<String> list = new CopyOnWriteArrayList<>();
        volatile Consumer<String> then = event -> {};

        /** Listens to the API's print job from now on. */
        JobEvents listen() {
            api().setIPrinterOperationInterface(this);
            api().setIPrinterAutoPauseInterface(this);
            return this;
        }

        /** The job reported its end: over or failed. */
        boolean ended() {
            for (String event : list) if (event.equals("over") || event.startsWith("failed")) return true;
            return false;
        }

        private void add(String event) {
            list.add(event);
            then.accept(event);
        }

        @Override public void OnPrinterOperateSuccessEvent(int labelCount) { add("success " + labelCount); }

        @Override public void OnPrinterOperateOverEvent() { add("over"); }

        @Override public void OnPrinterOperateFailedEvent(int responseCode, int hasPrintNum, String notifyMessage) { add("failed " + responseCode + " " + notifyMessage); }

        @Override public void OnPrinterPausedEvent(int responseCode, int hasPrintNum, String notifyMessage) { add("paused " + responseCode + " " + notifyMessage); }

        @Override public void OnPrinterRestoredEvent() { add("restored"); }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void cancel(Object timer) {
        if (timer != null) ((Timer) timer).cancel();
    }
}
