/*
 * Broadcasts a base-service admin message through ClusterNotifyClient to every loop name returned
 * by ESBNodeHelper.getCurrentLoopNameList and returns the combined reply. The headers are tagged
 * as an admin message before sending. Any failure is logged at debug level and rethrown as an
 * AdminServiceException that wraps the cause.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.ESBNodeHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class AddBaseSvcInvoker implements ICompInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			AddBaseSvcInvoker.class);
	private long TIME = ESBConfig.getConfig().getSleepTime();

	public AddBaseSvcInvoker() {

	}

	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		ConsumerClient client = ConsumerClient.getInstance();
		if (TIME==0)
			TIME=20000;
		
		// This writes into the caller's Properties, so the caller sees MXSD_MSG_TYPE set to
		// ADMIN_MESSAGE after the call returns or throws.
		headers.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		byte[] response = null;
		try {
			
			ClusterNotifyClient cn = ClusterNotifyClient.instance();
			// The timeout passed here is the sleep time read from ESBConfig at this moment, not
			// the TIME field.
			return cn.send(ESBNodeHelper.getCurrentLoopNameList(),
				body, headers, ESBConfig.getConfig().getSleepTime());
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.debug("AddBaseServiceInvoker commiunicate error");
			}
			try {
				response = e.toString().getBytes("UTF-8");
			} catch (UnsupportedEncodingException e1) {
				
			}
			throw new AdminServiceException(e);
		}
	}
}
