/*
 * Forwards each admin message unchanged to the local SystemAdminService through the consumer
 * client and returns its reply, or null if sending throws.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

/**
 * 管理监控收到后,原样转发本地Consumer
 */
public class ResourceManageStub implements ICompInvoker{

	private static final MyLog log = MyLogHelper.getFactory().getLog(
			ResourceManageStub.class);
	private ConsumerClient client;
	/**
	 * Fallback wait time read once at construction; it is used only when the current sleep time is
	 * 0.
	 */
	private long TIME = ESBConfig.getConfig().getSleepTime();
	public byte[] invoke(byte[] msg, Properties prop) {
		// The client singleton is fetched again on every call.
		client = ConsumerClient.getInstance();

		long time = ESBConfig.getConfig().getSleepTime();
		if (time == 0) {
			time = TIME;
		}
		//发送给 SystemAdminService
		byte[] sendTo;
		try {
			sendTo = client.send("SystemAdminService", msg,time,
					prop);
		} catch (Exception e) {
			if(log.isErrorEnabled()){
				log.error("[ResourceManageStub]消息发送失败"+e,e);
			}
			return null;
		}
		return sendTo;
	}



}
