/*
 * Builds the binding configuration directories. The base path is config/binding under the install
 * root, or under the process working directory when the install root is null or empty. The in/ and
 * out/ subdirectories are derived from that base.
 */
package com.dc.esb.dualasyn.binding.config;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.dualasyn.impls.config.Config;
import com.dc.esb.dualasyn.interfaces.exception.ServerException;

import java.io.File;

public class ConfigurationEnv {

	private static MyLog logger = MyLogHelper.getFactory().getLog(ConfigurationEnv.class);

	private static String getConfigPath() throws ServerException {
		String configurationPath = null;
		String installRoot = Config.getInstance().getInstallRoot();
		if (installRoot != null && !installRoot.equals("")) {
			configurationPath = installRoot + File.separator + "config" + File.separator + "binding" + File.separator;
		} else {
			// With working directory /srv/app the base becomes /srv/app/config/binding/ on Unix,
			// and the chosen base is logged on every call of getInPath or getOutPath.
			String dualHome = System.getProperty("user.dir") + "/";
			String confDir = dualHome + "config";
			configurationPath = confDir + File.separator + "binding" + File.separator;
		}

		if (logger.isInfoEnabled()) {
			logger.info("Load binding configuration from path " + configurationPath);
		}
		return configurationPath;
	}

	public static String getInPath() throws ServerException {
		return getConfigPath() + "in" + File.separator;
	}

	public static String getOutPath() throws ServerException {
		return getConfigPath() + "out" + File.separator;
	}

}
