/*
 * Sends the request body to SystemAdminService through the ConsumerClient singleton, waiting as
 * long as the ESBConfig sleep time. Before sending, it points MXSD_DISTINCT_TO in the caller's
 * headers at the current kernel location from GlobalParam. Each of the four checked send
 * exceptions is logged and becomes a null return, so callers must treat null as failure.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.UnknowServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.client.IllegalAppHeaderException;

import java.util.Properties;

import javax.jms.JMSException;
import javax.naming.NamingException;

/**
 * Forwards a delete request to SystemAdminService on the current kernel location. The reply is
 * returned on success; null is returned when the send fails.
 */
public class DeleteSvcInvoker implements ICompInvoker{
	private static final MyLog log = MyLogHelper.getFactory().getLog(DeleteSvcInvoker.class);
	@Override
	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
		try{
			// This writes into the caller's Properties object, so the caller sees the header
			// afterwards. A null headers throws NullPointerException, which none of the catches
			// below handles.
			headers.setProperty("MXSD_DISTINCT_TO",GlobalParam.getInstance().getCurKernelLoc());
			return ConsumerClient.getInstance().send("SystemAdminService", body, ESBConfig.getConfig().getSleepTime(),headers);
		}catch(JMSException e){
			if(log.isErrorEnabled()){
				log.error(e,e);
			}
		}catch(UnknowServiceException e){
			if(log.isErrorEnabled()){
				log.error(e,e);
			}
		}catch(NamingException e){
			if(log.isErrorEnabled()){
				log.error(e,e);
			}
		}catch(IllegalAppHeaderException e){
			if(log.isErrorEnabled()){
				log.error(e,e);
			}
		}
		// Reached on every caught exception.
		return null;
	}

}
