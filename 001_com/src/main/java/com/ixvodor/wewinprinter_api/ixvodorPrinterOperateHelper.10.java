package com.ixvodor.wewinprinter_api;

class ixvodorPrinterOperateHelper implements ixvodorPrinterConnectionHelper.IPropertyConnectedListener {

    /**
     * Non-static, so every instance holds a reference to its enclosing helper.
     */
    class MyXmlDataArrayThread {
    }
}
