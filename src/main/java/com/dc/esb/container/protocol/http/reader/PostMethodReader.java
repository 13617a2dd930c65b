/*
 * Returns a POST body that was already read by the CommonInputCheck that
 * HTTPServerConnector.receive stores as the request's InputCheck attribute; the config argument is
 * not used.
 */
package com.dc.esb.container.protocol.http.reader;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.common.impls.CommonInputCheck;
import com.dc.esb.container.protocol.common.interfs.InputCheck;
import com.dc.esb.container.protocol.http.HTTPBaseConfig;
import com.dc.esb.container.protocol.http.server.BufferServletRequest;

import java.io.IOException;

public class PostMethodReader extends RequestReader {
	
	private static MyLog log = MyLogHelper.getFactory().getLog(PostMethodReader.class);

	public PostMethodReader(BufferServletRequest request) {
		super(request);
	}

	public Object read(HTTPBaseConfig config) throws IOException {
		if(log.isDebugEnabled())
			log.debug("Invoke PostMethodReader now...");
		// The attribute must be set before read runs; without it the getContent call fails with a
		// NullPointerException.
		InputCheck check = (InputCheck)this.request.getRequest().getAttribute("InputCheck");
		Object result = ((CommonInputCheck)check).getContent();
		if(log.isDebugEnabled())
			log.debug("Invoke PostMethodReader end.");
		return result;
	}

}
