/*
 * Forwards an admin message to "SystemAdminService" through the ConsumerClient singleton and
 * returns the reply, or returns null after logging if the send throws.
 */
package com.dc.esb.proxyservice.debug;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class IDESetDebugModel implements ICompInvoker {

	private static final MyLog log = MyLogHelper.getFactory().getLog(
			IDESetDebugModel.class);

	private ConsumerClient client;
	private long TIME = ESBConfig.getConfig().getSleepTime();

	@Override
	public byte[] invoke(byte[] msg, Properties prop) {
		client = ConsumerClient.getInstance();

		// A configured sleep time of 0 falls back to 20000, which is passed to send as its time
		// argument.
		if (TIME == 0) {
			TIME = 20000;
		}
		try {

			return client.send("SystemAdminService", msg, TIME, prop);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Debug模式启动失败" + e, e);
			}

		}

		return null;
	}

}
