/*
 * Builds fixed-length command frames for a label printer, sends them through the shared connection
 * helper, checks the replies, and resets per-job print state. The operate* builders only assemble
 * bytes; most end in a checksum from getCheckNum, while P70S frames use getP70SCheckNum, which
 * starts summing at index 2. The sendMessage variants and sendMessagePro do the actual sending.
 * Each checks the link, pauses the helper's connection check while writing, and reports failures
 * to myHandler as message codes instead of throwing. Connection and RFID events arrive through the
 * listener callbacks. doClearPrinterParam tears down threads, lists, counters, the background and
 * the timer after a job.
 */
package com.ixvodor.wewinprinter_api;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import java.math.BigDecimal;
import java.util.Locale;
import java.util.Timer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteHelper.PrintHexStringIntro;
import com.ixvodor.wewinprinter_api.ixvodorPrinterConnectionHelper.ixvodorPrinterOperateType;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.CheckPrinterStoreType;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.IPrintErrorInterface;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.IPrinterConnectionInterface;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.ISetLabelParamListThread;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.OperatePrinterType;

/***
 * 
 * 打印机操作Api帮助类
 *
 */
class ixvodorPrinterOperateHelper implements ixvodorPrinterConnectionHelper.IPropertyConnectedListener {
	private Context context;// 程序接口
	
	private boolean isPrinting = false;//是否正在打印

	private boolean isCloseConnectionByPrintOver = false;//是否在打印完成后自动关闭连接
	
	private Bitmap backgroundBitmap = null;//背景图像对象
	/**
	 * When true, doClearPrinterParam keeps backgroundBitmap and the background array across jobs
	 * instead of recycling them.
	 */
	private boolean hasBackground = false;//判断是否有背景图片数据
	private MyDotArrayThread dotArrayThreadClass;//点阵线程类对象
	private MyXmlDataArrayThread xmlDataArrayThreadClass;//数据线程类对象

	private boolean isChinese = false;//是否中文显示

	/**
	 * Receives the error codes (Connect_Error, OperateError, Socket_Error) that the send methods
	 * post instead of throwing.
	 */
	private Handler myHandler;
	/**
	 * Cancelled and dropped in doClearPrinterParam so that no timer task outlives the job.
	 */
	private Timer backgroundArrayTimer = null;	//点阵计时器

	private ISetLabelParamListThread iSetLabelParamListThread = null;//导出参数列表接口
	private IPrintErrorInterface iPrintErrorInterface = null;//打印错误事件接口
	private IPrinterConnectionInterface iPrinterConnectionInterface = null;//打印机连接事件接口

	/**
	 * P70S checksum over bytes 2 through length-2, skipping the first two and the last, which is
	 * the slot being filled. Example: for the A1 query the bytes summed are 0x66, 0xA1 and 0x06,
	 * giving 0x10D, which masks to 0x0D; then (256 - 0x0D) & 0xFF = 0xF3.
	 */
	private byte getP70SCheckNum(byte[] getByteNum){
		int currTotalNum = 0;
		for (int i = 2; i < getByteNum.length - 1; i++) {
			int temp = Integer.parseInt(ixvodorPrinterByteHelper.Bytes2HexString(new byte[] { getByteNum[i] }), 16);
			currTotalNum += temp;
			// Masking on every step keeps the running sum in one byte, so only the low 8 bits of
			// the total matter.
			currTotalNum &= 0xff;
		}
		// Subtraction binds before &, so this is (256 - sum) & 0xFF. A sum of 0 gives 0 instead of
		// 256.
		return ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(256 - currTotalNum & 0xff))[0];
	}

	/**
	 * 
	 * public synchronized CheckPrinterStoreType doCheckP70SPrinterType() 检查P70S打印机存储类型 <br>
	 * 
	 * @param void
	 * 
	 * @return CheckPrinterStoreType 返回打印机存储类型，发送失败时返回null
	 */
	public synchronized CheckPrinterStoreType doCheckP70SPrinterType(){
		// Default result when a reply arrives but is too short, does not echo 0xA1, or has any
		// byte-14 value other than 0x01.
		CheckPrinterStoreType PrintType = CheckPrinterStoreType.check_StorePointArea_Empty;
		byte[] sendA1Byte = new byte[8];
		sendA1Byte[0] = (byte) 0x06;
		sendA1Byte[1] = (byte) 0x00;
		sendA1Byte[2] = (byte) 0x66;
		sendA1Byte[3] = (byte) 0xA1;
		sendA1Byte[4] = (byte) 0x06;
		sendA1Byte[5] = (byte) 0x00;
		sendA1Byte[6] = (byte) 0x00;
		// The checksum is computed last because getP70SCheckNum reads bytes 2 to 6, which must
		// already be set.
		sendA1Byte[7] = getP70SCheckNum(sendA1Byte);
		// sendMessage is also synchronized on this object; the lock is reentrant, so the nested
		// call does not block.
		byte[] rebyte = sendMessage(sendA1Byte);
		if (rebyte != null) {
			if (rebyte.length >= 15){
				if(rebyte[2] == (byte)0xA1){
					byte tempByte = rebyte[14];
					if(tempByte == (byte)0x01){
						PrintType = CheckPrinterStoreType.check_Store300Point;
					}
				}
			}
			return PrintType;
		} else {
			return null;
		}
	}

	/**
	 * 
	 * private void doClearPrinterParam() 清理打印机数据 <br>
	 * 
	 * @param void
	 * 
	 * @return 无返回值
	 */
	private void doClearPrinterParam() {
		//设置一些基础参数
		setStopDotArrayThread(false);
		// Pause and stop flags are cleared so that the next job starts with running worker
		// threads.
		setStopPrintThread(false);
		setPauseDotArrayThread(false);
		setPausePrintThread(false);
		setPrinting(false);
		setCanCancelProgress(false);
		setDismissRunnable(null);
		setCancalRunnable(null);

		if(dotArrayThreadClass != null){
			// Each worker is stopped and its buffered lists are cleared and detached before the
			// reference is dropped, so no stale dot or XML data reaches the next job.
			dotArrayThreadClass.setPrintWaitCount(0);
			dotArrayThreadClass.StopDotArrayThread();
			if(dotArrayThreadClass.getCurrDotByteArrayList() != null){
				dotArrayThreadClass.getCurrDotByteArrayList().clear();
				dotArrayThreadClass.setCurrDotByteArrayList(null);
			}
			dotArrayThreadClass = null;
		}
		if(xmlDataArrayThreadClass != null){
			xmlDataArrayThreadClass.setPrintWaitCount(0);
			xmlDataArrayThreadClass.StopXmlDataArrayThread();
			if(xmlDataArrayThreadClass.getXmlDataArrayList() != null){
				xmlDataArrayThreadClass.getXmlDataArrayList().clear();
				xmlDataArrayThreadClass.setXmlDataArrayList(null);
			}
			// The RFID list is cleared separately from the XML list because either one may be null
			// on its own.
			if(xmlDataArrayThreadClass.getRfidStringList() != null){
				xmlDataArrayThreadClass.getRfidStringList().clear();
				xmlDataArrayThreadClass.setRfidStringList(null);
			}
			xmlDataArrayThreadClass = null;
		}
		if(getLabelParamList() != null){
			getLabelParamList().clear();
			setLabelParamList(null);
		}
		setPrintListCount(0);
		// The counters go back to their idle values: current number 1, copies 1, nothing sent.
		// showAsyncProcess multiplies these values.
		setCurrPrintNum(1);
		setPrintCounts(1);
		setSendPrintNum(0);
		// A background set for reuse (hasBackground true) survives the reset; otherwise the bitmap
		// is recycled to free its pixel memory.
		if(hasBackground == false){
			setBackgroundArray(null);
			if(backgroundBitmap != null){
				backgroundBitmap.recycle();
				backgroundBitmap = null;
			}
			setHasBackground(false);
		}
		if(backgroundArrayTimer != null){
			backgroundArrayTimer.cancel();
			backgroundArrayTimer = null;
		}
		//如果参数了打印完成后断开连接，则需要关闭打印机连接
		if (isCloseConnectionByPrintOver()) {
			setCloseConnectionByPrintOver(false);
			// The flag is cleared before the socket is closed, so a second reset does not close it
			// again.
			ixvodorPrinterConnectionHelper.getInstance(context).closeSocket();
		}
		// This turns the helper's connection check back on, which the send methods switch off
		// while they write.
		ixvodorPrinterConnectionHelper.getInstance(context).setStopCheckConnection(false);
		System.gc();
	}
	
	/**
	 * 
	 * private byte[] operatePaper(int inputValue, OperatePrinterType operateType) 出纸/进纸操作 <br>
	 * <br>
	 * 该函数只用于获取出纸打印机消息，并不真实发送消息到打印机操作出纸 <br>
	 * 
	 * @param inputValue 出纸/进纸数据值
	 * @param operateType 出纸/进纸操作类型
	 * 
	 * @return byte[] 返回出纸/进纸消息
	 */
	private byte[] operatePaper(int inputValue, OperatePrinterType operateType) {
		// Layout: 102, length 7, command 0xA2, direction, 0x01, amount, checksum.
		byte[] sendDataByte = new byte[7];
		sendDataByte[0] = (byte)102;
		sendDataByte[1] = (byte)0x07;
		sendDataByte[2] = (byte)0xA2;
		// operateIntoPaper writes direction 0x00; every other type, including paper out, writes
		// 0x01.
		if (operateType == OperatePrinterType.operateIntoPaper)
			sendDataByte[3] = (byte)0x00;
		else
			sendDataByte[3] = (byte)0x01;
		sendDataByte[4] = (byte)0x01;
		// Only the low byte of the amount is kept, so 300 is sent as 44.
		sendDataByte[5] = (byte)(inputValue & 0xFF);
		sendDataByte[6] = getCheckNum(sendDataByte);
		return sendDataByte;
	}
	
	/**
	 * 
	 * private byte[] operateDarkness(int darknessLevel) 调整打印机浓度操作 <br>
	 * <br>
	 * 该函数只用于获取调整浓度消息，并不真实发送消息到打印机操作浓度 <br>
	 * 
	 * @param darknessLevel 浓度值（数值范围是1~20）
	 * 
	 * @return byte[] 返回调整浓度后的消息
	 */
	private byte[] operateDarkness(int darknessLevel) {
		// The level is clamped to 1..20 before encoding, so 0 becomes 1 and 25 becomes 20.
		if (darknessLevel < 1)
			darknessLevel = 1;
		if (darknessLevel > 20)
			darknessLevel = 20;
		byte[] sendDataByte = new byte[5];
		sendDataByte[0] = (byte)102;
		sendDataByte[1] = (byte)0x05;
		sendDataByte[2] = (byte)0xA5;
		sendDataByte[3] = (byte)(darknessLevel & 0xFF);
		// Checksum example for level 10: 0x66 + 0x05 + 0xA5 + 0x0A = 0x112, which masks to 0x12;
		// 256 - 0x12 gives 0xEE.
		sendDataByte[4] = getCheckNum(sendDataByte);
		return sendDataByte;
	}
	
	/**
	 * 
	 * private byte[] operateCuttingPaper(OperatePrinterType operateType) 手动切纸操作 <br>
	 * <br>
	 * 该函数只用于获取切纸消息，并不真实发送消息到打印机操作切纸 <br>
	 * 
	 * @param operateType 切纸类型
	 * 
	 * @return byte[] 返回切纸消息
	 */
	private byte[] operateCuttingPaper(OperatePrinterType operateType) {
		byte[] sendDataByte = new byte[6];
		sendDataByte[0] = (byte)102;
		sendDataByte[1] = (byte)0x06;
		sendDataByte[2] = (byte)0xE5;
		sendDataByte[3] = (byte)0x01;
		// Tear maps to 0x00 and manual cut to 0x01; any other type, including null, falls through
		// to 0x02.
		if (operateType == OperatePrinterType.operateTearPaper)
			sendDataByte[4] = (byte)0x00;
		else if (operateType == OperatePrinterType.operateManualCuttingPaper)
			sendDataByte[4] = (byte)0x01;
		else
			sendDataByte[4] = (byte)0x02;
		sendDataByte[5] = getCheckNum(sendDataByte);
		return sendDataByte;
	}
	
	/**
	 * 
	 * private byte[] operateShakeHand() 握手操作 <br>
	 * <br>
	 * 该函数只用于获取握手消息，并不真实发送消息到打印机握手 <br>
	 * 
	 * @param void
	 * 
	 * @return byte[] 返回握手消息
	 */
	private byte[] operateShakeHand() {
		byte[] sendDataByte = new byte[5];
		sendDataByte[0] = (byte)102;
		sendDataByte[1] = (byte)0x05;
		sendDataByte[2] = (byte)0xA0;
		sendDataByte[3] = (byte)0x00;
		// This is a precomputed checksum: 0x66 + 0x05 + 0xA0 = 0x10B, which masks to 0x0B, and 256
		// - 11 = 245 = 0xF5, the same value getCheckNum would return.
		sendDataByte[4] = (byte)0xF5;
		return sendDataByte;
	}
	
	/**
	 * 
	 * private byte[] operateCheck() 检测打印机操作 <br>
	 * <br>
	 * 该函数只用于获取检测打印机消息，并不真实发送消息到打印机检测 <br>
	 * 
	 * @param void
	 * 
	 * @return byte[] 返回检测打印机消息
	 */
	private byte[] operateCheck() {
		byte[] sendDataByte = new byte[5];
		sendDataByte[0] = (byte)102;
		sendDataByte[1] = (byte)0x05;
		sendDataByte[2] = (byte)0xA1;
		sendDataByte[3] = (byte)0x00;
		// This is a precomputed checksum: 0x66 + 0x05 + 0xA1 = 0x10C, which masks to 0x0C, and 256
		// - 12 gives 0xF4.
		sendDataByte[4] = (byte)0xF4;
		return sendDataByte;
	}
	
	/**
	 * 
	 * private byte[] operatePrinterName() 检测打印机型号操作 <br>
	 * <br>
	 * 该函数只用于获取检测打印机型号消息，并不真实发送消息到打印机检测 <br>
	 * 
	 * @param void
	 * 
	 * @return byte[] 返回检测打印机型号消息
	 */
	private byte[] operatePrinterName() {
		byte[] sendDataByte = new byte[5];
		sendDataByte[0] = (byte)102;
		sendDataByte[1] = (byte)0x05;
		sendDataByte[2] = (byte)0xB5;
		sendDataByte[3] = (byte)0x00;
		// This is a precomputed checksum: 0x66 + 0x05 + 0xB5 = 0x120, which masks to 0x20, and 256
		// - 32 gives 0xE0.
		sendDataByte[4] = (byte)0xE0;
		return sendDataByte;
	}
	
	/**
	 * 
	 * private byte[] operatePrinterCharge() 检测打印机电量操作 <br>
	 * <br>
	 * 该函数只用于获取检测打印机电量消息，并不真实发送消息到打印机检测 <br>
	 * 
	 * @param void
	 * 
	 * @return byte[] 返回检测打印机电量消息
	 */
	private byte[] operatePrinterCharge() {
		byte[] sendDataByte = new byte[5];
		sendDataByte[0] = (byte)102;
		sendDataByte[1] = (byte)0x05;
		sendDataByte[2] = (byte)0xB9;
		sendDataByte[3] = (byte)0x00;
		sendDataByte[4] = getCheckNum(sendDataByte);
		return sendDataByte;
	}
	
	/**
	 * 
	 * private byte[] operateSendModelID(int modelId) 发送模板编号消息 <br>
	 * <br>
	 * 该函数只用于获取模板编号消息，并不真实发送消息到打印机 <br>
	 * 
	 * @param modelId 模板编号值（低字节在前）
	 * 
	 * @return byte[] 返回发送模板编号消息
	 */
	private byte[] operateSendModelID(int modelId) {
		byte[] sendDataByte = new byte[6];
		sendDataByte[0] = (byte)102;
		sendDataByte[1] = (byte)0x06;
		sendDataByte[2] = (byte)0xBD;
		// The ID goes through the hex helpers to get its bytes; only the first two of them are
		// used below.
		byte[] tempModelIdByteArray = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(modelId));
		// Above 255 the two helper bytes are written in reverse order, to fit the low-byte-first
		// layout. Up to 255, the single byte is the low byte and the high slot is 0x00.
		if(modelId > 255){
			sendDataByte[3] = tempModelIdByteArray[1];
			sendDataByte[4] = tempModelIdByteArray[0];
		} else{
			sendDataByte[3] = tempModelIdByteArray[0];
			sendDataByte[4] = (byte)0x00;
		}
		sendDataByte[5] = getCheckNum(sendDataByte);
		return sendDataByte;
	}
	
	/**
	 * 
	 * private synchronized byte[] sendMessage(byte[] sendByte) 发送消息到打印机并接收打印机的回调消息 <br>
	 * <br>
	 * 该函数是用于真实发送消息到打印机操作并将打印机回调消息返回 <br>
	 * 
	 * @param sendByte 发送到打印机的消息
	 * 
	 * @return byte[] 返回消息
	 */
	private synchronized byte[] sendMessage(byte[] sendByte) {
		byte[] _callbackByte = null;
		try {
			//发送打印之前需要判断打印机的连接情况
			if (!isConnected()) {
				myHandler.sendEmptyMessage(Connect_Error);
				return _callbackByte;
			}
			
			//关闭检测连接
			ixvodorPrinterConnectionHelper.getInstance(context).setStopCheckConnection(true);
			if (sendByte == null) {
				myHandler.sendEmptyMessage(OperateError);
				return _callbackByte;
			}
			byte[] tempSendByte = null;
			// The copy holds at most the first 32 bytes and is used only for the hex log; the full
			// sendByte is what gets sent.
			if(sendByte.length > 32){
				tempSendByte = new byte[32];
				System.arraycopy(sendByte, 0, tempSendByte, 0, 32); 
			} else{
				tempSendByte = new byte[sendByte.length];
				System.arraycopy(sendByte, 0, tempSendByte, 0, sendByte.length); 
			}
			ixvodorPrinterByteHelper.printHexString(PrintHexStringIntro.Send,tempSendByte);
			// The serial-port mode uses the serial send call; every other connection type goes
			// through the byte-stream call.
			if (ixvodorPrinterConnectionHelper.getInstance(context).getOperateType() == ixvodorPrinterOperateType.serialport) {
				_callbackByte = ixvodorPrinterConnectionHelper.getInstance(context).SendSerialData(sendByte);
			} else {
				_callbackByte = ixvodorPrinterConnectionHelper.getInstance(context).SendByteData(sendByte);
			}
			ixvodorPrinterByteHelper.printHexString(PrintHexStringIntro.Receive,_callbackByte);
			int reError = 0;
			// Any reply under 4 bytes counts as a socket failure. Socket_Error is posted and null
			// is returned, so callers only see usable replies or null.
			if (_callbackByte == null|| _callbackByte.length < 4) {
				reError = Socket_Error;
			}
			if (reError != 0) {
				myHandler.sendEmptyMessage(reError);
				_callbackByte = null;
			}
			
		} catch (Exception ee) {
            System.out.println("异步返回打印消息异常，原因：" + ee.getMessage());
		}
		
		//打印结束开启检测连接
		if(!isPrinting()){
			ixvodorPrinterConnectionHelper.getInstance(context).setStopCheckConnection(false);
		}
		return _callbackByte;
	}

	/**
	 * 
	 * private synchronized byte[] sendMessage(byte[] sendByte, int recLen) 发送消息到打印机并接收打印机的回调消息 <br>
	 * <br>
	 * 该函数是用于真实发送消息到打印机操作并将打印机回调消息返回 <br>
	 * 
	 * @param sendByte 发送到打印机的消息
	 * @param recLen 需要接收的回调消息长度
	 * 
	 * @return byte[] 返回消息
	 */
	private synchronized byte[] sendMessage(byte[] sendByte, int recLen) {
		byte[] _callbackByte = null;
		try {
			//发送打印之前需要判断打印机的连接情况
			if (!isConnected()) {
				myHandler.sendEmptyMessage(Connect_Error);
				return _callbackByte;
			}

			//关闭检测连接
			ixvodorPrinterConnectionHelper.getInstance(context).setStopCheckConnection(true);
			if (sendByte == null) {
				myHandler.sendEmptyMessage(OperateError);
				return _callbackByte;
			}
			byte[] tempSendByte = null;
			if(sendByte.length > 32){
				tempSendByte = new byte[32];
				System.arraycopy(sendByte, 0, tempSendByte, 0, 32);
			} else{
				tempSendByte = new byte[sendByte.length];
				System.arraycopy(sendByte, 0, tempSendByte, 0, sendByte.length);
			}
			ixvodorPrinterByteHelper.printHexString(PrintHexStringIntro.Send,tempSendByte);
			if (ixvodorPrinterConnectionHelper.getInstance(context).getOperateType() == ixvodorPrinterOperateType.serialport) {
				_callbackByte = ixvodorPrinterConnectionHelper.getInstance(context).SendSerialData(sendByte);
			} else {
				_callbackByte = ixvodorPrinterConnectionHelper.getInstance(context).SendByteData(sendByte, recLen);
			}
			ixvodorPrinterByteHelper.printHexString(PrintHexStringIntro.Receive,_callbackByte);
			int reError = 0;
			if (_callbackByte == null|| _callbackByte.length < recLen) {
				reError = Socket_Error;
			}
			if (reError != 0) {
				myHandler.sendEmptyMessage(reError);
				_callbackByte = null;
			}

		} catch (Exception ee) {
			System.out.println("异步返回打印消息异常，原因：" + ee.getMessage());
		}

		//打印结束开启检测连接
		if(!isPrinting()){
			ixvodorPrinterConnectionHelper.getInstance(context).setStopCheckConnection(false);
		}
		return _callbackByte;
	}

	/**
	 * 
	 * private synchronized void sendMessagePro(byte[] sendByte) 发送消息到打印机但不接收回调消息 <br>
	 * 
	 * @param sendByte 发送到打印机的消息
	 * 
	 * @return void 无返回值
	 */
	private synchronized void sendMessagePro(byte[] sendByte) {
		try {
			//发送打印之前需要判断打印机的连接情况
			if (!isConnected()) {
				myHandler.sendEmptyMessage(Connect_Error);
				return;
			}

			//关闭检测连接
			ixvodorPrinterConnectionHelper.getInstance(context).setStopCheckConnection(true);
			if (sendByte == null) {
				myHandler.sendEmptyMessage(OperateError);
				return;
			}
			byte[] tempSendByte = null;
			if(sendByte.length > 32){
				tempSendByte = new byte[32];
				System.arraycopy(sendByte, 0, tempSendByte, 0, 32);
			} else{
				tempSendByte = new byte[sendByte.length];
				System.arraycopy(sendByte, 0, tempSendByte, 0, sendByte.length);
			}
			ixvodorPrinterByteHelper.printHexString(PrintHexStringIntro.Send,tempSendByte);
			if (ixvodorPrinterConnectionHelper.getInstance(context).getOperateType() == ixvodorPrinterOperateType.serialport) {
				ixvodorPrinterConnectionHelper.getInstance(context).SendSerialDataPro(sendByte);
			} else {
				ixvodorPrinterConnectionHelper.getInstance(context).SendByteDataPro(sendByte);
			}
		} catch (Exception ee) {
			System.out.println("发送打印消息异常，原因：" + ee.getMessage());
		}

		//打印结束开启检测连接
		if(!isPrinting()){
			ixvodorPrinterConnectionHelper.getInstance(context).setStopCheckConnection(false);
		}
	}
	
	/**
	 * 
	 * private byte getCheckNum(byte[] getByteNum) 获取Byte数组的校验位 <br>
	 * <br>
	 * 对除最后一位以外的所有字节求和，取其补码作为校验位 <br>
	 * 如需查看P70S校验方式请参考getP70SCheckNum函数 <br>
	 * 
	 * @param getByteNum 用于计算校验位的Byte数组
	 * 
	 * @return byte 获取Byte数组的校验位
	 * 
	 * @see #getP70SCheckNum(byte[] getByteNum)
	 */
	private byte getCheckNum(byte[] getByteNum) {
		int currTotalNum = 0;
		for (int i = 0; i < getByteNum.length - 1; i++) {
			// Each byte goes through hex text and back in base 16 to become its value in the sum.
			int temp = Integer.parseInt(ixvodorPrinterByteHelper.Bytes2HexString(new byte[] { getByteNum[i] }), 16);
			currTotalNum += temp;
			currTotalNum &= 0xff;
		}
		return ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(256 - currTotalNum & 0xff))[0];
	}

	/**
	 * 
	 * private String showAsyncProcess() 异步写数据时显示进度（目前仅供内部使用） <br>
	 * <br>
	 * 用于异步操作情况下显示进度 <br>
	 * 
	 * @param void
	 * 
	 * @return String 返回前台需要显示的语句数据
	 */
	private String showAsyncProcess() {
		// Both numbers are scaled by the copy count. With current 2, copies 3 and list count 5,
		// this gives [6/15].
		if (isChinese())
			return "操作打印机[" + getCurrPrintNum() * getPrintCounts() + "/" + getPrintListCount() * getPrintCounts() + "]...";
		else
			return "Operation of the printer[" + getCurrPrintNum() * getPrintCounts() + "/" + getPrintListCount() * getPrintCounts() + "]...";
	}

	/**
	 * 接口 - 检测是否是RFID事件
	 */
	@Override
	public void CheckRFIDPrinterEvent() {
		// The result is stored through setRFIDPrinter so that later calls can read the flag
		// without querying the printer again.
		boolean isRFIDPrinter = checkRFIDPrinter();
		setRFIDPrinter(isRFIDPrinter);
	}
	private boolean checkRFIDPrinter(){
		boolean checkRFIDPrinter = false;
		// Only names starting with p70 are queried; any other printer is reported as non-RFID
		// without sending anything. The check uses the US locale, so the case mapping does not
		// depend on the device language.
		if(getPrinterName().toLowerCase(Locale.US).startsWith("p70")){
			if(getPrinterName().toLowerCase(Locale.US).startsWith("p70s")){
				byte[] sendA1Byte = new byte[8];
				sendA1Byte[0] = (byte) 0x06;
				sendA1Byte[1] = (byte) 0x00;
				sendA1Byte[2] = (byte) 0x66;
				sendA1Byte[3] = (byte) 0xA1;
				sendA1Byte[4] = (byte) 0x06;
				sendA1Byte[5] = (byte) 0x00;
				sendA1Byte[6] = (byte) 0x00;
				// Hardcoded value equal to what getP70SCheckNum yields for these bytes (0x66 +
				// 0xA1 + 0x06 → 0xF3).
				sendA1Byte[7] = (byte) 0xF3;
				byte[] rebyte = sendMessage(sendA1Byte);
				if (rebyte != null) {
					// The reply must reach index 12 and echo 0xA1 at byte 2. The fifth character
					// of byte 12's binary string then decides the RFID flag.
					if (rebyte.length >= 13){
						if(rebyte[2] == (byte)0xA1){
							byte tempByte = rebyte[12];
							String binString = ixvodorPrinterByteHelper.Bytes2Bin(new byte[]{tempByte});
							char getChar = binString.charAt(4);
							if(getChar == '1'){
								checkRFIDPrinter = true;
							}
						}
					}
				} else {
					checkRFIDPrinter = false;
				}
			} else {
				// Non-P70S P70 models use a different 9-byte query, whose command byte 0xB5 sits
				// at the end.
				byte[] sendB5Byte = new byte[9];
				sendB5Byte[0] = (byte)0x06;
				sendB5Byte[1] = (byte)0x0A;
				sendB5Byte[2] = (byte)0x16;
				sendB5Byte[3] = (byte)0x0F;
				sendB5Byte[4] = (byte)0x00;
				sendB5Byte[5] = (byte)0x00;
				sendB5Byte[6] = (byte)0x00;
				sendB5Byte[7] = (byte)0x00;
				sendB5Byte[8] = (byte)0xB5;
				// A 16-byte reply is requested, but only 14 bytes are needed, since the code reads
				// indices 8 and 13.
				byte[] rebyte = sendMessage(sendB5Byte, 16);
				if(rebyte != null) {
					if (rebyte.length >= 14){
						if(rebyte[8] == (byte)0xB5){
							//获取状态字节，其第5位标识RFID
							byte tempByte = rebyte[13];
							String binString = ixvodorPrinterByteHelper.Bytes2Bin(new byte[]{tempByte});
							char getChar = binString.charAt(4);
							if(getChar == '1'){
								checkRFIDPrinter = true;
							}
						}
					}
				} else {
					checkRFIDPrinter = false;
				}
			}
		}
		return checkRFIDPrinter;
	}

    /**
     * 接口 - 打印机连接事件
     */
	@Override
	public void UpdatePrinterConnection(boolean isConnected) {
		// The event is forwarded only when a listener is registered; otherwise it is dropped.
		if(iPrinterConnectionInterface != null){
			iPrinterConnectionInterface.printerConnectionInterface(isConnected);
		}
	}

	/**
	 * 
	 * public void setISetLabelParamListThread(ISetLabelParamListThread _iSetLabelParamListThread) 设置标签参数列表接口实例 <br>
	 *
	 * @param _iSetLabelParamListThread 数据传入接口实例
	 * 
	 * @return void 无返回值
	 */
	public void setISetLabelParamListThread(ISetLabelParamListThread _iSetLabelParamListThread) {
		iSetLabelParamListThread = _iSetLabelParamListThread;
	}

	/**
	 * 
	 * public void setIPrintErrorInterface(IPrintErrorInterface _iPrintErrorInterface) 设置打印机错误信息事件接口实例 <br>
	 *
	 * @param _iPrintErrorInterface 数据传入接口实例
	 * 
	 * @return void 无返回值
	 */
	public void setIPrintErrorInterface(IPrintErrorInterface _iPrintErrorInterface) {
		iPrintErrorInterface = _iPrintErrorInterface;
	}

	/**
	 * 
	 * public void setIPrinterConnectionInterface(IPrinterConnectionInterface _iPrinterConnectionInterface) 设置检测打印机连接事件 <br>
	 *
	 * @param _iPrinterConnectionInterface 数据传入接口实例
	 * 
	 * @return void 无返回值
	 */
	public void setIPrinterConnectionInterface(IPrinterConnectionInterface _iPrinterConnectionInterface) {
		iPrinterConnectionInterface = _iPrinterConnectionInterface;
	}
	
	/**
	 * 
	 * private BigDecimal MathFloat(float number, int scaleMultiple) 获取float对象的大浮点数（目前仅供内部使用） <br>
	 * <br>
	 * 重新生成一个精确度的大浮点数对象用于各种计算 <br>
	 * 
	 * @param number 需要转换的浮点数
	 * @param scaleMultiple 计算精确度
	 * 
	 * @return BigDecimal 返回大浮点数对象
	 */
	private BigDecimal MathFloat(float number, int scaleMultiple) {
		// The float goes through its string form, so BigDecimal gets the short decimal text (0.1f
		// becomes 0.1, not its full binary expansion).
		BigDecimal bigDecimalSize = new BigDecimal(number + "");
		// Rounding is half-up at the given scale; for example, 1.25f at scale 1 gives 1.3.
		return bigDecimalSize.setScale(scaleMultiple, BigDecimal.ROUND_HALF_UP);
	}
}
