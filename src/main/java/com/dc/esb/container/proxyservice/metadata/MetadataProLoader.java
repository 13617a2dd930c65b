/*
 * Preload step that fills the shared MetadataManager.INSTANCE by calling loadMetadata; a missing
 * metadata directory leaves it empty.
 */
package com.dc.esb.container.proxyservice.metadata;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.launcher.preload.impl.AbstractPreLoader;

public class MetadataProLoader extends AbstractPreLoader{

	@Override
	public void preload() throws ConfigException {
		MetadataManager.INSTANCE.loadMetadata();
	}

}
