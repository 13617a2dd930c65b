/*
 * Loads the monitoring data-source properties once, when the class initializes, and shares them
 * through getProp. It reads config.properties from CONFIG_PATH under the install root's
 * grandparent directory and takes its adp.dbType value. It then loads config-<dbType>.properties
 * into prop and records the type as db.jdbc.dbms. A missing directory or file is only logged and
 * leaves prop empty.
 */
package com.renribex.impls.esb.admin.dbprocess;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 加载esb监控数据源配置
 * 
 * 环境变量必须定义-Dcom.bis.install_path
 */
public class JdbcPropertiesLoaderUtils {
	/**
	 * One mutable instance handed to every caller, so a change made through one reference is seen
	 * by all.
	 */
	private static Properties prop = new Properties();

	public static Properties getProp() {
		return prop;
	}

	private static final MyLog log = MyLogHelper.getFactory().getLog(
			JdbcPropertiesLoaderUtils.class);
	private static final String CONFIG_PATH = "middleware/tomcat/webapps/esbconsole/WEB-INF/classes/";
	
	static {
		String instroot = ESBConfig.getConfig().getInstallRoot();
		File instrootFolder = new File(instroot);
		if(instrootFolder.exists()) {
			Properties configProp = new Properties();
			File configFile =new File(instrootFolder.getParentFile().getParent(),CONFIG_PATH+ File.separator
					+ "config.properties");
			InputStream is;
			try {
				if(configFile.exists()) {
					is = new FileInputStream(configFile);	
					configProp.load(is);
					String adp_dbType = (String)configProp.get("adp.dbType");
					// Without adp.dbType the concatenation yields config-null.properties.
					File jdbcP =new File(instrootFolder.getParentFile().getParent(),CONFIG_PATH+ File.separator
							+ "config-"+adp_dbType+".properties");
					if(jdbcP.exists()) {
						is = new FileInputStream(jdbcP);	
						prop.load(is);
						// Set after load, so it overrides any db.jdbc.dbms entry in the file.
						prop.put("db.jdbc.dbms", adp_dbType);
					} else {
						log.error(new String("无法找到["+jdbcP.getAbsolutePath()+"]文件！"));
					}
				} else {
					log.error(new String("无法找到["+configFile.getAbsolutePath()+"]文件！"));
				}
				
			} catch (IOException e) {
				e.printStackTrace();
				log.error(new String("无法找到config.properties或则config-*.properties文件！"));
			}
		}else{
			log.error(new String("无法找到"+instroot+"目录！"));
		}
	}
}
