/*
 * Creates the monitor service client singleton that matches the node type. Type 1 uses
 * MonitorServiceClient and every other type uses MonitorServiceOutClient; the instance() result is
 * not kept.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.monitorApp.client.MonitorServiceClient;
import com.dc.esb.monitorApp.client.MonitorServiceOutClient;
import com.renribex.impls.esb.ESBConfig;

public class MonitorServerPreLoader  extends AbstractPreLoader {

	@Override
	public void preload() throws ConfigException {
		int containertype = ESBConfig.getConfig().getNodeType();
		if (containertype == 1) {
			MonitorServiceClient.instance();
		} else { 
			MonitorServiceOutClient.instance();
		}
	}
	

}
