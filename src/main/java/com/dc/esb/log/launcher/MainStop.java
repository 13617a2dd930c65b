/*
 * Bootstrap that builds a class path and runs LogStopper to stop a running log application. main
 * prints environment details and adds conf plus every .jar found recursively under lib/; there is
 * no classes directory. It defaults com.dc.install_path to the working directory, builds a
 * URLClassLoader and invokes LogStopper.main reflectively. When exactly two arguments are given,
 * they are forwarded as host and port.
 */
package com.dc.esb.log.launcher;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

public class MainStop {
	private ClassLoader classLoader;
	/**
	 * A HashSet drops duplicate files, and the loader takes URLs in the set's iteration order, not
	 * the order they were added.
	 */
	private Set<File> classPath = new HashSet<File>(5);
	private static final String USER_HOME_KEY = "user.home";
	private static final String JAVA_HOME_KEY = "java.home";
	private static final String USER_DIR_KEY = "user.dir";

	public static void main(String[] args) throws Throwable {

		System.out
				.println("-----------------------------------------------------------------------------");
		System.out.println("logApp System");
		System.out.println("Version：1.0.0.0");
		System.out.println("Build：0001");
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
		System.out
				.println("USER_LANGUAGE=" + System.getProperty("user.language"));
		System.out.println("USER_NAME=" + System.getProperty("user.name"));

		MainStop app = new MainStop();
		// Paths are joined with "/" here, which Java's File also accepts on Windows.
		String dualHome = System.getProperty(USER_DIR_KEY) + "/";
		// The trailing ";" is harmless because StringTokenizer skips empty tokens, so "…/conf;"
		// yields just one entry.
		String confDir = dualHome + "conf;";
		String libDir = dualHome + "lib/";

		String classPath = confDir;
		// The raw string is printed first and addClassPath prints each absolute path again, so
		// conf appears twice in the output.
		System.out.print("JAVA_CLASS_PATH=" + classPath);
		app.addClassPathList(classPath);
		app.addClassPathForLib(libDir);

		System.out.println();

		// Only set when absent, so an explicit -Dcom.dc.install_path is kept.
		if (System.getProperty("com.dc.install_path") == null)
			System.setProperty("com.dc.install_path", System
					.getProperty("user.dir"));

		System.out.print("配置目录被设置为："
				+ System.getProperty("com.dc.install_path"));
		System.out.println("\n");

		System.out
				.println("-----------------------------------------------------------------------------");

		try {
			ClassLoader cl = app.getClassLoader();
			Thread.currentThread().setContextClassLoader(cl);
			Class task = cl
					.loadClass("com.dc.esb.log.launcher.LogStopper");
			Method runTask1 = task.getMethod("main",
					new Class[] { String[].class });
			String host = null;
			String port = null;

			// Any argument count other than two forwards nulls for both. LogStopper takes its port
			// from the command.port property instead.
			if (args.length == 2) {
				host = args[0];
				port = args[1];
			}

			Object[] obj = new Object[] { new String[] { host, port } };
			runTask1.invoke(null, obj);
		} catch (Throwable e) {
			throw e;
		}
	}

	public void addClassPath(File classpath) {
		System.out.print(classpath.getAbsolutePath() + ";");
		classPath.add(classpath);
	}

	/**
	 * 添加需要加载到classpath的路径,多个路径由分号分隔,示例a;b;c
	 * ,表示需要将a,b,c这三个路径加入classpath
	 * 
	 * @param fileList
	 */
	public void addClassPathList(String fileList) {
		if (fileList != null && fileList.length() > 0) {
			// Tokens are taken left to right; empty tokens between separators are skipped.
			StringTokenizer tokenizer = new StringTokenizer(fileList, ";");
			while (tokenizer.hasMoreTokens()) {
				addClassPath(new File(tokenizer.nextToken()));
			}
		}
	}

	/**
	 * Recursively adds every .jar under libDir. A missing directory adds nothing.
	 */
	public void addClassPathForLib(String libDir) {
		File file = new File(libDir);
		if (file.isDirectory()) {
			File[] subFiles = file.listFiles();
			for (File subFile : subFiles) {
				if (subFile.isDirectory()) {
					addClassPathForLib(subFile.getAbsolutePath());
				} else if (subFile.getName().endsWith(".jar")) {
					addClassPath(subFile);
				}
			}
		}
	}

	/**
	 * Lazy and cached: the first call fixes the URL set. With an empty class path the loader is
	 * simply MainStop's own loader.
	 */
	public ClassLoader getClassLoader() throws MalformedURLException {
		if (classLoader == null) {
			classLoader = MainStop.class.getClassLoader();
			if (!classPath.isEmpty()) {
				ArrayList<URL> urls = new ArrayList<URL>();
				Iterator<File> iter = classPath.iterator();
				while (iter.hasNext()) {
					File dir = iter.next();
					// For an existing directory, File.toURL ends the URL with "/", so
					// URLClassLoader reads it as a folder.
					urls.add(dir.toURL());
				}
				URL[] u = new URL[urls.size()];
				urls.toArray(u);
				classLoader = new URLClassLoader(u, classLoader);
			}
			// Set here and again by main, so LogStopper and its helpers resolve classes and
			// resources through the new loader.
			Thread.currentThread().setContextClassLoader(classLoader);
		}
		return classLoader;
	}

	private class JarFileFilter implements FilenameFilter {

		public boolean accept(File dir, String name) {
			if (name.lastIndexOf(".jar") == name.length() - 4)
				return true;
			else
				return false;
		}

	}
}
