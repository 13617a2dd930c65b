/*
 * Forwards an upgrade request to SystemAdminService through the shared consumer client and waits
 * the configured sleep time for a reply. It returns the reply bytes, or null once any exception
 * has been logged.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class UpgradeInvoker implements ICompInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(UpgradeInvoker.class);

	@Override
	public byte[] invoke(byte[] body, Properties headers)	throws AdminServiceException {
		ConsumerClient client = ConsumerClient.getInstance();
		try {
			// The sleep time is read fresh on each call, so a config change applies without
			// recreating the invoker.
			return client.send("SystemAdminService", body,
					ESBConfig.getConfig().getSleepTime(), headers);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}

		return null;

	}

}
