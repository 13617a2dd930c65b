/*
 * Constant names for channel-side and service-side protocol connectors, plus four adapter-type
 * keywords.
 */
package com.dc.esb.monitor.importIDE;

public interface IModeType {
	
	String PROTOCOL_HTTP_CHANNEL = "HTTPChannelConnector";
	String PROTOCOL_TCP_CHANNEL = "TCPChannelConnector";
	String PROTOCOL_EJB_CHANNEL = "EJBChannelConnector";
	String PROTOCOL_JMS_CHANNEL = "JMSChannelConnector";
	String PROTOCOL_WS_CHANNEL = "WSChannelConnector";
	
	String PROTOCOL_HTTP_SERVICE = "HTTPServiceConnector";
	String PROTOCOL_TCP_SERVICE = "TCPServiceConnector";
	String PROTOCOL_EJB_SERVICE = "EJBServiceConnector";
	String PROTOCOL_JMS_SERVICE = "JMSServiceConnector";
	String PROTOCOL_WS_SERVICE = "WSServiceConnector";
	String PROTOCOL_JDBC_SERVICE = "JDBCClient";
	String PROTOCOL_FTP_SERVICE = "FTPServiceConnector";
	String PROTOCOL_FTP_CHANNEL = "FTPChannelConnector";
	
	/**
	 * These lowercase keywords match the serviceType values ConfigParse compares ignoring case.
	 */
	String ADAPTER_TYPE_PROTOCOL = "protocol";
	String ADAPTER_TYPE_ROUTER = "router";
	String ADAPTER_TYPE_BUSS = "buss";
	String ADAPTER_TYPE_OTHER = "other";
	
}
