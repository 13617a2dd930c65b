/*
 * Broadcasts a serial-number configuration update to every center loop ID through
 * ClusterNotifyClient. It returns the send result, or null after logging if the send throws.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.ESBNodeHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class TransLogFlownoUpdateInvoker implements ICompInvoker{
	private static final MyLog log = MyLogHelper.getFactory().getLog(TransLogFlownoUpdateInvoker.class);
	private ClusterNotifyClient client;
	private long TIME = ESBConfig.getConfig().getSleepTime();
	
	@Override
	public byte[] invoke(byte[] msg, Properties prop) {
		client = ClusterNotifyClient.instance();
		 // A sleep time of 0 falls back to 20000 and is stored in the field, so the fallback holds
		 // for the rest of this instance's life.
		 if(TIME==0)
			 TIME = 20000;
			try{
				return client.send(ESBNodeHelper.getAllCenterLoopId(), msg,prop, TIME);
			}catch(Exception e){
				if(log.isErrorEnabled()){
					log.error("[更新流水号配置]消息发送失败"+e,e);
				}
				return null;
			}		
	}

}
