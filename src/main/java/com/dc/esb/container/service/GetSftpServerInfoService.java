/*
 * Serves a fixed reply built from SftpServerInfo.properties under the install root. start loads
 * the file and joins its entries into returnContext as "key=value" pairs separated by "|". invoke
 * puts that string's bytes, in the platform default charset, into the localized "originalData".
 * invoke depends on an earlier successful start, because returnContext is null until then.
 */
package com.dc.esb.container.service;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBusinessService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

public class GetSftpServerInfoService implements IBusinessService {

	private final MyLog log = MyLogHelper.getFactory().getLog(GetSftpServerInfoService.class);
	private String filename = "SftpServerInfo.properties";
	private AtomicBoolean started = new AtomicBoolean(false);
	/**
	 * Static, so every instance shares the string built by the most recent successful start.
	 */
	public static String returnContext;//返回报文
	
	@Override
	public IServiceDataObject invoke(IServiceDataObject indo,
			IBaseContext context) throws InvokeException {
		
		if(log.isInfoEnabled()) {
          log.info("Start Invoke!="+returnContext);
		}
		context.setLocalizedValue("originalData", returnContext.getBytes());
		return indo;
	}

	
	@Override
	public boolean isStarted() {
		return started.get();
	}

	
	@Override
	public void start() throws ServiceMaintainException {
		// The flag is set before loading, and the catch clears it again if the load fails.
		started.set(true);
		Properties props = new Properties();
		try {
			log.info("start load confige file :"+ESBConfig.getConfig().getInstallRoot()+"/"+filename);
			try (FileInputStream in = new FileInputStream(new File(ESBConfig.getConfig().getInstallRoot()+"/"+filename))) {
				props.load(in);
			}
			log.info("load success!");
			Enumeration enu = props.propertyNames();
			StringBuilder backContext = new StringBuilder();
			// Properties gives no fixed enumeration order, so the pair order can vary; keys host=h
			// and port=22 give "host=h|port=22" or the reverse.
			while (enu.hasMoreElements()) {//拼接格式为：key=value|
				String key = (String)enu.nextElement();
				String value = props.getProperty(key);
				backContext.append(key+"="+value+"|");
			}
			// Cuts off the trailing "|". For an empty file the builder is empty, so substring(0,
			// -1) throws here and control goes to the catch.
			log.info("request context is :"+ backContext.toString().substring(0, backContext.toString().length()-1));
			returnContext = backContext.toString().substring(0, backContext.toString().length()-1);
			log.info("the config path is :"+ESBConfig.getConfig().getInstallRoot());
		} catch (Exception e) {
			// Any failure, such as a missing or empty file, marks the service stopped and keeps
			// the previous returnContext.
			started.set(false);
			e.printStackTrace();
		}
	}

	@Override
	public void stop() throws ServiceMaintainException {
		started.set(false);
	}

}
