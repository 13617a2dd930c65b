/*
 * Builds a default UDP protocol configuration and picks the UDP editing page. Server side is
 * expressed with ServerSideEnum rather than a boolean. Page choice depends on whether the type is
 * the channel or the service connector, with usenext 1 selecting the _ASYN variant.
 */
package com.dc.esb.monitor.view.configMng.protocolmng.config;

import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.protocol.udp.UDPCommConfig;
import com.dc.esb.container.protocol.udp.UDPProtocolConfig;
import com.dc.esb.container.protocol.udp.enume.ServerSideEnum;

public class UDPProtocolConfigFactory implements ProtocolConfigFactory {
	public static final String PAGE_UDP_SERVER="UDPServer.xhtml";
	public static final String PAGE_UDP_CLIENT="UDPClient.xhtml";
	public static final String PAGE_UDP_CLIENT_ASYN="UDPClient_ASYN.xhtml";
	public static final String PAGE_UDP_SERVER_ASYN="UDPServer_ASYN.xhtml";
	
	public UDPProtocolConfigFactory() {
		
	}
	
	public ProtocolConfig createProtocolConfig(String type)
	{
		UDPProtocolConfig temp = new UDPProtocolConfig();
		temp.setProtocolName(type);
		// A new UDPCommConfig is attached for every type, before the side is decided.
		temp.setCommon(new UDPCommConfig());
		// Only "UDPChannelConnector" gets ServerSideEnum.TRUE. Other types, null included, get
		// FALSE.
		if("UDPChannelConnector".equals(type))
		{
			temp.setServerSide(ServerSideEnum.TRUE);
		}
		else
		{
			temp.setServerSide(ServerSideEnum.FALSE);
		}
		temp.setIODirection(0);
		
		return temp;
	}
	
	// this method will get the udp page for client or server side by specified protocol type.
	public String createProtocolPage(String protocolType, int usenext)
	{
		String point ="";			
		// Example: "UDPServiceConnector" with usenext 1 gives UDPClient_ASYN.xhtml, and with 0
		// gives UDPClient.xhtml. Unknown types return "".
		if("UDPChannelConnector".equals(protocolType))
		{
			switch(usenext)
			{
			case 1:
				point=PAGE_UDP_SERVER_ASYN;
				break;
			default:
				point=PAGE_UDP_SERVER;
			}
		}
		else
			if("UDPServiceConnector".equals(protocolType))
			{
				switch(usenext)
				{
				case 1:
					point=PAGE_UDP_CLIENT_ASYN;
					break;
				default:
					point=PAGE_UDP_CLIENT;
				}
			}
		return point;
	}
}
