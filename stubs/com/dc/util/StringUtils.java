/*
 * Stand-in for the maker's utility library class com.dc.util.StringUtils (not served by any
 * registry): only the member the console calls.
 */
package com.dc.util;

public class StringUtils {

	/**
	 * True for null or a string of no characters.
	 */
	public static boolean isEmptyString(String value) {
		return value == null || value.length() == 0;
	}
}
