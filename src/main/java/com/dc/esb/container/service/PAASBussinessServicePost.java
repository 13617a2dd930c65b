/*
 * Picks the runtime client connector for a call from the scheme at the start of the httpurl
 * context value, using the protocol configuration manager.
 */
package com.dc.esb.container.service;

import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ProtocolConfigManager;

public class PAASBussinessServicePost{

	private static final MyLog log = MyLogHelper.getFactory().getLog(PAASBussinessServicePost.class);

	public static IClientConnector findConnector(IBaseContext context)throws InvokeException{
		//从httpurl中获取开头的字符串，判断是否是http或者https
		//根据http或者https协议获取对应协议的runtime connector
		IClientConnector conn =null;
		//paas的http路径信息
		String httpurl = context.getDelocalizedValue("httpurl");
		// A null httpurl, or one starting with neither prefix, yields a null connector, so callers
		// must check the result.
		if(httpurl != null){
			
			if(httpurl.startsWith("https")){
				conn =(IClientConnector)ProtocolConfigManager.getInstance().getRuntimeConnector("https");
			}else if(httpurl.startsWith("http")){
				conn =(IClientConnector)ProtocolConfigManager.getInstance().getRuntimeConnector("http");
			}
			
		}
		
		
		return conn;
	}
	
}
