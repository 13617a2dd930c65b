/*
 * Serves the view-id-to-menu-name mapping from shadow.properties through a lazily created
 * singleton. The file is read once, when getInstance is first called, into a static Properties
 * that callers read directly. If the file is missing or unreadable, the error is logged and the
 * mapping stays empty, so lookups fall back to their defaults.
 */
package com.dc.esb.monitor.view.opshadow;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class ShadowConfig {
	
	private static final MyLog log = MyLogHelper.getFactory().getLog(ShadowConfig.class);
	
	private static ShadowConfig config;
	
	private static Properties shadow = new Properties();
	
	private ShadowConfig() {
		
	}
	
	public static ShadowConfig getInstance() {
		if (config == null) {
			config = new ShadowConfig();
			init();
		}
		return config;
	}
	
	private static void init() {
		if(log.isDebugEnabled())
			log.debug("加载功能菜单映射文件...");
		try {
			// The file is resolved as the install root, then "conf", then "shadow.properties".
			shadow.load(new FileInputStream(new File(ESBConfig.getConfig().getInstallRoot() + File.separator + "conf","shadow.properties")));
		} catch (FileNotFoundException e) {
			if(log.isErrorEnabled())
				log.error("shadow.properties 文件未找到....");
		} catch (IOException e) {
			if(log.isErrorEnabled())
				log.error("加载shadow.properties 文件未异常,请检查文件配置....");
		}
	}

	public Properties getShadow() {
		return shadow;
	}

}
