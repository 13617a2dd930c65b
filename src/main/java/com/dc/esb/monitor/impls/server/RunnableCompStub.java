/*
 * Sends each admin message to SystemAdminService on the first loop in the current loop list and
 * returns the reply. An empty loop list or a failed send gives null. When the current sleep time
 * is 0, the wait falls back to the value read at construction.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.ESBNodeHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.List;
import java.util.Properties;

public class RunnableCompStub implements ICompInvoker {

	private static final MyLog log = MyLogHelper.getFactory().getLog(
			ResourceManageStub.class);
	private ConsumerClient client;
	private long TIME = ESBConfig.getConfig().getSleepTime();
	
	public byte[] invoke(byte[] msg, Properties prop) {
		client = ConsumerClient.getInstance();

		long time = ESBConfig.getConfig().getSleepTime();
		if (time == 0) {
			time = TIME;
		}

		byte[] sendTo;
		List<String> loopList = ESBNodeHelper.getCurrentLoopNameList();
		try {
			// Only the first loop receives the message; the other loops in the list get nothing.
			if(loopList.isEmpty())
			{
				return null;
			}
			sendTo = client.send(loopList.get(0),"SystemAdminService", msg,time,
					prop);
		} catch (Exception e) {
			if(log.isErrorEnabled()){
				log.error("[RunnableCompStub]消息发送失败"+e,e);
			}
			return null;
		}
		
		return sendTo;
	}
}
