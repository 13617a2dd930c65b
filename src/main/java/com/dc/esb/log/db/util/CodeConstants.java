/*
 * Shared constants: the UTF-8 encoding name, sort directions 1 and -1, and two Boolean flags.
 */
package com.dc.esb.log.db.util;

public class CodeConstants {
	public static  String ENCODE_UTF8 = "UTF-8"; 
	public static final int ORDER_ASC = 1;
    public static final int ORDER_DESC = -1;
    public final static Boolean APPEAR=true;
	public final static Boolean disable=false;
}
