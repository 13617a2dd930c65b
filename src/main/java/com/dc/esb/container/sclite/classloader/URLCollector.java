/*
 * Walks a directory tree to collect file URLs for class loaders: jar files at any depth, plus any
 * file whose parent directory name starts with dbresource. With containDir set, visited
 * directories are listed as well.
 */
package com.dc.esb.container.sclite.classloader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class URLCollector {
	
    private static String JAR_SUFFIX = ".jar";
    
    /**
     * 返回指定目录下所有jar及dbresource目录中的文件，不包含目录本身
     * @param dir
     * @throws MalformedURLException
     */
    public static synchronized List<URL> collect(File dir) throws MalformedURLException{
    	return collect(dir, false);
    }
    
    /**
     * 返回指定目录下所有jar及dbresource目录中的文件；dir为文件时返回其自身
     * @param dir
     * @param containDir 为true时同时包含各级目录
     * @throws MalformedURLException
     */
    public static synchronized List<URL> collect(File dir, boolean containDir) throws MalformedURLException{
    	List<URL> list = new ArrayList<URL>();
    	// A missing path gives an empty list; a plain file is returned as itself whatever its
    	// suffix.
    	if(dir.exists()){
    		if(dir.isDirectory()){
		    	for(File f : listAllFiles(dir, containDir)){
		    		list.add(f.toURI().toURL());
		    	}
		    	// listAllFiles already appends a non-empty root, so for a containing only x.jar
		    	// the result is a/x.jar, a, a.
		    	if(containDir)
		    		list.add(dir.toURI().toURL());
    		}else{
    			list.add(dir.toURI().toURL());
    		}
    	}
    	return list;
    }

    private static List<File> listAllFiles(File dir, boolean containDir){
    	List<File> list = new ArrayList<File>();
    	// listFiles returns null on an I/O error; such directories and empty ones add nothing, not
    	// even themselves.
    	File[] files = dir.listFiles();
    	if(files != null && files.length > 0){
    		for(File f : files){
    			if(f.isDirectory()){
    				List<File> subList = listAllFiles(f, containDir);
    				if(subList.size() > 0)
    					list.addAll(subList);
    			}else if(f.getName().endsWith(JAR_SUFFIX) || f.getParentFile().getName().startsWith("dbresource")){
    				list.add(f);
    			}
    		}
    		if(containDir)
    			list.add(dir);
    	}
    	return list;
    }
}
