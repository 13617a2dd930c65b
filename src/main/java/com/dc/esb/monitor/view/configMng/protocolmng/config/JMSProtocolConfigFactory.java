/*
 * Builds a default JMS protocol configuration and picks the JMS editing page. Both methods key on
 * the connector type: "JMSChannelConnector" is the server side. For page selection,
 * "JMSServiceConnector" is the client side, and usenext 1 selects the _ASYN variant of either
 * page.
 */
package com.dc.esb.monitor.view.configMng.protocolmng.config;

import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.protocol.jms.JMSProtocolConfig;

public class JMSProtocolConfigFactory implements ProtocolConfigFactory {
	public static final String PAGE_JMS_SERVER="JMSServer.xhtml";
	public static final String PAGE_JMS_SERVER_ASYN="JMSServer_ASYN.xhtml";
	public static final String PAGE_JMS_CLIENT="JMSClient.xhtml";
	public static final String PAGE_JMS_CLIENT_ASYN="JMSClient_ASYN.xhtml";
	public JMSProtocolConfigFactory() {
		
	}
	
	public ProtocolConfig createProtocolConfig(String type)
	{
		JMSProtocolConfig temp = new JMSProtocolConfig();
		temp.setProtocolName(type);
		// Any type other than "JMSChannelConnector" is client side, including null, because equals
		// runs on the literal.
		if("JMSChannelConnector".equals(type))
		{
			temp.setServerSide(true);
		}
		else
		{
			temp.setServerSide(false);
		}
		temp.setIODirection(0);
		
		return temp;
	}
	
	// this method will get the jms page for client or server side by specified protocol type.
	public String createProtocolPage(String protocolType, int usenext)
	{
		String point ="";			
		// Example: "JMSChannelConnector" with usenext 1 gives JMSServer_ASYN.xhtml, while 0 or 2
		// gives JMSServer.xhtml.
		if("JMSChannelConnector".equals(protocolType))
		{
			switch(usenext)
			{
			case 1:
				point=PAGE_JMS_SERVER_ASYN;
				break;
			default:
				point=PAGE_JMS_SERVER;
			}
		}
		else
			if("JMSServiceConnector".equals(protocolType))
			{
				switch(usenext)
				{
				case 1:
					point=PAGE_JMS_CLIENT_ASYN;
					break;
				default:
					point=PAGE_JMS_CLIENT;
				}
			}
		// An unrecognised type returns "" rather than null.
		return point;
	}
}
