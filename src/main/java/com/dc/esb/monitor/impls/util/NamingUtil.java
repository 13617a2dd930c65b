/*
 * Accepts a name only when the whole of it is word characters or dots: "a.b_1" passes, "a-b"
 * fails.
 */
package com.dc.esb.monitor.impls.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NamingUtil {
	
	final static String patten = "[\\w\\.]+";
	
	public static boolean isValid(String name){
		Pattern pattern = Pattern.compile(patten);
		Matcher matcher = pattern.matcher(name);
		return matcher.matches();
	}
}
