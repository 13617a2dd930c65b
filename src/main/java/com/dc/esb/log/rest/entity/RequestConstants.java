/*
 * Key names shared by request JSON and the collector properties file. The two esb.log keys are
 * both the request body keys and the file keys.
 */
package com.dc.esb.log.rest.entity;

/**
 * 约定的常量
 */

public class RequestConstants {
	public static final String INVOKE_FROM = "invokeFrom";
	public static final String INVOKER_TIME = "invokeTime";
	public static final String START_FLAG = "startflag";
	public static final String SCAN_TIME = "scanTime";
	public static final String LOG_DELETE_STRATEGY = "esb.log.deleteStrategyStype"; 
	public static final String LOG_LIMIT_TIME = "esb.log.logFileLimit.time"; 
	public static final String PLATFORM_LOG_DISK = "platformlog.disk";
	public static final String BUSINESS_LOG_DISK = "businesslog.disk";
	public static final String IP="ip";
	public static final String LOGAPP_ID = "id";
}
