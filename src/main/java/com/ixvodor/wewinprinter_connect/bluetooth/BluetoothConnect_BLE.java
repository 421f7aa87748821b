/*
 * Keeps one Bluetooth LE link to a printer on Android and exchanges byte packets over it.
 * doConnectDeviceByBluetooth checks the context, adapter and location service, and can first scan
 * for the target address. It then opens a GATT connection by reflection, and the callbacks
 * discover services, request a larger MTU, bind a write characteristic and enable notifications,
 * reporting through IBluetoothBLEConnectionInterface. SendData and SendDataPro block the caller
 * while a payload is split into writeMTU-sized writes, and SendData then waits until
 * onCharacteristicChanged has assembled a reply or the read timeout discards it. Caller and
 * callbacks share the buffer fields and flags, so sending must wait until the connection has been
 * reported successful.
 */
package com.ixvodor.wewinprinter_connect.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterCommonUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BluetoothConnect_BLE {
	
	/**
	 * 连接蓝牙BLE结果的回调接口
	 *
	 */
	public interface IBluetoothBLEConnectionInterface {
		
		/**
		 * 连接蓝牙BLE开始
		 */
		public void OnBluetoothConnectStart();
		
		/**
		 * 连接蓝牙BLE结束
		 * @param isConnected 连接结果,true为成功，false为失败
		 */
		public void OnBluetoothConnectOver(boolean isConnected);
	}
	
	/**
	 * 搜索蓝牙BLE结果的回调接口
	 *
	 */
	interface ISearchCallback {
		/**
		 * Called when a scan result matches the target address, after the scan and search timer
		 * have been stopped; the outer handler then posts doConnect.
		 */
		public void onSuccessEvent();
		
		/**
		 * Called when the legacy scan cannot start, when a scan fails while a search is running,
		 * and on every doStopDiscovery call.
		 */
		public void onFailedEvent();
		
		/**
		 * Called from the timer thread when the search delay passes without a matching device.
		 */
		public void onTimeoutEvent();
	}
	
	/**
	 * DiscoveryBLEDevice waits the larger of this value in milliseconds and ConnectionTimeout.
	 */
	private static final int BLUETOOTH_SERACH_CONNECT_TIMEOUT = 15; //蓝牙连接时，搜索指定打印机的最大时间（秒）
	
	/**
	 * Gives a default ConnectionTimeout of -1000 ms. doConnect arms its timeout only for positive
	 * values, so no connect timeout runs until setConnectionTimeout or the three-argument connect
	 * call supplies one.
	 */
	private static final int BLUETOOTH_CONNECT_TIMEOUT = -1;
	
	private Context mContext; //上下文
	
	private Handler mHandler; //主线程Handler
	
	private String printerName = ""; //返回的打印机名称
	
	private boolean isSearchingDevice = false; //是否正在搜索设备
	
	/**
	 * Milliseconds; doConnect uses it to delay connectTimeoutRunnable, and the search timer also
	 * treats it as a lower bound.
	 */
	private int ConnectionTimeout = BLUETOOTH_CONNECT_TIMEOUT * 1000;
	/**
	 * Milliseconds; defaults to 2000. setReadDataTimeout keeps it positive, so readData always
	 * applies a limit.
	 */
	private int ReadDataTimeout = BLUETOOTH_READ_TIMEOUT * 1000;
	
	/**
	 * Set by setStopConnection(true) and cleared by doConnect at the start of each attempt. The
	 * STATE_CONNECTED, onServicesDiscovered and onMtuChanged callbacks check it, so a cancel takes
	 * effect at the next connection stage.
	 */
	private boolean isStopConnection = false;
	
	/**
	 * Moves disconnected → connecting (doConnect) → discovering (services requested) → connected
	 * (onMtuChanged). Other failure paths leave the state where it is. doCloseConnect, a cancel
	 * reported from a GATT callback, a lost link and a status 133 retry return it to disconnected,
	 * and doConnect does nothing until then.
	 */
	private ConnectStatus connectStatus = ConnectStatus.disconnected; //连接状态
	
	/**
	 * Cleared on each doConnectDeviceByBluetooth call, so a status 133 failure gets at most one
	 * automatic reconnect per request.
	 */
	private boolean isRetriedOn133 = false; //本次连接是否已因133重试
	
	/**
	 * Created only when isDoSearchDevice is true; setStopConnection uses it to stop a running
	 * scan.
	 */
	private DiscoveryBLEDevice discoveryBLEDevice = null;
	
	/**
	 * When false, the connect request posts doConnect straight away and no scan is made.
	 */
	private boolean isDoSearchDevice = false;
	
	private BluetoothAdapter mBluetoothAdapter = null; //蓝牙适配器
	private BluetoothDevice mBluetoothDevice = null; //蓝牙设备
	private BluetoothGatt mBluetoothGatt = null; //蓝牙BLE协议对象
	
	/**
	 * Bound by setBluetoothGattCharacteristic and cleared by doCloseConnect; writeData refuses to
	 * send while it is null.
	 */
	private BluetoothGattCharacteristic writeCharacteristic = null;
	/**
	 * Recorded by setCharacteristicNotification only after the descriptor write is accepted, so
	 * onMtuChanged treats a null value as a failed notification setup.
	 */
	private BluetoothGattCharacteristic notifyCharacteristic = null;
	
	/**
	 * The smallest ATT MTU; minus 3 it gives the 20-byte default packet size.
	 */
	private static final int DEFAULT_MTU = 23; //默认的MTU值，BLE传输最小传输字节数
	/**
	 * Upper clamp used by setBleMtu and the size requested once services are discovered.
	 */
	private static final int DEFAULT_MAX_MTU = 512; //默认的最大MTU值
	
	/**
	 * Private copy of the payload being sent; onCharacteristicWrite clears it when a write fails.
	 */
	private byte[] writeBufferArray = null; //发送的字节数组
	/**
	 * Packet number, not a byte offset: writeData starts copying at writeBufferArrayIndex *
	 * writeMTU.
	 */
	private int writeBufferArrayIndex = 0; //发送的字节index
	/**
	 * Set by SendData and SendDataPro for the length of a transfer. A failed write callback clears
	 * it, which ends their packet loop at its next check.
	 */
	private boolean isWritingBuffer = false; //缓存是否正在发送
	
	/**
	 * Payload bytes per write, set to mtu - 3 in onMtuChanged because an ATT write spends 3 bytes
	 * on opcode and handle; an MTU of 512 gives 509 bytes.
	 */
	private int writeMTU = 20; //发送时的最大MTU值，即单次发送最大包大小
	
	/**
	 * SendData sizes it to the expected reply length. A zero length makes onCharacteristicChanged
	 * take the length from the reply header, and a read timeout sets it to null.
	 */
	private byte[] readBufferArray = null; //返回的字节数组
	/**
	 * True while readData waits. onCharacteristicChanged clears it when a reply is complete, and
	 * readDataTimeoutRunnable clears it on timeout. writeData does not start a packet while it is
	 * set.
	 */
	private boolean isReadingBuffer = false; //是否正在读取
	
	/**
	 * Holds every notification payload of the current reply in arrival order; it is joined again
	 * on each new notification and emptied at the start of each send.
	 */
	private List<byte[]> readBufferArrays = new ArrayList<byte[]>(); //接收数据的缓存
	
	/**
	 * True for SendDataPro so that notifications are ignored when no reply is awaited.
	 */
	private boolean isNotReadBuffer = false;
	
	private IBluetoothBLEConnectionInterface iBluetoothConnectionInterface; //回调接口
	
	/**
	 * The client configuration descriptor that setCharacteristicNotification writes to switch
	 * notifications or indications on the device side.
	 */
	private static final String UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";
	
	/**
	 * Chosen by setBluetoothGattCharacteristic from whichever service the device offers. It also
	 * decides how onCharacteristicChanged reads the reply length: one byte for old_printer, two
	 * for new_printer.
	 */
	private enum UUIDType {
		old_printer,
		new_printer
	}
	
	/**
	 * Stays new_printer unless a connection finds only the old service.
	 */
	private UUIDType uuidType = UUIDType.new_printer;
	
	//新的UUID
	public static final String UUIDSTR_ESPRESSIF_NEW_SERVICE = "0000ABF0-0000-1000-8000-00805F9B34FB";
	/**
	 * Write and notify characteristics looked up under the new service when it is present.
	 */
	private static final String UUIDSTR_ESPRESSIF_NEW_WRITE = "0000ABF1-0000-1000-8000-00805F9B34FB";
	private static final String UUIDSTR_ESPRESSIF_NEW_NOTIFY = "0000ABF2-0000-1000-8000-00805F9B34FB";
	
	//旧的UUID
	private static final String UUIDSTR_ESPRESSIF_SERVICE = "49535343-FE7D-4AE5-8FA9-9FAFD205E455";
	/**
	 * Write and notify characteristics used when only the old service is found.
	 */
	private static final String UUIDSTR_ESPRESSIF_WRITE = "49535343-8841-43F4-A8D4-ECBE34729BB3";
	private static final String UUIDSTR_ESPRESSIF_NOTIFY = "49535343-1E4D-4BD9-BA61-23C647249616";
	
	/**
	 * When true, onCharacteristicChanged prints every raw notification as hex before processing
	 * it.
	 */
	private boolean isOutputDebugMessage = false; //是否输出调试信息
	
	@SuppressLint("NewApi")
	private final Runnable connectTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			if (connectStatus == ConnectStatus.disconnected
					|| connectStatus == ConnectStatus.connected)
				return;
			if (mBluetoothGatt != null) {
				mBluetoothGatt.close();
			}
			System.out.println("连接蓝牙BLE超时！");
			if (iBluetoothConnectionInterface != null) {
				iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
			}
		}
	};
	
	/**
	 * writeData keeps retrying a refused writeCharacteristic call every 10 ms for up to this many
	 * seconds per packet.
	 */
	private static final int BLUETOOTH_WRITE_TIMEOUT = 1; //发送数据时等待写入成功的最大时长（秒）
	
	/**
	 * Default read wait in seconds; also the fallback when setReadDataTimeout receives a
	 * non-positive value.
	 */
	private static final int BLUETOOTH_READ_TIMEOUT = 2;
	
	/**
	 * Used both as a main-thread delayed task and, directly, by readData's own loop. Setting
	 * readBufferArray to null here is why a timed-out SendData returns null.
	 */
	private final Runnable readDataTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			if (isReadingBuffer) {
				isReadingBuffer = false;
				readBufferArray = null;
				readBufferArrays.clear();
				System.out.println("蓝牙BLE读取数据超时！");
			}
		}
	};
	
	private Context getContext() {
		return mContext;
	}
	
	/**
	 * 设置上下文
	 * @param _mContext
	 */
	public void setContext(Context _mContext) {
		mContext = ixvodorPrinterCommonUtil.getApplicationContext(_mContext);
	}
	
	public boolean isWritingBuffer() {
		return isWritingBuffer;
	}
	
	public boolean isReadingBuffer() {
		return isReadingBuffer;
	}
	
	public boolean isOutputDebugMessage() {
		return isOutputDebugMessage;
	}
	
	public void setOutputDebugMessage(boolean isOutputDebugMessage) {
		this.isOutputDebugMessage = isOutputDebugMessage;
	}
	
	@SuppressLint("NewApi")
	public BluetoothAdapter getBluetoothAdapter() {
		// Looked up once and cached. It tries BluetoothManager on API 18 and later and falls back
		// to the default adapter, so it can still be null on a device without Bluetooth.
		if (mBluetoothAdapter == null) {
			if (getContext() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
				if (bluetoothManager != null) {
					mBluetoothAdapter = bluetoothManager.getAdapter();
				}
			}
			if (mBluetoothAdapter == null)
				mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		return mBluetoothAdapter;
	}
	
	public BluetoothLeScanner getBluetoothLeScanner() {
		return getBluetoothAdapter().getBluetoothLeScanner();
	}
	
	public BluetoothDevice getBluetoothDevice() {
		return this.mBluetoothDevice;
	}
	
	/**
	 * 获取打印机名称
	 *
	 * @return 打印机名称
	 */
	public String getPrinterName() {
		return printerName;
	}
	
	/**
	 * 是否停止连接
	 *
	 * @return true，是；反之，否
	 */
	public boolean isStopConnection() {
		return isStopConnection;
	}
	
	/**
	 * 设置是否停止连接
	 *
	 * @param isStopConnection true，是；反之，否
	 */
	public void setStopConnection(boolean isStopConnection) {
		// Cancelling stops a running scan, and that reports through onFailedEvent. One second
		// later it reports failure if the connection is still connecting or discovering.
		// connectStatus is not changed here.
		this.isStopConnection = isStopConnection;
		if (isStopConnection) {
			if (isSearchingDevice && discoveryBLEDevice != null) {
				discoveryBLEDevice.doStopDiscovery();
			}
			// mHandler is always set by the constructor, so this posts to the main thread.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (connectStatus == ConnectStatus.connecting || connectStatus == ConnectStatus.discovering) {
						System.out.println("连接取消！");
						if (iBluetoothConnectionInterface != null) {
							iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
						}
					}
				}
			}, 1000);
		}
	}
	
	/**
	 * 设置连接超时时间
	 *
	 * @param connectionTimeout 连接超时时间
	 */
	public void setConnectionTimeout(int connectionTimeout) {
		// Stored in milliseconds without checks; zero or a negative value means doConnect arms no
		// timeout.
		this.ConnectionTimeout = connectionTimeout;
	}
	
	/**
	 * 设置读取数据超时时间
	 *
	 * @param readDataTimeout 读取数据超时时间
	 */
	public void setReadDataTimeout(int readDataTimeout) {
		// Example: 0 or -5 restores 2000 ms, and 3000 keeps 3000 ms.
		if (readDataTimeout > 0) {
			this.ReadDataTimeout = readDataTimeout;
		} else {
			this.ReadDataTimeout = BLUETOOTH_READ_TIMEOUT * 1000;
		}
		
	}
	
	/**
	 * 设置连接前是否先搜索设备
	 *
	 * @param isDoSearchDevice true，搜索；反之，不搜索
	 */
	public void setDoSearchDevice(boolean isDoSearchDevice) {
		this.isDoSearchDevice = isDoSearchDevice;
	}
	
	public BluetoothConnect_BLE(Context context) {
		setContext(context);
		// All connect and timeout tasks go through this main-looper handler, so they run on the
		// main thread.
		mHandler = new Handler(Looper.getMainLooper());
	}
	
	/**
	 * 检查给定的上下文是否支持蓝牙低功耗(BLE)
	 *
	 * @param context 上下文
	 * @return true支持；false不支持
	 */
	@SuppressLint("InlinedApi")
	public boolean isSurpportedBLE(Context context) {
		if (context == null) {
			System.out.println("判断是否支持蓝牙BLE失败，Context为null！");
			return false;
		}
		// BLE needs API 18 (JELLY_BEAN_MR2); older systems report no support without asking the
		// package manager.
		if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		} else {
			return false;
		}
	}
	
	/**
	 * 检查定位服务是否开启
	 *
	 * @param context 上下文
	 * @return true开启；false未开启
	 */
	public boolean isEnabledLocationService(Context context) {
		if (context == null) {
			System.out.println("判断是否启动GPS定位失败，Context为null！");
			return false;
		}
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null)
			return false;
		// Either the GPS provider or the network provider counts as an enabled location service.
		if (!(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
			// GPS和网络定位均未开启
			return false;
		}
		return true;
	}
	
	/**
	 * 开启蓝牙BLE连接
	 *
	 * @param deviceObject                  连接设备的BluetoothDevice对象或MAC地址
	 * @param iBluetoothConnectionInterface 连接蓝牙回调接口
	 * @param milliseconds                  连接超时时间
	 */
	@SuppressLint("NewApi")
	public synchronized void doConnectDeviceByBluetooth(Object deviceObject, IBluetoothBLEConnectionInterface iBluetoothConnectionInterface, int milliseconds) {
		// Only a positive value replaces the stored timeout; 0 or less keeps the previous setting.
		if (milliseconds > 0) {
			this.setConnectionTimeout(milliseconds);
		}
		doConnectDeviceByBluetooth(deviceObject, iBluetoothConnectionInterface);
	}
	
	/**
	 * 开启蓝牙BLE连接
	 *
	 * @param deviceObject                  连接设备的BluetoothDevice对象或MAC地址
	 * @param iBluetoothConnectionInterface 连接蓝牙回调接口
	 */
	@SuppressLint("NewApi")
	private synchronized void doConnectDeviceByBluetooth(Object deviceObject, final IBluetoothBLEConnectionInterface iBluetoothConnectionInterface) {
		// The callback is stored before any check, so OnBluetoothConnectStart comes first and
		// every early return below follows it with OnBluetoothConnectOver(false).
		this.iBluetoothConnectionInterface = iBluetoothConnectionInterface;
		if (this.iBluetoothConnectionInterface != null)
			this.iBluetoothConnectionInterface.OnBluetoothConnectStart();
		
		if (getContext() == null) {
			System.out.println("启动蓝牙BLE连接失败，Context为null！");
			if (iBluetoothConnectionInterface != null) {
				iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
			}
			return;
		}
		//初始化蓝牙设备
		this.doOpenBluetooth();
		if (deviceObject == null) {
			System.out.println("获取连接设备失败！");
			if (iBluetoothConnectionInterface != null) {
				iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
			}
			return;
		}
		//判断是否支持蓝牙低功耗
		if (!isSurpportedBLE(getContext())) {
			System.out.println("蓝牙设备不支持BLE模式！");
			if (iBluetoothConnectionInterface != null) {
				iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
			}
			return;
		}
		//判断是否开启定位功能
		if (!isEnabledLocationService(getContext())) {
			System.out.println("定位服务未开启！");
			if (iBluetoothConnectionInterface != null) {
				iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
			}
			return;
		}
		//验证蓝牙适配器
		if (getBluetoothAdapter() == null) {
			System.out.println("获取蓝牙设备失败！");
			if (iBluetoothConnectionInterface != null) {
				iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
			}
			return;
		}
		//检查蓝牙设备是否已启动
		if (!getBluetoothAdapter().isEnabled()) {
			System.out.println("蓝牙设备未启动！");
			if (iBluetoothConnectionInterface != null) {
				iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
			}
			return;
		}
		BluetoothDevice tempBluetoothDevice = null;
		// A String is treated as a MAC address and must pass checkBluetoothAddress; anything else,
		// or an invalid address, leaves the device null and fails.
		if (deviceObject instanceof String) {
			String macAddress = (String) deviceObject;
			if (BluetoothAdapter.checkBluetoothAddress(macAddress)) { //验证是否为蓝牙地址
				tempBluetoothDevice = getBluetoothAdapter().getRemoteDevice(macAddress);
			}
		} else if (deviceObject instanceof BluetoothDevice) {
			tempBluetoothDevice = (BluetoothDevice) deviceObject;
		} else {
			tempBluetoothDevice = null;
		}
		if (tempBluetoothDevice == null) {
			System.out.println("连接失败，未获取到远程设备！");
			if (iBluetoothConnectionInterface != null) {
				iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
			}
			return;
		}
		// The device is stored before the busy check. So while a search or connection is in
		// progress, a new request replaces mBluetoothDevice and returns without any
		// OnBluetoothConnectOver call.
		mBluetoothDevice = tempBluetoothDevice;
		if (isSearchingDevice || connectStatus != ConnectStatus.disconnected)
			return;
		isRetriedOn133 = false;
		if (!isDoSearchDevice) { //不搜索设备
			// doConnect always runs on the main handler, whether it is reached here or after a
			// successful search.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					doConnect(ConnectTypeEnum.TRANSPORT_LE);
				}
			});
			return;
		}
		// Searches by the device's address string, and all three outcomes clear isSearchingDevice
		// before acting.
		discoveryBLEDevice = new DiscoveryBLEDevice(getBluetoothAdapter(), mBluetoothDevice.getAddress(), new ISearchCallback() {
			
			@Override
			public void onSuccessEvent() {
				isSearchingDevice = false;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						doConnect(ConnectTypeEnum.TRANSPORT_LE);
					}
				});
			}
			
			@Override
			public void onFailedEvent() {
				isSearchingDevice = false;
				String errorMessage = "";
				// Cancelled and not-found searches differ only in the logged message; both report
				// false.
				if (isStopConnection()) {
					errorMessage = "连接取消！";
				} else {
					errorMessage = "连接蓝牙BLE失败，未搜索到打印机！";
				}
				System.out.println(errorMessage);
				if (iBluetoothConnectionInterface != null) {
					iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
				}
			}
			
			@Override
			public void onTimeoutEvent() {
				isSearchingDevice = false;
				System.out.println("连接蓝牙BLE失败，搜索待连接蓝牙BLE超时！");
				if (iBluetoothConnectionInterface != null) {
					iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
				}
			}
		});
		discoveryBLEDevice.doDiscovery();
	}
	
	/**
	 * Maps to the BluetoothDevice transport constants in doConnect; every caller in this class
	 * passes TRANSPORT_LE.
	 */
	private enum ConnectTypeEnum { //连接模式
		TRANSPORT_AUTO,
		TRANSPORT_BREDR, //传统蓝牙
		TRANSPORT_LE //BLE低功耗蓝牙
	}
	
	@SuppressLint("NewApi")
	private void doConnect(BluetoothConnect_BLE.ConnectTypeEnum connectTypeEnum) {
		// Only a disconnected link may start an attempt, so duplicate posts and overlapping
		// requests are dropped here.
		if (connectStatus != ConnectStatus.disconnected)
			return;
		if (getContext() == null) {
			System.out.println("创建蓝牙BLE连接失败，Context为null！");
			if (iBluetoothConnectionInterface != null) {
				iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
			}
			return;
		}
		try {
			// Clears any pending timeout from an earlier attempt, for example the first try before
			// a 133 retry.
			mHandler.removeCallbacks(connectTimeoutRunnable);
			// Clears a previous cancel, so that only a cancel made during this attempt stops it.
			setStopConnection(false);
			connectStatus = ConnectStatus.connecting;
			System.out.println("开始蓝牙BLE连接！");
			// The previous GATT object is closed before a new one replaces it.
			if (mBluetoothGatt != null) {
				mBluetoothGatt.close();
			}
			int connectType;
			switch (connectTypeEnum) {
				case TRANSPORT_BREDR:
					connectType = BluetoothDevice.TRANSPORT_BREDR;
					break;
				case TRANSPORT_LE:
					connectType = BluetoothDevice.TRANSPORT_LE;
					break;
				default:
					connectType = BluetoothDevice.TRANSPORT_AUTO;
					break;
			}
			// 通过反射调用带传输模式参数的connectGatt
			Method connectMethod = mBluetoothDevice.getClass().getDeclaredMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class);
			// Each attempt gets its own callback object, but all of them act on this instance's
			// shared fields.
			mBluetoothGatt = (BluetoothGatt) connectMethod.invoke(mBluetoothDevice, getContext(), false, new BluetoothGattCallbackClass(), connectType);
		} catch (Exception ex) {
			mHandler.removeCallbacks(connectTimeoutRunnable);
			System.out.println("连接蓝牙BLE失败，原因：" + ex.getMessage());
			if (iBluetoothConnectionInterface != null) {
				iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
			}
			return;
		}
		// The timeout is armed after every attempt that did not throw.
		if (ConnectionTimeout > 0) {
			mHandler.postDelayed(connectTimeoutRunnable, ConnectionTimeout);
		}
	}
	
	@SuppressLint("NewApi")
	private class BluetoothGattCallbackClass extends BluetoothGattCallback {
		
		@SuppressLint("NewApi")
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			super.onConnectionStateChange(gatt, status, newState);
			// Any non-success status closes the GATT object. During connecting or discovering it
			// either starts the single 133 retry or reports failure; other states only close.
			if (status != BluetoothGatt.GATT_SUCCESS) { //执行的结果有异常
				gatt.close();
				if (connectStatus == ConnectStatus.connecting
						|| connectStatus == ConnectStatus.discovering) {
					if (status == 133 && !isRetriedOn133) {
						isRetriedOn133 = true;
						// The state is reset first because doConnect does nothing unless the link
						// is disconnected; the retry runs on the callback's thread, not through
						// the handler.
						connectStatus = ConnectStatus.disconnected;
						doConnect(ConnectTypeEnum.TRANSPORT_LE);
					} else {
						System.out.println("连接蓝牙BLE失败，状态：" + status);
						if (iBluetoothConnectionInterface != null) {
							iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
						}
					}
				}
			}
			if (newState == BluetoothProfile.STATE_CONNECTING) { //正在连接
				System.out.println("正在连接...");
			}
			if (newState == BluetoothProfile.STATE_DISCONNECTING) { //正在断开连接
				System.out.println("正在断开连接...");
			}
			// A disconnect during connecting or discovering is reported as a refused connection,
			// unless an error status was already handled above. After connected, nothing is
			// reported here and the state returns to disconnected.
			if (newState == BluetoothProfile.STATE_DISCONNECTED) { //断开连接
				gatt.close();
				if (connectStatus == ConnectStatus.connected) {
					connectStatus = ConnectStatus.disconnected;
				} else if (status == BluetoothGatt.GATT_SUCCESS
						&& (connectStatus == ConnectStatus.connecting
						|| connectStatus == ConnectStatus.discovering)) {
					System.out.println("连接蓝牙BLE失败，系统拒绝连接！");
					if (iBluetoothConnectionInterface != null) {
						iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
					}
				}
			}
			if (newState == BluetoothProfile.STATE_CONNECTED) { //连接成功
				// Repeated STATE_CONNECTED events after setup has finished are ignored.
				if (connectStatus == ConnectStatus.connected)
					return;
				if (isStopConnection()) {
					System.out.println("连接取消！");
					connectStatus = ConnectStatus.disconnected;
					if (iBluetoothConnectionInterface != null) {
						iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
					}
					return;
				}
				System.out.println("开始搜索Services！");
				// Discovery runs asynchronously and ends in onServicesDiscovered; a false return
				// reports failure here.
				boolean isSuccess = gatt.discoverServices();
				if (!isSuccess) {
					System.out.println("连接蓝牙BLE失败，搜索Services失败！");
					if (iBluetoothConnectionInterface != null) {
						iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
					}
					return;
				}
				// Set only after discovery was accepted; setBleMtu checks for this state to decide
				// whether to report a failure.
				connectStatus = ConnectStatus.discovering;
			}
		}
		
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);
			// A failed discovery closes the link and reports failure.
			if (status != BluetoothGatt.GATT_SUCCESS) { //执行的结果有异常
				gatt.close();
				System.out.println("连接蓝牙BLE失败，搜索Services失败！");
				if (iBluetoothConnectionInterface != null) {
					iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
				}
				return;
			}
			if (isStopConnection()) {
				System.out.println("连接取消！");
				connectStatus = ConnectStatus.disconnected;
				if (iBluetoothConnectionInterface != null) {
					iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
				}
				return;
			}
			// The name comes from the last device passed to doConnectDeviceByBluetooth. A device
			// without a name fails the connection and leaves printerName empty.
			printerName = mBluetoothDevice == null ? null : mBluetoothDevice.getName();
			if (printerName == null) {
				printerName = "";
				System.out.println("连接蓝牙BLE失败，未获取到打印机名！");
				if (iBluetoothConnectionInterface != null) {
					iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
				}
				return;
			}
			// Asks for 512. Setup continues in onMtuChanged, which is called by the stack or, if
			// the request is refused, directly by setBleMtu.
			setBleMtu(DEFAULT_MAX_MTU);
		}
		
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);
			// Notifications count only while SendData's readData is waiting; SendDataPro and idle
			// periods drop them.
			if (isNotReadBuffer || !isReadingBuffer)
				return;
			
			if (characteristic == null || characteristic.getValue() == null)
				return;
			
			if (isOutputDebugMessage()) {
				System.out.print("系统回调内容：===========>");
				ixvodorPrinterByteHelper.printHexString(characteristic.getValue());
			}
			byte[] tempReceivedByteArray = characteristic.getValue();
			if (tempReceivedByteArray.length < 1)
				return;
			//过滤以"##"开头的包的4字节包头
			if (tempReceivedByteArray.length > 4 && tempReceivedByteArray[0] == 0x23 && tempReceivedByteArray[1] == 0x23) {
				tempReceivedByteArray = new byte[tempReceivedByteArray.length - 4];
				System.arraycopy(characteristic.getValue(), 4, tempReceivedByteArray, 0, tempReceivedByteArray.length);
			}
			readBufferArrays.add(tempReceivedByteArray);
			int receiveByteTotalLength = 0;
			for (byte[] tempByteArray : readBufferArrays) {
				receiveByteTotalLength += tempByteArray.length;
			}
			// Fewer than 3 bytes are not enough to read the header, whose length field can reach
			// byte 2, so the method waits for more data.
			if (receiveByteTotalLength < 3) {
				return;
			}
			// All stored pieces are joined again on each notification, so tempReceiveData always
			// holds the whole reply received so far.
			byte[] tempReceiveData = new byte[receiveByteTotalLength];
			int copiedLength = 0;
			for (byte[] tempByteArray : readBufferArrays) {
				int waitCopyLength = tempByteArray.length; //等待拷贝的字节数组长度
				System.arraycopy(tempByteArray, 0, tempReceiveData, copiedLength, waitCopyLength);
				copiedLength += waitCopyLength;
			}
			// A reply starting with "**" ends the read at once, and the whole joined data is
			// returned whatever length was expected.
			if (tempReceiveData[0] == '*' && tempReceiveData[1] == '*') {
				readBufferArray = tempReceiveData;
				isReadingBuffer = false;
				mHandler.removeCallbacks(readDataTimeoutRunnable);
				return;
			}
			// A zero-length buffer means SendData was called with receiveDataLength 0, so the
			// expected size is read from the header. New format example: byte 1 = 0x10 and byte 2
			// = 0x01 give 0x0110 = 272. Because the copy starts at byte 0, this count includes the
			// header bytes.
			if (readBufferArray.length == 0) {
				int byteArrayLength = 0;
				if (uuidType == UUIDType.old_printer) {
					//旧打印机：长度占1字节
					byteArrayLength = tempReceiveData[1] & 0xFF;
				} else {
					//新打印机：长度占2字节，低字节在前
					byteArrayLength = ((tempReceiveData[2] & 0xFF) << 8) | (tempReceiveData[1] & 0xFF);
				}
				readBufferArray = new byte[byteArrayLength]; //按数据头中的长度接收
			}
			// A zero length from the header, or fewer bytes than expected, keeps waiting for
			// further notifications or the read timeout.
			if (readBufferArray.length == 0 || receiveByteTotalLength < readBufferArray.length)
				return;
			// Only the expected number of bytes is kept; any surplus in the last notification is
			// dropped.
			System.arraycopy(tempReceiveData, 0, readBufferArray, 0, readBufferArray.length);
			isReadingBuffer = false;
			mHandler.removeCallbacks(readDataTimeoutRunnable);
		}
		
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicRead(gatt, characteristic, status);
		}
		
		/**
		 * SendData does not wait for this callback. Only a failed status acts: it clears the write
		 * buffer and flag, which ends the packet loop early.
		 */
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			if (status != BluetoothGatt.GATT_SUCCESS) {  // 没有写入成功
				isWritingBuffer = false;
				writeBufferArrayIndex = 0;
				writeBufferArray = null;
				System.out.println("蓝牙BLE写入数据失败，状态：" + status + "！");
				return;
			}
		}
		
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			super.onReadRemoteRssi(gatt, rssi, status);
		}
		
		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			super.onMtuChanged(gatt, mtu, status);
			if (isStopConnection()) {
				System.out.println("连接取消！");
				connectStatus = ConnectStatus.disconnected;
				if (iBluetoothConnectionInterface != null) {
					iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
				}
				return;
			}
			writeMTU = mtu - 3;
			// An MTU of 3 or less leaves no payload room and fails the connection.
			if (writeMTU <= 0) {
				System.out.println("蓝牙BLE的MTU值不可用，当前值为" + mtu + "！");
				if (iBluetoothConnectionInterface != null) {
					iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
				}
				return;
			}
			// A failed MTU status is only logged, and the reported value is still used for packet
			// sizing.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				System.out.println("蓝牙BLE的MTU值设置成功，当前值为" + mtu + "！");
			} else {
				System.out.println("蓝牙BLE的MTU值设置失败，当前值为" + mtu + "！");
			}
			// This is where the printer's service type is chosen and notifications are switched
			// on.
			setBluetoothGattCharacteristic(gatt);
			// Both characteristics must be present; notifyCharacteristic is missing when the
			// descriptor write was refused.
			if (writeCharacteristic == null || notifyCharacteristic == null) {
				System.out.println("连接蓝牙BLE失败，未获取到对应UUID的套接字 ！");
				if (iBluetoothConnectionInterface != null) {
					iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
				}
				return;
			}
			System.out.println("连接蓝牙BLE成功！");
			connectStatus = ConnectStatus.connected;
			mHandler.removeCallbacks(connectTimeoutRunnable);
			if (iBluetoothConnectionInterface != null) {
				iBluetoothConnectionInterface.OnBluetoothConnectOver(true);
			}
		}
	}
	
	/**
	 * 关闭打开的连接
	 */
	@SuppressLint("NewApi")
	public synchronized void doCloseConnect() {
		writeCharacteristic = null;
		if (mBluetoothGatt != null) {
			synchronized (mBluetoothGatt) {
				// Calls the non-public refresh method by reflection; the result is ignored and
				// failures are only logged.
				refreshDeviceCache(mBluetoothGatt);
				if (notifyCharacteristic != null) {
					disableNotification(mBluetoothGatt, notifyCharacteristic);
					notifyCharacteristic = null;
				}
				mBluetoothGatt.disconnect();
				mBluetoothGatt.close();
			}
		}
		connectStatus = ConnectStatus.disconnected;
		printerName = "";
	}
	
	/**
	 * 开启蓝牙设备，最多等待5秒
	 */
	public void doOpenBluetooth() {
		try {
			if (getBluetoothAdapter().isEnabled()) {
				return;
			}
			System.out.println("启动蓝牙设备！");
			getBluetoothAdapter().enable();//开启蓝牙设备
			Date startDate = new Date();
			while (true) {
				if (getBluetoothAdapter().isEnabled()) {
					break;
				}
				Date endDate = new Date();
				if ((endDate.getTime() - startDate.getTime()) / 1000 > 5) {
					break;
				}
				try {
					Thread.sleep(500);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Stops any classic discovery that is running once the adapter is on.
			getBluetoothAdapter().cancelDiscovery();
		} catch (Exception ex) {
			System.out.println("启动蓝牙设备失败，原因：" + ex.getMessage());
		}
	}
	
	/**
	 * 关闭蓝牙设备
	 */
	public void doCloseBluetooth() {
		// Switches the whole adapter off, which affects every app using Bluetooth.
		getBluetoothAdapter().disable();
	}
	
	/**
	 * 设置BLE的MTU值，范围：23~512
	 *
	 * @param requestBleMtu Mtu值
	 */
	@SuppressLint("NewApi")
	public void setBleMtu(int requestBleMtu) {
		try {
			if (mBluetoothGatt == null) {
				System.out.println("蓝牙BLE设置MTU失败，未获取到BluetoothGatt协议对象！");
				return;
			}
			if (Build.VERSION.SDK_INT < 21) {
				System.out.println("蓝牙BLE设置MTU失败，系统版本低于了21！");
				if (connectStatus == ConnectStatus.discovering && iBluetoothConnectionInterface != null) {
					iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
				}
				return;
			}
			if (requestBleMtu < DEFAULT_MTU) {
				requestBleMtu = DEFAULT_MTU;
			}
			if (requestBleMtu > DEFAULT_MAX_MTU) {
				requestBleMtu = DEFAULT_MAX_MTU;
			}
			boolean isSuccess;
			synchronized (mBluetoothGatt) {
				isSuccess = mBluetoothGatt.requestMtu(requestBleMtu);
			}
			if (!isSuccess) {
				writeMTU = DEFAULT_MTU - 3;
				System.out.println("蓝牙BLE的MTU值设置失败，当前值为23！");
				if (connectStatus == ConnectStatus.discovering) {
					// A new callback object is enough because BluetoothGattCallbackClass is an
					// inner class and changes this instance's fields.
					new BluetoothGattCallbackClass().onMtuChanged(mBluetoothGatt, DEFAULT_MTU, BluetoothGatt.GATT_FAILURE);
				}
			}
		} catch (Exception ex) {
			System.out.println("设置蓝牙BLE的MTU值异常，原因：" + ex.getMessage());
			return;
		}
	}
	
	/**
	 * 获取远程设备的RSSI信号强度
	 */
	public void requestRemoteRssi() {
		try {
			if (mBluetoothGatt == null) {
				System.out.println("蓝牙BLE设备RSSI值获取失败，未获取到BluetoothGatt协议对象！");
				return;
			}
			if (Build.VERSION.SDK_INT < 21) {
				System.out.println("蓝牙BLE设备RSSI值获取失败，系统版本低于了21！");
				return;
			}
			boolean rebool = false;
			synchronized (mBluetoothGatt) {
				Method requestRssiMethod = mBluetoothGatt.getClass().getMethod("readRemoteRssi");
				if (requestRssiMethod != null)
					rebool = (Boolean) requestRssiMethod.invoke(mBluetoothGatt);
			}
			if (rebool) {
				System.out.println("蓝牙BLE设备RSSI值获取成功！");
			} else {
				System.out.println("蓝牙BLE设备RSSI值获取失败！");
			}
		} catch (Exception ex) {
			System.out.println("设置蓝牙BLE的MTU值异常，原因：" + ex.getMessage());
			return;
		}
	}
	
	@SuppressLint("NewApi")
	private synchronized boolean refreshDeviceCache(BluetoothGatt mBluetoothGatt) {
		try {
			if (mBluetoothGatt == null) {
				return false;
			}
			Method refresh = BluetoothGatt.class.getMethod("refresh");
			if (refresh != null) {
				return (Boolean) refresh.invoke(mBluetoothGatt);
			} else {
				return false;
			}
		} catch (Exception e) {
			System.out.println("刷新设备缓存异常，原因：" + e.getMessage());
			return false;
		}
	}
	
	@SuppressLint("NewApi")
	private boolean enableNotification(BluetoothGatt gatt, String serviceUUIDString, String characteristicUUIDString) {
		boolean success = false;
		try {
			if (gatt == null) {
				return success;
			}
			UUID serviceUUID = UUID.fromString(serviceUUIDString); //服务的UUID
			UUID characteristicUUID = UUID.fromString(characteristicUUIDString); //套接字的UUID
			BluetoothGattService service = gatt.getService(serviceUUID); //获取服务
			if (service == null) {
				return success;
			}
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID); //根据UUID获取套接字
			if (characteristic == null) {
				return success;
			}
			success = setCharacteristicNotification(gatt, characteristic, true);
		} catch (Exception ex) {
			System.out.println("获取并设置NotifyCharacteristic监听异常，原因：" + ex.getMessage());
		}
		return success;
	}
	
	@SuppressLint("NewApi")
	private boolean enableNotification(BluetoothGatt gatt) {
		boolean success = false;
		try {
			BluetoothGattCharacteristic characteristic = findNotifyCharacteristic(gatt);
			if (characteristic == null)
				return success;
			success = setCharacteristicNotification(gatt, characteristic, true);
		} catch (Exception ex) {
			System.out.println("获取并设置NotifyCharacteristic监听异常，原因：" + ex.getMessage());
		}
		return success;
	}
	
	@SuppressLint("NewApi")
	private BluetoothGattCharacteristic findNotifyCharacteristic(BluetoothGatt gatt) {
		BluetoothGattCharacteristic characteristic = null;
		if (gatt == null) {
			return null;
		}
		try {
			for (BluetoothGattService service : gatt.getServices()) {
				if (service == null) {
					continue;
				}
				List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
				for (BluetoothGattCharacteristic c : characteristics) {
					if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) <= 0 && (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) <= 0)
						continue;
					characteristic = c;
					break;
				}
			}
		} catch (Exception ex) {
			System.out.println("获取非指定的WriteCharacteristic失败，原因：" + ex.getMessage());
		}
		return characteristic;
	}
	
	@SuppressLint("NewApi")
	private boolean setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable) {
		if (gatt == null || characteristic == null)
			return false;
		boolean success = gatt.setCharacteristicNotification(characteristic, enable);
		if (!success)
			return false;
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR)); //设置监听服务，第一步
		if (descriptor == null)
			return false;
		boolean setAttr = false;
		if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
			//该套接字具备通知功能
			setAttr = descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		}
		if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
			//该套接字具备指示功能
			setAttr = descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		}
		if (!setAttr)
			return false;
		boolean isSuccess = gatt.writeDescriptor(descriptor); //设置监听服务，第二步
		if (isSuccess) {
			// Also runs when disabling, which is why doCloseConnect clears notifyCharacteristic
			// after this call.
			notifyCharacteristic = characteristic;
		}
		return isSuccess;
	}
	
	@SuppressLint("NewApi")
	private boolean disableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		boolean success = false;
		try {
			if (gatt == null || characteristic == null) {
				return success;
			}
			success = setCharacteristicNotification(gatt, characteristic, false);
		} catch (Exception ex) {
			System.out.println("获取并设置NotifyCharacteristic监听异常，原因：" + ex.getMessage());
		}
		return success;
	}
	
	@SuppressLint("NewApi")
	private void setBluetoothGattCharacteristic(BluetoothGatt mBluetoothGatt) {
		UUID serviceUUID = UUID.fromString(UUIDSTR_ESPRESSIF_NEW_SERVICE);
		BluetoothGattService gattService = mBluetoothGatt.getService(serviceUUID);
		if (gattService != null) {
			uuidType = UUIDType.new_printer;
		} else {
			serviceUUID = UUID.fromString(UUIDSTR_ESPRESSIF_SERVICE);
			gattService = mBluetoothGatt.getService(serviceUUID);
			if (gattService != null) {
				uuidType = UUIDType.old_printer;
			}
		}
		if (gattService == null)
			return;
		
		if (uuidType == UUIDType.new_printer) {
			writeCharacteristic = gattService.getCharacteristic(UUID.fromString(UUIDSTR_ESPRESSIF_NEW_WRITE));
			setCharacteristicNotification(mBluetoothGatt, gattService.getCharacteristic(UUID.fromString(UUIDSTR_ESPRESSIF_NEW_NOTIFY)), true);
		}
		
		if (uuidType == UUIDType.old_printer) {
			writeCharacteristic = gattService.getCharacteristic(UUID.fromString(UUIDSTR_ESPRESSIF_WRITE));
			setCharacteristicNotification(mBluetoothGatt, gattService.getCharacteristic(UUID.fromString(UUIDSTR_ESPRESSIF_NOTIFY)), true);
		}
	}
	
	@SuppressLint("NewApi")
	private BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, String serviceUUIDString, String characteristicUUIDString) {
		BluetoothGattCharacteristic characteristic = null;
		try {
			UUID serviceUUID = UUID.fromString(serviceUUIDString);
			UUID characteristicUUID = UUID.fromString(characteristicUUIDString);
			BluetoothGattService service = gatt.getService(serviceUUID);
			if (service == null) {
				return characteristic;
			}
			characteristic = service.getCharacteristic(characteristicUUID);
		} catch (Exception ex) {
			System.out.println("获取指定服务下的指定Characteristic失败，原因：" + ex.getMessage());
		}
		return characteristic;
	}
	
	@SuppressLint("NewApi")
	private void showAllCharacteristicProperties(BluetoothGatt gatt) {
		if (gatt == null) {
			return;
		}
		for (BluetoothGattService service : gatt.getServices()) {
			if (service == null) {
				continue;
			}
			System.out.println("服务UUID：" + service.getUuid());
			for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
				if (characteristic == null) {
					continue;
				}
				System.out.println("\tCharacteristicUUID：" + characteristic.getUuid());
				String propertiesName = "\tProperties：";
				int charaProp = characteristic.getProperties();
				if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
					propertiesName = propertiesName + (!propertiesName.isEmpty() ? " Read" : "Read");
				}
				if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0 || (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
					propertiesName = propertiesName + (!propertiesName.isEmpty() ? " Write" : "Write");
				}
				if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 || (charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
					propertiesName = propertiesName + (!propertiesName.isEmpty() ? " Notify" : "Notify");
				}
				System.out.println(propertiesName);
			}
		}
	}
	
	@SuppressLint("NewApi")
	private BluetoothGattCharacteristic findWriteCharacteristic(BluetoothGatt gatt) {
		BluetoothGattCharacteristic characteristic = null;
		if (gatt == null) {
			return null;
		}
		try {
			for (BluetoothGattService service : gatt.getServices()) {
				if (service == null) {
					continue;
				}
				List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
				for (BluetoothGattCharacteristic c : characteristics) {
					if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) <= 0 && (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) <= 0)
						continue;
					characteristic = c;
					break;
				}
			}
		} catch (Exception ex) {
			System.out.println("获取非指定的WriteCharacteristic失败，原因：" + ex.getMessage());
		}
		return characteristic;
	}
	
	
	/**
	 * Sends byteArray and waits for a reply of receiveDataLength bytes (0 means the length is
	 * taken from the header). It returns the filled buffer, a "**" reply or null. The early check
	 * also admits connecting, but writeData then refuses and the call returns null until the link
	 * is connected.
	 */
	public synchronized byte[] SendData(byte[] byteArray, int receiveDataLength) {
		synchronized (connectStatus) {
			if (connectStatus != ConnectStatus.connected && connectStatus != ConnectStatus.connecting) { //未连接
				return null;
			}
		}
		// Read state is reset before the first packet so that the notifications of this exchange
		// start from an empty buffer.
		isNotReadBuffer = false;
		readBufferArray = new byte[receiveDataLength];
		readBufferArrays.clear();
		writeBufferArrayIndex = 0;
		writeBufferArray = new byte[byteArray.length];
		System.arraycopy(byteArray, 0, writeBufferArray, 0, byteArray.length);
		isWritingBuffer = true;
		// The first packet uses index 0; the loop below sends the rest.
		if (writeData()) {
			//等待，若没有完全发送出去，则一直发
			while (isWritingBuffer) {
				// Example: 45 bytes with writeMTU 20 sends bytes 0–19, 20–39, then 40–44.
				// sendMaxNum goes 20, 40, 60, and the loop stops at 60.
				int sendMaxNum = (writeBufferArrayIndex + 1) * writeMTU;
				if (sendMaxNum < byteArray.length) {
					writeBufferArrayIndex++;
					if (!writeData()) {
						return null;
					}
				} else {
					break;
				}
			}
			// Write state is cleared before waiting so that writeData and the callbacks see no
			// pending payload during the read.
			isWritingBuffer = false;
			writeBufferArrayIndex = 0;
			writeBufferArray = null;
			return readData();
		} else {
			return null;
		}
	}
	
	/**
	 * Sends without waiting for a reply and ignores notifications meanwhile; failures give no
	 * result to the caller and are only logged.
	 */
	public synchronized void SendDataPro(byte[] byteArray) {
		synchronized (connectStatus) {
			if (connectStatus != ConnectStatus.connected && connectStatus != ConnectStatus.connecting) { //未连接
				return;
			}
		}
		isNotReadBuffer = true;
		readBufferArray = new byte[0];
		readBufferArrays.clear();
		writeBufferArrayIndex = 0;
		writeBufferArray = new byte[byteArray.length];
		System.arraycopy(byteArray, 0, writeBufferArray, 0, byteArray.length);
		isWritingBuffer = true;
		if (writeData()) {
			//等待，若没有完全发送出去，则一直发
			while (isWritingBuffer) {
				int sendMaxNum = (writeBufferArrayIndex + 1) * writeMTU;
				if (sendMaxNum < byteArray.length) {
					writeBufferArrayIndex++;
					if (!writeData()) {
						return;
					}
				} else {
					break;
				}
			}
			isWritingBuffer = false;
			writeBufferArrayIndex = 0;
			writeBufferArray = null;
			return;
		}
	}
	
	@SuppressLint("NewApi")
	private boolean writeData() {
		while (isReadingBuffer) {
			try {
				Thread.sleep(10);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (mBluetoothGatt == null) {
			System.out.println("蓝牙BLE发送数据失败，未获取到BluetoothGatt协议对象");
			return false;
		}
		synchronized (connectStatus) {
			if (connectStatus != ConnectStatus.connected) {
				System.out.println("蓝牙BLE发送数据失败，未连接！");
				return false;
			}
		}
		if (writeBufferArray == null || writeBufferArray.length <= 0) {
			System.out.println("蓝牙BLE发送数据失败，未获取到发送内容！");
			return false;
		}
		if (writeCharacteristic == null) {
			System.out.println("蓝牙BLE发送数据失败，未获取到UUID套接字！");
			return false;
		}
		// Example: a 45-byte payload with writeMTU 20 at index 2 starts at byte 40 and copies 5
		// bytes.
		int copyIndex = writeBufferArrayIndex * writeMTU;
		int copySize = writeBufferArray.length - copyIndex;
		if (copySize > writeMTU)
			copySize = writeMTU;
		byte[] byteArray = new byte[copySize];
		System.arraycopy(writeBufferArray, copyIndex, byteArray, 0, copySize);
		synchronized (writeCharacteristic) {
			writeCharacteristic.setValue(byteArray);
		}
		boolean success = false;
		boolean isTimeout = false;
		long startLong = new Date().getTime();
		while (!success) {
			synchronized (mBluetoothGatt) {
				success = mBluetoothGatt.writeCharacteristic(writeCharacteristic);
				if (success)
					break;
			}
			// The retry limit is measured from the first attempt: 1 s × 1000 = 1000 ms.
			if (new Date().getTime() - startLong > BLUETOOTH_WRITE_TIMEOUT * 1000) {
				isTimeout = true;
				System.out.println("蓝牙BLE写入数据失败，写入超时！");
				break;
			} else {
				try {
					Thread.sleep(10);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (!success && !isTimeout)
			System.out.println("蓝牙BLE写入数据失败！");
		return success;
	}
	
	
	@SuppressLint("NewApi")
	private byte[] readData() {
		isReadingBuffer = true;
		if (ReadDataTimeout > 0) {
			mHandler.postDelayed(readDataTimeoutRunnable, ReadDataTimeout);
		}
		long startDateLong = new Date().getTime();
		while (isReadingBuffer) {
			if (ReadDataTimeout > 0 && new Date().getTime() - startDateLong > ReadDataTimeout) {
				readDataTimeoutRunnable.run();
				break;
			}
			try {
				Thread.sleep(10);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		mHandler.removeCallbacks(readDataTimeoutRunnable);
		// This is the complete reply, a "**" reply, or null after a timeout cleared the buffer.
		return readBufferArray;
	}
	
	
	@SuppressLint("NewApi")
	private class DiscoveryBLEDevice {
		private BluetoothAdapter bluetoothAdapter;
		private String deviceAddress;
		private ISearchCallback iSearchCallback;
		private boolean discoverySuccess;
		private Timer searchTimeoutTimer;
		
		/**
		 * 15 s in milliseconds; doDiscovery uses it when ConnectionTimeout is smaller.
		 */
		private int ConnectionSearchTimeout = BLUETOOTH_SERACH_CONNECT_TIMEOUT * 1000;
		
		private DiscoveryBLEDevice(BluetoothAdapter _bluetoothAdapter, String _deviceAddress, ISearchCallback _iSearchCallback) {
			bluetoothAdapter = _bluetoothAdapter;
			deviceAddress = _deviceAddress;
			iSearchCallback = _iSearchCallback;
			discoverySuccess = false;
		}
		
		@SuppressWarnings("deprecation")
		private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
				if (device == null) {
					return;
				}
				// Matches by exact string equality with the address of the device being connected.
				if (device.getAddress().equals(deviceAddress)) {
					bluetoothAdapter.stopLeScan(this);
					discoverySuccess = true;
					if (searchTimeoutTimer != null) {
						searchTimeoutTimer.cancel();
						searchTimeoutTimer = null;
					}
					iSearchCallback.onSuccessEvent();
				}
			}
		};
		
		private ScanCallback scanCallback = new ScanCallback() {
			@Override
			public void onScanFailed(int errorCode) {
				super.onScanFailed(errorCode);
				if (getBluetoothLeScanner() != null) {
					getBluetoothLeScanner().stopScan(this);
				}
				if (searchTimeoutTimer != null) {
					searchTimeoutTimer.cancel();
					searchTimeoutTimer = null;
				}
				// A scan failure is reported only while a search is still marked as running.
				if (isSearchingDevice) {
					iSearchCallback.onFailedEvent();
				}
				return;
			}
			
			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				super.onScanResult(callbackType, result);
				BluetoothDevice device = result.getDevice();
				if (device == null) {
					return;
				}
				if (device.getAddress().equals(deviceAddress)) {
					if (bluetoothAdapter.getBluetoothLeScanner() != null) {
						bluetoothAdapter.getBluetoothLeScanner().stopScan(this);
					}
					discoverySuccess = true;
					if (searchTimeoutTimer != null) {
						searchTimeoutTimer.cancel();
						searchTimeoutTimer = null;
					}
					iSearchCallback.onSuccessEvent();
				}
			}
		};
		
		@SuppressWarnings("deprecation")
		private void doDiscovery() {
			// Cleared again by each ISearchCallback handler in doConnectDeviceByBluetooth.
			isSearchingDevice = true;
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
				boolean isScanStarted = getBluetoothAdapter().startLeScan(leScanCallback);
				if (!isScanStarted) {
					iSearchCallback.onFailedEvent();
					return;
				}
			} else {
				// If no scanner is available, no scan starts but the timer below is still
				// scheduled, so the search ends through onTimeoutEvent.
				if (getBluetoothLeScanner() != null) {
					getBluetoothLeScanner().startScan(scanCallback);
				}
			}
			if (searchTimeoutTimer == null) {
				searchTimeoutTimer = new Timer();
			}
			// Delay example: ConnectionTimeout 20000 gives 20000 ms, while the default -1000 gives
			// 15000 ms. The task runs on the Timer's thread and stops the scan before checking for
			// success.
			searchTimeoutTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
						bluetoothAdapter.stopLeScan(leScanCallback);
					else if (bluetoothAdapter.getBluetoothLeScanner() != null)
						bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
					if (discoverySuccess)
						return;
					iSearchCallback.onTimeoutEvent();
				}
			}, ConnectionSearchTimeout < ConnectionTimeout ? ConnectionTimeout : ConnectionSearchTimeout);
		}
		
		@SuppressWarnings("deprecation")
		private void doStopDiscovery() {
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
				getBluetoothAdapter().stopLeScan(leScanCallback);
			} else {
				if (getBluetoothLeScanner() != null) {
					getBluetoothLeScanner().stopScan(scanCallback);
				}
			}
			if (searchTimeoutTimer != null) {
				searchTimeoutTimer.cancel();
				searchTimeoutTimer = null;
			}
			iSearchCallback.onFailedEvent();
		}
	}
	
	/**
	 * Only compared by identity; the javadoc on connectStatus gives the order of transitions.
	 */
	private enum ConnectStatus {
		connecting, connected, disconnected, discovering
	}
	
}
