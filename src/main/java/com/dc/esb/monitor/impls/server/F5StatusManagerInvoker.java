/*
 * Forwards the message and properties unchanged to SystemAdminService through ConsumerClient. The
 * timeout is the current sleep time, or the TIME value captured at construction when that is zero.
 * Any exception is logged and gives null.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

/**
 * F5操作状态管理
 * 
 */
public class F5StatusManagerInvoker implements ICompInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			F5StatusManagerInvoker.class);
	private ConsumerClient client;
	/**
	 * If the sleep time was already zero when this was read, the fallback also passes zero.
	 */
	private long TIME = ESBConfig.getConfig().getSleepTime();

	@Override
	public byte[] invoke(byte[] msg, Properties prop) {
		// 获取ConsumerClient实例
		client = ConsumerClient.getInstance();
		long time = ESBConfig.getConfig().getSleepTime();
		if (time == 0) {
			time = this.TIME;
		}
		try {
			// 消息发送
			return client.send("SystemAdminService", msg, time, prop);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("[F5状态管理]消息发送失败" + e, e);
			}
		}
		return null;
	}
}
