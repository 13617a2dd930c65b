package com.dc.esb.container.sclite.classloader;

import java.net.URL;

/**
 * Loader of one service's, rule's or resource's own classes, whose parent is its project's
 * loader; it is closed when that service or rule is removed, so its jars can be replaced.
 */
public class BusinessClassLoader extends ProjectClassLoader {

	/**
	 * URLClassLoader asks the parent first, so the project's classes win over this loader's own.
	 */
	public BusinessClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}
}
