/*
 * Takes a GET request's message from its query string; the body is not read.
 */
package com.dc.esb.container.protocol.http.reader;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.http.HTTPBaseConfig;
import com.dc.esb.container.protocol.http.server.BufferServletRequest;

import java.io.IOException;

public class GetMethodReader extends RequestReader {

	private static MyLog log = MyLogHelper.getFactory().getLog(GetMethodReader.class);
	
	public GetMethodReader(BufferServletRequest request) {
		super(request);
	}

	public Object read(HTTPBaseConfig config) throws IOException {
		if(log.isDebugEnabled())
			log.debug("Invoke GetMethodReader now...");
		Object result = null;
		// A missing or empty query string leaves the result null; otherwise the string is logged
		// at info level and returned.
		if(this.request.getQueryString() != null && 
				!"".equals(this.request.getQueryString())){
			result = this.request.getQueryString();
			log.info("Current received message is [" + this.request.getQueryString() + "]");
		}
		if(log.isDebugEnabled())
			log.debug("Invoke GetMethodReader end.");
		return result;
	}

}
