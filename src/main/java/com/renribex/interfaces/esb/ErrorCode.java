/*
 * Maps three error code strings to short English descriptions, held in a static table filled once
 * when the class loads. getErrorInfo returns the description for a code, for example
 * "communication error" for "0002". An unknown code gives null, and a null code makes
 * Hashtable.get throw NullPointerException.
 */
package com.renribex.interfaces.esb;

import java.util.Hashtable;

/**
 * Title: DCFS® 
 * Description: ESB错误代号定义类
 */
public class ErrorCode {
	private static final String CONFIG_ERROR_INFO="Config error";
	private static final String COMMUNICATION_ERROR="communication error";
	public static final String CONFIG_ERROR_CODE="0001";
	public static final String COMMUNICATION_ERROR_CODE="0002";
	public static final String INTERVAL_ERROR_CODE="0003";
	private static final String INTERVAL_ERROR_INFO="internal error";
	private static Hashtable env=new Hashtable();
	static{
		env.put(CONFIG_ERROR_CODE, CONFIG_ERROR_INFO);
		env.put(COMMUNICATION_ERROR_CODE, COMMUNICATION_ERROR);
		env.put(INTERVAL_ERROR_CODE, INTERVAL_ERROR_INFO);
	}
	public static String getErrorInfo(String errorCode){
		return (String)env.get(errorCode);
	}
	
}
