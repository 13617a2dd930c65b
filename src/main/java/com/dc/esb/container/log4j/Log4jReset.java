package com.dc.esb.container.log4j;

import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;

import org.apache.log4j.LogManager;

import java.io.File;

/**
 * Reloads the log configuration: from the given log4j.properties, or, for null, from the
 * installation's own (log4j.properties under the install root).
 */
public class Log4jReset {

	public static String defaultConfigPath() {
		return ESBConfig.getConfig().getInstallRoot() + File.separator + "log4j.properties";
	}

	/** Drops the loggers' appenders and settings, then configures from the file. */
	public static void resetConfiguration(String path) {
		String file = path == null ? defaultConfigPath() : path;
		if (!new File(file).isFile()) {
			System.err.println("Log configuration " + file + " is missing, logging left as it is");
			return;
		}
		LogManager.resetConfiguration();
		MyLogHelper.getFactory().setRoot(file);
	}

	public static void resetMyLogConfig(String path) {
		resetConfiguration(path);
	}
}
