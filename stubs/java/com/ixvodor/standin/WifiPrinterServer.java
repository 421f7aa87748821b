// Stand-in for a Wi-Fi label printer's network side: the printer's TCP port, served on this machine's
// loopback (an ephemeral port) and pumped to and from a StandInPrinter. WifiConnect is pointed at it by the
// system properties ixvodor.wifi.host / ixvodor.wifi.port, which the constructor sets.
package com.ixvodor.standin;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import static org.robolectric.Shadows.shadowOf;

/** One printer on one port; it serves one SDK connection at a time, as a printer does. */
public final class WifiPrinterServer implements AutoCloseable {
    private final StandInPrinter printer;
    private final ServerSocket server;
    private volatile int connections;

    /** Listens on 127.0.0.1 at once and points WifiConnect here (ixvodor.wifi.host / ixvodor.wifi.port). */
    public WifiPrinterServer(StandInPrinter printer) throws IOException {
        this.printer = printer;
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        System.setProperty("ixvodor.wifi.host", host());
        System.setProperty("ixvodor.wifi.port", String.valueOf(port()));
        Thread t = new Thread(this::serve, "wifi-printer-" + printer.name());
        t.setDaemon(true);
        t.start();
    }

    public String host() { return server.getInetAddress().getHostAddress(); }
    public int port() { return server.getLocalPort(); }
    public StandInPrinter printer() { return printer; }
    /** SDK connections accepted so far. */
    public int connections() { return connections; }

    /** Under Robolectric: the phone has joined the printer's access point (its SSID is the printer's name). */
    public void join(Context context) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(printer.name());
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                connections++;
                printer.openLink();
                OutputStream toSocket = s.getOutputStream();
                Thread replies = new Thread(() -> pump(printer.toSdk(), toSocket), "wifi-printer-replies");
                replies.setDaemon(true);
                replies.start();
                pump(s.getInputStream(), printer.fromSdk());
                printer.closeLink();
                replies.join();
            } catch (IOException | InterruptedException e) {
                printer.closeLink();
            }
        }
    }

    private static void pump(InputStream in, OutputStream out) {
        byte[] buf = new byte[4096];
        try {
            for (int n; (n = in.read(buf)) >= 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // the other side has gone
        }
    }

    /** Stops listening and drops the link; the system properties are cleared if they still point here. */
    @Override public void close() throws IOException {
        if (String.valueOf(port()).equals(System.getProperty("ixvodor.wifi.port"))) {
            System.clearProperty("ixvodor.wifi.host");
            System.clearProperty("ixvodor.wifi.port");
        }
        server.close();
        printer.closeLink();
    }
}
