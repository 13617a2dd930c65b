/*
 * Relays a save-node-parameters request to SystemAdminService and returns that service's reply.
 * The wait time is read from ESBConfig on each call; if it reads zero, the value captured when the
 * invoker was built is used instead. On any exception the error is logged, and the UTF-8 bytes of
 * a readable error message are returned, so the caller receives text rather than null.
 */
package com.dc.esb.monitor.view.dualAsyn.invoker;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class UpdateDualAsynNodeParamsInvoker implements ICompInvoker {

    private static final MyLog log = MyLogHelper.getFactory().getLog(UpdateDualAsynNodeParamsInvoker.class);

    private ConsumerClient client;

    /**
     * Captured once when the instance is created; it serves only as the fallback when a later read
     * returns 0.
     */
    private long TIME = ESBConfig.getConfig().getSleepTime();

    @Override
    public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {

    	client = ConsumerClient.getInstance();
    	
    	long time = ESBConfig.getConfig().getSleepTime();
      	// Example: built while the sleep time was 3000, then called after the config reports 0,
      	// the send waits 3000.
      	if (time == 0) {
      		time = TIME;
      	}
            
        try {
        	return client.send("SystemAdminService", body, time, headers);
		} catch (Exception e) {
			String errotStr = "保存节点参数信息失败："+e;		
			if (log.isErrorEnabled()) log.error(errotStr,e);
			
			try {
	
				// The error text returns to the caller as the reply body, in place of the
				// service's answer.
				return errotStr.getBytes("UTF-8");

			} catch (UnsupportedEncodingException e1) {
							
				e1.printStackTrace();
			}     
		}     
      
        return null;
    }
    
    
}
