/*
 * Forwards a GET_SVC_LIST admin request through ConsumerClient to the first loop running on this
 * machine and returns that loop's reply as it is. Before sending, the caller's headers are marked
 * as an admin message with this sub-type. Null is returned when no loop runs here, when the loop
 * sends nothing back, or on any exception, including null headers.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.ESBNodeHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.List;
import java.util.Properties;

public class GetSvcListInvoker implements ICompInvoker {

	private static final MyLog log = MyLogHelper.getFactory().getLog(GetSvcListInvoker.class);
	private ConsumerClient client = ConsumerClient.getInstance();
	public static final String CMD_NAME = "GET_SVC_LIST";

	@Override
	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
		try {
			
			headers.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
			headers.setProperty("MXSD_ADMIN_SUB_TYPE", CMD_NAME);
			// 发送给当前机器上的loop
			 List<String> loopList= ESBNodeHelper.getCurrentLoopNameList();
			 // Only the first loop in the list is asked.
			 if(loopList.isEmpty()){
				 return null;
			 }
			byte[] ret = client.send(loopList.get(0), "SystemAdminService", body,
					ESBConfig.getConfig().getSleepTime(), headers);
			if (ret == null) {
				if (log.isErrorEnabled()) {
					log.error("获取容器服务状态为空:" + ret);
				}
				return null;
			}
			return ret;
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("获取已发布服务列表为空:", e);
			}
		}
		return null;
	}
}
