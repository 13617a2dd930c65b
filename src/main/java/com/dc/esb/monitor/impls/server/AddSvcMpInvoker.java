/*
 * Distributes a service mapping to every loop from ESBNodeHelper.getAllCenterLoopId, not only the
 * current loop list, after tagging the headers as ADMIN_MESSAGE. ESBNotifyHelper.isSuccess judges
 * the reply. On failure the reply text is logged and thrown as AdminServiceException, so only
 * successful replies are returned.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.ESBNodeHelper;
import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

//服务下发
public class AddSvcMpInvoker implements ICompInvoker {
  private static final MyLog log = MyLogHelper.getFactory().getLog(AddSvcMpInvoker.class);
  private long TIME = 20000;
  public AddSvcMpInvoker() {
    
  }
  
	public byte[] invoke(byte[] body, Properties headers)
				throws AdminServiceException {
	  long time = ESBConfig.getConfig().getSleepTime();
	  // A nonzero sleep time replaces TIME and is kept for later calls. A value of 0 leaves the
	  // last stored value, which starts at 20000.
	  if (time!=0)
		TIME=time;
	  byte[] resp;
	headers.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
	resp = ClusterNotifyClient.instance().send(ESBNodeHelper.getAllCenterLoopId(), body, headers,TIME);
	boolean success = ESBNotifyHelper.isSuccess(resp);
	if(!success){
		String reason = new String(resp);
		String errormsg = "失败！" + reason;
		log.error(errormsg);
		throw new AdminServiceException(errormsg);
	}
	return resp;
	}
}
