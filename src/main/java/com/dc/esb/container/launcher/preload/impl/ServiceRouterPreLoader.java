/*
 * During preload, loads the service router configuration from local files into the
 * ServiceRouterConfig singleton.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.router.ServiceRouterConfig;

public class ServiceRouterPreLoader extends AbstractPreLoader {
	
	public void preload() throws ConfigException{
		ServiceRouterConfig.getInstance().loadFromLocal();
	}
}
