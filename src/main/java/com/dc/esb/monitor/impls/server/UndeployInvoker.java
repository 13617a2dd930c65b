/*
 * Passes an undeploy request unchanged to the current loop name list through ClusterNotifyClient
 * and returns the cluster reply. The wait is the configured sleep time, even when it is 0. Nothing
 * is caught, so a send failure reaches the caller.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.ESBNodeHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class UndeployInvoker implements ICompInvoker{

	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		long time = ESBConfig.getConfig().getSleepTime();
		ClusterNotifyClient cn = ClusterNotifyClient.instance();
		return cn.send(ESBNodeHelper.getCurrentLoopNameList(),body,headers,time);
	}

}
