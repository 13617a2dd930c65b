/*
 * Starts queue health monitoring on an admin request by calling BindingLauncher.startMonitor. The
 * request content is ignored, and any exception is logged and answered with FAILED instead of
 * being thrown to the caller.
 */
package com.dc.esb.dualasyn.admin.invoker;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.dualasyn.binding.BindingLauncher;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class StartDetectInvoker implements ICompInvoker{
	
	private static MyLog log = MyLogHelper.getFactory().getLog(StartDetectInvoker.class);

	@Override
	public byte[] invoke(byte[] request, Properties properties)
			throws AdminServiceException {
		try{
			if(log.isInfoEnabled()){
				log.info("begin to start queue detect.");
			}
			BindingLauncher.startMonitor();
			if(log.isInfoEnabled()){
				log.info("end to start queue dectect.");
			}
			return SUCCESS;
		}catch(Exception e1){
			log.error("start monitor listener failed", e1);
			return FAILED;
		}
	}

}
