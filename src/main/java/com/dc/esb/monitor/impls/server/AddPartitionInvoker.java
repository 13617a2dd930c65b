/*
 * Distributes partition configuration to every current loop through ClusterNotifyClient and
 * returns the raw reply. ESBNotifyHelper.isSuccess judges that reply. A failure is only logged
 * with the reply text, and the same bytes are still returned to the caller.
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

//分区下发
public class AddPartitionInvoker implements ICompInvoker {
  private static final MyLog log = MyLogHelper.getFactory().getLog(AddPartitionInvoker.class);
  private long TIME = 20000;
  public AddPartitionInvoker() {
    
  }
  
	public byte[] invoke(byte[] body, Properties headers)
				throws AdminServiceException {
	  byte[] resp;
	  long time = ESBConfig.getConfig().getSleepTime();
	  // A nonzero sleep time replaces TIME and is kept for later calls. A value of 0 leaves the
	  // last stored value, which starts at 20000.
	  if (time!=0)
		TIME=time;
	  resp = ClusterNotifyClient.instance().send(ESBNodeHelper.getCurrentLoopNameList(), body, headers,TIME);
	  boolean success = ESBNotifyHelper.isSuccess(resp);
	  if(!success){
		  // new String uses the platform default charset to turn the failure reply into log text.
		  String reason = new String(resp);
		  log.error("失败！" + reason);
	  }
	  return resp;
	}
}
