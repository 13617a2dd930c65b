/*
 * Sends a router update to SystemAdminService through the ConsumerClient singleton, waiting the
 * configured sleep time with no fallback. Every failure becomes an AdminServiceException naming
 * the MXSD_DISTINCT_TO target, so callers get either "success" bytes or an exception.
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

public class UpdateRouterInvoker implements ICompInvoker{
	private static final MyLog log = MyLogHelper.getFactory().getLog(UpdateRouterInvoker.class);
	@Override
	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
		ConsumerClient client = ConsumerClient.getInstance();
		String location = headers.getProperty("MXSD_DISTINCT_TO");
		try {
			byte[] ret = client.send("SystemAdminService",body,getWaitTime(),headers);
			if (ret != null) {
				if(log.isDebugEnabled())log.debug("Router回应:" + location);
			} else {
				if(log.isWarnEnabled())log.warn("Router无回应:" + location);
				// This throw sits inside the try, but none of the catch clauses below matches
				// AdminServiceException. It therefore leaves the method directly, with a message
				// made from the location.
				throw new AdminServiceException("Router无回应:" + location);
			}

		} catch (JMSException e) {
			// Each checked send exception is logged with its stack and rethrown as an
			// AdminServiceException. The new message joins the location and the cause's message,
			// but the cause object is not attached.
			if(log.isErrorEnabled())log.error(e,e);
			throw new AdminServiceException("Router更新失败:" + location + ":" + e.getMessage());

		} catch (UnknowServiceException e) {
			if(log.isErrorEnabled())log.error(e,e);
			throw new AdminServiceException("Router更新失败:" + location + ":" + e.getMessage());

		} catch (NamingException e) {
			if(log.isErrorEnabled())log.error(e,e);
			throw new AdminServiceException("Router更新失败:" + location + ":" + e.getMessage());

		}catch (IllegalAppHeaderException e) {
			if(log.isErrorEnabled())log.error(e,e);
			throw new AdminServiceException("Router更新失败:" + location + ":" + e.getMessage());

		}
		// "success" is returned only when the send replied.
		return "success".getBytes();
	}
	/**
	 * Read on every call; a zero setting reaches send unchanged.
	 */
	private long getWaitTime(){
		return ESBConfig.getConfig().getSleepTime();
	}

}
