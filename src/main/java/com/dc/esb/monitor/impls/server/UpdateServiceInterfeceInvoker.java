/*
 * Pushes a service-interface update to every center loop id from ESBNodeHelper through the cluster
 * notify client. It returns the reply bytes, or null after logging a failure.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.ESBNodeHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class UpdateServiceInterfeceInvoker implements ICompInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(UpdateServiceInterfeceInvoker.class);
	/**
	 * Configured sleep time captured at construction; this is the wait actually handed to send.
	 */
	private long TIME = ESBConfig.getConfig().getSleepTime();
	@Override
	public byte[] invoke(byte[] body, Properties headers)	throws AdminServiceException {
		// Fetched before the try, so an exception here reaches the caller instead of being logged.
		ClusterNotifyClient cn = ClusterNotifyClient.instance();
		long time = ESBConfig.getConfig().getSleepTime();
		if (time == 0) time = TIME;
		try {
			return cn.send(ESBNodeHelper.getAllCenterLoopId(), body, headers,
					TIME);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("更新ServiceCast消息发送失败" + e, e);
			}
		}
		// Null tells the caller that the broadcast did not complete.
		return null;

	}

}
