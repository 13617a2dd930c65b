/*
 * Sends a service-to-channel mapping update to every loop in the current loop list through the
 * cluster notify client. It returns the reply bytes, or null if anything in the send path throws.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.ESBNodeHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

/**
 * 更新服务和通道关系的管理
 */
public class UpdateServiceChannelSystemInvoker implements ICompInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(UpdateServiceChannelSystemInvoker.class);
	/**
	 * Sleep time read when the invoker is constructed; it is used only when the value read at call
	 * time is zero, and it may itself be zero.
	 */
	private long TIME = ESBConfig.getConfig().getSleepTime();

	@Override
	public byte[] invoke(byte[] msg, Properties prop) {
		long time = ESBConfig.getConfig().getSleepTime();
		if (time == 0) time = TIME;
		ClusterNotifyClient cn;
		// Obtaining the client is inside the try, so a failure there is also logged and yields
		// null.
		try {
			cn = ClusterNotifyClient.instance();
			return cn.send(ESBNodeHelper.getCurrentLoopNameList(), msg, prop, time);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("[添加服务映射]消息发送失败" + e, e);
			}
		}
		return null;
	}

}
