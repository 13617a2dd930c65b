/*
 * Sends a user-defined configuration message to "SystemAdminService" through ConsumerClient and
 * returns the reply, or null once a send failure has been logged. The headers are passed on as
 * given.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class AddUserDefineInvoker implements ICompInvoker {
    private static final MyLog log = MyLogHelper.getFactory().getLog(AddUserDefineInvoker.class);
    private ConsumerClient client;
    private long TIME = ESBConfig.getConfig().getSleepTime();
    
    public AddUserDefineInvoker(){
        
    }
    
    public byte[] invoke(byte[] msg,Properties prop){
        client = ConsumerClient.getInstance();
        // TIME holds the sleep time read once at construction. If that was 0, it becomes 20000 on
        // the first call and stays so. Later configuration changes do not reach this instance.
        if(TIME==0){
        	TIME = 20000;
        }
        try{
        	return client.send("SystemAdminService",msg,TIME,prop);
        }catch(Exception e){
            if(log.isErrorEnabled()){
                log.error("[添加用户自定义配置]消息发送失败"+e,e);
            }
        }
        
        return null;
        
    }
    
}
