/*
 * Three result string constants, each value carrying the RESULT_TYPE_ prefix.
 */
package com.dc.esb.monitor.interfaces;

/**
 * 界面请求结果的常量描述
 */
public interface ResultType {
	public final static String SUCCESS = "RESULT_TYPE_SUCCESS";
	public final static String ERROR = "RESULT_TYPE_ERROR";
	public final static String DEFUALT = "RESULT_TYPE_UNDEFINE";
}
