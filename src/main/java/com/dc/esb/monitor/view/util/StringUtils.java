/*
 * Text helpers that turn possibly null values into trimmed strings and test for blank input.
 */
package com.dc.esb.monitor.view.util;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class StringUtils {
    public static String PERSISTENTTYPE_ADD = "ADD";
    public static String PERSISTENTTYPE_DEL = "DEL";
    public static String PERSISTENTTYPE_MDF = "MDF";
    /**
     * 格式化时间
     */
    private static DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * 判决Object不是null后转换成String类型.
     *
     * @param obj Object.
     * @return String.
     */
    public static String strFilter(Object obj) {
        if (obj == null) {
            return "";
        }
        if (obj instanceof Timestamp) {
            // SimpleDateFormat is not thread-safe, so the shared instance is locked while it
            // formats the timestamp as yyyy-MM-dd HH:mm:ss.
            synchronized (sdf) {
                return sdf.format(obj);
            }
        }
        // Any other object that is not a String raises ClassCastException here.
        return ((String) obj).trim();
    }

    /**
     * strFilter.
     *
     * @param str String.
     * @return String.
     */
    public static String strFilter(String str) {
        // Chosen over the Object overload whenever the argument's static type is String, so it
        // skips the Timestamp check.
        if (str == null) {
            return "";
        }
        return str.trim();
    }

    public static boolean isEmpty(String src) {
        // Whitespace-only input counts as empty, so "  " gives true; isNotEmpty returns the exact
        // opposite.
        if (src == null || src.trim().length() == 0) {
            return true;
        }
        return false;
    }


    public static boolean isNotEmpty(String src) {
        if (src == null || src.trim().length() == 0) {
            return false;
        }
        return true;
    }
}
