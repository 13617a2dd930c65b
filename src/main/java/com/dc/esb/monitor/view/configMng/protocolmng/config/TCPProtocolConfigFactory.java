/*
 * Builds a default TCP protocol configuration and picks the TCP editing page. Server side covers
 * the channel connector types and client side covers the service connector types. usenext 1
 * selects the _ASYN page variants.
 */
package com.dc.esb.monitor.view.configMng.protocolmng.config;

import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.protocol.tcp.TCPProtocolConfig;

public class TCPProtocolConfigFactory implements ProtocolConfigFactory {	
	public static final String PAGE_TCP_CLIENT="TCPClient.xhtml";
	public static final String PAGE_TCP_SERVER="TCPServer.xhtml";
	public static final String PAGE_TCP_CLIENT_ASYN="TCPClient_ASYN.xhtml";
	public static final String PAGE_TCP_SERVER_ASYN="TCPServer_ASYN.xhtml";
	
	public TCPProtocolConfigFactory() {}
	
	public ProtocolConfig createProtocolConfig(String type)
	{
		TCPProtocolConfig temp = new TCPProtocolConfig();
		temp.setProtocolName(type);
		// endsWith is called on the literal, so this also matches any suffix of
		// "TCPThroughChannelConnector", such as "ChannelConnector". A null type passes equals but
		// makes endsWith throw NullPointerException.
		if("TCPChannelConnector".equals(type) || "TCPThroughChannelConnector".endsWith(type))
		{
			temp.setServerSide(true);
		}
		else
		{
			temp.setServerSide(false);
		}
		temp.setIODirection(0);
		// Both request and response get the policy "length:unknown".
		temp.getReqConfig().setPolicy("length:unknown");
		temp.getRespConfig().setPolicy("length:unknown");
		
		return temp;
	}
	
	// this method will get the tcp page for client or server side by specified protocol type.
	public String createProtocolPage(String protocolType, int usenext)
	{
		String point ="";
		// Example: "TCPChannelConnector" with usenext 1 gives TCPServer_ASYN.xhtml, and with 0
		// gives TCPServer.xhtml.
		if("TCPChannelConnector".equals(protocolType) || "TCPThroughChannelConnector".endsWith(protocolType))
		{
			switch(usenext)
			{
			case 1:
				point=PAGE_TCP_SERVER_ASYN;
				break;
			default:
				point=PAGE_TCP_SERVER;
			}
		}
		else
			if("TCPServiceConnector".equals(protocolType) || "TCPThroughServiceConnector".endsWith(protocolType))
			{
				switch(usenext)
				{
				case 1:
					point=PAGE_TCP_CLIENT_ASYN;
					break;
				default:
					point=PAGE_TCP_CLIENT;
				}
			}
		return point;
	}
}
