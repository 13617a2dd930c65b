/*
 * Runnable that runs the message server console's Main with the home directory plus a trailing
 * separator, after setting its class loader.
 */
package com.dc.esb.startup.standalone;

import com.dc.messageserver.console.Main;

import java.io.File;

public class StartMOMThread implements Runnable {
	String momHome = "";

	ClassLoader classLoader;

	public StartMOMThread(String momHome) {
		// Passes null as the class loader.
		this(momHome, null);
	}

	public StartMOMThread(String momHome, ClassLoader classLoader) {
		this.momHome = momHome;
		this.classLoader=classLoader;
	}

	public void run() {
		String[] args = { momHome + File.separator };
		Main.setClassLoader(classLoader);
		Main.main(args);
	}

}
