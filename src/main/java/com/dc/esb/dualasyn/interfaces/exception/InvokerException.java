/*
 * Checked exception for failed synchronous or asynchronous requests. When only a cause is given,
 * it supplies a default message.
 */
package com.dc.esb.dualasyn.interfaces.exception;

public class InvokerException extends BaseException {

	private static final long serialVersionUID = -1338843576924867177L;


	public InvokerException(Exception cause){
		super("InvokerException...",cause);
	}

	public InvokerException(String desc,Exception cause){
		super(desc,cause);
	}
	
	public InvokerException(String desc){
		super(desc);
	}

}
