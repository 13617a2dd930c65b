/*
 * Forwards an admin request body and its headers to SystemAdminService through the ConsumerClient
 * singleton, addressed by the cluster.identify configuration property, and returns the reply
 * bytes; a send failure is logged at debug level and yields null.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.IESBConfig;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class ServicePeriodInitInvoker implements ICompInvoker {

	private static final MyLog log = MyLogHelper.getFactory().getLog(ServicePeriodInitInvoker.class);
	
	/**
	 * Starts as the configured sleep time; invoke replaces any non-zero value with 20000 ms, and
	 * zero is passed to send unchanged.
	 */
	private long TIME = ESBConfig.getConfig().getSleepTime();
	
	@Override
	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
		ConsumerClient client = ConsumerClient.getInstance();
		IESBConfig config = ESBConfig.getConfig();
		String loop = config.getProperty("cluster.identify");
		if(TIME != 0) {
			TIME = 20000L;
		}
		try {
			return client.send(loop, "SystemAdminService", body, TIME ,headers);
		} catch (Exception e) {
			log.debug("ServicePeriodInitInvoker commiunicate error",e);
		}
		return null;
	}
	
}
