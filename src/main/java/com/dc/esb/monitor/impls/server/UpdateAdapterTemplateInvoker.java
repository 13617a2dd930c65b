/*
 * Sends an adapter template update, which the log text describes as service and channel systems,
 * to the current loop name list through ClusterNotifyClient. It returns the reply, or null after
 * logging an exception.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.ESBNodeHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class UpdateAdapterTemplateInvoker implements ICompInvoker{
	private static final MyLog log = MyLogHelper.getFactory().getLog(UpdateAdapterTemplateInvoker.class);
	private ConsumerClient client;
	private long TIME = ESBConfig.getConfig().getSleepTime();
	
	public byte[] invoke(byte[] msg, Properties prop) {
		client =ConsumerClient.getInstance();
		long time = ESBConfig.getConfig().getSleepTime();
		if(time == 0)
			time = TIME;
		try{			
			ClusterNotifyClient cn = ClusterNotifyClient.instance();
			// The wait passed to the cluster is fixed at 20000 ms, whatever the configured sleep
			// time.
			return cn.send(ESBNodeHelper.getCurrentLoopNameList(),msg,prop,20000);
		}catch(Exception e){
			if(log.isErrorEnabled()){
				log.error("[更新服务系统、渠道系统]消息发送失败"+e,e);
			}
			return null;
		}
	}
}
