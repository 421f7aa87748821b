/*
 * Runs a print job on a background thread, sending labels produced by a separate data-generation
 * thread. The runnable waits for a printer connection and for generated label blocks. For each
 * label it sends an 0xA1 status query and turns cleared bits in the reply's two status bytes into
 * error codes. It then builds a 25-byte 0xAB parameter header, adds an optional RFID record and
 * the label's block bytes, and sends it with up to five attempts. Outcomes reach callers as
 * myHandler messages; the generator's lists and ready count are shared state, and the sender
 * removes their heads after each acknowledged label.
 */
package com.ixvodor.wewinprinter_api;

import android.content.Context;
import android.os.Handler;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Random;

class ixvodorPrinterOperateHelper implements ixvodorPrinterConnectionHelper.IPropertyConnectedListener {
	private Context context;
		
		private boolean isChinese = false;
		private int ddfGap = -1;
		private boolean isStopPrintThread = false;
		private boolean isPausePrintThread = false;
		private boolean isRFIDPrinter = false;
		/**
		 * Producer whose label-block list, RFID list and ready count the print runnable consumes;
		 * it is re-checked for null throughout because it can be unset while printing.
		 */
		private MyXmlDataArrayThread xmlDataArrayThreadClass;
		/**
		 * Receives every outcome of the print runnable as an empty message whose what-value is a
		 * status code; -1 is used for generic failure and cancellation.
		 */
		private Handler myHandler;
		private static String getMessage="";
		
		//打印线程：等待连接和数据，逐张发送标签并通过handler报告状态
		private Runnable printXmlDataArrayRunnable(){
			Runnable currRunnable = new Runnable() {
				@Override
				public void run() {
					try{					
						//等待打印机连接
						int checkNums = 0;
						// Polls ten times at 100 ms, about one second, before reporting
						// Check_Connect_Error.
						while (!isConnected()){
							if(checkNums>=10){
								myHandler.sendEmptyMessage(Check_Connect_Error);
								return;
							}
							checkNums++;
							try{ Thread.sleep(100); }catch(Exception exs){}
						}	
						if(xmlDataArrayThreadClass==null){
							myHandler.sendEmptyMessage(-1);
							return ;
						}
						Date waitXmlDataArrayTimeStart=new Date();
						long longWaitXmlDataArrayTimeStart=waitXmlDataArrayTimeStart.getTime();
						// Waits at most about one second for the generator to start, then carries
						// on anyway; the list-count check below decides whether there is anything
						// to print.
						while(!xmlDataArrayThreadClass.isStartXmlDataArrayThread()){
						    Date waitXmlDataArrayTimeEnd=new Date();
						    long longWaitXmlDataArrayTimeEnd=waitXmlDataArrayTimeEnd.getTime();
						    long resultlong=longWaitXmlDataArrayTimeEnd-longWaitXmlDataArrayTimeStart;
						    if(resultlong>1000){
						    	break;
						    }else{
						    	try{Thread.sleep(100);}catch(Exception exs){}
						    }
						}						
						if(getPrintListCount()==0){
							myHandler.sendEmptyMessage(No_Printing_Content);
							return ;
						}
						
						// Polls every 10 ms with no timeout until the connection helper reports it
						// is no longer checking the connection.
						while (ixvodorPrinterConnectionHelper.getInstance(context).isCheckingConnection()) {
							try {
								Thread.sleep(10);
							} catch (Exception e) {
							}
						}
						
						// Buffers at least five generated labels before sending, unless fewer than
						// five remain; e.g. with 3 labels and current number 0, 3-0<5 breaks at
						// once.
						while(xmlDataArrayThreadClass!=null && xmlDataArrayThreadClass.getPrintWaitCount()<5){//已生成的数据少于5条时继续等待
							ixvodorPrinterAsyncProgress.showMessage=isChinese()?"等待生成...":"Waiting to generate...";
							if(isStopPrintThread() || getPrintListCount()-getCurrPrintNum()<5){
								break;
							}
							try {
								Thread.sleep(5);
							} catch (Exception e) {
							}
						}
						if(isStopPrintThread()==true){
							System.out.println("取消打印操作！");
							myHandler.sendEmptyMessage(-1);
							return;
						}
						byte[] rebyte=null;
						// x is zero-based while the current and sent numbers are one-based, so
						// label x is reported as x+1.
						for (int x = 0; x < getPrintListCount(); x++) {
							setCurrPrintNum(x + 1);
							if(isStopPrintThread()){
								System.out.println("取消打印操作！");
								myHandler.sendEmptyMessage(-1);
								return;
							}
							// Pause is polled every 500 ms; a stop request ends the wait and is
							// acted on by the check that follows.
							while (isPausePrintThread()){
								if(isStopPrintThread()){
									break;
								}
								try {
									Thread.sleep(500);
								} catch (Exception e) {
								}
								
							}
							if(isStopPrintThread()){
								System.out.println("取消打印操作！");
								myHandler.sendEmptyMessage(-1);
								return;
							}						
							// Blocks until the generator reports at least one ready label for this
							// iteration.
							while(xmlDataArrayThreadClass!=null && xmlDataArrayThreadClass.getPrintWaitCount()==0 && !isStopPrintThread()){
								try {
									Thread.sleep(5);
								} catch (Exception e) {
								}									
							}
							if(isStopPrintThread()){
								System.out.println("取消打印操作！");
								myHandler.sendEmptyMessage(-1);
								return;
							}
							if(xmlDataArrayThreadClass==null || xmlDataArrayThreadClass.getXmlDataArrayList().size()<=0){
								myHandler.sendEmptyMessage(-1);
								return;
							}
							//检测错误
							byte[] sendA1Byte = new byte[9];
							sendA1Byte[0] = (byte) 0x06;
							sendA1Byte[1] = (byte) 10;
							sendA1Byte[2] = (byte) 22;
							sendA1Byte[3] = (byte) 15;
							sendA1Byte[4] = (byte) 0x00;
							sendA1Byte[5] = (byte) 0x00;
							sendA1Byte[6] = (byte) 0x00;
							sendA1Byte[7] = (byte) 0x00;
							sendA1Byte[8] = (byte) 0xA1;
							rebyte = sendMessage(sendA1Byte,13);				
							if(rebyte==null){
								//数据接收错误
								myHandler.sendEmptyMessage(-1);
								return;
							}
							// The status is only interpreted when the reply has at least 11 bytes
							// and byte 8 echoes 0xA1; any other reply is discarded and sending
							// continues.
							if(rebyte.length>=11 && rebyte[8] == (byte) 0xa1){	
								boolean isWaiting=false;
								int reError=0;
								byte tempByte = rebyte[9];
								// The byte is turned into a bit string and scanned left to right;
								// the first '0' that gives an error or wait decides, e.g.
								// "11011111" stops at position 2 and reports 25. A '0' at position
								// 1 is ignored.
								String binString = ixvodorPrinterByteHelper.Bytes2Bin(new byte[] { tempByte });
								if(binString.indexOf("0")>=0){
									for(int i=0;i<binString.length();i++){
										String singleBin=binString.substring(i, i+1);
										if(!singleBin.equals("1")){
											switch(i){
											case 0:
												reError=24;break;
											case 1:
												break;
											case 2:
												reError=25;break;
											case 3://暂停后重试当前标签
												isWaiting = true;
												break;
											case 4 :
												reError=22;break;
											case 5 :
												reError=8;break;
											case 6:                                
												reError=10;break;
											default:
												reError=6;break;
											}
											if(reError!=0 || isWaiting)break;
										}
									}
									if(reError!=0){
										myHandler.sendEmptyMessage(reError);
										return;
									}
								}
								// Decrementing x cancels the loop increment, so after 50 ms the
								// same label's status is checked again.
								if(isWaiting){
									try{Thread.sleep(50);}catch(Exception exs){}
									x--;
									continue; 
								}		
								//检查第二个状态字节
								tempByte = rebyte[10];
								binString = ixvodorPrinterByteHelper.Bytes2Bin(new byte[] { tempByte });
								if(binString.indexOf("0")>=0){
									for(int i=0;i<binString.length();i++){
										String singleBin=binString.substring(i, i+1);
										if(!singleBin.equals("1")){
											switch(i){										
												case 0 :
												case 1:
												case 2 :
												case 3 :
													break;
												case 4:
													reError=28;break;
												case 5:
													reError=27;break;
												case 6:
													reError=26;break;
												default:
													reError=29;break;
											}
											if(reError!=0){
												break;
											}
										}
									}								
									if(reError!=0){
										myHandler.sendEmptyMessage(reError);
										return;
									}
								}
							}else{
								rebyte=null;
							}
							//设置dpi
							ixvodorPrinterOperateAPI.CheckPrinterType tempType=doCheckP70PrinterType();
							if(tempType==null){
								myHandler.sendEmptyMessage(-1);
								return;
							}
							float verticalScale=1f;
							if(tempType==ixvodorPrinterOperateAPI.CheckPrinterType.check_300point){
								verticalScale=1.4778326f;
							}
							ixvodorPrinterAsyncProgress.showMessage=showAsyncProcess();
							if(xmlDataArrayThreadClass==null){
								myHandler.sendEmptyMessage(-1);
								return;								
							}
							
							// An RFID printer counts as having content if either the RFID list or
							// the block list is non-empty.
							boolean hasPrintContent=true;
							if(isRFIDPrinter()){
								if(xmlDataArrayThreadClass.getRfidStringList().size()==0 && xmlDataArrayThreadClass.getXmlDataArrayList().size()==0){
									hasPrintContent=false;
								}
							}else {
								if(xmlDataArrayThreadClass.getXmlDataArrayList().size()==0){
									hasPrintContent=false;
								}
							}						
							if(!hasPrintContent){
								myHandler.sendEmptyMessage(-1);
								return;
							}
							
							// Index 0 is always the current label because the heads of both lists
							// are removed after each acknowledged send.
							byte[] blockParamArray=null;
							if(xmlDataArrayThreadClass.getXmlDataArrayList().size()>0){
								blockParamArray=xmlDataArrayThreadClass.getXmlDataArrayList().get(0);												
							}
							int getXmlDataByteLen=blockParamArray!=null?blockParamArray.length:0;
							
							byte[] sendABByte=null;						
							byte[] sendRFIDByte=null;
							String rfidString="";
							if(xmlDataArrayThreadClass.getRfidStringList().size()>0){
								rfidString=xmlDataArrayThreadClass.getRfidStringList().get(0);
							}
							// The RFID text is hex-encoded; odd-length text gets "00" appended and
							// the hex is cut to 256 characters (128 bytes). The record is 0x01, a
							// length byte, then the data.
							if(!rfidString.isEmpty()){
								String tempRfidString=ixvodorPrinterByteHelper.toHexString(rfidString);
								if(rfidString.length()%2>0){
									tempRfidString+="00";
								}
								if(tempRfidString.length()>256){
									tempRfidString=tempRfidString.substring(0,256);
								}
								byte[] tempRfidString2Byte=ixvodorPrinterByteHelper.HexString2Bytes(tempRfidString);
								byte[] tempRfidStringLength2Byte=ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(tempRfidString2Byte.length));
								sendRFIDByte = new byte[tempRfidString2Byte.length + 2];
								sendRFIDByte[0] = (byte) 0x01;
								sendRFIDByte[1] = tempRfidStringLength2Byte[0];		
								for (int ii = 0; ii < tempRfidString2Byte.length; ii++) {
									sendRFIDByte[ii + 2] = tempRfidString2Byte[ii];		
								}
								sendABByte=new byte[25+sendRFIDByte.length];
							}else{
								sendABByte=new byte[25];
							}
							// 前头固定代码
							sendABByte[0] = (byte) 0x06;
							sendABByte[1] =(byte) 0x0A;//0x0A->10;
							sendABByte[2] = (byte) 0x16;
							sendABByte[3] = (byte) 0x0F;							
							// 包长度
							String sendByteCount_hexString = Integer
									.toHexString(getXmlDataByteLen
											& (0xFFFFFFFF));
							if (sendByteCount_hexString.length() == 1 || sendByteCount_hexString.length() % 2 == 1) {
								sendByteCount_hexString = '0' + sendByteCount_hexString;
							}
							byte[] sendByteCount_Temp = ixvodorPrinterByteHelper
									.HexString2Bytes(sendByteCount_hexString);
							for (int i = 0; i < 4 - sendByteCount_Temp.length; i++) {
								sendABByte[4+i] = (byte) 0x00;
							}
							for (int i = 0; i < sendByteCount_Temp.length; i++) {
								sendABByte[i + 4 + (4 - sendByteCount_Temp.length)] = sendByteCount_Temp[i];
							}
							
							sendABByte[8] = (byte) 0xAB;
							// dark
							sendABByte[9] = (byte) (getDarkness() & 0xFF);
							
							// printCount
							byte[] printCountTemp=ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(getPrintCounts()));
							// Two-byte fields put the high byte first when the value exceeds 255;
							// otherwise the high byte is zero and the single converted byte goes
							// second.
							if(getPrintCounts()>255){
								sendABByte[10] =printCountTemp[0];							
								sendABByte[11] =printCountTemp[1];
							}else{
								sendABByte[10] =(byte)0x00;	
								sendABByte[11] =printCountTemp[0];
							}													
							

							// Defaults to 16 when no gap is set; byte 12 flags whether a
							// caller-supplied gap is used.
							int ddfGap=16;
							if(getDdfGap()>=0){
								sendABByte[12] =(byte)0x01;
								ddfGap=getDdfGap();
								
							}else{
								sendABByte[12] =(byte)0x00;
							}		
							
							byte[] tempDDFGapHeightByteArray=ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(ddfGap));
							if(ddfGap>255){
								sendABByte[13] = tempDDFGapHeightByteArray[0];							
								sendABByte[14] = tempDDFGapHeightByteArray[1];
							}else{
								sendABByte[13] = (byte)0x00;							
								sendABByte[14] = tempDDFGapHeightByteArray[0];
							}							
							
							int labelCutTupe= getLabelCutType();
							//类型3只在最后一张保留，其余改为1
							if(labelCutTupe==3 && getPrintListCount()!=getCurrPrintNum()){
								labelCutTupe=1;
							}
							sendABByte[15]=(byte)(labelCutTupe&(0xFF));
							
							//附加参数：
							sendABByte[16] = (byte) 0x00;
							
							//模具高度		
							int ByteArrayModelHeight=0;
							// Directions 0 and 2 take the label height, others the width, scaled
							// and rounded half-up; e.g. height 100 on the 300-point type gives
							// 147.78, encoded as 148.
							if(getPrintDirect()==0 || getPrintDirect()==2){
								ByteArrayModelHeight=Integer.parseInt(new java.math.BigDecimal(getLabelHeight()*verticalScale+"").setScale(0,BigDecimal.ROUND_HALF_UP).toString());
							}else{				
								ByteArrayModelHeight=Integer.parseInt(new java.math.BigDecimal(getLabelWidth()*verticalScale+"").setScale(0,BigDecimal.ROUND_HALF_UP).toString());
							}
							byte[] tempModelHeightByteArray=ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(ByteArrayModelHeight));
							if(ByteArrayModelHeight>255){
								sendABByte[17] = tempModelHeightByteArray[0];
								sendABByte[18] = tempModelHeightByteArray[1];
							}else{
								sendABByte[17] = (byte)0x00;
								sendABByte[18] = tempModelHeightByteArray[0];
							}						
							// Bytes 19-20 carry the total number of labels in the job, not the
							// current index.
							byte[] seqNumTemp=ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(getPrintListCount()));
							if(getPrintListCount()>255){
								sendABByte[19] =seqNumTemp[0];							
								sendABByte[20] =seqNumTemp[1];
							}else{
								sendABByte[19] =(byte)0x00;	
								sendABByte[20] =seqNumTemp[0];
							}
							
							// Byte 21 holds the RFID record length and the record follows the
							// header from byte 25; without RFID, bytes 21-24 are zero.
							if(sendRFIDByte!=null){
								byte[] tempRfidByteLength2Byte=ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendRFIDByte.length));
								sendABByte[21] =tempRfidByteLength2Byte[0];						
								sendABByte[22] =(byte)0x00;						
								sendABByte[23] =(byte)0x00;						
								sendABByte[24] =(byte)0x00;	
								for (int ii = 0; ii < sendRFIDByte.length; ii++) {
									sendABByte[ii + 25] = sendRFIDByte[ii];		
								}
							}else{
								sendABByte[21] = (byte) 0x00;								
								sendABByte[22] = (byte) 0x00;								
								sendABByte[23] = (byte) 0x00;								
								sendABByte[24] = (byte) 0x00;
							}
							
							// The label's block bytes follow the header and any RFID record.
							if(blockParamArray!=null){
								sendABByte=ixvodorPrinterByteHelper.byteArrayMerger(sendABByte,blockParamArray);
							}
							
							//发送AB数据
							int reSendTimes=5;
							// A send succeeds only when the reply's byte 8 is 0xAB and byte 9 is
							// 0x01; other replies retry after a random 0-40 ms pause, and a null
							// reply aborts at once.
							while(reSendTimes>0){
								rebyte = sendMessage(sendABByte, 10);//接收10字节数据
								if(rebyte==null){
									myHandler.sendEmptyMessage(-1);	
									return;							
								}
								boolean reSendAB=false;
								byte tempByteStart = rebyte.length>8?rebyte[8]:0x00;
								if(tempByteStart==(byte) 0xab ){
									byte tempByte = rebyte.length>9?rebyte[9]:0x00;
									if (tempByte != (byte) 0x01) {
										reSendAB=true;
									}
								}else{
									reSendAB=true;
								}
								if(reSendAB){
									//等待再次发送数据
									reSendTimes--;
									try{
										Thread.sleep((new Random()).nextInt(5)*10);
									}catch(Exception exs){
									}
								}else{
									break;
								}
							}
							if(reSendTimes<=0){
								myHandler.sendEmptyMessage(-1);
								return;
							}
							// After an acknowledged send, the sent number is recorded, both list
							// heads are removed and the shared ready count the waits above poll is
							// decremented.
							rebyte=null;
							setSendPrintNum(x+1);
							if(xmlDataArrayThreadClass==null){
								myHandler.sendEmptyMessage(-1);
								return ;
							}
							
							if(xmlDataArrayThreadClass.getXmlDataArrayList()!=null && xmlDataArrayThreadClass.getXmlDataArrayList().size()>0){	
								xmlDataArrayThreadClass.getXmlDataArrayList().remove(0);
							}
							if(xmlDataArrayThreadClass.getRfidStringList()!=null && xmlDataArrayThreadClass.getRfidStringList().size()>0){	
								xmlDataArrayThreadClass.getRfidStringList().remove(0);
							}
							
							xmlDataArrayThreadClass.setPrintWaitCount(xmlDataArrayThreadClass.getPrintWaitCount()- 1);	
						
						}
						
						// Printer parameters are cleared only after every label has been sent
						// without cancellation or error.
						doClearPrinterParam();					
						
						System.out.println("打印操作完成！");
					}catch(Exception ex){
						System.out.println("发送打印操作指令异常，原因："+ex.getMessage());
						myHandler.sendEmptyMessage(OperateError);
					}
				}
			};
			return currRunnable;
		}
}
