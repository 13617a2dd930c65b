/*
 * Boots the application from the working directory. main prints the runtime environment, collects
 * the classes and conf directories plus every jar under lib and its subdirectories, builds a class
 * loader over them, and calls the static main of the binding launcher class through reflection.
 * addClassPath records and echoes each entry, so the classpath line is printed while entries are
 * added. getClassLoader must run after all entries are added, because it builds the loader only
 * once.
 */
package com.dc.esb.dualasyn;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class LauncherAlone {
	private ClassLoader classLoader;

	private LinkedList<File> classPath = new LinkedList<File>();

	private static final String USER_HOME_KEY = "user.home";

	private static final String JAVA_HOME_KEY = "java.home";

	private static final String USER_DIR_KEY = "user.dir";

	public static void main(String[] args) throws Throwable {
		System.out
				.println("-----------------------------------------------------------------------------");
		System.out.println("DualAsyn System");
		System.out.println("Version：1.0.0.0");
		System.out.println("Build：0033");
		System.out
				.println("(c) Copyright 2009 Acme Corp.All Rights Reserved.");

		System.out.println("User Environment: ");
		System.out.println("JAVA_VENDOR=" + System.getProperty("java.vendor"));
		System.out
				.println("JAVA_VERSION=" + System.getProperty("java.version"));
		System.out.println("JAVA_HOME=" + System.getProperty("java.home"));
		System.out.println("OS_NAME=" + System.getProperty("os.name"));
		System.out.println("OS_VERSION=" + System.getProperty("os.version"));
		System.out.println("FILE_ENCODING="
				+ System.getProperty("file.encoding"));
		System.out.println("USER_COUNTRY="
				+ (System.getProperty("user.country") == null ? System
						.getProperty("user.region") : System
						.getProperty("user.country")));
		System.out.println("USER_DIR=" + System.getProperty("user.dir"));
		System.out.println("USER_HOME=" + System.getProperty("user.home"));
		System.out.println("USER_LANGUAGE="
				+ System.getProperty("user.language"));
		System.out.println("USER_NAME=" + System.getProperty("user.name"));

		LauncherAlone app = new LauncherAlone();

		// user.dir is taken as the install root; with /opt/app the entries become
		// /opt/app/classes/ and /opt/app/conf, and jars are searched under /opt/app/lib/.
		String dualHome = System.getProperty(USER_DIR_KEY) + File.separator;
		String confDir = dualHome + "conf";
		String libDir = dualHome + "lib" + File.separator;
		String classesDir = dualHome + "classes" + File.separator;
		String classPath = classesDir + ";" + confDir;
	
		System.out.print("JAVA_CLASS_PATH=");
		app.addClassPathList(classPath);
		app.addClassPathForLib(libDir);

		System.out.println();

		// The install path is filled in only when it was not already given as a system property,
		// so a -D value wins.
		if (System.getProperty("com.dc.install_path") == null) {
			System.setProperty("com.dc.install_path", System
					.getProperty("user.dir"));
		}
		System.out.print("配置目录被设置为："
				+ System.getProperty("com.dc.install_path"));

		System.out.println("\n");

		System.out
				.println("-----------------------------------------------------------------------------");
		try {
			ClassLoader cl = app.getClassLoader();
			Thread.currentThread().setContextClassLoader(cl);
			Class task = cl.loadClass("com.dc.esb.dualasyn.binding.BindingLauncher");
			Method runTask1 = task.getMethod("main",new Class[]{String[].class});
			// The loaded main receives a two-element array whose elements are both null; this
			// main's own arguments are not passed on.
			Object[] obj = new Object[]{new String[]{null,null}};
			// The target is null because the method is static; an exception thrown inside that
			// main arrives wrapped in InvocationTargetException and is rethrown as is.
			runTask1.invoke(null,obj);
		} catch (Throwable e) {
			throw e;
		}
	}
	
	public void addClassPath(File classpath) {
		System.out.print(classpath.getAbsolutePath() + ";");
		this.classPath.add(classpath);
	}
	
	public void addClassPathList(String fileList) {
		if (fileList == null || fileList.length() <= 0) {
			return;
		}
		// split drops trailing empty strings, so "a;b;" yields two entries, but an empty middle
		// token, as in "a;;b", becomes a File for the empty path.
		String[] tokenizer = fileList.split(";");
		
		for (int i = 0; i < tokenizer.length; i++) {
			String nextToken = tokenizer[i];
			this.addClassPath(new File(nextToken));
		}
	}
	
	public void addClassPathForLib(String libDir) {
		File file = new File(libDir);

		if (!file.isDirectory())
			return;

		File[] subFiles = file.listFiles();

		// Recurses into each subdirectory; among plain files only names ending in .jar are added.
		for (File subFile : subFiles) {
			if (subFile.isDirectory()) {
				this.addClassPathForLib(subFile.getAbsolutePath());
			} else if (subFile.getName().endsWith(".jar")) {
				this.addClassPath(subFile);
			}
		}
	}

	public ClassLoader getClassLoader() throws MalformedURLException {
		// The loader is built lazily once and cached, and with no entries it is just this class's
		// own loader. File.toURL ends a directory's URL with a slash only if the directory exists,
		// which is how URLClassLoader tells a directory from a jar.
		if (classLoader == null) {
			classLoader = LauncherAlone.class.getClassLoader();
			if (!this.classPath.isEmpty()) {
				ArrayList<URL> urls = new ArrayList<URL>();
				Iterator<File> iter = this.classPath.iterator();
				while (iter.hasNext()) {
					File dir = iter.next();
					urls.add(dir.toURL());
				}
				URL[] u = new URL[urls.size()];
				urls.toArray(u);
				classLoader = new URLClassLoader(u, classLoader);
			}
			Thread.currentThread().setContextClassLoader(classLoader);
		}
		return classLoader;
	}

	private class JarFileFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			if (name.lastIndexOf(".jar") == (name.length() - 4)) {
				return true;
			} else {
				return false;
			}
		}
	}
}
