/*
 * Relays a topic configuration update to SystemAdminService through ConsumerClient and returns the
 * reply from the send unchanged. A failed send is logged and yields null.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class TopicUpdateInvoker implements ICompInvoker{
	private static final MyLog log = MyLogHelper.getFactory().getLog(TopicUpdateInvoker.class);
	private ConsumerClient client;
	private long TIME = ESBConfig.getConfig().getSleepTime();
	
	public byte[] invoke(byte[] msg, Properties prop){
		 client =ConsumerClient.getInstance();
		 // The sleep time is read from the config on every call. The field, captured once when the
		 // instance was built, is used only when the current value is 0.
		 long time = ESBConfig.getConfig().getSleepTime();
		 if(time == 0)
			 time = TIME;
		 try{			
				return client.send("SystemAdminService", msg, time, prop);
			}catch(Exception e){
				if(log.isErrorEnabled()){
					log.error("[更新主题配置]消息发送失败"+e,e);
				}
				return null;
			}
	}

	
	
}
