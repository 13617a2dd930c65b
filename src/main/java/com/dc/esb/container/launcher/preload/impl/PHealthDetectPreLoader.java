/*
 * Loads the health-detection configuration from local storage and then obtains the F5Monitor
 * singleton, in that order.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.protocol.health.impl.PHealthDetConfig;
import com.dc.esb.container.protocol.health.impl.f5.F5Monitor;

public class PHealthDetectPreLoader extends AbstractPreLoader {

	@Override
	public void preload() throws ConfigException {
		PHealthDetConfig.getConfig().loadFromLocal();
		F5Monitor.getInstance();
	}
}
