/*
 * Builds a default REST protocol configuration and picks the REST editing page.
 * "RESTChannelConnector" is the server side: it gets server type jetty and a base URI, which can
 * be built from the current node's address through getInIPPort. Every type gets transfer mode
 * "byForm".
 */
package com.dc.esb.monitor.view.configMng.protocolmng.config;

import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.protocol.rest.RESTProtocolConfig;
import com.dc.esb.monitor.impls.beans.NodeBean;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.NodeSvc;
import com.renribex.interfaces.esb.AdminServiceException;

public class RESTProtocolConfigFactory implements ProtocolConfigFactory {
	public static final String PAGE_REST_SERVER="RESTServer.xhtml";
	public static final String PAGE_REST_CLIENT="RESTClient.xhtml";
	
	public RESTProtocolConfigFactory() {
		
	}
	
	@Override
	public ProtocolConfig createProtocolConfig(String type)
	{
		RESTProtocolConfig temp = new RESTProtocolConfig();
		temp.setProtocolName(type);
		if("RESTChannelConnector".equals(type))
		{
			temp.setServerSide(true);
			
			temp.getReqConfig().setServerType("jetty");
			if("webapp".equalsIgnoreCase(temp.getReqConfig().getServerType()))
				temp.getCommonConfig().setURI("http://" + getInIPPort() + "/esb_launcher/httpserver/");
			else
				temp.getCommonConfig().setURI("http://");
		}
		else
		{
			temp.setServerSide(false);
		}
		// Set outside the branch, so both server and client configs use "byForm".
		temp.getReqConfig().setTransMode("byForm");
		
		return temp;
	}
	
	// this method will get the REST page for client or server side by specified protocol type.
	@Override
	public String createProtocolPage(String protocolType, int usenext)
	{
		String point ="";			
		// usenext does not change the page. "RESTChannelConnector" gives RESTServer.xhtml,
		// "RESTServiceConnector" gives RESTClient.xhtml, and anything else gives "".
		if("RESTChannelConnector".equals(protocolType))
		{
			switch(usenext)
			{
			case 1:
				point=PAGE_REST_SERVER;
				break;
			default:
				point=PAGE_REST_SERVER;
			}
		}
		else
			if("RESTServiceConnector".equals(protocolType))
			{
				switch(usenext)
				{
				case 1:
					point=PAGE_REST_CLIENT;
					break;
				default:
					point=PAGE_REST_CLIENT;
				}
			}
		return point;
	}
	
	// IP and port of the current node, empty if the node cannot be read
	private static String getInIPPort() {
		StringBuffer sb = new StringBuffer();
		NodeSvc svc = new NodeSvc();
		try {
			// Looks up the node for the current location held by GlobalParam. On success the
			// result has the form "IP:port".
			NodeBean nodeBean = svc.getNode(GlobalParam.getInstance().getCurInLoc());
			sb.append(nodeBean.getIP());
			sb.append(":");
			sb.append(nodeBean.getPort());
		} catch (AdminServiceException e) {}
		
		return sb.toString();
	}
}
