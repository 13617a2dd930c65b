package com.dc.esb.rest.util;

public class StringUtil {

	/** True for a value that is neither null nor blank. */
	public static boolean isNotNull(String s) {
		// Whitespace-only text counts as null here.
		return s != null && s.trim().length() > 0;
	}
}
