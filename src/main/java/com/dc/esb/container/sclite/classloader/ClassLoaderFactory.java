/*
 * Builds class loaders from jars and directories found on disk through URLCollector. A service
 * loader covers its own class path; for a project, its parent is the project's shared loader,
 * built once from the project directory minus several subdirectories and cached in
 * ClassLoaderContainer. getIndependentCL builds a standalone URLClassLoader from the shareLib jars
 * plus one optional path.
 */
package com.dc.esb.container.sclite.classloader;

import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

public class ClassLoaderFactory {
	/**
	 * Both roots sit under the install root, e.g. an install root of /opt/esb gives
	 * /opt/esb/projects and /opt/esb/shareLib.
	 */
	private static final String projectRootPath = ESBConfig.getConfig()
			.getInstallRoot()
			+ File.separator + "projects";
	private static final String shareLib = ESBConfig.getConfig().getInstallRoot() + File.separator + "shareLib";

	public static ProjectClassLoader getClassLoader(String projectName, String classPath) {
		// Starts empty so a MalformedURLException still leaves a usable loader, just one with no
		// URLs.
		URL[] urls = new URL[]{};
		try {
			File root = new File(classPath);
			List<URL> list = URLCollector.collect(root, true);
			urls = new URL[list.size()];
			list.toArray(urls);
		} catch (MalformedURLException e) {
			
			e.printStackTrace();
		}
		if(projectName != null){
			ProjectClassLoader projectCL = getProjectClassLoader(projectName);
			return new BusinessClassLoader(urls, projectCL);
		}else{
			return new ProjectClassLoader(urls, Thread.currentThread()
					.getContextClassLoader());
		}
	}
	
	public static URLClassLoader getIndependentCL(String classPath){
		File cp = null;
		if(classPath != null && !"".equals(classPath))
			cp = new File(classPath);
		File shared = new File(shareLib);
		try {
			List<URL> list = URLCollector.collect(shared);
			// One extra slot only when the class path exists; e.g. three shareLib jars plus an
			// existing path gives length 4, with the path placed last by the next lines.
			URL[] urls = new URL[list.size() + (cp!=null&&cp.exists() ? 1 : 0)];
			list.toArray(urls);
			if(urls.length > list.size())
				urls[urls.length-1] = cp.toURI().toURL();
			return new URLClassLoader(urls, Thread.currentThread()
					.getContextClassLoader(), null);
		} catch (MalformedURLException e) {
			
			e.printStackTrace();
		}
		return new URLClassLoader(null);
	}

	public static ProjectClassLoader getProjectClassLoader(String projectName) {
		URL[] urls = new URL[]{};
		if(projectName != null){
			ProjectClassLoader loader = ClassLoaderContainer.getInstance().getProjectLoader(projectName);
			// Built on first request from the project's directory and cached, so later services of
			// that project reuse it.
			if(loader == null){
				try {
					File root = new File(projectRootPath, projectName);
					List<URL> list = URLCollector.collect(root, true);
					// Strips the listed subdirectories so their contents are not on the shared
					// project loader.
					removeDir(list, projectName);
					urls = new URL[list.size()];
					list.toArray(urls);
				} catch (MalformedURLException e) {
					
					e.printStackTrace();
				}
				loader = new ProjectClassLoader(urls, Thread.currentThread().getContextClassLoader());
				ClassLoaderContainer.getInstance().addProjectLoader(projectName, loader);
			}
			
			return loader;
		}else{
			return new ProjectClassLoader(urls, Thread.currentThread().getContextClassLoader());
		}
		
	}
	
	/**
	 * Relies on URL equality: the subdirectory lists come from the same File paths as the project
	 * list, so matching jars and, because containDir is true, the directory entries themselves are
	 * removed.
	 */
	private static void removeDir(List<URL> list, String projectName){
		String castdir = projectRootPath + File.separator +projectName + File.separator + "resource" + File.separator +
				"lib" +File.separator +"castRules";
		String parserdir =  projectRootPath + File.separator +projectName + File.separator + "resource" + File.separator +
				"lib" +File.separator +"serviceInterfaces";
		String servicedir = projectRootPath + File.separator +projectName + File.separator + "deployable_data";
		String uploaddir = projectRootPath + File.separator +projectName + File.separator + "upload";
		String protocoldir = projectRootPath + File.separator +projectName + File.separator + "protocol";
		
		try {
			List<URL> castList = URLCollector.collect(new File(castdir), true);
			List<URL> parserList = URLCollector.collect(new File(parserdir), true);
			List<URL> serviceList = URLCollector.collect(new File(servicedir), true);
			List<URL> uploadList = URLCollector.collect(new File(uploaddir), true);
			List<URL> protocolList = URLCollector.collect(new File(protocoldir), true);
			list.removeAll(castList);
			list.removeAll(serviceList);
			list.removeAll(parserList);
			list.removeAll(uploadList);
			list.removeAll(protocolList);//移除castRules、serviceInterfaces、deployable_data、upload、protocol下的文件及目录
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

}
