// Stand-in for the callback interface of the separate serial-port service app, which can't be had
// here: only the method that the library implements.
package com.ixvodor.wewinprinter2015_interface;

interface IPrinterClient {
    void callIxvodorPrinterClient(String message);
}
