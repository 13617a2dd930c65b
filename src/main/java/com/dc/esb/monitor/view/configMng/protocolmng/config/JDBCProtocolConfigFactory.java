/*
 * Builds a default JDBC protocol configuration for a given protocol type and chooses the page used
 * to edit it. createProtocolConfig fills a new JDBCProtocolConfig, and createProtocolPage returns
 * a page name or an empty string.
 */
package com.dc.esb.monitor.view.configMng.protocolmng.config;

import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.protocol.jdbc.JDBCProtocolConfig;

public class JDBCProtocolConfigFactory implements ProtocolConfigFactory {
	public static final String PAGE_JDBC_SERVER="JDBCClient.xhtml";
	public static final String PAGE_JDBC_CLIENT="JDBCClient.xhtml";

	
	public JDBCProtocolConfigFactory() {
		
	}
	
	public ProtocolConfig createProtocolConfig(String type)
	{
		JDBCProtocolConfig temp = new JDBCProtocolConfig();
		temp.setProtocolName(type);
		// Only "JDBCClient" is marked server side. Any other type, including null, gets false,
		// because equals is called on the literal.
		if("JDBCClient".equals(type))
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
	
	// this method will get the jdbc page for client or server side by specified protocol type.
	public String createProtocolPage(String protocolType, int usenext)
	{
		String point ="";			
		// For "JDBCClient" both switch arms give JDBCClient.xhtml, so usenext does not change the
		// result. Any other type returns "".
		if("JDBCClient".equals(protocolType))
		{
			switch(usenext)
			{
			case 1:
				point=PAGE_JDBC_SERVER;
				break;
			default:
				point=PAGE_JDBC_SERVER;
			}
		}
		else
			if("JDBCClient".equals(protocolType))
			{
				switch(usenext)
				{
				case 1:
					point=PAGE_JDBC_CLIENT;
					break;
				default:
					point=PAGE_JDBC_CLIENT;
				}
			}
		return point;
	}
}
