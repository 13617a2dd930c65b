/*
 * Loads the client configuration and attaches it to the ConsumerClient, then logs its location and
 * service name at debug level. MainServerValidateClient calls it after the primary/backup check
 * when esb.management allows it.
 */
package com.dc.esb.flowcontrol.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.util.TokenKeywords;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.client.IClientConfig;

/**
 * <p>将流控服务器的客户端配置（位置与服务名称）更新到AdminServ客户端
 */
public class FlowControlServNameUpdate {
    
    private static MyLog log = MyLogHelper.getFactory().getLog(FlowControlServNameUpdate.class);
    private static boolean notified = false;

    public static void updateTokenServName() {
		if (log.isDebugEnabled()) {
			log.debug("更新AdminServ端的主流程控制器名称开始");
        }
    	
        // If loading fails, confg stays null and is still set on the client.
        IClientConfig confg = null;
        try {
            confg = ClientConfig.getInstance();
        } catch (Exception e1) {
            if(log.isErrorEnabled()){
                log.error("get client configuration failed : ", e1);
            }
        }
		
		ConsumerClient hander = ConsumerClient.getInstance();
		hander.setConfig(confg);

		if (log.isDebugEnabled()) {
			log.debug("更新AdminServ端的主流程控制器名称，"
		            + TokenKeywords.LOCATIONNAME + " is:"
		            + confg.getLocation() + " ," + TokenKeywords.SERVICENAME
		            + " is: " + confg.getServiceName());
        }

	}
    
}
