/*
 * Sends a group admin message to "SystemAdminService" through ConsumerClient, with MXSD_MSG_TYPE
 * set to ADMIN_MESSAGE, and passes the reply through getResponse. Unlike the other invokers here,
 * it does not declare ICompInvoker. A send failure is logged at debug level and rethrown as
 * AdminServiceException.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.AdminServiceException;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class AddGroupInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			AddGroupInvoker.class);
	private long TIME = 20000;

	public AddGroupInvoker() {

	}

	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
		ConsumerClient client = ConsumerClient.getInstance();
		long time = ESBConfig.getConfig().getSleepTime();
		
		// A nonzero configured sleep time replaces TIME and stays stored for later calls on this
		// instance. A value of 0 keeps the last stored value, which starts at 20000.
		if (time != 0)
			TIME=time;
		headers.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		byte[] response = null;
		try {
			
			response = client.send("SystemAdminService", body, TIME,headers);
			
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.debug("AddGroupInvoker commiunicate error");
			}
			try {
				response = e.toString().getBytes("UTF-8");
			} catch (UnsupportedEncodingException e1) {
				
			}
			throw new AdminServiceException(e);
		}
		return getResponse(response);
	}
	

	
	/**
	 * Returns null for any input, so invoke returns null even after a successful send.
	 */
	private byte[] getResponse(byte[] response) {		
		return null;
	}

}
