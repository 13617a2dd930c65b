/*
 * Loads the shared protocol definitions from local storage first. After that, each project-level
 * ProtocolDefinitionManager held by ProtocolManagerContainer loads its own project definitions
 * from local storage, one after another.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.protocol.ProtocolDefinitionManager;
import com.dc.esb.container.sclite.ProtocolManagerContainer;

import java.util.List;

public class ProtocolDefinitionPreLoader extends AbstractPreLoader {
	@Override
	public void preload() throws ConfigException{
		ProtocolDefinitionManager.getInstance().loadFromLocal();
		List<ProtocolDefinitionManager> list = ProtocolManagerContainer.getInstance().getprotocolDefinitionManager();
		for (ProtocolDefinitionManager protocolDefinitionManager : list) {
			protocolDefinitionManager.loadProjectFromLocal();
		}
	}
}
