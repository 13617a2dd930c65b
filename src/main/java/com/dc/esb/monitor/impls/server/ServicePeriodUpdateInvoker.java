/*
 * Forwards the message and properties to every loop of the current node group through
 * ClusterNotifyClient and returns the reply as is.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.ESBNodeHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class ServicePeriodUpdateInvoker implements ICompInvoker
{

	@Override
	public byte[] invoke(byte[] msg, Properties prop)
	{
		// Used as read, with no fallback when it is zero.
		long time = ESBConfig.getConfig().getSleepTime();

		ClusterNotifyClient cn = ClusterNotifyClient.instance();
		return cn.send(ESBNodeHelper.getCurrentLoopNameList(), msg,
				prop, time);
	}

}
