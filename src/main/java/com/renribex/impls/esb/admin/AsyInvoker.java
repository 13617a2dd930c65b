/*
 * Base class for admin commands run asynchronously: invoke only stores the body and headers and
 * returns null, and the subclass's run later reads them through getBody and getHeaders.
 */
package com.renribex.impls.esb.admin;

import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public abstract class AsyInvoker implements ICompInvoker, Runnable{

	private Properties headers;
	private byte[] body;

	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		// Each call overwrites the previous body and headers, so one instance holds one pending
		// request at a time.
		setBody(body);
		setHeaders(headers);
		return null;
	}

	public void setHeaders(Properties appHeaders){
		headers = appHeaders;
	}
	
	public void setBody(byte[] msg){
		body = msg;
	}
	
	public byte[] getBody() {
		return body;
	}

	public Properties getHeaders() {
		return headers;
	}

	public abstract void run();

}
