/*
 * Sends a project-unload command through ClusterNotifyClient to every loop from
 * ESBNodeHelper.getCurrentLoopNameList and returns the cluster reply. It uses the live sleep time,
 * falling back to the constructor-time value when that reads 0. Failures are logged with the
 * MXSD_PROJECT header and give null.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.ESBNodeHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class DeleteProjectInvoker implements ICompInvoker {
    private static final MyLog log = MyLogHelper.getFactory().getLog(DeleteProjectInvoker.class);
    private long TIME = ESBConfig.getConfig().getSleepTime();
    
    public DeleteProjectInvoker(){
        
    }
    
    public byte[] invoke(byte[] body,Properties headers){
        ClusterNotifyClient client = ClusterNotifyClient.instance();
		long time = ESBConfig.getConfig().getSleepTime();        
		// The fallback is itself the constructor-time config value, so if both readings are 0, a
		// timeout of 0 is passed to send.
		if(time==0)
			time = TIME;
        try{
        	return client.send(ESBNodeHelper.getCurrentLoopNameList(),body, headers,time);
        }catch(Exception e){
            if(log.isErrorEnabled()){
                log.error("[卸载工程 [ " + headers.getProperty("MXSD_PROJECT") + " ]异常" + e,e);
            }
        }
        return null;        
    }
    
}
