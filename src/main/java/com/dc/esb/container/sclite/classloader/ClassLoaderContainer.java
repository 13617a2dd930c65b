/*
 * Caches one ProjectClassLoader per project name so services of that project share it.
 * addProjectLoader keeps whichever loader was stored first, updateProjectLoader overwrites, and
 * closeProjectLoader removes the entry and closes its loader.
 */
package com.dc.esb.container.sclite.classloader;

import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

public class ClassLoaderContainer {
	private static ClassLoaderContainer instance = null;

	private ConcurrentHashMap<String, ProjectClassLoader> loaderMap = new ConcurrentHashMap<String, ProjectClassLoader>();
	private String rootPath = ESBConfig.getConfig().getInstallRoot()
			+ File.separatorChar + "projects";

	private ClassLoaderContainer() {
	}

	public static ClassLoaderContainer getInstance() {
		if (instance == null)
			synchronized (ClassLoaderContainer.class) {
				if (instance == null)
					instance = new ClassLoaderContainer();
			}
		return instance;
	}

	public ProjectClassLoader getProjectLoader(String project){
		ProjectClassLoader loader = null;
		synchronized(this){
			loader = loaderMap.get(project);
		}
		return loader;
	}

	/**
	 * When a loader is already stored the given one is ignored and left open; callers should use
	 * what getProjectLoader returns.
	 */
	public void addProjectLoader(String project, ProjectClassLoader loader) {
		synchronized(this){
			ProjectClassLoader load = loaderMap.get(project);
			if(load == null){
				loaderMap.put(project, loader);
			}
		}
	}  
	
	public void updateProjectLoader(String project, ProjectClassLoader loader) {
		synchronized(this){
			loaderMap.put(project, loader);
		}
	}
	
	/**
	 * Removing before closing means the next ClassLoaderFactory request finds no entry and builds
	 * a fresh loader; a close failure is only printed.
	 */
	public void closeProjectLoader(String project){
		
		synchronized(this){
			ProjectClassLoader loader = loaderMap.remove(project);
			if(loader == null){
				return;
			}
			try {
				loader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
