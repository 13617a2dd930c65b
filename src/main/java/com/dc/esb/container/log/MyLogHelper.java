package com.dc.esb.container.log;

import java.io.File;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

/**
 * Hands out MyLog instances and configures log4j from an application's log4j.properties.
 */
public class MyLogHelper {

	private static final MyLogHelper factory = new MyLogHelper();

	public static MyLogHelper getFactory() {
		return factory;
	}

	public MyLog getLog(Class<?> clazz) {
		return new MyLog(LogManager.getLogger(clazz));
	}

	public MyLog getLog(String name) {
		return new MyLog(LogManager.getLogger(name));
	}

	/**
	 * Configures log4j from the given properties file; a missing file leaves the configuration
	 * as it is and is reported.
	 */
	public void setRoot(String log4jFile) {
		File file = new File(log4jFile);
		if (!file.isFile()) {
			System.err.println("Log configuration " + file.getAbsolutePath() + " is missing");
			return;
		}
		PropertyConfigurator.configure(file.getAbsolutePath());
	}
}
