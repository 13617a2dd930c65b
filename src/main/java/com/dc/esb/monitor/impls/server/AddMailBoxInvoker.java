/*
 * Sends a mailbox admin message to "SystemAdminService" through ConsumerClient and returns
 * "success" on every path that finishes. RouterUtil.getAllRouters is called before sending, and
 * its return value is not used here. The reply is only checked to log whether the router named in
 * MXSD_DISTINCT_TO answered. JMS, naming, unknown-service and app-header exceptions are logged and
 * swallowed.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.util.RouterUtil;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.UnknowServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.client.IllegalAppHeaderException;

import java.util.Iterator;
import java.util.Properties;

import javax.jms.JMSException;
import javax.naming.NamingException;

public class AddMailBoxInvoker implements ICompInvoker {
		private static final MyLog log = MyLogHelper.getFactory().getLog(AddMailBoxInvoker.class);
		  public AddMailBoxInvoker() {
		    
		  }

	
		  public byte[] invoke(byte[] body, Properties headers)	  
		  				throws AdminServiceException 
		  {
			  ConsumerClient client = ConsumerClient.getInstance();
			  RouterUtil.getAllRouters();
			  byte[] ret = null;;
			  try
			  {
			  	  // The wait time comes from getWaitTime, which is the current ESBConfig sleep
			  	  // time with no fallback when it is 0.
			  	  ret = client.send("SystemAdminService", body, getWaitTime(), headers);
				  
			  	  if(ret!=null)
			  	  {
			  		  if(log.isDebugEnabled())
			  		  	log.debug("Router回应:" + headers.getProperty("MXSD_DISTINCT_TO"));
			  	  }
			  	  else
			  		  if(log.isWarnEnabled())
				  		log.warn("Router无回应:" + headers.getProperty("MXSD_DISTINCT_TO"));
			  
			  } 
			  catch (JMSException e)
			  {
				  if (log.isErrorEnabled())
				  {
					  log.error(e,e);
				  }
			  } catch (UnknowServiceException e)
			  {
				  if (log.isErrorEnabled())
				  {
					  log.error(e,e);
				  }
			  } catch (NamingException e)
			  {
				  if (log.isErrorEnabled())
				  {
					  log.error(e,e);
				  }
			} catch (IllegalAppHeaderException e)
			{
				  if (log.isErrorEnabled())
				  {
					  log.error(e,e);
				  }
			}
			 
			
			// This line is reached both after a reply and after any of the four caught exceptions,
			// so callers cannot tell failure from success by the return value. The bytes use the
			// platform default charset.
			return "success".getBytes();
		  }
		 
		  /**
		   * Builds a new Properties by walking the key set of headers and setting each key to
		   * headers.getProperty(key). Null or empty headers yield an empty Properties.
		   */
		  private Properties cloneHeaders(Properties headers)
		  {
			Properties prop = new Properties();
			Iterator en = null;
			String key = null;
			if (headers != null && headers.size() > 0) {
				en = headers.keySet().iterator();
				while (en.hasNext()) {
					key = en.next().toString();
					prop.setProperty(key, headers.getProperty(key));
				}
			}
			return prop;
		  }
		
		  private long getWaitTime()
		  {
			  return ESBConfig.getConfig().getSleepTime();
		  }
}
