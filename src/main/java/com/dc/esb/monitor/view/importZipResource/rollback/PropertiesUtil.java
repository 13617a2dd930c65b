/*
 * Loads Properties from a path, creating an empty file there first if none exists.
 */
package com.dc.esb.monitor.view.importZipResource.rollback;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtil {
    
    
    /**
     * If creating the file fails, the result is null. If loading fails, it is a possibly partial
     * Properties. Errors are printed.
     */
    public static Properties LoadProjectList(String projectListPath){
    	Properties p = null;
    	try {
	    	File projectListFile = new File(projectListPath);
	     	
		    if(!projectListFile.exists()){
		    	projectListFile.createNewFile();
		    }
		    p = new Properties();   
	        InputStream in = new FileInputStream(projectListFile);
	        p.load(in);   
    	} catch (Exception e1) {
			e1.printStackTrace();
		}  
        return p;
    }
    
    
}
