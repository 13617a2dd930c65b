/*
 * Maps source host names to replacement hosts, read from a hostmapping.properties file under the
 * install root and held by one lazily created instance. The mappings are kept twice: a Properties
 * for lookups and a PropertiesConfiguration for saving, and each mutator updates both. On the
 * adminSrv location nothing is loaded. Otherwise the file is read from hostMapping, or from
 * hostMapping/autobak when esb.management is true, which is also where updateConfigFile writes.
 */
package com.dc.esb.container.hostmapping;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

public class HostMappingManager{
	private static String instroot = ESBConfig.getConfig().getInstallRoot();
	private static MyLog log = MyLogHelper.getFactory().getLog(HostMappingManager.class);
	/**
	 * Parallel copy of the mappings, used for saving the file.
	 */
	private  PropertiesConfiguration propConfiguration =new PropertiesConfiguration();  
	private Properties properties = new Properties();
	public static volatile HostMappingManager hostMappingManager=null;
	private HostMappingManager(){};
	/**
	 * Double-checked lazy creation; the instance is published only after loading.
	 */
	public static HostMappingManager getInstance(){
		if(null==hostMappingManager){
			synchronized(HostMappingManager.class){
				if(null==hostMappingManager){
					HostMappingManager manager=new HostMappingManager();
					String location=ESBConfig.getConfig().getProperty("com.renribex.esb.client.location");
					// The comparison ignores case, so "ADMINSRV" also skips loading.
					boolean shoudLoadConfig=!location.equalsIgnoreCase("adminSrv");
					if(shoudLoadConfig){
						manager.loadConfig();
					}
					hostMappingManager=manager;
				}
			}			
		}
		return hostMappingManager;
		
	}
	private void loadConfig(){
		// Any value other than a case-insensitive "true" selects the primary hostMapping
		// directory.
		String esb_management = ESBConfig.getConfig().getProperty("esb.management", "false");
		if (!Boolean.valueOf(esb_management)) {
			loadFromLocal(false);
		}else{
			loadFromLocal(true);
		}
	}
	private void loadFromLocal(boolean is){
		FileInputStream fin = null,fin1=null;
		try {
			if(!is){
				// The directory is created even when no file exists, and in that case both maps
				// stay empty.
				File dir = new File(instroot + File.separator + "hostMapping");
				if (!dir.exists()) {
					dir.mkdirs();
				}
				File file = new File(dir, "hostmapping.properties");
				if (file.exists()) {
					// The file is opened twice because each loader reads its own stream.
					fin = new FileInputStream(file);
					properties.load(fin);
					fin1= new FileInputStream(file);
					propConfiguration.load(fin1);
				}
			}else{
				File file = new File(instroot + File.separator + "hostMapping"+File.separator+"autobak", "hostmapping.properties");
				if (file.exists()) {
					fin = new FileInputStream(file);
					properties.load(fin);
					fin1= new FileInputStream(file);
					propConfiguration.load(fin1);
				}
			}
		} catch (Exception ex) {
			// A read failure is logged, and whatever was loaded before it is kept.
			log.error("Load system config error.", ex);
		} finally {
			try {
				fin.close();
			} catch (Exception ex) {
			}
			try {
				if (fin1 != null) {
					fin1.close();
				}
			} catch (Exception ex) {
			}
		}
	}
	public String mapping(String srcHost){
		// An unmapped host comes back unchanged; for example, mapping("h1") returns "h1" unless
		// the file maps it.
		return properties.getProperty(srcHost, srcHost);
	}
	public void setPoperValue(String key ,String value){
		properties.put(key, value);
		propConfiguration.setProperty(key, value);	
	}
	/**
	 * Saves to the autobak directory, the same place loading reads from when esb.management is
	 * true, and creates the directory first if needed.
	 */
	public  void  updateConfigFile(){
		File parentDir = new File(instroot + File.separator + "hostMapping"+File.separator+"autobak");
		if(!parentDir.exists()){
			parentDir.mkdirs();
		}
		File file =new File(parentDir,"hostmapping.properties");
		
		try {
			propConfiguration.save(file);
		} catch (ConfigurationException e) {
			e.printStackTrace();
		}
	}
	public void moveAllPoperValue(){
		properties.clear();
		propConfiguration.clear();
	}
	/**
	 * Removes the key from both copies so that lookups and the next save agree.
	 */
	public void movePoperValue(String name , String value){
		properties.remove(name);		
		propConfiguration.clearProperty(name);
	}
	
}
