// Stand-in for the separate serial-port service app (com.ixvodor.wewinprinter.service): a Binder implementing
// IPrinterService that hands each frame to a StandInPrinter, and, under Robolectric, the running service and
// the binding that SerialPortConnect looks for.
package com.ixvodor.standin;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;

import com.ixvodor.wewinprinter2015_interface.IPrinterClient;
import com.ixvodor.wewinprinter2015_interface.IPrinterService;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public final class StandInPrinterService extends IPrinterService.Stub {
    public static final ComponentName COMPONENT = new ComponentName("com.ixvodor.wewinprinter.service",
            "com.ixvodor.wewinprinter.service.ixvodorPrinterService");
    private final StandInPrinter printer;
    private volatile IPrinterClient client;
    private volatile int batteryLevel = -1;

    public StandInPrinterService(StandInPrinter printer) { this.printer = printer; }

    /** Under Robolectric: runs this service and lets the application bind to it, as the service app would. */
    public StandInPrinterService install() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = COMPONENT;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(info));
        shadowOf(app).setComponentNameAndServiceForBindService(COMPONENT, this);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        return this;
    }

    public StandInPrinter printer() { return printer; }
    /** The client the library registered, or null. */
    public IPrinterClient client() { return client; }
    /** The last battery level the library passed on, or -1. */
    public int batteryLevel() { return batteryLevel; }

    @Override public String getPrinterName() { return printer.name(); }
    @Override public void register(IPrinterClient c) { client = c; }
    @Override public int queryWorkingDev() { return -1; }
    @Override public byte[] callIxvodorPrinterService(byte[] data) { return printer.handle(data); }
    @Override public void setBatteryLevel(int level) { batteryLevel = level; }
}
