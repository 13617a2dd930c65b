/*
 * Holds per-service flow flags and flow locations as Properties that can be set and removed by
 * key. It also defines String constants for flow type, channel, service, flow level, flow
 * location, process type, a delete value, a message key and a success value.
 */
package com.dc.esb.journallog.interfaces;

import java.util.Properties;

/** 
 * 服务级别日志接口
 **/
public interface IJournalServiceConfig {
	
	public static final String FLOWTYPE  = "FlowType";
	
	public static final String CHANNELID = "ChannelId";
	
	public static final String SERVICEID = "ServiceId";
	
	public static final String FLOWLEVEL = "FlowLevel";
	
	public static final String FLOWLOCATION = "FlowLocation";
	
	public static final String PROCESSTYPE  = "PROCESSTYPE";
	
	public static final String TABALEPRO_DELETE = "delete";
	
	public static final String MESSAGE = "MESSAGE";
	
	public static final String SUCCESS = "success";
	
	public Properties getFlowFlags();
	
	public Properties getFlowLocs();
	
	public void setFlowFlags(String key,String value);
	
	public void setFlowLocs(String key,String value);
	
	public void removeFlowFlags(String key);
	
	public void removeFlowLocs(String key);
}
