/*
 * Reports whether the JVM's default locale is Chinese, and whether it counts as traditional
 * Chinese by its script or by its region.
 */
package com.ixvodor.wewinprinter_utils;

import java.util.Locale;

//当前界面语言的判断帮助类
public class ixvodorPrinterLanguageHelper {

    private static final ixvodorPrinterLanguageHelper instance = new ixvodorPrinterLanguageHelper();

    /**
     * The constructor is public, so other instances can exist, but they hold no state and answer
     * the same as the shared one.
     */
    public ixvodorPrinterLanguageHelper() {
    }

    public static ixvodorPrinterLanguageHelper getInstance() {
        return instance;
    }

    //是否为中文
    public boolean isChineseLanguage() {
        return "zh".equals(Locale.getDefault().getLanguage());
    }

    //是否为繁体中文：繁体字或台湾、香港、澳门地区
    public boolean isTraditionalChineseLanguage() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        // The language is not checked, so a locale such as en_HK also counts; an unset script is
        // empty and never matches "Hant".
        return "Hant".equals(locale.getScript())
                || "TW".equals(country) || "HK".equals(country) || "MO".equals(country);
    }
}
