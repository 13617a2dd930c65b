/*
 * Sends an admin command to the "SystemAdminService" through the ConsumerClient singleton and
 * returns the reply bytes. The caller's headers are marked as an admin message before sending. A
 * missing reply or any exception is logged and turns into a null return, so callers must check for
 * null.
 */
package com.dc.esb.monitor.view.monitor.beans;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.client.IClientHandler;

import java.util.Properties;

public class CommandInvoker implements ICompInvoker {

	private static final MyLog log = 
			MyLogHelper.getFactory().getLog(CommandInvoker.class);
	private IClientHandler client;
	private String location;

	private long time;

	@Override
	public byte[] invoke(byte[] bytes, Properties headers)
			throws AdminServiceException {
		// The client is fetched and configured again on every call, and it is also stored in the
		// field.
		client = ConsumerClient.getInstance();
		try {
			client.setConfig(ClientConfig.getInstance());
			headers.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
			// The sub type is copied from the destination header, so it becomes null-valued if
			// that header is absent.
			headers.setProperty("MXSD_ADMIN_SUB_TYPE",headers.getProperty("MXSD_ADMIN_SUB_TYPE_DESTINATION"));
			headers.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");

			// A positive configured sleep time is used as the send timeout; otherwise it falls
			// back to 20000.
			if(ESBConfig.getConfig().getSleepTime()>0){
				time = ESBConfig.getConfig().getSleepTime();
			}else{
				time=(long)20000;
			}

			byte[] ret = client.send("SystemAdminService", bytes,time,headers);
			if(ret!=null){
				return ret;
			}else{
				if(log.isErrorEnabled()){
					log.error("管理监控端执行命令失败,受控端未响应！");
				}
			}
		} catch (Exception e) {
			if(log.isErrorEnabled()){
				log.error("管理监控端执行命令失败:", e);
			}
		}
		return null;
	}

}
