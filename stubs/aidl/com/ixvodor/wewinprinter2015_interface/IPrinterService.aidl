// Stand-in for the interface of the separate serial-port service app, which can't be had here:
// only the methods that the library calls.
package com.ixvodor.wewinprinter2015_interface;

import com.ixvodor.wewinprinter2015_interface.IPrinterClient;

interface IPrinterService {
    String getPrinterName();
    void register(IPrinterClient client);
    int queryWorkingDev();
    byte[] callIxvodorPrinterService(in byte[] data);
    void setBatteryLevel(int level);
}
