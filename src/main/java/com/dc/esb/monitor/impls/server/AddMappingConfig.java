/*
 * Sends a mapping-config admin message to "SystemAdminService" through ConsumerClient, tagging the
 * headers with MXSD_MSG_TYPE ADMIN_MESSAGE, and returns the reply. A failed send is logged only at
 * debug level and yields null rather than an exception.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class AddMappingConfig implements ICompInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			AddMappingConfig.class);
	private long TIME = 20000;

	public AddMappingConfig() {

	}

	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		ConsumerClient client = ConsumerClient.getInstance();
		long time = ESBConfig.getConfig().getSleepTime();
		// A nonzero sleep time overwrites TIME for this call and later ones. A value of 0 keeps
		// the last stored value, which starts at 20000.
		if (time != 0)
			TIME=time;
		headers.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		try {
			return client.send("SystemAdminService", body, TIME,headers);			
		} catch (Exception e) {			
			log.debug("AddMappingConfig commiunicate error", e);
		}
		return null;
	}
}
