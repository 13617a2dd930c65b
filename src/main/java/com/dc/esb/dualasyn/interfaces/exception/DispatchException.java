/*
 * With the cause-only constructor, the message is always the same generic text, so the detail
 * lives only in the cause.
 */
package com.dc.esb.dualasyn.interfaces.exception;

public class DispatchException extends BaseException {

	public DispatchException(Exception cause){
		super("dispatch request exception...",cause);
	}
	
	public DispatchException(String desc){
		super(desc);
	}
	
}
