/*
 * Binds to a printer service in another package and reports progress to a caller-supplied
 * listener. doBindService fires OnSerialPortConnectStart and issues the bind request. The
 * ServiceConnection then stores the IPrinterService, the printer name and the connected flag,
 * registers a client that shows service messages as long toasts, and fires
 * OnSerialPortConnectOver. unBindService clears that shared state, and isSerialPortWorking queries
 * the device only while a connection is held. getService and getPrinterName return useful values
 * only after a successful connection.
 */
package com.ixvodor.wewinprinter_connect.serial;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.ixvodor.wewinprinter2015_interface.IPrinterClient;
import com.ixvodor.wewinprinter2015_interface.IPrinterService;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterCommonUtil;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterMessageBox;

import java.util.List;

public class SerialPortConnect {
    private Context mContext;

    private Context getContext() {
        return this.mContext;
    }

    public void setContext(Context _mContext) {
        // The context goes through ixvodorPrinterCommonUtil.getApplicationContext before being
        // stored, and binding, unbinding and toasts all use this stored value.
        this.mContext = ixvodorPrinterCommonUtil.getApplicationContext(_mContext);
    }

    private ISerialPortConnectionInterface iSerialPortConnectionInterface;
    private IPrinterService iService = null;

    public IPrinterService getService() {
        return iService;
    }

    private boolean isServiceConnected = false;

    private boolean isServiceBound = false;

    /**
     * Stays empty until onServiceConnected runs, and after a connection it is never null or blank.
     */
    private String printerName = "";

    public String getPrinterName() {
        return printerName;
    }

    public SerialPortConnect(Context context) {
        setContext(context);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                iService = IPrinterService.Stub.asInterface(service);
                if (iService != null) {
                    try {
                        printerName = iService.getPrinterName();
                        // A null or whitespace-only name, or any exception while asking for it,
                        // falls back to the fixed default.
                        if (printerName == null || printerName.trim().isEmpty())
                            printerName = "H50_SerialPort";
                    } catch (Exception e) {
                        printerName = "H50_SerialPort";
                    }
                    isServiceConnected = true;
                    // The registered client lets the service push text back to this process, where
                    // myClient shows each non-empty message as a long toast.
                    iService.register(new myClient(getContext()));
                    System.out.println("连接串口成功！");
                    if (iSerialPortConnectionInterface != null) {
                        iSerialPortConnectionInterface.OnSerialPortConnectOver(true);
                    }
                    return;
                } else
                    System.out.println("连接串口失败，未获取到串口服务！");
            } catch (RemoteException re) {
                System.out.println("连接串口失败，原因：" + re.getMessage());
            }
            // Reached when the binder gives no interface or a remote call throws, so the listener
            // receives a single false result.
            if (iSerialPortConnectionInterface != null)
                iSerialPortConnectionInterface.OnSerialPortConnectOver(false);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing both fields makes isSerialPortWorking return false until onServiceConnected
            // runs again.
            iService = null;
            isServiceConnected = false;
            if (iSerialPortConnectionInterface != null) {
                iSerialPortConnectionInterface.OnSerialPortConnectOver(false);
            }
        }
    };

    class myClient extends IPrinterClient.Stub {

        private Context context;

        private myClient(Context _context) {
            context = _context;
        }

        @Override
        public void callIxvodorPrinterClient(String message) throws RemoteException {
            if (context != null && message.length() > 0)
                ixvodorPrinterMessageBox.ToastMessage(message, context, ixvodorPrinterMessageBox.timeType.longTime);
        }
    }

    /**
     * The listener replaces any earlier one, and the later ServiceConnection events are delivered
     * to it.
     */
    public void doBindService(ISerialPortConnectionInterface _iSerialPortConnectionInterface) {
        iSerialPortConnectionInterface = _iSerialPortConnectionInterface;
        if (iSerialPortConnectionInterface != null) {
            iSerialPortConnectionInterface.OnSerialPortConnectStart();
        }
        try {
            if (getContext() == null) {
                System.out.println("获取串口服务失败，原因：Context为null！");
            } else {
                String serviceName = "com.ixvodor.wewinprinter.service.ixvodorPrinterService";
                // Before Android O, binding proceeds only when the service already shows up among
                // running services, so BIND_AUTO_CREATE never starts it from here; otherwise the
                // caller just gets a false result. From Android O on, other packages' running
                // services are not listed, so binding is attempted directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || hasBoundedService(serviceName)) {
                    // The action given here is overwritten by setAction. setPackage makes the
                    // intent explicit, which bindService requires for service intents from Android
                    // 5.0 on.
                    Intent serviceIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    serviceIntent.setAction(serviceName);
                    serviceIntent.setPackage("com.ixvodor.wewinprinter.service");
                    // A true result only means the bind request was accepted, and the connection
                    // outcome arrives later through onServiceConnected.
                    if (getContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                        isServiceBound = true;
                        System.out.println("获取串口服务成功！");
                        return;
                    } else
                        System.out.println("获取串口服务失败！");
                } else
                    System.out.println("获取串口服务失败，原因：服务未启动或不存在！");
            }
        } catch (Exception ex) {

            System.out.println("获取串口服务失败，原因：" + ex.getMessage());

        }

        // Reached on a null context, a service that was not found, a refused bind or an exception,
        // and each of these paths reports false to the listener.
        if (iSerialPortConnectionInterface != null)
            iSerialPortConnectionInterface.OnSerialPortConnectOver(false);

    }

    public void unBindService() {
        if (getContext() == null) {
            System.out.println("断开串口打印服务失败，Context为null！");
            return;
        }
        try {
            // The flag is set when bindService succeeds, so unbinding is skipped only if no
            // binding was made.
            if (isServiceBound)
                getContext().unbindService(serviceConnection);
        } catch (Exception ex) {
            System.out.println("断开打印服务异常，原因：" + ex.getMessage());

        }
        // The state is reset even when unbindService throws, so a later doBindService starts from
        // a clean state.
        isServiceBound = false;
        iService = null;
        isServiceConnected = false;
    }

    /**
     * No connection, a result of -1 from queryWorkingDev, or any exception all count as not
     * working.
     */
    public boolean isSerialPortWorking() {
        try {
            if (iService != null && isServiceConnected) {
                int reInt = iService.queryWorkingDev();
                if (reInt != -1)
                    return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    private boolean hasBoundedService(String serviceName) {
        if (getContext() == null) {
            System.out.println("判断服务是否存在失败，Context为null！");
            return false;
        }
        ActivityManager mActivityManager
                = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service. Matching compares only the exact class
        // name, not the package.
        List<ActivityManager.RunningServiceInfo> mServiceList = mActivityManager.getRunningServices(Integer.MAX_VALUE);
        for (int i = 0; i < mServiceList.size(); i++) {
            if (serviceName.equals(mServiceList.get(i).service.getClassName()))
                return true;
        }
        return false;
    }



    /**
     * OnSerialPortConnectStart fires synchronously inside doBindService. OnSerialPortConnectOver
     * may come from doBindService itself, from onServiceConnected, or from onServiceDisconnected.
     */
    public interface ISerialPortConnectionInterface {
        public void OnSerialPortConnectStart();

        public void OnSerialPortConnectOver(boolean isSuccess);
    }
}
