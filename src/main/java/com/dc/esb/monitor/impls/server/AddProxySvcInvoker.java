/*
 * Broadcasts a proxy-service admin message through ClusterNotifyClient to all loops from
 * ESBNodeHelper.getCurrentLoopNameList, using the current ESBConfig sleep time as the timeout. Any
 * exception is logged at error level and turned into a null return, so a null result means the
 * send failed. The reply itself is not inspected.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.ESBNodeHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class AddProxySvcInvoker implements ICompInvoker {
		private static final MyLog log = MyLogHelper.getFactory().getLog(AddProxySvcInvoker.class);
		  public AddProxySvcInvoker() {
		    
		  }
		  public byte[] invoke(byte[] body, Properties headers)
					throws AdminServiceException {
			byte[] resp;
			try
			{
				
				ClusterNotifyClient cn = ClusterNotifyClient.instance();
				resp = cn.send(ESBNodeHelper.getCurrentLoopNameList(),
						body, headers,ESBConfig.getConfig().getSleepTime());
			} catch (Exception e)
			{
				if (log.isErrorEnabled())
				{
					log.error(e,e);
				}
				return null;
			}
			return resp;
		  }
}
