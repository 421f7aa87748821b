/*
 * Converts label parameters into per-label dot-array byte lists on background threads and queues
 * them in a shared list for printing. DotArrayThreadStart starts a label-parameter thread from the
 * registered callback and a conversion thread that waits for that data. The conversion thread then
 * picks a printer store type and converts each label in order through PrivateDotArrayThread. Each
 * label's result, or null on failure, is appended to the queue, and printWaitCount is incremented.
 * DotArrayReSetThreadStart rebuilds the first queued entry in place, and the stop and pause flags
 * are polled by the loops rather than enforced by interrupts.
 */
package com.ixvodor.wewinprinter_api;

import android.content.Context;
import android.graphics.Bitmap;
import java.util.ArrayList;
import java.util.Locale;

class ixvodorPrinterOperateHelper implements ixvodorPrinterConnectionHelper.IPropertyConnectedListener
{
    private Context context;
    /**
     * When true, p70s conversion polls every 100 ms until backgroundBitmap is non-null, so the
     * bitmap must eventually be supplied or that label's conversion never finishes.
     */
    private boolean hasBackground = false;
    private Bitmap backgroundBitmap = null;
    //region private boolean isStopDotArrayThread = false;
    private boolean isStopDotArrayThread = false;
    //endregion

    //region private boolean isPauseDotArrayThread = false;
    private boolean isPauseDotArrayThread = false;
    //endregion

    //region private boolean isStopPrintThread = false;
    private boolean isStopPrintThread = false;
    //endregion

    private static String getMessage = "";

    /**
     * Holds the queue of generated dot arrays and the threads that fill it; its synchronized
     * methods and the synchronized blocks in the reset thread all lock this same instance.
     */
    class MyDotArrayThread
    {
        //region private int printWaitCount = 0;
        private int printWaitCount = 0;

        /**
         * Counts labels whose conversion has been attempted, successful or not, since
         * PrivateDotArrayThread increments it at its end either way.
         */
        public synchronized int getPrintWaitCount()
        {
            return printWaitCount;
        }

        public synchronized void setPrintWaitCount(int printWaitCount)
        {
            this.printWaitCount = printWaitCount;
        }
        //endregion

        //region private Thread dotArrayThread = null;
        private Thread dotArrayThread = null;

        public Thread getDotArrayThread()
        {
            return dotArrayThread;
        }

        //endregion

        //region private Thread labelParamThread = null;
        private Thread labelParamThread = null;

        public Thread getLabelParamThread()
        {
            return labelParamThread;
        }

        //endregion

        //region private boolean startDotArrayThread = false;
        private boolean startDotArrayThread = false;

        public boolean isStartDotArrayThread()
        {
            return startDotArrayThread;
        }

        //endregion

        //region private ArrayList<ArrayList<ixvodorPrinterByteArrayHelper>> currDotByteArrayList = null;
        private ArrayList<ArrayList<ixvodorPrinterByteArrayHelper>> currDotByteArrayList = null;

        /**
         * Lazily recreates the list, so even after setCurrDotByteArrayList(null) callers receive
         * an empty list rather than null.
         */
        public ArrayList<ArrayList<ixvodorPrinterByteArrayHelper>> getCurrDotByteArrayList()
        {
            if (currDotByteArrayList == null)
                currDotByteArrayList = new ArrayList<ArrayList<ixvodorPrinterByteArrayHelper>>();

            return currDotByteArrayList;
        }

        public void setCurrDotByteArrayList(ArrayList<ArrayList<ixvodorPrinterByteArrayHelper>> dotByteArrayList)
        {
            this.currDotByteArrayList = dotByteArrayList;
        }

        /**
         * Entries are dropped once the print thread is stopped; a null entry is accepted and marks
         * a label whose conversion failed.
         */
        public synchronized void addCurrDotByteArray(ArrayList<ixvodorPrinterByteArrayHelper> dotByteArrayList)
        {
            if (isStopPrintThread())
                return;

            getCurrDotByteArrayList().add(dotByteArrayList);
        }
        //endregion

        public MyDotArrayThread()
        {
            currDotByteArrayList = new ArrayList<ArrayList<ixvodorPrinterByteArrayHelper>>();
        }

        /**
         * The conversion loops swallow exceptions thrown from their sleeps, so an interrupt alone
         * does not end them; they exit through the stop-flag checks.
         */
        public void StopDotArrayThread()
        {
            if (dotArrayThread != null)
                dotArrayThread.interrupt();

            dotArrayThread = null;

            if (labelParamThread != null)
                labelParamThread.interrupt();

            labelParamThread = null;
        }

        /**
         * 重新生成标签点阵数据
         */
        public void DotArrayReSetThreadStart(final ixvodorPrinterLabelParamHelper labelParam, final ixvodorPrinterOperateAPI.CheckPrinterStoreType tempType)
        {
            // Set before the thread starts, so a caller polling isDotArrayReseting sees true at
            // once; the finally block clears it on success or failure.
            DotArrayReseting = true;
            Thread dotArrayThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Expects a non-empty queue: on an empty list remove(0) throws, the catch
                        // runs, and a null is inserted at the front instead.
                        synchronized (MyDotArrayThread.this) { MyDotArrayThread.this.getCurrDotByteArrayList().remove(0); }

                        float widthMultiple = 1;
                        float heightMultiple = 1;
                        // Only check_Store300Point scales the width here; PrivateDotArrayThread
                        // also accepts check_Store300FontArea and scales height for p70 names.
                        if (tempType == ixvodorPrinterOperateAPI.CheckPrinterStoreType.check_Store300Point) {
                            widthMultiple = 1.4778326f;
                            heightMultiple = 1;
                        }

                        boolean isDDFLabel = false;
                        // DDF mode applies when the lowercased name starts with neither p30 nor
                        // p70 and the gap is zero or more; for example "P30S" gives false, while
                        // another name with gap 0 gives true.
                        if (!(getPrinterName().toLowerCase(Locale.US).startsWith("p30") || getPrinterName().toLowerCase(Locale.US).startsWith("p70"))
                                && getDdfGap() >= 0) {
                            isDDFLabel = true;
                        }
                        ArrayList<ixvodorPrinterByteArrayHelper> blockByteArray = ixvodorPrinterDotArrayHelper.getInstance().getDotArrayFromByteByBlock(labelParam, getLabelWidth(), getLabelHeight(), getPrintDirect(), widthMultiple, heightMultiple, isDDFLabel);
                        // Reinserted at index 0, so the regenerated label keeps the position of
                        // the entry it replaced.
                        synchronized (MyDotArrayThread.this) { MyDotArrayThread.this.getCurrDotByteArrayList().add(0, blockByteArray); }
                    } catch (Exception error) {
                        System.out.println("生成打印点阵队列异常，原因：" + error.getMessage());
                        synchronized (MyDotArrayThread.this) { MyDotArrayThread.this.getCurrDotByteArrayList().add(0, null); }
                    } finally {
                        DotArrayReseting = false;
                    }
                }
            });
            dotArrayThread.start();
        }

        //region private boolean DotArrayReseting = false;
        private boolean DotArrayReseting = false;

        public boolean isDotArrayReseting() {
            return DotArrayReseting;
        }
        //endregion

        /**
         * 开启生成标签点阵数据的线程
         */
        public void DotArrayThreadStart()
        {
            // The label-parameter thread is started first and its reference stored, so the
            // conversion thread can wait on it when no print count is set.
            if (iSetLabelParamListThread != null) {
                labelParamThread = iSetLabelParamListThread.setLabelParamListThread(getLabelParamList());
                labelParamThread.start();
                dotArrayThread = DotArrayThread();
                dotArrayThread.start();
            } else
                System.out.println("未设置标签参数列表回调对象！");
        }

        private Thread DotArrayThread()
        {
            return new Thread(new Runnable() {
                @Override
                public void run() {
                    // With no preset count, waits for the label-parameter thread to end and then
                    // uses the size of the list it produced.
                    if (getPrintListCount() <= 0) {
                        while (labelParamThread != null && labelParamThread.isAlive()) {
                            try {
                                Thread.sleep(100);
                            } catch (Exception error) {
                            }
                        }
                        setPrintListCount(getLabelParamList().size());
                    }

                    // With zero labels, startDotArrayThread stays false and nothing is queued.
                    if (getPrintListCount() <= 0) {
                        startDotArrayThread = false;

                        System.out.println("待打印标签数为0！");

                        return;
                    }

                    startDotArrayThread = true;
                    ixvodorPrinterAsyncProgress.showMessage = showAsyncProcess();
                    // Waits for any running connection check to end before querying the printer
                    // type.
                    while (ixvodorPrinterConnectionHelper.getInstance(context).isCheckingConnection()) {
                        try {
                            Thread.sleep(10);
                        } catch (Exception error) {
                        }
                    }

                    ixvodorPrinterOperateAPI.CheckPrinterStoreType tempType = ixvodorPrinterOperateAPI.CheckPrinterStoreType.check_StorePointArea_Empty;
                    // p70s printers use their own type check; a null type from either check stops
                    // the print thread before any label is converted.
                    if (getPrinterName().toLowerCase(Locale.US).startsWith("p70s"))
                        tempType = doCheckP70SPrinterType();
                    else
                        tempType = doCheckPrinterType();

                    if (tempType == null) {
                        setStopPrintThread(true);

                        return;
                    }

                    // getPrintListCount is reread on each pass, so the bound follows its current
                    // value.
                    for (int tempInt = 0; tempInt < getPrintListCount(); ++tempInt) {
                        try {
                            if (isStopDotArrayThread()) {
                                System.out.println("取消点阵换算！");

                                return;
                            }

                            // Pausing is polled every 500 ms, and a stop request also ends the
                            // wait.
                            while (isPauseDotArrayThread()
                                    && !isStopDotArrayThread()) {
                                try {
                                    Thread.sleep(500);
                                } catch (Exception error) {
                                }
                            }

                            // The label list may still be filling, so this waits until index
                            // tempInt exists or a stop is requested.
                            while (getLabelParamList().size() <= tempInt
                                    && !isStopDotArrayThread()) {
                                try {
                                    Thread.sleep(100);
                                } catch (Exception error) {
                                }
                            }

                            if (isStopDotArrayThread()) {
                                System.out.println("取消点阵换算！");

                                return;
                            }

                            // An exception for one label is logged and the loop moves on to the
                            // next index.
                            PrivateDotArrayThread(tempInt, tempType);
                        } catch (Exception error) {
                            System.out.println("启动线程失败，原因：" + error.getMessage());
                        }
                    }
                }
            });
        }

        private void PrivateDotArrayThread(int tempInt, ixvodorPrinterOperateAPI.CheckPrinterStoreType tempType)
        {
            try {
                // Guards against a list that shrank or never reached this index.
                if (getLabelParamList().size() <= tempInt) {
                    System.out.println("待生成标签数不足！");
                    return;
                }

                final ixvodorPrinterLabelParamHelper labelParam = getLabelParamList().get(tempInt);
                float widthMultiple = 1;
                float heightMultiple = 1;

                // Both 300 store types scale the width, and a p70 prefix, which includes p70s,
                // also scales the height; for example "P70S" with check_Store300Point sets both
                // multiples to 1.4778326f.
                if (tempType == ixvodorPrinterOperateAPI.CheckPrinterStoreType.check_Store300Point
                    || tempType == ixvodorPrinterOperateAPI.CheckPrinterStoreType.check_Store300FontArea) {
                    widthMultiple = 1.4778326f;
                    heightMultiple = 1;
                    if (getPrinterName().toLowerCase(Locale.US).startsWith("p70"))
                        heightMultiple = 1.4778326f;
                }

                ArrayList<ixvodorPrinterByteArrayHelper> blockByteArray = null;
                // p70s printers convert the label as one whole block, other printers block by
                // block.
                if (getPrinterName().toLowerCase(Locale.US).startsWith("p70s")) {
                    if (hasBackground) {
                        // wait until the background image has been loaded
                        while(backgroundBitmap == null) {
                            try {
                                Thread.sleep(100);
                            } catch (Exception error) {

                            }
                        }
                        // The background is added as an unrotated image block at the origin, sized
                        // to the bitmap itself, and is stored on the shared label parameter
                        // object.
                        ixvodorPrinterBlockParamHelper blockParam = new ixvodorPrinterBlockParamHelper();
                        blockParam.setViewType(ixvodorPrinterBlockParamHelper.ViewTypeEnum.image);
                        blockParam.setBitmap(backgroundBitmap);
                        blockParam.setLeft(0);
                        blockParam.setTop(0);
                        blockParam.setRotation(0);
                        blockParam.setWidth(backgroundBitmap.getWidth());
                        blockParam.setHeight(backgroundBitmap.getHeight());

                        labelParam.setBlockParam(blockParam);
                    }

                    blockByteArray = ixvodorPrinterDotArrayHelper.getInstance().getDotArrayFromByteByWholeBlock(labelParam, getLabelWidth(), getLabelHeight(), getPrintDirect(), widthMultiple, heightMultiple);
                } else {
                    boolean isDDFLabel = false;
                    if (!(getPrinterName().toLowerCase(Locale.US).startsWith("p30") || getPrinterName().toLowerCase(Locale.US).startsWith("p70"))
                            && getDdfGap() >= 0) {
                        isDDFLabel = true;
                    }
                    blockByteArray = ixvodorPrinterDotArrayHelper.getInstance().getDotArrayFromByteByBlock(labelParam, getLabelWidth(), getLabelHeight(), getPrintDirect(), widthMultiple, heightMultiple, isDDFLabel);
                }

                // Appended at the end, and labels are converted one at a time on this thread, so
                // queue order follows label index.
                addCurrDotByteArray(blockByteArray);
            } catch (Exception error) {
                System.out.println("生成打印点阵队列异常，原因：" + error.getMessage());

                // A null is appended on failure so that later entries keep their index alignment
                // with the label list.
                addCurrDotByteArray(null);
            }

            // Runs after both success and failure, so the count reflects every label attempted.
            this.setPrintWaitCount(this.getPrintWaitCount() + 1);
        }
    }

    /**
     * Supplies the thread that produces the label parameter list; while it is null,
     * DotArrayThreadStart only prints a message and starts nothing.
     */
    private ixvodorPrinterOperateAPI.ISetLabelParamListThread iSetLabelParamListThread = null;
}
