/*
 * Defines the Properties keys and values that describe a monitoring event: timestamp, request or
 * response type, send or receive action, common, error or overtime message type, and error code
 * and message. Its methods take either a JMS Message or a byte state with Properties, and both
 * excute variants also take an event type.
 */
package com.dc.esb.journallog.interfaces;

import java.util.Properties;

import javax.jms.Message;

public interface IExtMonitor {
	public static final String EM_TIME_STAMP ="em_time_stamp";
	public static final String EM_TYPE ="em_type";
	public static final String EM_TYPE_REQUEST ="em_request";	
	public static final String EM_TYPE_RESPONSE ="em_responseType";	
	public static final String EM_ACTION ="em_action";	
	public static final String EM_ACTION_SEND ="em_send";	
	public static final String EM_ACTION_RECEIVE ="em_receive";	
	public static final String EM_MSGTYPE ="em_msgtype";
	public static final String EM_MSGTYPE_COMMON ="em_common";
	public static final String EM_MSGTYPE_ERROR ="em_error";
	public static final String EM_MSGTYPE_OVERTIME ="em_overtime";
	
	public static final String EM_ERROR_CODE ="em_errro_code";
	public static final String EM_ERROR_MSG ="em_errro_msg";
	
	public void send(byte[] messageState,Properties properties);
	
	public void excute(Message msg,String eventType);
	
	public void excute(byte[] messageState,Properties properties,String eventType);
}
