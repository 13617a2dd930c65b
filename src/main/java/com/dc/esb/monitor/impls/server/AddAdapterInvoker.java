/*
 * Forwards an admin message to the "SystemAdminService" service through the shared ConsumerClient
 * and returns its reply bytes, or null once a send failure has been logged. The wait time is read
 * from ESBConfig on each call, falling back to the value captured at construction when the current
 * setting is 0.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class AddAdapterInvoker implements ICompInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			AddAdapterInvoker.class);
	private ConsumerClient client;
	private long TIME = ESBConfig.getConfig().getSleepTime();;

	public AddAdapterInvoker() {

	}

	public byte[] invoke(byte[] msg, Properties prop) {
		client = ConsumerClient.getInstance();
		long time = ESBConfig.getConfig().getSleepTime();
		if (time==0)
			time=TIME;
		try {
			return client.send("SystemAdminService", msg, time,prop);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("[添加服务映射]消息发送失败"+e,e);
			}
		}

		return null;

	}
}
