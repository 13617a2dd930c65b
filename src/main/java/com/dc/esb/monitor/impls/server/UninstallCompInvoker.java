/*
 * Forwards a component uninstall request unchanged to the current loop name list through
 * ClusterNotifyClient and returns the cluster reply.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.ESBNodeHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class UninstallCompInvoker implements ICompInvoker{
	private static final MyLog log = MyLogHelper.getFactory().getLog(UninstallCompInvoker.class);
	
	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		// The sleep time is used as read, with no fallback when it is 0, and any exception from
		// the send propagates to the caller.
		long time = ESBConfig.getConfig().getSleepTime();
		ClusterNotifyClient cn = ClusterNotifyClient.instance();
		return cn.send(ESBNodeHelper.getCurrentLoopNameList(),body,headers,time);
		
	}

	
}
