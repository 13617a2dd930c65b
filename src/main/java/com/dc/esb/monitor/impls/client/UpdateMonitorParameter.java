/*
 * Forwards the request body unchanged to "MonitorService" through ConsumerClient with cluster
 * notification turned off, and returns that service's reply.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class UpdateMonitorParameter implements ICompInvoker{
	
	private static final MyLog log=MyLogHelper.getFactory().getLog(UpdateMonitorParameter.class);
	private ConsumerClient client;
	/**
	 * Read once, when the object is built; a non-positive value is replaced by 20000 on the first
	 * invoke and kept for later calls.
	 */
	private long TIME = ESBConfig.getConfig().getSleepTime();
	@Override
	public byte[] invoke(byte[] body, Properties properties)
			throws AdminServiceException {
		client = ConsumerClient.getInstance();
		if(TIME<=0){
			TIME=20000;
		}
		try {
			//修改配置：不广播，管理本机
			properties.setProperty("MXSD_ADMIN_CLUSTER_NOTIFY", "false");
			return client.send("MonitorService",body,TIME,properties);
		} catch (Exception e) {
			if(log.isErrorEnabled()){
				log.error("[发送内容]消息发送失败"+e, e);
			}
		}
		// A send failure returns null, not FAILED.
		return null;
	}
}
