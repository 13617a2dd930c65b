/*
 * Preload step that loads the service metadata configuration singleton from local storage; nothing
 * that loadFromLocal throws is caught here.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.meta.ServiceMetaConfig;

public class MetadataPreLoader extends AbstractPreLoader {
	@Override
	public void preload() throws ConfigException {
		ServiceMetaConfig.getInstance().loadFromLocal();
	}
}
