/*
 * Settles which of two flow control servers is the main one when a peer reports its state. invoke
 * compares the local flag in TokenServerConfig with the peer's ISADMINSERVER value and may flip
 * the local flag. It replies with the role agreed for the peer plus MESSAGE=success. When the
 * local server ends up main, it refreshes the admin service names through
 * FlowControlServNameUpdate.
 */
package com.dc.esb.flowcontrol.impl.invoker;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.FlowControlServNameUpdate;
import com.dc.esb.flowcontrol.impl.TokenServerConfig;
import com.dc.esb.flowcontrol.impl.util.TokenKeywords;
import com.dc.esb.flowcontrol.interfaces.ITokenDispatchInvoker;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.IESBConfig;

import java.util.Properties;

public class MainServerValidateInvoker implements ITokenDispatchInvoker {

	private static MyLog log = MyLogHelper.getFactory().getLog(
			MainServerValidateInvoker.class);
	
	@Override
	public Properties invoke(Properties properties) {

		if (log.isDebugEnabled()) {
			log.debug("MainServerValidateInvoker request Properties: " + properties);
		}

		boolean isAdminServer = TokenServerConfig.getConfig().isAdminServer();
		String isRemoteAdminServerStr = properties.getProperty(TokenKeywords.ISADMINSERVER);
		boolean isRemoteAdminServer = Boolean
				.parseBoolean(isRemoteAdminServerStr);

		Properties prop = new Properties();

		// The roles already differ, so the peer keeps its own value and nothing local changes.
		if ((isAdminServer && !isRemoteAdminServer)
				|| (!isAdminServer && isRemoteAdminServer)) {
			prop.setProperty(TokenKeywords.ISADMINSERVER, isRemoteAdminServerStr);
		} else {
			// 本地与远端主从状态相同时，根据配置做反向设置
			IESBConfig esbconfig = ESBConfig.getConfig();
			String isAdmin = esbconfig.getProperty("isAdminServer");
			boolean adminServer = Boolean.parseBoolean(isAdmin);
			// Both sides claim the same role, so the configured isAdminServer decides. With "true"
			// the local server steps down and tells the peer it is main: if both sides are true
			// and the config is true, local becomes false and the reply is "true".
			if (adminServer) {
				TokenServerConfig.getConfig().setIsAdminServer(false);
				prop.setProperty(TokenKeywords.ISADMINSERVER, "true");
			} else {
				TokenServerConfig.getConfig().setIsAdminServer(true);
				prop.setProperty(TokenKeywords.ISADMINSERVER, "false");
			}
		}

		if (log.isDebugEnabled()) {
			// This logs the role as it was read before any flip above.
			log.debug("local server is mainserver: " + isAdminServer);
		}

		// 更新Admin的服务名称的指向
		if (TokenServerConfig.getConfig().isAdminServer()) {
			if (log.isDebugEnabled()) {
				log.debug("主从流程控制器确认后，更新AdminServ的服务名称开始");
			}

			// 更新Admin的服务名称
			FlowControlServNameUpdate.updateTokenServName();

			if (log.isDebugEnabled()) {
				log.debug("主从流程控制器确认后，更新AdminServ的服务名称结束");
			}
		}
		
		prop.setProperty(TokenKeywords.MESSAGE, "success");

		if (log.isDebugEnabled()) {
			log.debug("MainServerValidateInvoker response Properties: " + prop);
		}

		return prop;
	}
}
