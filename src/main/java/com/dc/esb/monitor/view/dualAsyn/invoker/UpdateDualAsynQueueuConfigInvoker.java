/*
 * Relays a save-node-queue-configuration request to SystemAdminService and returns that service's
 * reply. The timeout comes from ESBConfig at call time. A zero value falls back to the value read
 * when this invoker was constructed. Any exception is logged and turned into a UTF-8 error message
 * that is returned as the reply, so a failed save still gives the caller text.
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

public class UpdateDualAsynQueueuConfigInvoker implements ICompInvoker {

    private static final MyLog log = MyLogHelper.getFactory().getLog(UpdateDualAsynQueueuConfigInvoker.class);

    private ConsumerClient client;

    /**
     * Read at construction; used only if the per-call read gives 0, e.g. 0 at call time but 5000
     * at construction means 5000.
     */
    private long TIME = ESBConfig.getConfig().getSleepTime();
    
        
    @Override
    public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {	
    	    	
       	client = ConsumerClient.getInstance();
       	
       	long time = ESBConfig.getConfig().getSleepTime();
      	if (time == 0) {
      		time = TIME;
      	}
       
        try {
        	return client.send("SystemAdminService", body, time, headers);
		} catch (Exception e) {
			String errotStr = "保存节点队列信息失败："+e;	
			// The message includes the exception's toString, so the caller sees the cause as well
			// as the fixed prefix.
			if (log.isErrorEnabled()) log.error(errotStr,e);			
		   
			try {
				
				return errotStr.getBytes("UTF-8");

			} catch (UnsupportedEncodingException e1) {
				
				e1.printStackTrace();
			}     
		}     
      
        return null;
    }

}
