/*
 * Handles an admin request that registers a flow-control location and service name. The body is
 * decoded into Properties by TokenTools, the two values are passed to TokenKeywords' static
 * registration methods, and a Properties reply holding MESSAGE=success is encoded as UTF-8. Decode
 * or encode failures are logged and rethrown as AdminServiceException.
 */
package com.dc.esb.monitor.view.monitor.beans;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.monitor.util.TokenKeywords;
import com.dc.esb.monitor.view.monitor.util.TokenTools;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class FlowControlServNameUpdateInvoker implements ICompInvoker {

	private static MyLog log=MyLogHelper.getFactory().getLog(FlowControlServNameUpdateInvoker.class);
	@Override
	public byte[] invoke(byte[] bytes, Properties properties)
			throws AdminServiceException {
		if (log.isDebugEnabled())
		{
			try
			{
				// The body is decoded only for the debug log; an encoding error is ignored and
				// processing continues.
				log.debug("FlowControlServNameUpdateInvoker the request body is:["+
					new String(bytes,"UTF-8")+"],the headers is:"+properties);
			}
			catch (UnsupportedEncodingException e)
			{
			}
		}
		Properties pro=null;
		try
		{
			 pro=TokenTools.packProps(bytes);
		}
		catch(Throwable t)
		{
			if(log.isErrorEnabled())
				log.error("TokenTools.getByteToProperties() error", t);
			throw new AdminServiceException(t);
		}
		
		
		// Either value is null when its key is missing from the request, and it is still passed on
		// to the registration calls.
		String location=pro.getProperty(TokenKeywords.LOCATIONNAME);
		String serviceName=pro.getProperty(TokenKeywords.SERVICENAME);
		
		TokenKeywords.addFLOWCONTROL_LOCATION(location);
		TokenKeywords.addFLOWCONTROL_SERVICE(serviceName);
		
		
		// The reply reports success whenever both registration calls return.
		Properties properties2=new Properties();
		properties2.setProperty(TokenKeywords.MESSAGE, "success");
		
		byte[] result=null;
		
		try
		{
		result=TokenTools.unpackProps(properties2, "UTF-8");
		}
		catch(Throwable t)
		{
			if(log.isErrorEnabled())
			{
				log.error(
						"TokenTools.getPropertyToByte() error", t);
			}
			throw new AdminServiceException(t);
			
		}
		
		
		return result;
	}

}
