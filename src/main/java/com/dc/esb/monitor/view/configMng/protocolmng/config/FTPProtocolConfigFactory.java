/*
 * Builds FTP protocol configs, server side only for FTPChannelConnector, with an IO direction of
 * 0, and maps the two FTP connector types to their pages.
 */
package com.dc.esb.monitor.view.configMng.protocolmng.config;

import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.protocol.ftp.FTPProtocolConfig;

public class FTPProtocolConfigFactory implements ProtocolConfigFactory {
	public static final String PAGE_TCP_CLIENT = "FTPClient.xhtml";

	public static final String PAGE_TCP_SERVER = "FTPServer.xhtml";

	
	public ProtocolConfig createProtocolConfig(String type) {
		FTPProtocolConfig temp = new FTPProtocolConfig();
		temp.setProtocolName(type);
		if ("FTPChannelConnector".equals(type)) {
			temp.setServerSide(true);
		} else {
			temp.setServerSide(false);
		}
		temp.setIODirection(0);
		return temp;
	}

	/**
	 * In both switches, mode 1 and the default pick the same page, so only the type decides. A
	 * type other than the two FTP connectors gives "".
	 */
	public String createProtocolPage(String type, int mode) {
		String page = "";
		if ("FTPChannelConnector".equals(type)) {
			// is server side
			switch (mode) {
				case 1 :
					page = PAGE_TCP_SERVER;
					break;
				default :
					page = PAGE_TCP_SERVER;
					break;
			}
		} else if ("FTPServiceConnector".equals(type)) {
			switch (mode) {
				case 1 :
					page = PAGE_TCP_CLIENT;
					break;
				default :
					page = PAGE_TCP_CLIENT;
					break;
			}
		}
		return page;
	}
}
