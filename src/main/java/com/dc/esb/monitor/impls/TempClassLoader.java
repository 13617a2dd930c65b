package com.dc.esb.monitor.impls;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * A throw-away class loader over the folders an uploaded jar was expanded into, so that a service's class can
 * be looked into and then let go.
 */
public class TempClassLoader extends URLClassLoader {

	public TempClassLoader(String[] urls, ClassLoader parent) throws MalformedURLException {
		super(toURLs(urls), parent);
	}

	/**
	 * Each string must be a full URL with its scheme. One malformed entry fails the whole
	 * constructor.
	 */
	private static URL[] toURLs(String[] urls) throws MalformedURLException {
		URL[] result = new URL[urls.length];
		for (int i = 0; i < urls.length; i++) {
			result[i] = new URL(urls[i]);
		}
		return result;
	}

	/**
	 * Made public so callers can load from these URLs alone; findClass skips the parent loader.
	 */
	public Class<?> findClass(String name) throws ClassNotFoundException {
		return super.findClass(name);
	}
}
