package com.dc.esb.container.log4j;

import java.io.File;

/**
 * Watches the installation's log4j.properties and reloads the log configuration when the file
 * changes, checking once a minute.
 */
public class Log4jTimer implements Runnable {

	private static final long INTERVAL = 60 * 1000L;

	public void run() {
		File file = new File(Log4jReset.defaultConfigPath());
		long lastModified = file.lastModified();
		while (!Thread.currentThread().isInterrupted()) {
			try {
				Thread.sleep(INTERVAL);
			} catch (InterruptedException e) {
				return;
			}
			long modified = file.lastModified();
			if (modified != lastModified) {
				lastModified = modified;
				Log4jReset.resetConfiguration(file.getPath());
			}
		}
	}
}
