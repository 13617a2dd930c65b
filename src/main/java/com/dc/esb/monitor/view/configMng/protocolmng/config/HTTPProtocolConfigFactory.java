/*
 * Builds HTTP protocol configs. Each one gets a new SecurityConfig holding separate key store and
 * trust store objects. HTTPChannelConnector is server side and gets a request server type and a
 * URI derived from it; other types are client side. Pages are chosen by type alone, and
 * getInIPPort formats the current inbound node's address.
 */
package com.dc.esb.monitor.view.configMng.protocolmng.config;

import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.protocol.http.HTTPProtocolConfig;
import com.dc.esb.container.protocol.http.KeyStoreConfig;
import com.dc.esb.container.protocol.http.SecurityConfig;
import com.dc.esb.monitor.impls.beans.NodeBean;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.NodeSvc;
import com.renribex.interfaces.esb.AdminServiceException;

public class HTTPProtocolConfigFactory implements ProtocolConfigFactory {
	public static final String PAGE_HTTP_SERVER = "HTTPServer.xhtml";

	/**
	 * The ASYN constants name the same files as their plain counterparts.
	 */
	public static final String PAGE_HTTP_SERVER_ASYN = "HTTPServer.xhtml";

	public static final String PAGE_HTTP_CLIENT = "HTTPClient.xhtml";

	public static final String PAGE_HTTP_CLIENT_ASYN = "HTTPClient.xhtml";

	public ProtocolConfig createProtocolConfig(String type) {
		HTTPProtocolConfig temp = new HTTPProtocolConfig();
		SecurityConfig sec = new SecurityConfig();
		KeyStoreConfig ksf = new KeyStoreConfig();
		KeyStoreConfig tsf = new KeyStoreConfig();
		sec.setKeyStore(ksf);
		sec.setTrustStore(tsf);
		temp.setSecurity(sec);
		temp.setProtocolName(type);
		if ("HTTPChannelConnector".equals(type)) {
			temp.setServerSide(true);
			temp.getReqConfig().setServerType("jetty");
			if ("webapp".equalsIgnoreCase(temp.getReqConfig().getServerType())) {
				temp.getCommonConfig().setURI(
						"http://" + getInIPPort()
								+ "/esb_launcher/httpserver/");
			} else {
				temp.getCommonConfig().setURI("http://");
			}
		} else {
			temp.setServerSide(false);
		}
		return temp;
	}

	public String createProtocolPage(String type, int mode) {
		String page = "";
		if ("HTTPChannelConnector".equals(type)) {
			// Mode 1 and the default give the same page; types other than the two HTTP connectors
			// give "".
			switch (mode) {
				case 1 :
					page = PAGE_HTTP_SERVER;
					break;
				default :
					page = PAGE_HTTP_SERVER;
					break;
			}
		} else if ("HTTPServiceConnector".equals(type)) {
			switch (mode) {
				case 1 :
					page = PAGE_HTTP_CLIENT;
					break;
				default :
					page = PAGE_HTTP_CLIENT;
					break;
			}
		} 
		return page;
	}
	/**
	 * Looks up the node for the current inbound location and formats it as IP:port. On
	 * AdminServiceException, the partial or empty string built so far is returned.
	 */
	private static String getInIPPort() {
		StringBuffer sb = new StringBuffer();
		NodeSvc svc = new NodeSvc();
		try {
			NodeBean nodeBean = svc.getNode(GlobalParam.getInstance()
					.getCurInLoc());
			sb.append(nodeBean.getIP());
			sb.append(":");
			sb.append(nodeBean.getPort());
		} catch (AdminServiceException e) {
		}
		return sb.toString();
	}
}
