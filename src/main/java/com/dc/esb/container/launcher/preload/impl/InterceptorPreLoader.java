/*
 * Preload step that loads the interceptor configuration singleton from local storage; nothing that
 * loadFromLocal throws is caught here.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.adaptor.frame.InterceptorConfig;

public class InterceptorPreLoader extends AbstractPreLoader {
	@Override
	public void preload() throws ConfigException{
		InterceptorConfig.getInstance().loadFromLocal();
	}
}
