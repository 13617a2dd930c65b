/*
 * Forwards a client security update to SystemAdminService through ConsumerClient, waiting the
 * configured sleep time, and returns the service's reply unchanged. The MXSD_DISTINCT_TO header is
 * used only in log lines, to name the location.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.UnknowServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.client.IllegalAppHeaderException;

import java.util.Properties;

import javax.jms.JMSException;
import javax.naming.NamingException;

public class UpdateClientSecrInvoker implements ICompInvoker{
	private static final MyLog log = MyLogHelper.getFactory().getLog(UpdateClientSecrInvoker.class);
	
	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		ConsumerClient client = ConsumerClient.getInstance();
		String location = headers.getProperty("MXSD_DISTINCT_TO");
		try {
			byte[] ret = client.send("SystemAdminService", body, getWaitTime(), headers);
			// A null reply is logged as a warning and still returned, so the caller sees null as
			// it does on failure.
			if(ret!=null){
				if(log.isDebugEnabled()){
					log.debug("安全认证中心回应:"+location);
				}
				return ret;
			}else{
				if(log.isWarnEnabled()){
					log.warn("安全认证中心无回应:"+ location);
				}
				return ret;
			}
			
		} catch (JMSException e) {
			if(log.isErrorEnabled()){
				log.error(e,e);
			}
		} catch (UnknowServiceException e) {
			if(log.isErrorEnabled()){
				log.error(e,e);
			}
		} catch (NamingException e) {
			if(log.isErrorEnabled()){
				log.error(e,e);
			}
		} catch (IllegalAppHeaderException e) {
			if(log.isErrorEnabled()){
				log.error(e,e);
			}
		}
		return null;
	}
	/**
	 * Reads the sleep time from the config on every call, with no fallback when it is 0.
	 */
	private long getWaitTime(){
		return ESBConfig.getConfig().getSleepTime();
		
	}

}
