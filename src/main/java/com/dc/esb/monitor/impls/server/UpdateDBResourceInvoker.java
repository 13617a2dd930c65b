/*
 * Distributes a data source update to the current loop name list through ClusterNotifyClient. It
 * returns the reply, or null after logging a failure.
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

@SuppressWarnings("rawtypes")

public class UpdateDBResourceInvoker implements ICompInvoker{
	private static final MyLog log = MyLogHelper.getFactory().getLog(UpdateDBResourceInvoker.class);
	
	private long TIME = ESBConfig.getConfig().getSleepTime();
	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		ClusterNotifyClient cn = ClusterNotifyClient.instance();
		long time = ESBConfig.getConfig().getSleepTime();
		 if(time == 0)
			 time = TIME;
		try{			
			// The wait passed here is the field TIME, the sleep time captured when the instance
			// was created, not the local time computed above.
			return cn.send(ESBNodeHelper.getCurrentLoopNameList(), body, headers, TIME);
		}catch(Exception e){
			if(log.isErrorEnabled()){
				log.error("[下发数据源]消息发送失败"+e,e);
			}
			return null;
		}
	}

}
