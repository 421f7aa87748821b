// Stand-in for a BLE label printer's GATT server: a Robolectric BluetoothGatt shadow that offers the printer's
// service (ABF0, write ABF1, notify ABF2), connects, discovers services asynchronously as a real stack does,
// hands each written packet to a StandInPrinter and sends its replies back as notifications.
// Use with @Config(shadows = PrinterGattShadow.class).
package com.ixvodor.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

@Implements(BluetoothGatt.class)
public class PrinterGattShadow extends ShadowBluetoothGatt {
    private static final String BASE = "-0000-1000-8000-00805F9B34FB";
    private StandInPrinter printer;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;

    /**
     * Puts {@code p} behind the BLE device at {@code mac}, named as the printer, and returns that device: each
     * GATT connection to it gets the printer's service and connects on the main looper. Also turns on the
     * BLE feature, which Robolectric's package manager lacks.
     */
    public static BluetoothDevice attach(String mac, StandInPrinter p) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(p.name());
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            PrinterGattShadow s = Shadow.extract(gatt);
            BluetoothGattService service = new BluetoothGattService(uuid("ABF0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(uuid("ABF1"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            s.notify = new BluetoothGattCharacteristic(uuid("ABF2"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            s.notify.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(write);
            service.addCharacteristic(s.notify);
            s.addDiscoverableService(service);
            s.allowCharacteristicNotification(s.notify);
            s.printer = p;
            s.gatt = gatt;
            new Handler(Looper.getMainLooper()).post(() -> s.notifyConnection(mac));
        });
        return device;
    }

    private static UUID uuid(String short16) { return UUID.fromString("0000" + short16 + BASE); }

    @Implementation(minSdk = 26) @Override protected boolean discoverServices() {
        new Handler(Looper.getMainLooper()).post(super::discoverServices);
        return true;
    }

    @Implementation(minSdk = 26) @Override protected boolean writeCharacteristic(BluetoothGattCharacteristic c) {
        boolean ok = super.writeCharacteristic(c);
        if (ok && printer != null) for (byte[] reply : printer.feed(c.getValue())) notifyWhenRead(reply);
        return ok;
    }

    /** The library takes notifications only while it waits for a reply (BluetoothConnect_BLE.isReadingBuffer(), the
     *  callback's enclosing instance), so the reply waits for that. */
    private void notifyWhenRead(byte[] reply) {
        BluetoothGattCallback cb = getGattCallback();
        Thread t = new Thread(() -> {
            try {
                Field outer = cb.getClass().getDeclaredField("this$0");
                outer.setAccessible(true);
                Object link = outer.get(cb);
                Method reading = link.getClass().getMethod("isReadingBuffer");
                for (long end = System.currentTimeMillis() + 5000; !(Boolean) reading.invoke(link); Thread.sleep(2))
                    if (System.currentTimeMillis() > end) return;
                notify.setValue(reply);
                cb.onCharacteristicChanged(gatt, notify);
            } catch (ReflectiveOperationException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }, "ble-printer-notify");
        t.setDaemon(true);
        t.start();
    }
}
