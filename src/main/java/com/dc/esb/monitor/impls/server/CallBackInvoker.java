/*
 * Broadcasts a callback command through ClusterNotifyClient to every loop from
 * ESBNodeHelper.getCurrentLoopNameList, using the current ESBConfig sleep time. It returns the
 * cluster reply, or null after logging a failure.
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

public class CallBackInvoker implements ICompInvoker {
	/**
	 * The logger is obtained for AddAdapterInvoker.class, so entries from this class appear under
	 * that logger's name.
	 */
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			AddAdapterInvoker.class);
	private ConsumerClient client;

	public CallBackInvoker() {

	}

	public byte[] invoke(byte[] msg, Properties prop) {
		try {
			//使用集群管理发送消息
			ClusterNotifyClient cn = ClusterNotifyClient.instance();
			return cn.send(ESBNodeHelper.getCurrentLoopNameList(),
					msg, prop,ESBConfig.getConfig().getSleepTime());
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("[回调命令]发送失败"+e,e);
			}
		}
		return null;

	}
}
