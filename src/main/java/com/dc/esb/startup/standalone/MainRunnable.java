/*
 * Runs one application on the calling thread: it loads the boot class through the given loader and
 * sets that loader as the thread's context loader. It then calls the class's static main, passing
 * installRoot as the only argument when it is not blank and an empty array otherwise.
 */
package com.dc.esb.startup.standalone;

import java.lang.reflect.Method;

class MainRunnable implements Runnable {
	
	String boot;
	ClassLoader classLoader;
	String app = "";
	String installRoot = "";
	
	MainRunnable(String app,String pix, ClassLoader classLoader) {
		this.boot = pix;
		this.classLoader = classLoader;
		this.app = app;
	}
	
	MainRunnable(String app,String pix, ClassLoader classLoader,String installRoot) {
		this(app,pix,classLoader);
		this.installRoot = installRoot;
	}

	public void run() {
		try {
			long start = System.nanoTime();
			Thread.currentThread().setContextClassLoader(classLoader);
			Class task = classLoader.loadClass(boot);
			Method main = task.getMethod("main", String[].class);
			// Wrapped in an Object[] so invoke passes the String[] as main's single argument
			// rather than spreading it.
			Object[] objs = {new String[]{}};
			if(installRoot != null && installRoot.trim().length() > 0){
				objs = new Object[]{new String[] {installRoot}};
			}
			main.invoke(null, objs);
			long end = System.nanoTime();
			System.out.println("\nESB application <" + app + "> startup in "
					+ (end - start)/1000000 + " ms");
		} catch (Exception e) {
			// Any failure in loading or in main is only printed, and run then returns.
			e.printStackTrace();
		}
	}
}
