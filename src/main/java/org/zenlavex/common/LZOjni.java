/*
 * Native LZO entry points. The static block tries to load a library when the class is initialized.
 */
package org.zenlavex.common;

import com.ixvodor.wewinprinter_jni.JNIDevelopment;

public class LZOjni {

	/**
	 * 解压
	 * inData ///压缩后的数据内容
	 * in_len ///压缩后的数据长度
	 */
	public native int LZODecompress_safe(byte[] inData,int in_len,byte[] outData,int[] outSize);

	/**
	 * 压缩
	 */
	public native int LZOCompress(byte[] inData,int in_len,byte[] outData,int[]outSize);

	/**
	 * 解压
	 */
	public native int LZODecompress(byte[] inData,int in_len,byte[] outData,int[]outSize);
	
	static {
		// Failures here only print, so the class still initializes.
		new JNIDevelopment().doAllLoadLibrary();
	}

}
