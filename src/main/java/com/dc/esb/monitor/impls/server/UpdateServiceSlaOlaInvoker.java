/*
 * Sends the service Sla Ola update to every center loop id through the cluster notify client,
 * waiting the configured sleep time. It returns the reply, or null after logging the failure.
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

public class UpdateServiceSlaOlaInvoker implements ICompInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(UpdateServiceSlaOlaInvoker.class);
	/**
	 * Starts at 20000 ms and is replaced by every nonzero configured sleep time, so a zero reading
	 * reuses the last nonzero value; config 8000 then 0 gives waits of 8000 and 8000.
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
			log.error("Service Sla Ola update failed", e);
		}
		return null;
	}

}
