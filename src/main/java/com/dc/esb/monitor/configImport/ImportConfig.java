/*
 * Loads config.properties from the config folder under the deploy_path system property once, into
 * a lazily created shared instance, and exposes its entries through getters. Service getters wrap
 * paired name and adapter-type keys into a new Service per call. The remaining getters return
 * single raw values or build script paths from the stored deploy path. A failed load is only
 * logged, so getters then return null for keys that were not read.
 */
package com.dc.esb.monitor.configImport;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.serviceMng.Service;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class ImportConfig {
	private static final MyLog log = MyLogHelper.getFactory().getLog(ImportConfig.class);
	
	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	static ImportConfig config;
	
	/**
	 * Holds the loaded entries plus deploy.path, which the constructor adds after loading, so it
	 * overrides any same-named key in the file.
	 */
	Properties props = new Properties();
	
	private ImportConfig() {
		InputStream fin = null;
		try {
			String deploy_path = System.getProperty("deploy_path");
			// For example, deploy_path /opt/esb with a Unix separator gives
			// /opt/esb/config/config.properties.
			String config = deploy_path + File.separator + "config" + File.separator + "config.properties";
			fin = new FileInputStream(config);
			props.load(fin);
			props.put("deploy.path", deploy_path);
		} catch (Exception ex) {
			log.error("Load config.properties error.", ex);
		} finally {
			// fin stays null when opening failed, so only a stream that was actually opened gets
			// closed.
			if (fin != null) {
				try {
					fin.close();
				} catch (Exception e) {
					log.error("closeing config.properties error.", e);
				}
			}
		}
	}
	
	public static ImportConfig getInstance() {
		// The file is read only once, here; later edits to it are not seen by the returned
		// instance.
		if (config == null) {
			config = new ImportConfig();
		}
		return config;
	}
	
	/**
	 * 获取识别服务相关配置信息
	 * @return Service 识别服务相关配置信息
	 */
	public Service getIdentifyService() {
		// A fresh Service is built on each call, and an absent key leaves its field null; the
		// other service getters follow the same pattern with their own key prefix.
		Service identify = new Service();
		identify.setName(props.getProperty("identify.service.name"));
		identify.setAdapterType(props.getProperty("identify.service.adapter.type"));
		return identify;
	}
	
	/**
	 * 获取组包服务相关配置信息
	 * @return Service 组包服务相关配置信息
	 */
	public Service getPackService() {
		Service identify = new Service();
		identify.setName(props.getProperty("pack.service.name"));
		identify.setAdapterType(props.getProperty("pack.service.adapter.type"));
		return identify;
	}
	
	/**
	 * 获取解包服务相关配置信息
	 * @return Service 解包服务相关配置信息
	 */
	public Service getUnPackService() {
		Service identify = new Service();
		identify.setName(props.getProperty("unpack.service.name"));
		identify.setAdapterType(props.getProperty("unpack.service.adapter.type"));
		return identify;
	}
	
	/**
	 * 获取路由服务相关配置信息
	 * @return Service 路由服务相关配置信息
	 */
	public Service getRouterService() {
		Service identify = new Service();
		identify.setName(props.getProperty("router.service.name"));
		identify.setAdapterType(props.getProperty("router.service.adapter.type"));
		return identify;
	}
	
	/**
	 * 获取映射服务相关配置信息
	 * @return Service 映射服务相关配置信息
	 */
	public Service getMappingService() {
		Service identify = new Service();
		identify.setName(props.getProperty("mapping.service.name"));
		identify.setAdapterType(props.getProperty("mapping.service.adapter.type"));
		return identify;
	}
	
	public String getChannelAddressIn() {
		return props.getProperty("channel.address.in");
	}
	
	public String getChannelAddressOut() {
		return props.getProperty("channel.address.out");
	}

	public String getServiceAddressIn() {
		return props.getProperty("service.address.in");
	}
	
	public String getServiceAddressOut() {
		return props.getProperty("service.address.out");
	}
	
	public String getLocalIn() {
		return props.getProperty("location.in");
	}
	
	public String getLocalOut() {
		return props.getProperty("location.out");
	}
	
	public String getDBDriver() {
		return props.getProperty("db.jdbc.driver");
	}
	
	public String getDBURL() {
		return props.getProperty("db.jdbc.url");
	}
	
	public String getDBUser() {
		return props.getProperty("db.jdbc.user");
	}
	
	public String getDBPassword() {
		return props.getProperty("db.jdbc.password");
	}
	
	public String getJarsDirectory() {
		return props.getProperty("jars.directory");
	}
	
	public String getScriptsDirectory() {
		// Joins the stored deploy path with the script file name, e.g. /opt/esb gives
		// /opt/esb/EsbConfig.sql.
		return props.getProperty("deploy.path") + File.separator + "EsbConfig.sql";
	}
	
	public String getDelScriptsDirectory() {
		return props.getProperty("deploy.path") + File.separator + "DelEsbConfig.sql";
	}
}
