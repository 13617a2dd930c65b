/*
 * Loads a properties file under the ESB install root that maps Tuxedo error codes to messages. It
 * loads the file once, into an instance created on first use, and answers lookups by code.
 */
package com.dc.esb.container;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class TuxedoConfig {
	
	private static final MyLog log = MyLogHelper.getFactory().getLog(TuxedoConfig.class);
	/**
	 * Read from the ESB configuration when the instance is built; the path of the error map file
	 * starts from it.
	 */
	String rootPath = ESBConfig.getConfig().getInstallRoot();
	
	private static TuxedoConfig instance = null;
	private Properties errMessageProp = new Properties();
	
	public static TuxedoConfig getConfig(){
		if (instance == null){
			instance = new TuxedoConfig();
		}
		return instance;
	}
	
	private TuxedoConfig(){
		String errMessageXpath = rootPath + File.separatorChar
				+ "tuxedoErrMessage" + File.separatorChar
				+ "errMessage.properties";
		File file = new File(errMessageXpath);
		
		// A missing file is only logged, leaving the map empty, so every lookup returns null.
		if (!file.exists()){
			if(log.isDebugEnabled())
				log.debug("tuxedo错误码与错误信息映射文件不存在，请添加映射文件");
		}else{
			// A read failure is printed rather than thrown, so construction still completes.
			try (FileInputStream in = new FileInputStream(file)) {
				errMessageProp.load(in);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns null for a code that has no entry.
	 */
	public String getConfig(String info){
		return errMessageProp.getProperty(info);
	}
	
}
