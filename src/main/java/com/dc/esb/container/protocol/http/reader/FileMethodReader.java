/*
 * Saves a request body to a file under the deploy path's configs/common_conf directory and returns
 * the originalData header as the message. The file name is the ATTACHMENT header plus a random
 * UUID and ".zip". That name is put back on the request as the ATTACHMENT attribute, where
 * HTTPServerConnector.receive copies it into the context.
 */
package com.dc.esb.container.protocol.http.reader;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.http.HTTPBaseConfig;
import com.dc.esb.container.protocol.http.server.BufferServletRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

public class FileMethodReader extends RequestReader {

	private static final MyLog log = MyLogHelper.getFactory().getLog(FileMethodReader.class);
	/**
	 * Built once when the class loads; if the com.dc.esb.deploy_path property is unset, string
	 * concatenation makes the path start with "null".
	 */
	private static final String rootPath = System.getProperty("com.dc.esb.deploy_path") + File.separatorChar + "configs" + File.separatorChar + "common_conf";
	
	public FileMethodReader(BufferServletRequest request) {
		super(request);
	}

	public Object read(HTTPBaseConfig config) throws IOException {
		long beginTime = System.currentTimeMillis();
		if(log.isDebugEnabled())
			log.debug("beginTime="+beginTime);
		HttpServletRequest httpRequest = this.request.getRequest();
		String originalData = httpRequest.getHeader("originalData");
		//设置根目录，准备文件
		File rootFile = new File(rootPath);
		if(!rootFile.exists()){
			rootFile.mkdirs();
		}
		String attachmentName = httpRequest.getHeader("ATTACHMENT");
		// keep only the last path element so the header cannot leave the root directory
		String fileName = new File(attachmentName+"_"+UUID.randomUUID()+".zip").getName();
		httpRequest.setAttribute("ATTACHMENT", fileName);
		FileOutputStream fOut = new FileOutputStream(new File(rootFile,fileName));
		InputStream in = this.request.getInputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
	    while((len = in.read(buffer))!=-1){
	            fOut.write(buffer, 0, len);
	            fOut.flush();
	    }
	    fOut.close();
	    long endTime = System.currentTimeMillis();
		if(log.isDebugEnabled())
			log.debug("endTime="+endTime+",花费时间:"+(endTime-beginTime));
	    // Returns the header value, or null when it is absent, not the saved bytes.
	    return originalData;
	}

}
