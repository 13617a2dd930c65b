/*
 * Builds a default SAP protocol configuration and picks the SAP editing page.
 * "SAPChannelConnector" counts as server side. For page selection, "SAPServiceConnector" is the
 * client side.
 */
package com.dc.esb.monitor.view.configMng.protocolmng.config;

import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.protocol.sap.SAPProtocolConfig;

public class SAPProtocolConfigFactory implements ProtocolConfigFactory {
	public static final String PAGE_SAP_CLIENT="SAPClient.xhtml";
	public static final String PAGE_SAP_SERVER="SAPServer.xhtml";

	public SAPProtocolConfigFactory() {
		
	}
	
	public ProtocolConfig createProtocolConfig(String type)
	{
		SAPProtocolConfig temp = new SAPProtocolConfig();
		temp.setProtocolName(type);
		// Any other type, null included, is client side.
		if("SAPChannelConnector".equals(type))
		{
			temp.setServerSide(true);
		}
		else
		{
			temp.setServerSide(false);
		}
		
		// Unlike the other factories here, no IO direction is set.
		return temp;
	}
	
	// this method will get the SAP page for client or server side by specified protocol type.
	public String createProtocolPage(String protocolType, int usenext)
	{
		String point ="";			
		// usenext is ignored. Unknown types return "".
		if("SAPChannelConnector".equals(protocolType))
		{
			point=PAGE_SAP_SERVER;
		}
		else
			if("SAPServiceConnector".equals(protocolType))
			{
				point=PAGE_SAP_CLIENT;
			}
		return point;
	}
}
