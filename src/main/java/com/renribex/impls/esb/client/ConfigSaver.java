package com.renribex.impls.esb.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

/**
 * Writes the service priority groups to their file on its own thread, so the IO does not block
 * the client's dispatch thread.
 */
public class ConfigSaver implements Runnable {
	private static final MyLog log = MyLogHelper.getFactory().getLog(ConfigSaver.class);
	private final ServicePriorityConfig config;

	public ConfigSaver(ServicePriorityConfig config) {
		this.config = config;
	}

	/**
	 * Failures are only logged, so nothing is thrown into the thread that runs this. The groups
	 * held in memory are left as they are.
	 */
	public void run() {
		try {
			config.save();
		} catch (Exception e) {
			log.error("Save service priority config error.", e);
		}
	}
}
