/*
 * Schedules a TransferTask on a daemon Timer; it first runs after one second and then every
 * monitorTime milliseconds.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.parametermonitor.TransferTask;
import com.renribex.impls.esb.ESBConfig;

import java.util.Timer;

public class MonitorPreLoader extends AbstractPreLoader {

	@Override
	public void preload() throws ConfigException {
		String period = ESBConfig.getConfig().getProperty("monitorTime");
		// monitorTime must be set to an integer: a missing or non-numeric value throws
		// NumberFormatException, and zero or a negative value makes schedule throw
		// IllegalArgumentException.
		int time = Integer.parseInt(period);
		Timer timer = new Timer(true);
		timer.schedule(new TransferTask(), 1000, time);
	}
}
