/*
 * Returns the monitor_detect_message property from the ESB configuration, which is obtained once
 * at class load.
 */
package com.dc.esb.dualasyn.health.impls;

import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.IESBConfig;

public class Config {
	private static IESBConfig config = ESBConfig.getConfig();

	public static String getMessage() {
		return config.getProperty("monitor_detect_message");
	}
}
