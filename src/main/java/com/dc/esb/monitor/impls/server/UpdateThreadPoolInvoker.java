/*
 * Propagates a thread pool update to every loop in the current loop list through the cluster
 * notify client. It uses the sleep time read at call time as the wait and returns the reply, or
 * null on failure.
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

public class UpdateThreadPoolInvoker implements ICompInvoker{
	private static final MyLog log = MyLogHelper.getFactory().getLog(UpdateThreadPoolInvoker.class);
	private long TIME = 20000;
	@Override
	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
		ClusterNotifyClient cn;
		try {
			cn = ClusterNotifyClient.instance();
			// A zero sleep time from config is passed through as is, because this class has no
			// fallback value.
			return cn.send(ESBNodeHelper.getCurrentLoopNameList(), body, headers, ESBConfig.getConfig().getSleepTime());
		} catch (Exception e) {
			// The exception is logged and swallowed, and null tells the caller that the update was
			// not delivered.
			log.error("UpdateThreadPoolInvoker commiunicate error",e);
			return null;
		}
	}
	
}
