/*
 * Sets up the proxy service engine and installs proxy templates at startup. It obtains the engine
 * singleton and plugs in the container's handler, invoker and exception handler. Next it streams
 * each .xml file in the install root's proxy directory into an Installer. QueueManager is
 * initialized last, after the template files have been processed.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.proxyservice.ContainerInvoke;
import com.dc.esb.container.proxyservice.ContainerProxyExceptionHandler;
import com.dc.esb.container.service.DefaultProxyService;
import com.dc.esb.proxyservice.QueueManager;
import com.dc.esb.proxyservice.impl.ProxyServiceEngin;
import com.dc.esb.proxyservice.install.InstallManager;
import com.dc.esb.proxyservice.install.Installer;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;

public class ProxyEnginePreLoader extends AbstractPreLoader {
	private static MyLog log = MyLogHelper.getFactory().getLog(
			ProxyEnginePreLoader.class);

	@Override
	public void preload() throws ConfigException {
		ProxyServiceEngin.getInstance();
		ProxyServiceEngin.setHandle(new DefaultProxyService());
		ProxyServiceEngin.setInvoke(new ContainerInvoke());
		ProxyServiceEngin
				.setProxyExceptionHandler(new ContainerProxyExceptionHandler());

		String dir = ESBConfig.getConfig().getInstallRoot() + File.separator
				+ "proxy";

		File f = new File(dir);

		if (f.exists() && f.isDirectory()) {
			// The extension match ignores case, so A.XML is included; a subdirectory whose name
			// ends in .xml also passes the filter and is skipped below.
			File[] files = f.listFiles(new FileFilter() {
				public boolean accept(File paramFile) {
					return ((paramFile.getName().toLowerCase().endsWith(".xml")));
				}
			});

			FileInputStream fis = null;

			if (files != null && files.length > 0) {

				for (File child : files) {
					try {
						if (log.isDebugEnabled())
							log.debug("Load proxy template from file: " + child);

						if (!child.isDirectory()) {
							fis = new FileInputStream(child);
							Installer ci = null;
							// if not other installer ,then use the default
							// installer
							if (child.getName().indexOf("otherInstaller") != -1) {
								// A file name containing otherInstaller, such as
								// otherInstaller-a.xml, goes to the alternate installer; this
								// check is case-sensitive.
								ci = InstallManager.getOtherInstaller();
							} else {
								ci = InstallManager.getInstaller();
							}
							ci.LoadFromStream(fis);
							// Closed on success and set to null so that the finally block does not
							// close it a second time.
							fis.close();
							fis = null;
						}

					} catch (Exception e) {
						// A failure in one file is printed, and the loop moves on to the next
						// file.
						e.printStackTrace();
					} finally {
						// Reached only when an exception left the stream open; a close error here
						// is ignored.
						if (fis != null) {
							try {
								fis.close();
							} catch (IOException e) {
							}
							fis = null;
						}
					}
				}

			}

		}
		// Runs even when the proxy directory is absent, empty or has no .xml files.
		QueueManager.init();
	}

	/**
	 * Entry point that sets the com.dc.install_path system property to a local directory and runs
	 * preload once, printing any exception.
	 */
	public static void main(String... strings) {

		try {
			System.setProperty("com.dc.install_path",
					"E:\\NewFeature_ESB\\NewPatchLineConfig\\out_conf");
			ProxyEnginePreLoader p = new ProxyEnginePreLoader();
			p.preload();
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

}
