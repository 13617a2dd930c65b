/*
 * Admin command handler that switches the logging configuration. It decodes the body into a
 * DataSerializable and reads the type and content fields from it. For type "local" it resets the
 * log configuration with a null path. For "database" it writes the supplied content to
 * log4j.properties under the install root and resets from that file.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.log4j.Log4jReset;
import com.dc.esb.journallog.impls.DataSerializable;
import com.dc.esb.monitor.view.monitor.util.TokenKeywords;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.File;
import java.io.FileWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Properties;

public class LogConfigUpdateInvoker implements ICompInvoker{
	static MyLog logger = MyLogHelper.getFactory().getLog(LogConfigUpdateInvoker.class);
	
	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		URL url = null;
		DataSerializable result = new DataSerializable();
		result.setProperty(TokenKeywords.MESSAGE, "success");		
		DataSerializable ds = DataSerializable.toObject(body);
		String configType = ds.getProperty("Log4jConfigType");
		String configContent = ds.getProperty("Log4jConfigContent");		
		// The type is compared ignoring case. A missing Log4jConfigType throws
		// NullPointerException here, and any other value leaves logging untouched.
		if(configType.equalsIgnoreCase("local")){
			Log4jReset.resetMyLogConfig(null);
		}
		else if(configType.equalsIgnoreCase("database")){
			// The root becomes a URL path: backslashes turn into slashes and the string is
			// URL-decoded. A root of C:\esb gives file:/C:/esb/log4j.properties, while /opt/esb
			// gives file:/opt/esb/log4j.properties.
			String dcesb_home = ESBConfig.getConfig().getInstallRoot()+"/";
			dcesb_home = dcesb_home.replace("\\", "/");
			try {
				dcesb_home = URLDecoder.decode(dcesb_home, "utf-8");
			} catch (UnsupportedEncodingException e1) {
				logger.error(e1);
			}
			try
			{
				if(dcesb_home.substring(0,1).equals("/"))
	            {
	            	url = new URL("file:"+dcesb_home+"log4j.properties");
	            }
	            else
	            {
	            	url = new URL("file:/"+dcesb_home+"log4j.properties");
	            }
				File file = new File(url.toURI());
			    if(file.exists()){
			    	// Any existing file is deleted and replaced with the received content before
			    	// the configuration is reset from its path.
			    	file.delete();
			    }			    
			    FileWriter writer = new FileWriter(file);
			    writer.write(configContent);
			    writer.flush();
			    writer.close();
			    Log4jReset.resetMyLogConfig(file.getPath());
			    logger.isDebugEnabled();
			} catch (Exception e) {
				result.setProperty(TokenKeywords.MESSAGE, e.getMessage());
				logger.error(e);
			}
		}
		
		//修改日志配置，刷新内存中的日志适配器		
		return SUCCESS;
	}

}
