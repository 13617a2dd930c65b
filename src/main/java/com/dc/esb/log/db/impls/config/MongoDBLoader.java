/*
 * Container preload hook that builds the environment configuration and Mongo manager singletons at
 * startup rather than on first use.
 */
package com.dc.esb.log.db.impls.config;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.launcher.preload.impl.AbstractPreLoader;
import com.dc.esb.log.db.util.MongoManager;

public class MongoDBLoader extends AbstractPreLoader {

	@Override
	public void preload() throws ConfigException {
		// 保证环境初始化之后，再做代理初始化
		EnvConfiguration.getInstance();
		MongoManager.getInstance();
	}
}
