/*
 * Parses numeric strings and falls back to a default supplied by the caller instead of throwing.
 */
package com.dc.esb.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 字符串转换工具
 */
public final class StringConverterUtil {
	private static MyLog log = MyLogHelper.getFactory().getLog(StringConverterUtil.class);
	
	/**
	 * 字符串转长整型数字工具方法
	 * @param str 字符串
	 * @param defaultValue 默认值
	 * @return
	 */
	public static long string2Long(String str, long defaultValue) {
		long result = defaultValue;
		
		// Null or empty input returns the default without logging. Any parse failure, such as
		// "12a", " 7" or a value beyond the long range, is logged and also returns the default.
		if (StringUtils.isNotEmpty(str)) {
			try {
				result = Long.valueOf(str);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		
		return result;
	}
	
	/**
	 * 字符串转整型数字工具方法
	 * @param str 字符串
	 * @param defaultValue 默认值
	 * @return
	 */
	public static int string2Int(String str, int defaultValue) {
		int result = defaultValue;
		
		// Works as in string2Long; a value above Integer.MAX_VALUE, e.g. "3000000000", fails to
		// parse and returns the default.
		if (StringUtils.isNotEmpty(str)) {
			try {
				result = Integer.valueOf(str);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		
		return result;
	}
}
