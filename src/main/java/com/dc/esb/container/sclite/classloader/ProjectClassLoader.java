package com.dc.esb.container.sclite.classloader;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loader over a project's jars and class folders; asks its parent first. ClassLoaderContainer
 * keeps one per project, and closing it releases the jars.
 */
public class ProjectClassLoader extends URLClassLoader {

	/**
	 * A URL ending in "/" is read as a class folder; any other URL is read as a jar.
	 */
	public ProjectClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}
}
