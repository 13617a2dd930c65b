package com.dc.esb.dualasyn.interfaces;

import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.dualasyn.interfaces.exception.InvokerException;

/**
 * define the invoking abstractions.
 *
 */
public interface MessageFrame {

	/**
	 * do synchronous rpc request.
	 *
	 */
	public void synRequest(IBaseContext context)throws InvokerException;
	
	/**
	 * do asynchronous rpc request
	 *
	 */
	public void asynRequest(IBaseContext context)throws InvokerException;
	
	/**
	 * create a DualContext interface Implements instance.
	 *
	 */
	public IBaseContext createContext();
	
}
