/*
 * Shared names for message headers and properties, plus separators: INDEX_SPLIT is a comma and
 * PARAMS_SPLIT a semicolon. The fields are static but not final, so any code can reassign them.
 */
package com.dc.esb.proxyservice.utils;

public class Constant {

	public static String MAINID = "MAINID";

	public static String MAXCOUNT = "MAXCOUNT";

	public static String CURRENTCOUNT = "CURRENTCOUNT";

	public static String INDEX_SPLIT = ",";

	public static String GVAR_PREF = "gvar";

	public static String NM = "NM";

	public static String PARAMS_SPLIT = ";";
	
	public static String FILTER_RESULT="FILTER_RESULT";
	
	
	public static String LOOP_ID="LOOP_ID";
	
	public static String TEMP_LOOP_ID="TEMP_LOOP_ID";
	
}
