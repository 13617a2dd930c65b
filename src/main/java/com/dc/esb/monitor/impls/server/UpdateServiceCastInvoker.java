/*
 * Broadcasts a service-pack update to the loops in ESBNodeHelper's current loop list through the
 * cluster notify client. It returns the reply bytes, or null after logging a send failure.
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

public class UpdateServiceCastInvoker implements ICompInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(UpdateServiceCastInvoker.class);
	/**
	 * Captured once from the configured sleep time when the invoker is built; this is the wait
	 * passed to send.
	 */
	private long TIME = ESBConfig.getConfig().getSleepTime();
	@Override
	public byte[] invoke(byte[] body, Properties headers)	throws AdminServiceException {
		// Fetched before the try, so an exception here reaches the caller instead of being logged.
		ClusterNotifyClient cn = ClusterNotifyClient.instance();
		long time = ESBConfig.getConfig().getSleepTime();
		if (time == 0) time = TIME;
		try {
			return cn.send(ESBNodeHelper.getCurrentLoopNameList(), body, headers,
					TIME);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("更新ServicePack消息发送失败" + e, e);
			}
		}
		return null;
	}

}
