/*
 * Keeps one lazily created manager that reads the authentication settings from ESBConfig. When the
 * enabled flag is "true" in any case, it loads the client class named in configuration by
 * reflection, creates it and connects it unless it already reports being authenticated. needAuth
 * reads the same flag again on each call.
 */
package com.dc.esb.security;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.security.interfaces.IAuthClient;
import com.renribex.impls.esb.ESBConfig;

public class EsbAuthManager {
	static MyLog logger = MyLogHelper.getFactory().getLog(EsbAuthManager.class);

	private static EsbAuthManager instance = null;

	public static EsbAuthManager getInstance() {
		if (instance == null) {
			instance = new EsbAuthManager();
		}
		return instance;
	}

	// 通信客户端
	private IAuthClient client = null;

	private EsbAuthManager() {
		String classname = ESBConfig.getConfig().getProperty(
				"esb.authentication.client");
		Class clazz = null;
		String enabled = ESBConfig.getConfig().getProperty("esb.authentication.enabled");
		// A missing, empty or non-"true" flag returns before any client is built, so getAuthClient
		// then returns null.
		if(enabled==null||"".equals(enabled)) return;
		if (!enabled.equalsIgnoreCase("true")) {
			return;
		}
		if (classname != null) {
			try {
				clazz = Class.forName(classname);
				if (clazz != null) {
					client = (IAuthClient) clazz.newInstance();
				}
				if (!client.isAuth()) {
					client.connect();
				}
			} catch (ClassNotFoundException e) {
				logger.error(e);
			} catch (InstantiationException e) {
				logger.error(e);
			} catch (IllegalAccessException e) {
				logger.error(e);
			}
		}
	}

	public IAuthClient getAuthClient() {
		return this.client;
	}
	/**
	 * 表示是否需要认证
	 */
	public boolean needAuth(){
		boolean result = false;
		String enabled = ESBConfig.getConfig().getProperty("esb.authentication.enabled");
		if(enabled==null||"".equals(enabled)) return result;
		if(enabled.equalsIgnoreCase("true"))  result = true;
		return result;
	}
}
