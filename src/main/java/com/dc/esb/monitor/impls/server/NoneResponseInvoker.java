/*
 * Base for handlers that send no reply. dispatch only records the service name, body and headers
 * and returns null; a subclass's run, started later on another thread, works from those fields.
 * Each instance therefore holds one message at a time.
 */
package com.dc.esb.monitor.impls.server;

import com.renribex.interfaces.esb.client.IServiceHandler;

import java.util.Properties;

public abstract class NoneResponseInvoker implements IServiceHandler,Runnable {

	protected byte[] message;
	protected String serviceName;
	protected Properties props;
	@Override
	public byte[] dispatch(String serviceName, byte[] msg,
			Properties addHeaders) {
		this.setHeaders(addHeaders);
		this.setMessage(msg);
		this.setServiceName(serviceName);
		return null;
	}
	
	public void setMessage(byte[] msg){
		message=msg;
	}
	public void setServiceName(String msg){
		serviceName=msg;
	}
	public void setHeaders(Properties headers){
		props=headers;
	}
	
	public abstract void run();

}
