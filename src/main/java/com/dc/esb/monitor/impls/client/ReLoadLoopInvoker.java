/*
 * Marks the management component ready on a new thread and returns SUCCESS at once, without
 * waiting; body and headers are ignored. At debug level the thread also logs this container's
 * location, which is printed as null if ClientConfig cannot be read.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.admin.IManageComponent;

import java.util.Properties;

public class ReLoadLoopInvoker implements ICompInvoker {  
    private static final MyLog log = MyLogHelper.getFactory().getLog(ReLoadLoopInvoker.class);
    @Override
    public byte[] invoke(byte[] body, Properties headers)  
            throws AdminServiceException {  
    	
    	Thread th = new Thread(){
			@Override
			public void run() {
				//加载完成
	            IManageComponent manage = ManagerFactory.getManager() ;
	            // Because this runs on the new thread, a caller may still find the component not
	            // ready right after SUCCESS is returned.
	            manage.setReady(true);
	            if(log.isDebugEnabled()){
	            	String location = null;
	            	try {
						location = ClientConfig.getInstance().getLocation();
					} catch (Exception e) {
						e.printStackTrace();
					}
	            	log.debug(location+": 加载配置完毕.......");
	            }
			}
    	};
    	
    	th.start();
        return SUCCESS;  
    }  
    
}
