/*
 * Contract for a protocol binding. A binding holds an id, a type and a bind type, the raw XML
 * config and its parsed ProtocolConfig, a list of locations, a server-side flag, request and
 * response adapter names, and a project id. The constants name the connector kinds a binding can
 * have.
 */
package com.dc.esb.monitor.interfaces;

import com.dc.esb.container.core.protocol.ProtocolConfig;

import java.util.List;

/**
 *	协议绑定接口
 */
public interface IProtocolBind {

	/**
	 * Each *_SERVER constant holds a name ending in ChannelConnector, and each *_CLIENT constant
	 * holds one ending in ServiceConnector, except BIND_TYPE_JDBC_CLIENT. BIND_TYPE_UDDI_NODE has
	 * neither suffix in its constant name.
	 */
	public final static String BIND_TYPE_TCPCLIENT = "TCPServiceConnector";
	public final static String BIND_TYPE_TCPSERVER = "TCPChannelConnector";
	public final static String BIND_TYPE_UDPCLIENT = "UDPServiceConnector";
	public final static String BIND_TYPE_UDPSERVER = "UDPChannelConnector";
	public final static String BIND_TYPE_JMS_SERVER = "JMSChannelConnector";
	public final static String BIND_TYPE_JMS_CLIENT = "JMSServiceConnector";
	public final static String BIND_TYPE_HTTPCLIENT = "HTTPServiceConnector";
	public final static String BIND_TYPE_HTTPSERVER = "HTTPChannelConnector";
	public final static String BIND_TYPE_EJB_SERVER = "EJBChannelConnector";
	public final static String BIND_TYPE_EJB_CLIENT = "EJBServiceConnector";
	public final static String BIND_TYPE_WS_SERVER = "WSChannelConnector";
	public final static String BIND_TYPE_WS_CLIENT = "WSServiceConnector";
	public final static String BIND_TYPE_UDDI_NODE = "UDDINodeServiceConnector";
	public final static String BIND_TYPE_UDDI_CLIENT = "UDDIServiceServiceConnector";
	public final static String BIND_TYPE_JDBC_CLIENT = "JDBCClient";
	public final static String BIND_TYPE_REST_SERVER = "RESTChannelConnector";
	public final static String BIND_TYPE_REST_CLIENT = "RESTServiceConnector";
	public final static String BIND_TYPE_IBMQ_SERVER = "IbmQChannelConnector";
	public final static String BIND_TYPE_IBMQ_CLIENT = "IbmQServiceConnector";
	public final static String BIND_TYPE_FTP_SERVER = "FTPChannelConnector";
	public final static String BIND_TYPE_FTP_CLIENT = "FTPServiceConnector";
	public final static String BIND_TYPE_SAP_CLIENT = "SAPServiceConnector";
	public final static String BIND_TYPE_SAP_SERVER = "SAPChannelConnector";
	public final static String BIND_TYPE_BRIDGE_CLIENT = "BridgeServiceConnector";
	public final static String BIND_TYPE_TCPThrough_CLIENT = "TCPThroughServiceConnector";
	public final static String BIND_TYPE_TCPThrough_SERVER = "TCPThroughChannelConnector";
	public final static String BIND_TYPE_MEMORYQ_SERVER = "MemoryQueueChannelConnector";

	
	public void setProtocolId(String id);
	public void setType(String type);
	/**
	 * IBindParser.parse and assemble convert between a String and a ProtocolConfig, the two forms
	 * held here by config and innerBind.
	 */
	public void setConfig(String xmlConfig);
	
	public String getConfig();
	public String getType();
	
	public String getBindType();
	public void setBindType(String bindType);
	
	public void setInnerBind(ProtocolConfig bind);
	public ProtocolConfig getInnerBind();
	
	public void setLocations(List<String> locations);
	public List<String> getLocations();
	
	public String getProtocolId();
	
	/**
	 * The getter is named with "get" and pairs with setServerSide(boolean isServer).
	 */
	public boolean getServerSide();
	public void setServerSide(boolean isServer);
	
	public void setRequestAdapter(String adapter);
	public String getRequestAdapter();
	
	public void setResponseAdaprer(String adapter);
	public String getResponseAdaprer();
	
	
	public String getProjectid();
	public void setProjectid(String projectid);

}
