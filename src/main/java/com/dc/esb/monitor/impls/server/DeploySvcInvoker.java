/*
 * Broadcasts a deployment payload through ClusterNotifyClient to every loop from
 * ESBNodeHelper.getCurrentLoopNameList, then returns the reply only when ESBNotifyHelper.isSuccess
 * accepts it. A rejected reply, or any exception, is logged and gives null. The main method reads
 * a local archive into memory and calls invoke with a file name and type header, as a manual run.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.ESBNodeHelper;
import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class DeploySvcInvoker implements ICompInvoker{
	private static final MyLog log = MyLogHelper.getFactory().getLog(DeploySvcInvoker.class);
	/**
	 * Set only when the MXSD_FILE_NAME header is present and used only for logging. Because it is
	 * instance state, a later request without the header keeps the earlier name.
	 */
	private String jarFilePath;
	private long time;
	@Override
	public byte[] invoke(byte[] body, Properties headers)throws AdminServiceException {
		if(headers != null){
			if(headers.getProperty("MXSD_FILE_NAME") != null){
				jarFilePath = headers.getProperty("MXSD_FILE_NAME");
				if(log.isDebugEnabled()){
					log.debug("上传文件名称:"+jarFilePath);
				}
			}
		}
		try{
			// Only a positive sleep time is used; for example, 0 or -5 falls back to 20000 ms.
			if(ESBConfig.getConfig().getSleepTime()>0){
				time = ESBConfig.getConfig().getSleepTime();
			}else
				time = 20000l;
			byte[] ret = ClusterNotifyClient.instance().send(ESBNodeHelper.getCurrentLoopNameList(), body, headers,time);
			boolean success = ESBNotifyHelper.isSuccess(ret);
			if(success){
				// The reply is decoded as UTF-8 only for the info log; the caller gets the raw
				// bytes.
				String retStr =  (new String(ret,"utf-8"));
				if(log.isInfoEnabled()){
					log.info("管理监控端执行部署服务完成:"+retStr);
				}
				return ret;
			}
			if(log.isErrorEnabled()){
				log.error("管理监控端执行部署服务失败,受控端未响应:"+ret);
			}
		}catch (Exception e) {
			if(log.isErrorEnabled()){
				log.error("管理监控端执行部署服务失败:",e);
			}
		}
		return null;
	}
	
	public static final void main(String [] args) throws IOException, AdminServiceException{
		File jarFile = new File("D:\\test.rar");
		FileInputStream fis = new FileInputStream(jarFile);
		log.info("Size:"+fis.available());
		ByteArrayOutputStream bais = new ByteArrayOutputStream();
		int i = -1;
		// Copies the file one byte at a time until read returns -1 at end of stream.
		while((i=fis.read())>-1)
			bais.write(i);				
		byte[] stream = bais.toByteArray();
		log.info("Limit:"+stream.length);
		DeploySvcInvoker dsi = new DeploySvcInvoker();
		Properties prop = new Properties();
		prop.setProperty("MXSD_FILE_NAME",jarFile.getName());
		prop.setProperty("MXSD_FILE_TYPE","ear");
		dsi.invoke(stream, prop);
	}
	

}
