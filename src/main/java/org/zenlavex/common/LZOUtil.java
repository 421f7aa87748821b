/*
 * Static helpers around the native LZO1X calls. They size the output buffer, treat a return code
 * of 0 as success, and read the produced length from a one-element array.
 */
package org.zenlavex.common;

public class LZOUtil {

	/**
	 * * 压缩
	 * @param inData :压缩之前的原文内容
	 * @return 返回的是压缩后的数组内容，失败时返回null
	 */
	public static byte[] lzo1xCompress(byte[] inData) {
		//原理中的理论计算公式
		byte[] out = new byte[inData.length + inData.length / 16 + 64 + 3];
		int[] outsize = new int[1];
		int r = new LZOjni().LZOCompress(inData, inData.length, out, outsize);
		if (r == 0) {
			// For example, a 100-byte input gets a 173-byte buffer (100+6+64+3), which is then
			// trimmed to outsize[0].
			byte[] outres = new byte[outsize[0]];
			for (int i = 0; i < outsize[0]; i++) {
				outres[i] = out[i];
			}
			return outres;
		}
		return null;
	}

	/**
	 * * 解压
	 * @param inData :压缩后的数据内容
	 * @param out_len :压缩之前的原文长度
	 * @return 返回的是解压后的数据，失败或长度不符时返回null
	 */
	public static byte[] lzo1xDeCompress(byte[] inData, int out_len) {
		byte[] out = new byte[out_len];
		int[] outsize = new int[1];
		int r = new LZOjni().LZODecompress(inData, inData.length, out, outsize);
		// The caller must know the exact original length, since any other size counts as failure.
		if (r == 0 && outsize[0] == out_len) {
			return out;
		}
		return null;
	}

}
