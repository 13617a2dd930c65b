/*
 * Registers service interface classes with ServiceInterfaceManager, loading them through
 * per-project class loaders from ClassLoaderFactory. collectService turns each .jar file name in a
 * directory into a class name under a fixed package. The directory-wide loadServiceInterface maps
 * each of those names back to its jar, drops any earlier registration and registers the newly
 * loaded class. A failure for one class is logged, and the loop moves on to the next.
 */
package com.dc.esb.monitor.impls.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.ServiceInterfaceManager;
import com.dc.esb.container.sclite.classloader.ClassLoaderFactory;
import com.dc.esb.container.sclite.classloader.ProjectClassLoader;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads service interface classes from jar files and registers them.
 */

public class JarLoadUtils {
	
	private static final String DEFAULTPACKAGE = "com.dc.governance.metadata.impls.runtime.";
	private static MyLog log = MyLogHelper.getFactory().getLog(JarLoadUtils.class);
	
	public static void loadServiceInterface(String project, String filePath) {
		ServiceInterfaceManager manager = ServiceInterfaceManager.getInstance();
    	List<String> svcList = collectService(filePath);		
    	for(String svc:svcList){
    		// The simple name after the last dot names the jar. For example, "...runtime.OrderSvc"
    		// loads from filePath/OrderSvc.jar, matching the way collectService built the name
    		// from that file.
    		String serviceName = svc.substring(svc.lastIndexOf(".")+1, svc.length());
    		ProjectClassLoader pload = ClassLoaderFactory.getClassLoader(project,filePath+File.separatorChar+serviceName+".jar");
    		try{
    			// Runs before loading, so the earlier rule is dropped even when the new class then
    			// fails to load.
    			manager.removeProjectRule(svc);

    			Class cls = pload.loadClass(svc);
    			manager.registRule(svc, cls);
    			if(log.isDebugEnabled())
    				log.debug(svc+"\u670d\u52a1\u63a5\u53e3\u6ce8\u518c\u6210\u529f");
    		}catch(Exception e1){
    			if(log.isErrorEnabled())
    				log.error(svc+"\u670d\u52a1\u63a5\u53e3\u6ce8\u518c\u5931\u8d25",e1);
    		}		
    	}
		
	}

	/**
	 * filePath goes to ClassLoaderFactory unchanged, and no earlier rule is removed before
	 * registering.
	 */
	public static void loadServiceInterface(String project, String filePath,String servicename) {
		ProjectClassLoader pload = ClassLoaderFactory.getClassLoader(project,filePath);
		ServiceInterfaceManager manager = ServiceInterfaceManager.getInstance();
		try{
			Class cls = pload.loadClass(servicename);
			manager.registRule(servicename, cls);
			if(log.isDebugEnabled())
				log.debug(servicename+"\u670d\u52a1\u63a5\u53e3\u6ce8\u518c\u6210\u529f");
		}catch(Exception e1){
			if(log.isErrorEnabled())
				log.error(servicename+"\u670d\u52a1\u63a5\u53e3\u6ce8\u518c\u5931\u8d25",e1);
		}
	}
	
	/**
	 * Returns an empty list when the path does not exist. The suffix test is case-sensitive, and
	 * the name is cut at the last dot, so "Order.v2.jar" becomes DEFAULTPACKAGE + "Order.v2".
	 */
	public static List<String> collectService(String filePath){
		List<String> list = new ArrayList<String>();
		File file = new File(filePath);
		
		if(file.exists()){
			File[] childFiles = file.listFiles(new FilenameFilter(){
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(".jar");
				}});
			
			for (File f : childFiles) {
				String fileName = f.getName();
				String serviceName = DEFAULTPACKAGE + fileName.substring(0, fileName.lastIndexOf('.'));
				list.add(serviceName);				
			}					
			
		}		
		return list;		
	}

}
