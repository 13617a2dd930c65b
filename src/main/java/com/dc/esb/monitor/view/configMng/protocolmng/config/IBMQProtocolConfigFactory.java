/*
 * Builds IBM MQ protocol configs with new common, request, response, advanced and reconnect parts,
 * mode 0 and IO direction 0. IbmQChannelConnector is server side and every other type is client
 * side. The page is chosen from both the type and the mode, where mode 1 selects the ASYN page.
 */
package com.dc.esb.monitor.view.configMng.protocolmng.config;

import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.protocol.AdvancedParam;
import com.dc.esb.container.protocol.ibmq.IbmQCommConfig;
import com.dc.esb.container.protocol.ibmq.IbmQProtocolConfig;
import com.dc.esb.container.protocol.ibmq.IbmQReconnConfig;
import com.dc.esb.container.protocol.ibmq.IbmQRequestConfig;
import com.dc.esb.container.protocol.ibmq.IbmQResponseConfig;

public class IBMQProtocolConfigFactory implements ProtocolConfigFactory {
	public static final String PAGE_IBMQ_SERVER = "IBMQServer.xhtml";

	public static final String PAGE_IBMQ_SERVER_ASYN = "IBMQServer_ASYN.xhtml";

	public static final String PAGE_IBMQ_CLIENT = "IBMQClient.xhtml";

	public static final String PAGE_IBMQ_CLIENT_ASYN = "IBMQClient_ASYN.xhtml";

	public ProtocolConfig createProtocolConfig(String type) {
		// Every sub-config is a fresh object, so the returned config has no null parts for these
		// five sections.
		IbmQProtocolConfig temp = new IbmQProtocolConfig();
		IbmQCommConfig common = new IbmQCommConfig();
		IbmQRequestConfig req = new IbmQRequestConfig();
		IbmQResponseConfig res = new IbmQResponseConfig();
		AdvancedParam adv = new AdvancedParam();
		IbmQReconnConfig reconn = new IbmQReconnConfig();
		temp.setCommon(common);
		temp.setRequest(req);
		temp.setResponse(res);
		temp.setAdvanced(adv);
		temp.setMode(0);
		temp.setProtocolName(type);
		temp.setReconn(reconn);
		if ("IbmQChannelConnector".equals(type)) {
			temp.setServerSide(true);
		} else {
			temp.setServerSide(false);
		}
		temp.setIODirection(0);
		return temp;
	}

	public String createProtocolPage(String type, int mode) {
		String page = "";
		// This first switch sets a server page for any type; the checks below override it only for
		// the two named connector types.
		switch (mode) {
			case 1 :
				page = PAGE_IBMQ_SERVER_ASYN;
				break;
			default :
				page = PAGE_IBMQ_SERVER;
				break;
		}
		// Examples: IbmQServiceConnector with mode 1 gives IBMQClient_ASYN.xhtml; an unknown type
		// with mode 1 keeps IBMQServer_ASYN.xhtml from the first switch.
		if ("IbmQChannelConnector".equals(type)) {
			// is server side
			switch (mode) {
				case 1 :
					page = PAGE_IBMQ_SERVER_ASYN;
					break;
				default :
					page = PAGE_IBMQ_SERVER;
					break;
			}
		} else if ("IbmQServiceConnector".equals(type)) {
			switch (mode) {
				case 1 :
					page = PAGE_IBMQ_CLIENT_ASYN;
					break;
				default :
					page = PAGE_IBMQ_CLIENT;
					break;
			}
		}
		return page;
	}
}
