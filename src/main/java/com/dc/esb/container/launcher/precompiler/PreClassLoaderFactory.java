/*
 * Builds a new URLClassLoader on each call from the URLs that JavaCompiler reports, with
 * JavaCompiler's own loader as parent; precompilation creates one and shares it across all
 * generated parsers and packers.
 */
package com.dc.esb.container.launcher.precompiler;

import com.dc.governance.metadata.impls.util.JavaCompiler;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * 生成Parser和Packer的预编译过程的类加载器.
 */
public class PreClassLoaderFactory {
	/**
	 * 获取一个用于先预编译Parser和Packer的类加载器 
	 * @return	类加载器
	 * @throws MalformedURLException
	 */
	public static ClassLoader getClassLoader() throws MalformedURLException {
		URL[] urls = JavaCompiler.geturls();
		ClassLoader parentClassLoader =	JavaCompiler.class.getClassLoader();
		URLClassLoader urlClassLoader = new URLClassLoader(urls, parentClassLoader);
		
		return urlClassLoader;
	}
}
