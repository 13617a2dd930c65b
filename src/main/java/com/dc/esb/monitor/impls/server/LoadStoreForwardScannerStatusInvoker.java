/*
 * Relays the request body and headers unchanged to the current loops through ClusterNotifyClient
 * and returns their reply, or the bytes of "false" if sending throws.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.ESBNodeHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoadStoreForwardScannerStatusInvoker implements ICompInvoker{
	private final static Log log = LogFactory.getLog(LoadStoreForwardScannerStatusInvoker.class);
	
	/**
	 * Starts at 20000. A call that sees a nonzero configured sleep time overwrites it, and the
	 * value is kept for later calls on this instance, so a later zero leaves the last nonzero
	 * value in place.
	 */
	private long TIME = 20000;
	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		ClusterNotifyClient cn = ClusterNotifyClient.instance();
		long time = ESBConfig.getConfig().getSleepTime();
		if (time != 0) {
			TIME = time;
		}
		
		try {
			return cn.send(ESBNodeHelper.getCurrentLoopNameList(), body, headers, TIME);
		} catch (Exception e) {
			e.printStackTrace();
			log.error("LoadStoreForwardScannerStatusInvoker commiunicate error",e);
			// The caller gets the text false instead of an exception.
			return "false".getBytes();
		}
	}

}
