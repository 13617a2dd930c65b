/*
 * Preload step that loads the lurker configuration singleton from local storage; nothing that
 * loadFromLocal throws is caught here.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.lurker.LurkerConfig;

public class LurkerPreLoader extends AbstractPreLoader {
	@Override
	public void preload() throws ConfigException{
		LurkerConfig.getInstance().loadFromLocal();
	}
}
