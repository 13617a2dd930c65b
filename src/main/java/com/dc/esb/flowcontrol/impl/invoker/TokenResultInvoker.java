/*
 * Relays an admin message body and its headers to SystemAdminService through the shared consumer
 * client and returns the reply.
 */
package com.dc.esb.flowcontrol.impl.invoker;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class TokenResultInvoker implements ICompInvoker {

	private final static MyLog log = MyLogHelper.getFactory().getLog(
			TokenResultInvoker.class);

	/**
	 * The wait passed to send starts at 20000; a configured non-zero sleep time replaces it and
	 * remains in the field for later calls.
	 */
	private long TIME = 20000;

	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		ConsumerClient client = ConsumerClient.getInstance();
		long time = ESBConfig.getConfig().getSleepTime();
		if (time != 0)
			TIME = time;
		try {
			return client.send("SystemAdminService", body, TIME, headers);
		} catch (Exception e) {
			log.error("UpdateJournalConfigInvoker commiunicate error", e);
			return null;
		}
	}

}
