/*
 * Forwards flow-control parameter updates to the backup token server when the configuration
 * enables a remote host. It opens a socket client to the configured remote IP and port, tags the
 * properties with the parameter-update process type, sends them and logs the MESSAGE field of the
 * reply. Connection and send failures are caught as Throwable, logged, and end the call, so the
 * caller never sees an exception from here.
 */
package com.dc.esb.flowcontrol.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.client.SocketClientConfig;
import com.dc.esb.flowcontrol.impl.client.SocketClientImp;
import com.dc.esb.flowcontrol.impl.util.TokenKeywords;
import com.dc.esb.flowcontrol.interfaces.ITokenSocketClient;

import java.util.Properties;

/**
 * 功能描述 : 流控参数列表更新指令发送工具处理类<br/>
 */
public class ToeknBackupServParameterUpdate {

	private static MyLog log = MyLogHelper.getFactory().getLog(ToeknBackupServParameterUpdate.class);
	
	/**
	 * 方法描述：流控参数更新通知
	 * 参        数：流控更新内容
	 * 返回类型 void
	 */
	public static void updateParameter(Properties props) {
		if(!TokenServerConfig.getConfig().useRemoteHost()) {
			if (log.isDebugEnabled()) {
				log.debug("配置为单流控服务器模式，不需进行流控参数列表数据的同步！");
			}
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("更新备用流程控制的参数列表");
		}
		
		ITokenSocketClient client = new SocketClientImp(
				new SocketClientConfig(TokenServerConfig.getConfig().getremoteIP(),
				TokenServerConfig.getConfig().getRemotePort()));
		
		try {
			client.getConnection();
		} catch (Throwable t) {
			if (log.isErrorEnabled()) {
				log.error("与备用流控服务器socket连接失败",t);
			}
			return;
		}

		// This writes into the caller's Properties object, which keeps the process type
		// afterwards.
		props.setProperty(TokenKeywords.PROCESSTYPE,TokenKeywords.PARAMETERUPDATEPRO);
		Properties responseProps = null;
		try {
			responseProps = client.send(props);
		} catch (Throwable e) {
			if (log.isErrorEnabled()) {
				log.error("更新参数发送到备用流控服务器失败", e);
			}
			return;
		}

		String msg = responseProps.getProperty(TokenKeywords.MESSAGE);

		if (log.isDebugEnabled()) {
			log.debug("备用服务器参数完成，更新状态:" + msg);
		}
	}
	
}
