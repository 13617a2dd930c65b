/*
 * Broadcasts a fault-maintenance notice through ClusterNotifyClient to every loop from
 * ESBNodeHelper.getCurrentLoopNameList and returns the reply without any success check. The
 * timeout is the sleep time read at construction, or 20000 once it is found to be zero. Exceptions
 * are logged and give null.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.ESBNodeHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

/**
 * 故障维护通知
 * 
 */
public class FaultServiceUpdateInvoker implements ICompInvoker {
	/**
	 * Entries from this class are written under the AddAdapterInvoker logger name.
	 */
	private static final MyLog log = MyLogHelper.getFactory().getLog(AddAdapterInvoker.class);
	private ConsumerClient client;
	private long TIME = ESBConfig.getConfig().getSleepTime();

	@Override
	public byte[] invoke(byte[] msg, Properties prop) {
		// 获取ConsumerClient实例
		client = ConsumerClient.getInstance();
		if (TIME == 0) {
			TIME = 20000;
		}
		try {
			ClusterNotifyClient cn = ClusterNotifyClient.instance();
			return cn.send(ESBNodeHelper.getCurrentLoopNameList(), msg, prop, TIME);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("故障维护通知失败" + e, e);
			}
		}
		return null;
	}
}
