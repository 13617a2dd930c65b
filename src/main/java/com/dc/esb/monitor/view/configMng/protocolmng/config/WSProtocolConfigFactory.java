/*
 * Builds a default web service protocol configuration and picks the WS editing page. Every config
 * gets new advanced HTTP parameters and a security config holding new key store and trust store
 * objects. The server side additionally gets jetty and http settings and a WSDL URI, which can
 * come from the current node's address through getInIPPort.
 */
package com.dc.esb.monitor.view.configMng.protocolmng.config;

import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.protocol.http.KeyStoreConfig;
import com.dc.esb.container.protocol.http.SecurityConfig;
import com.dc.esb.container.protocol.ws.HttpAdvancedParams;
import com.dc.esb.container.protocol.ws.WSProtocolConfig;
import com.dc.esb.monitor.impls.beans.NodeBean;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.NodeSvc;
import com.renribex.interfaces.esb.AdminServiceException;

public class WSProtocolConfigFactory implements ProtocolConfigFactory {
	public static final String PAGE_WS_SERVER="WSServer.xhtml";
	/**
	 * The _ASYN constants name the same files as the plain ones, so usenext never changes the
	 * page.
	 */
	public static final String PAGE_WS_SERVER_ASYN="WSServer.xhtml";
	public static final String PAGE_WS_CLIENT="WSClient.xhtml";
	public static final String PAGE_WS_CLIENT_ASYN="WSClient.xhtml";
	
	public WSProtocolConfigFactory() {
		
	}
	
	@Override
	public ProtocolConfig createProtocolConfig(String type)
	{
		WSProtocolConfig temp = new WSProtocolConfig();
		// These objects are attached before the type check, so both server and client configs
		// carry them.
		HttpAdvancedParams adv = new HttpAdvancedParams();
		temp.setAdvancedParams(adv);
		temp.setProtocolName(type);
		SecurityConfig sec = new SecurityConfig();
		KeyStoreConfig ksf= new KeyStoreConfig();
		KeyStoreConfig tsf = new KeyStoreConfig();
		sec.setKeyStore(ksf);
		sec.setTrustStore(tsf);
		temp.setSecurity(sec);
		if("WSChannelConnector".equals(type))
		{
			temp.setServerSide(true);
			
			// Server type is set on both the request and common config, with http as the ground
			// protocol.
			temp.getReqConfig().setServerType("jetty");
			temp.getCommonConfig().setServerType("jetty");
			temp.getCommonConfig().setGroundProtocol("http");
			// Because the request server type was just set to "jetty", the webapp check is false
			// and the WSDL URI takes the localhost:9000 value.
			if("webapp".equalsIgnoreCase(temp.getReqConfig().getServerType()))
				temp.getCommonConfig().setWsdlURI("http://" + getInIPPort() + "/esb_launcher/esbwebservice/");
			else
				temp.getCommonConfig().setWsdlURI("http://localhost:9000/esb_launcher/esbwebservice/");
		}
		else
		{
			temp.setServerSide(false);
		}
		
		return temp;
	}
	
	// this method will get the ws page for client or server side by specified protocol type.
	@Override
	public String createProtocolPage(String protocolType, int usenext)
	{
		String point ="";			
		// "WSChannelConnector" gives WSServer.xhtml, "WSServiceConnector" gives WSClient.xhtml,
		// and any other type gives "".
		if("WSChannelConnector".equals(protocolType))
		{
			switch(usenext)
			{
			case 1:
				point=PAGE_WS_SERVER_ASYN;
				break;
			default:
				point=PAGE_WS_SERVER;
			}
		}
		else
			if("WSServiceConnector".equals(protocolType))
			{
				switch(usenext)
				{
				case 1:
					point=PAGE_WS_CLIENT_ASYN;
					break;
				default:
					point=PAGE_WS_CLIENT;
				}
			}
		return point;
	}
	
	// IP and port of the current node, empty if the node cannot be read
	private static String getInIPPort() {
		StringBuffer sb = new StringBuffer();
		NodeSvc svc = new NodeSvc();
		try {
			// Looks up the current location's node. If getNode throws AdminServiceException,
			// nothing is appended and "" is returned.
			NodeBean nodeBean = svc.getNode(GlobalParam.getInstance().getCurInLoc());
			sb.append(nodeBean.getIP());
			sb.append(":");
			sb.append(nodeBean.getPort());
		} catch (AdminServiceException e) {}
		
		return sb.toString();
	}
}
