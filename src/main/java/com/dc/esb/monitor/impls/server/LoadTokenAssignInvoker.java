/*
 * Forwards the request to SystemAdminService through the shared ConsumerClient, passing on the
 * body and headers as received and using the configured sleep time as the wait. A non-null reply
 * goes back to the caller. A null reply, or any of the four caught send exceptions, is logged and
 * yields null. The MXSD_DISTINCT_TO header is read only to name the target container in the logs.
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

public class LoadTokenAssignInvoker implements ICompInvoker
{
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			LoadTokenAssignInvoker.class);

	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException
	{
		ConsumerClient client = ConsumerClient.getInstance();
		// Null when the header is absent; it only appears in log text.
		String location = headers.getProperty("MXSD_DISTINCT_TO");
		try
		{
			byte[] ret = client.send("SystemAdminService", body,
					getWaitTime(), headers);
			if (ret != null)
			{
				if (log.isDebugEnabled())
					log.debug("容器回应:" + location);
				return ret;
			}
			else
			{
				if (log.isWarnEnabled())
					log.warn("容器无回应:" + location);
			}
		}
		catch (JMSException e)
		{
			if (log.isErrorEnabled())
				log.error(e,e);
		}
		catch (UnknowServiceException e)
		{
			if (log.isErrorEnabled())
				log.error(e,e);
		}
		catch (NamingException e)
		{
			if (log.isErrorEnabled())
				log.error(e,e);
		}
		catch (IllegalAppHeaderException e)
		{
			if (log.isErrorEnabled())
				log.error(e,e);
		}
		// Shared result of an empty reply and of every caught exception.
		return null;

	}

	/**
	 * Read on each call, so a changed sleep time applies to the next send; a zero value is passed
	 * on unchanged, with no fallback.
	 */
	private long getWaitTime()
	{
		return ESBConfig.getConfig().getSleepTime();
	}
}
