/*
 * In management mode, sends this client's location to SystemAdminService as a LOAD_PROP admin
 * request. The reply is then handed to the admin manager with the same headers.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;

import java.util.Properties;

public class NodePropPreLoader extends AbstractPreLoader {
	private long sleepTime;
	
	public NodePropPreLoader() {
		// Passed to send along with the request; it is read once at construction, so later config
		// changes do not reach this instance.
		this.sleepTime = ESBConfig.getConfig().getSleepTime();
	}
	
	@Override
	public void preload() throws ConfigException {
		// Unlike the other preloaders, an unset esb.management counts as true here, and the match
		// is case-sensitive, so TRUE skips the request.
		String flag = ESBConfig.getConfig().getProperty("esb.management","true");
		if ("true".equals(flag)) {
			Properties appHeaders = new Properties();
			appHeaders.setProperty("MXSD_ADMIN_CLUSTER_NOTIFY", "false");
			appHeaders.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
			appHeaders.setProperty("MXSD_DISTINCT_TO", "adminSrv");
			appHeaders.setProperty("MXSD_ADMIN_SUB_TYPE", "LOAD_PROP");
			appHeaders.setProperty("MXSD_ADMIN_MESSAGE_REQUEST", "true");
			
			ConsumerClient client = ConsumerClient.getInstance();
			byte[] msg = null;
			try {
				// If encoding fails, the error is printed and msg stays null, which is still sent.
				msg = ClientConfig.getInstance().getLocation().getBytes("utf-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			byte[] ret = null;
			
			try {
				// A failed send leaves ret null, and processing is then skipped.
				ret = client.send("SystemAdminService", msg, this.sleepTime, appHeaders);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			// The appHeaders object built for the request is passed along with the reply.
			ManagerFactory.getManager().process(ret, appHeaders);
		}
	}
}
