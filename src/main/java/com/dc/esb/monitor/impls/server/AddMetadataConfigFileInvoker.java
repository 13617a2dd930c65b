/*
 * Pushes a metadata configuration file message through ClusterNotifyClient to every loop from
 * ESBNodeHelper.getCurrentLoopNameList. It returns the cluster reply, or null after logging when
 * sending throws.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.ESBNodeHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class AddMetadataConfigFileInvoker implements ICompInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			AddMetadataConfigFileInvoker.class);

	private long TIME = ESBConfig.getConfig().getSleepTime();

	public AddMetadataConfigFileInvoker() {

	}

	public byte[] invoke(byte[] msg, Properties prop) {
		if (TIME==0)
			TIME=20000;
		try {
			//使用集群管理发送消息
			ClusterNotifyClient cn = ClusterNotifyClient.instance();
			// The headers in prop are passed on unchanged; no admin message type is added here,
			// unlike in the ConsumerClient-based invokers.
			return cn.send(ESBNodeHelper.getCurrentLoopNameList(),
					msg, prop,ESBConfig.getConfig().getSleepTime());
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("元数据文件下发失败"+e,e);
			}
		}
		return null;
	}
}
