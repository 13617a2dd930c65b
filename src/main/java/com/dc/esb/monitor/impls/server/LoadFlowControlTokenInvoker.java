/*
 * Forwards an admin request body and headers unchanged to SystemAdminService through the shared
 * ConsumerClient and returns the reply bytes. The MXSD_DISTINCT_TO header only labels log lines.
 * The wait time is read from ESBConfig on every call. Each of the four checked exceptions from
 * send is logged and yields null.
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

public class LoadFlowControlTokenInvoker implements ICompInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(LoadFlowControlTokenInvoker.class);
	@Override
	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
		ConsumerClient client = ConsumerClient.getInstance();
		// Used only in log messages; the routing itself relies on the headers passed to send.
		String location=headers.getProperty("MXSD_DISTINCT_TO");
		try {
	            byte []ret = client.send("SystemAdminService", body, getWaitTime(),headers);
	            // Both branches return ret; a null reply is logged as a warning and passed back as
	            // null.
	            if(ret != null){
	                if(log.isDebugEnabled()){
	                    log.debug("容器回应:"+location);
	                }
	                return ret;
	            }else{
	                if(log.isWarnEnabled()){
	                    log.warn("容器无回应:"+location);
	                }
	                return ret;
	            }
	        } catch (JMSException e) {
	            if (log.isErrorEnabled()) {
	                log.error(e, e);
	            }
	        } catch (UnknowServiceException e) {
	            if (log.isErrorEnabled()) {
	                log.error(e, e);
	            }
	        } catch (NamingException e) {
	            if (log.isErrorEnabled()) {
	                log.error(e, e);
	            }
	        } catch (IllegalAppHeaderException e) {
	            if (log.isErrorEnabled()) {
	                log.error(e, e);
	            }
	        }
	        // Reached only when one of the caught exceptions occurred.
	        return null;
	}
	
	/**
	 * The timeout is looked up on each send rather than cached in a field.
	 */
	private long getWaitTime(){
	        return ESBConfig.getConfig().getSleepTime();
	    }

}
