/*
 * Bootstrap that builds a class path from the working directory and launches LogLauncher through
 * it. main prints environment details and collects classes/ and conf. It then recursively adds
 * every .jar under lib/ and defaults com.dc.install_path to the working directory. Finally it
 * wraps these in a URLClassLoader and invokes LogLauncher.main reflectively. The class path is a
 * LinkedList, so the loader searches entries in the order they were added: classes, conf, then
 * jars.
 */
package com.dc.esb.log.launcher;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class MainStart {
	/**
	 * Built lazily by getClassLoader and reused afterwards, so paths added after the first call
	 * are ignored.
	 */
	private ClassLoader classLoader;
	private LinkedList<File> classPath = new LinkedList<File>();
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

		MainStart app = new MainStart();
		// With user.dir /opt/log on Unix, this yields /opt/log/classes/, /opt/log/conf and
		// /opt/log/lib/.
		String dualHome = System.getProperty(USER_DIR_KEY) + File.separator;
		String confDir = dualHome + "conf";
		String libDir = dualHome + "lib" + File.separator;
		String classesDir = dualHome + "classes" + File.separator;

		// Joined with ";" on every platform because addClassPathList splits on ";" and does not
		// use the OS path separator.
		String classPath = classesDir + ";" + confDir;
		System.out.print("JAVA_CLASS_PATH=");
		app.addClassPathList(classPath);
		// The conf and classes entries go in first, so their resources win over the same names
		// inside jars.
		app.addClassPathForLib(libDir);

		System.out.println();

		// Only set when absent, so a -Dcom.dc.install_path on the command line takes precedence.
		// LogLauncher.start reads this as its root.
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
			// The context loader is set so that code in LogLauncher which loads classes or
			// resources by context finds the new class path.
			Thread.currentThread().setContextClassLoader(cl);
			Class task = cl
					.loadClass("com.dc.esb.log.launcher.LogLauncher");
			Method runTask1 = task.getMethod("main", new Class[] { String[].class });
			// LogLauncher.main receives a two-element array of nulls. Its args are not used.
			Object[] obj = new Object[] { new String[] { null, null } };
			runTask1.invoke(null, obj);
		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * Echoes each entry so main's output lists the effective class path. Duplicates are kept.
	 */
	public void addClassPath(File classpath) {
		System.out.print(classpath.getAbsolutePath() + ";");
		classPath.add(classpath);
	}

	/**
	 * 添加需要加载到classpath的路径,多个路径由分号分隔,示例a;b;c,
	 * 表示需要将a,b,c这三个路径加入classpath,加载顺序是a-->b-->c
	 * @param fileList
	 */
	public void addClassPathList(String fileList) {
		// A null or empty list adds nothing. With String.split, "a;;b" yields an empty token,
		// which becomes a File for the current directory.
		if (fileList != null && fileList.length() > 0) {
			String[] tokenizer = fileList.split(";");
			for (int i = 0; i < tokenizer.length; i++) {
				String nextToken = tokenizer[i];
				addClassPath(new File(nextToken));
			}
		}
	}

	/**
	 * Descends into every subdirectory and adds only files whose names end in .jar. A path that is
	 * not a directory adds nothing.
	 */
	public void addClassPathForLib(String libDir) {
		File file = new File(libDir);
		if (file.isDirectory()) {
			File[] subFiles = file.listFiles();
			for (File subFile : subFiles) {
				if (subFile.isDirectory()) {
					addClassPathForLib(subFile.getAbsolutePath());
				} else if (subFile.getName().endsWith(".jar"))
					addClassPath(subFile);
			}
		}
	}

	public ClassLoader getClassLoader() throws MalformedURLException {
		if (classLoader == null) {
			classLoader = MainStart.class.getClassLoader();
			if (!classPath.isEmpty()) {
				ArrayList<URL> urls = new ArrayList<URL>();
				Iterator<File> iter = classPath.iterator();
				while (iter.hasNext()) {
					File dir = iter.next();
					// File.toURL appends "/" for an existing directory, which URLClassLoader needs
					// to treat the entry as a folder rather than a jar.
					urls.add(dir.toURL());
				}
				URL[] u = new URL[urls.size()];
				urls.toArray(u);
				// The parent is the loader that loaded MainStart, so classes it can already see
				// are found there first under normal parent delegation.
				classLoader = new URLClassLoader(u, classLoader);
			}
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
