/*
 * Two static helpers: one turns any context into the application context, or null when none can be
 * had, and one checks that a string holds only digits and dots.
 */
package com.ixvodor.wewinprinter_utils;

import android.app.Application;
import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 常用工具类
 *
 */
public class ixvodorPrinterCommonUtil {

    /**
     * 获取应用程序上下文
     */
    public static Context getApplicationContext(Context _context) {
        Context mContext = null;
        if (_context != null) {
            // An Application is already the application context, so it is returned as is. Any
            // other context is asked for its own, and a thrown exception leaves the result null.
            if (_context instanceof Application) {
                mContext = _context;
            } else {
                try {
                    mContext = _context.getApplicationContext();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return mContext;
    }

    /**
     * 判断是否是数字
     */
    public static boolean isNumeric(String str) {
        if (str == null || str.equals(""))
            return false;
        else {
            char chars[] = str.toCharArray();
            boolean bRet = true;
            // Each character is matched alone against a digit or a dot, so "12.5" gives true and
            // "1a" stops with false at 'a'.
            for (char tempChar : chars) {
                Pattern pattern = Pattern.compile("[0-9.]*");
                Matcher isNum = pattern.matcher(tempChar + "");
                if (!isNum.matches()) {
                    bRet = false;
                    break;
                }
            }
            return bRet;
        }
    }
}
