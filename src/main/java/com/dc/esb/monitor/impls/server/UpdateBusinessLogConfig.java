/*
 * Pushes a node business-log configuration update to the current loop name list through
 * ClusterNotifyClient. It returns the reply, or null after logging a failure.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.ESBNodeHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class UpdateBusinessLogConfig implements ICompInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			UpdateBusinessLogConfig.class);
	private long TIME = ESBConfig.getConfig().getSleepTime();

	@Override
	public byte[] invoke(byte[] msg, Properties prop) {
		// The sleep time is read on every call; a value of 0 falls back to the value captured when
		// the instance was built.
		long time = ESBConfig.getConfig().getSleepTime();
		if (time == 0)
			time = TIME;
		try {
			return ClusterNotifyClient.instance().send(
					ESBNodeHelper.getCurrentLoopNameList(), msg, prop, time);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("更新节点业务日志配置文件失败" + e, e);
			}
			return null;
		}
	}

}
