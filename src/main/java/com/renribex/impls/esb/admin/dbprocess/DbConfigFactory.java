/*
 * Supplies the database configuration and the proxool pool configuration as open input streams. It
 * prefers the XML file in the install root's conf directory; otherwise it renders the stream from
 * the shared JDBC properties through DBTemplateLoader. The caller must close the returned stream.
 */
package com.renribex.impls.esb.admin.dbprocess;

import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Properties;

public class DbConfigFactory {
	public static InputStream getDbConfig() throws FileNotFoundException{
		String instroot = ESBConfig.getConfig().getInstallRoot();
		File dbconfig =new File(instroot+File.separator+"conf","dbconfig.xml");
		
		// An existing file wins outright; the properties fallback runs only when the file is
		// absent.
		if (dbconfig.exists()){
			return new FileInputStream(dbconfig);
		}else{
			Properties prop = JdbcPropertiesLoaderUtils.getProp();
			return  DBTemplateLoader.loadConsoleConfig(prop);
		}
	}
    public static InputStream getDbProxool() throws FileNotFoundException{
    	String instroot = ESBConfig.getConfig().getInstallRoot();
		File proxool =new File(instroot+File.separator+"conf"+File.separator,"proxool.xml");
		
		if (proxool.exists()){
			return new FileInputStream(proxool);
		}else{
			Properties prop = JdbcPropertiesLoaderUtils.getProp();
			return  DBTemplateLoader.loadConsoleProxool(prop);
		}
	}
}
