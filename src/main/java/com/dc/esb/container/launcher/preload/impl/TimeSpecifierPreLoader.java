/*
 * During preload, loads timeout settings from local files into the TimeoutSpecifier singleton.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.service.utils.TimeoutSpecifier;

public class TimeSpecifierPreLoader extends AbstractPreLoader {

	public void preload() throws ConfigException{
		TimeoutSpecifier.getInstance().loadFromLocal();
	}
}
