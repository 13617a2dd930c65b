/*
 * Builds EJB protocol configs. EJBChannelConnector gets a server-side config filled with a fixed
 * method signature, home interface, JNDI name and a t3 URI pointing at the current inbound node.
 * Any other type gets a bare client-side config. createProtocolPage maps the two known connector
 * types to their pages and returns an empty string for anything else.
 */
package com.dc.esb.monitor.view.configMng.protocolmng.config;

import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.protocol.ejb.EJBProtocolConfig;
import com.dc.esb.monitor.impls.beans.NodeBean;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.NodeSvc;
import com.renribex.interfaces.esb.AdminServiceException;

/**
 * 协议配置工厂类。
 */
public class EJBProtocolConfigFactory implements ProtocolConfigFactory {
	public static final String PAGE_EJB_SERVER = "EJBServer.xhtml";

	public static final String PAGE_EJB_CLIENT = "EJBClient.xhtml";

	/**
	 * 创建EJB协议配置对象。
	 * 
	 * @param type
	 * @return
	 */
	public ProtocolConfig createProtocolConfig(String type) {
		EJBProtocolConfig temp = new EJBProtocolConfig();
		temp.setProtocolName(type);
		if ("EJBChannelConnector".equals(type)) {
			temp.setServerSide(true);
			temp
					.getCommonConfig()
					.setMethodName(
							"sendSynF2T(java.lang.String, java.lang.String, java.lang.Object[]) throws java.rmi.RemoteException");
			temp
					.getCommonConfig()
					.setRemoteInterface(
							"com.dc.esb.container.protocol.ejb.server.EJBServerHome");
			temp.getCommonConfig().setJNDI("EJBAdapter");
			temp.getCommonConfig().setUri("t3://" + getInIPPort());
		} else {
			temp.setServerSide(false);
		}
		return temp;
	}

	/**
	 * Looks up the node for GlobalParam's current inbound location and formats it as IP:port. On
	 * AdminServiceException, whatever was appended so far is returned, possibly an empty string.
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

	/**
	 * 生成jsf页面。
	 * 
	 * @param type
	 * @param mode
	 * @return
	 */
	public String createProtocolPage(String type, int mode) {
		// The mode is ignored; unknown types give "".
		String page = "";
		if ("EJBChannelConnector".equals(type)) {
			page = PAGE_EJB_SERVER;
		} else if ("EJBServiceConnector".equals(type)) {
			page = PAGE_EJB_CLIENT;

		}
		return page;
	}
}
