/*
 * Broadcasts a stop-components request to every loop of the current node group through
 * ClusterNotifyClient and returns the reply unchanged.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.ESBNodeHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.List;
import java.util.Properties;

/**
 * 停用组件以及其依赖的服务
 *
 */
public class StopCompsInvoker implements ICompInvoker {
	
	private long TIME = 30000;

	@Override
	public byte[] invoke(byte[] msg, Properties prop) {
		
        long time = ESBConfig.getConfig().getSleepTime();
        
        // A configured 0 gives 30000; any other value, such as 5000, is used as is.
        if (0 == time) {
        	time = TIME;
        }
        
        ClusterNotifyClient client = ClusterNotifyClient.instance();
	
		List<String> currentLoopNameList = ESBNodeHelper.getCurrentLoopNameList();
		return client.send(currentLoopNameList, msg, prop,time);
	
	}
	
}
