/*
 * Relays a local flow-control dimension update to other nodes through MoreNodeNotify and logs
 * whether the target named in MXSD_DISTINCT_TO replied. The reply is returned unchanged, and is
 * null when none arrived. Nothing is caught here, so whatever notify throws reaches the caller.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.cluster.MoreNodeNotify;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class UpdateLocalFlowCtrlDimInvoker implements ICompInvoker{
	private static final MyLog log = MyLogHelper.getFactory().getLog(UpdateLocalFlowCtrlDimInvoker.class);
	@Override
	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
		String location = headers.getProperty("MXSD_DISTINCT_TO");
		MoreNodeNotify notify = new MoreNodeNotify();
		byte[] ret = notify.notify(body,headers,getWaitTime());
		if (ret != null) {
			if(log.isDebugEnabled())log.debug("in容器回应:" + location);
		} else {
			if(log.isWarnEnabled())log.warn("in容器无回应:" + location);
		}
		return ret;
	}
	/**
	 * Read fresh on each call with no fallback, so a configured zero goes to notify unchanged.
	 */
	private long getWaitTime(){
		return ESBConfig.getConfig().getSleepTime();
	}

}
