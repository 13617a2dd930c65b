/*
 * Builds all flow-control token buckets from the ESB_FLOW_CTRL section of the given properties,
 * then starts one repeating timer that runs the container's TokenManager.
 */
package com.dc.esb.flowcontrol.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.util.TokenKeywords;

import java.util.Properties;
import java.util.Timer;

public class TokenServerContainerInit {
	private static MyLog log = MyLogHelper.getFactory().getLog(TokenServerContainerInit.class);
	private static boolean isStarted = false;
    /**
     * Synchronized together with the static flag. Each call reloads the tokens, but only the first
     * call creates the timer, so tokenCallbackPeriod values from later calls have no effect.
     */
    public static synchronized void initTokenServerContainer(Properties properties,long tokenCallbackTime,long tokenCallbackPeriod){
		
        if (log.isDebugEnabled()) {
            log.debug("create TokenServerContainer init start ");
        }
        //分配,回收定时器
        TokenManager tokenManager = TokenServerContainerFactory.getInstance().getTokenServerContainer().getTokenManager();
        Properties esb_flow_ctrl = (Properties) properties.get(TokenKeywords.ESB_FLOW_CTRL);
        //流控制资源初始化
        tokenManager.initAllToken(esb_flow_ctrl,tokenCallbackTime);
        //启动定时器
        if (!isStarted) {
	        // A daemon timer does not keep the JVM alive. Its first run is immediate, then it
	        // repeats every tokenCallbackPeriod milliseconds.
	        Timer timer = new Timer(true);
	        timer.schedule(tokenManager, 0, tokenCallbackPeriod);
	        
	        isStarted = true;
        }
        
        if (log.isDebugEnabled()) {
            log.debug("create TokenServerContainer init end ");
        }
    }
}
