/*
 * Forwards a token update request to SystemAdminService through the shared ConsumerClient. The
 * service's reply is discarded: when the send does not throw, the caller gets a fresh Properties
 * holding only a success message, converted by TokenTools.unpackProps with UTF-8. Any exception is
 * logged and the result is null.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.util.TokenKeywords;
import com.dc.esb.monitor.view.monitor.util.TokenTools;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class TokenUpdateInvoker implements ICompInvoker{
	private static final MyLog log = MyLogHelper.getFactory().getLog(AddAdapterInvoker.class);
	private ConsumerClient client;
	private long TIME = ESBConfig.getConfig().getFlowControlTimeOut();
	@Override
	public byte[] invoke(byte[] msg, Properties prop) {
		 client =ConsumerClient.getInstance();
		 // A configured flow-control timeout of 0 is replaced by 20000 and written back to the
		 // field, so later calls on the same instance skip this step.
		 if(TIME==0)
			 TIME = 20000;
			try{			
				client.send("SystemAdminService", msg, TIME, prop);
				
				Properties ret=new Properties();
				ret.setProperty(TokenKeywords.MESSAGE, "success");
				return TokenTools.unpackProps(ret, "UTF-8");	
			}catch(Exception e){
				if(log.isErrorEnabled()){
					log.error("[更新令牌]消息发送失败"+e,e);
				}
				return null;
			}	
		
		
	}

	
	
}
