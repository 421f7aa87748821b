// Stand-in for a Bluetooth SPP label printer's RFCOMM link: a Robolectric BluetoothSocket shadow whose streams
// are a StandInPrinter's. With no printer attached, connect() fails the way a switched-off printer does.
// Use with @Config(shadows = PrinterSocketShadow.class).
package com.ixvodor.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/** Every socket reaches the one attached printer (the shadow hands out one socket per test anyway). */
@Implements(BluetoothSocket.class)
public class PrinterSocketShadow extends ShadowBluetoothSocket {
    private static volatile StandInPrinter printer;

    /** Puts {@code p} behind the paired device at {@code mac}, named as the printer, and returns that device. */
    public static BluetoothDevice attach(String mac, StandInPrinter p) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(p.name());
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        printer = p;
        return device;
    }

    @Resetter public static void reset() { printer = null; }

    @Implementation protected void connect() throws IOException {
        StandInPrinter p = printer;
        if (p == null) throw new IOException("read failed, socket might closed or timeout, read ret: -1");
        super.connect();
        p.openLink();
    }

    @Implementation protected InputStream getInputStream() { return printer.toSdk(); }

    @Implementation protected OutputStream getOutputStream() { return printer.fromSdk(); }
}
