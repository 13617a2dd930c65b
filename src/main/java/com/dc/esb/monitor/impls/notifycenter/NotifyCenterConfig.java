package com.dc.esb.monitor.impls.notifycenter;

import com.renribex.impls.esb.ESBConfig;

/**
 * How the console tells the cluster of a change: 1 when it notifies the nodes, 0 when the
 * configuration's "cluster.notify" is "false", the setting the cluster notifier reads too.
 */
public class NotifyCenterConfig {

	private static final NotifyCenterConfig instance = new NotifyCenterConfig();

	public static NotifyCenterConfig getInstance() {
		return instance;
	}

	public int getNotifyType() {
		// Only the exact lowercase "false" turns notification off. A missing property, "FALSE" or
		// any other value gives 1.
		return "false".equals(ESBConfig.getConfig().getProperty("cluster.notify")) ? 0 : 1;
	}
}
