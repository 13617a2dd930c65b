/*
 * Broadcasts an adaptor flow-identify update to all center loop IDs through ClusterNotifyClient.
 * It returns the reply, or null after logging a failure.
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

public class UpdateAdaptorFlowIdentifyInvoker implements ICompInvoker{
	private static final MyLog log = MyLogHelper.getFactory().getLog(UpdateAdaptorFlowIdentifyInvoker.class);

	private long TIME = 20000;
	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException{
		long time = ESBConfig.getConfig().getSleepTime();
		// A nonzero sleep time is used and remembered in TIME, and a zero one falls back to the
		// remembered value. Example: config 5000 and then 0 sends with 5000 both times, while 0 on
		// the first call sends with 20000.
		if(time != 0)
			 TIME = time;
		 if(time == 0)
			 time = TIME;
		try{			
			return ClusterNotifyClient.instance().send(ESBNodeHelper.getAllCenterLoopId(), body, headers, time);
		}catch(Exception e){
			log.error("AdaptorFlowIdentify update failed",e);
			return null;
		}		
	}
}
