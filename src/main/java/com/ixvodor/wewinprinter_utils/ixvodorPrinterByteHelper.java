/*
 * Static helpers convert between bytes, hex text, binary text and UTF-8 strings, and print data
 * for debugging labelled with its direction. HexString2Bytes and Bytes2HexString undo each other
 * for hex of even length, and toHexString and decode wrap them with UTF-8 so text round-trips
 * through hex.
 */
package com.ixvodor.wewinprinter_utils;

import java.nio.charset.Charset;

//字节、十六进制字符串与二进制字符串的转换帮助类
public class ixvodorPrinterByteHelper {

    //调试输出时标明数据方向
    public enum PrintHexStringIntro { Send, Receive }

    /**
     * Hex digits of a non-negative value, padded to an even count: 5 gives "05", 300 gives "012C".
     */
    public static String Integer2HexString(int value) {
        // A negative value gives eight digits in two's complement, for example -1 gives
        // "FFFFFFFF".
        String hex = Integer.toHexString(value).toUpperCase();
        return hex.length() % 2 == 1 ? "0" + hex : hex;
    }

    /**
     * Each pair of hex digits becomes one byte, in string order: "012C" gives {0x01, 0x2C}.
     */
    public static byte[] HexString2Bytes(String hex) {
        // With an odd length the last character is dropped: "ABC" gives {0xAB}.
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = HexStringUnite2Bytes(hex.charAt(i * 2), hex.charAt(i * 2 + 1));
        }
        return result;
    }

    //两个十六进制字符合并为一个字节，如 'A','B' 为 0xAB
    public static byte HexStringUnite2Bytes(char hi, char lo) {
        // Character.digit accepts both upper and lower case, so 'a','b' also give 0xAB.
        return (byte) ((Character.digit(hi, 16) << 4) | Character.digit(lo, 16));
    }

    //字节转为8位二进制字符串，高位在前
    public static String Bytes2Bin(byte b) {
        // Masking with 0xFF keeps negative bytes to eight bits: -1 gives "11111111", and 5 gives
        // "101", which is padded to "00000101".
        String bin = Integer.toBinaryString(b & 0xFF);
        return "00000000".substring(bin.length()) + bin;
    }

    //文本按字节转为十六进制字符串，每字节两位
    public static String toHexString(String text) {
        return Bytes2HexString(text.getBytes(Charset.forName("utf-8")));
    }

    //字节数组转为十六进制字符串，每字节两位小写，如 -1 转为 ff
    public static String Bytes2HexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // The mask stops sign extension, so -1 prints as "ff" rather than eight digits, and
            // %02x pads 10 to "0a".
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    //十六进制字符串还原为文本
    public static String decode(String hex) {
        // Reverses toHexString: "4869" gives "Hi".
        return Bytes2String(HexString2Bytes(hex), "utf-8");
    }

    //按指定编码把字节数组转为字符串，编码无效时返回空串
    public static String Bytes2String(byte[] data, String charsetName) {
        try {
            // An unknown charset name throws UnsupportedEncodingException, which is caught here.
            return new String(data, charsetName);
        } catch (Exception e) {
            return "";
        }
    }

    //两个字节数组首尾相接
    public static byte[] byteArrayMerger(byte[] a, byte[] b) {
        // Lengths 2 and 3 give an array of 5 with a first, then b.
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    //调试输出字节的十六进制内容
    public static void printHexString(byte[] data) {
        System.out.println(data == null ? "null" : Bytes2HexString(data));
    }

    public static void printHexString(PrintHexStringIntro intro, byte[] data) {
        // The label is printed without a newline, so the hex data follows on the same line.
        System.out.print(intro == PrintHexStringIntro.Send ? "发送：" : "接收：");
        printHexString(data);
    }
}
