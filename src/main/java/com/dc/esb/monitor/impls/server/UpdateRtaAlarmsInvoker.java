/*
 * Forwards an alarm update request to every center loop id from ESBNodeHelper through the cluster
 * notify client. It waits up to the configured sleep time and returns the reply bytes, or null
 * after the send failure has been logged.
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

public class UpdateRtaAlarmsInvoker implements ICompInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(UpdateRtaAlarmsInvoker.class);
	/**
	 * Fallback wait in milliseconds, starting at 20000 and replaced by every nonzero configured
	 * sleep time; for example, config 5000 and then 0 gives waits of 5000 and 5000.
	 */
	private long TIME = 20000;
	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		long time = ESBConfig.getConfig().getSleepTime();
		if (time != 0) TIME = time;
		if (time == 0) time = TIME;
		try {
			return ClusterNotifyClient.instance().send(ESBNodeHelper.getAllCenterLoopId(), body, headers, time);
		} catch (Exception e) {
			log.error("Alarm update failed", e);
		}
		return null;
	}
}
