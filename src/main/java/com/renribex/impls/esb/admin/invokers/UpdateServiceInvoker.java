/*
 * Forwards a service routing update to the cluster. The body and headers go through
 * ClusterNotifyClient to the current node's loop name list, and the cluster's reply is returned.
 */
package com.renribex.impls.esb.admin.invokers;

import com.dc.esb.ESBNodeHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class UpdateServiceInvoker implements ICompInvoker {

	private ConsumerClient client;
	
    private MyLog log = MyLogHelper.getFactory().getLog(UpdateServiceInvoker.class);
	
	private static long TIME = 10000;//时间
	
	public UpdateServiceInvoker(){
		 this.client = ConsumerClient.getInstance();
		
	}

	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
		long time = ESBConfig.getConfig().getSleepTime();
		// A configured sleep time of 0 falls back to 10000.
		if(time == 0)	time = TIME;  
		try{
			ClusterNotifyClient cn = ClusterNotifyClient.instance();
			return cn.send(ESBNodeHelper.getCurrentLoopNameList(), body, headers, time);
		}catch(Exception e){
			if(log.isErrorEnabled()){
				log.error("[更新服务路由]消息发送失败"+e,e);
			}
			return null;
		}
	}
}
