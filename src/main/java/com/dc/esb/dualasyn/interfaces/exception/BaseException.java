/*
 * Checked base exception with a description and an optional cause, extended by DispatchException
 * and InvokerException.
 */
package com.dc.esb.dualasyn.interfaces.exception;

/**
 * 该类用于定义base异常类
 */
public class BaseException extends Exception {

	public BaseException(String desc,Exception cause){
		super(desc,cause);
	}
	
    public BaseException(String desc){
    	super(desc);
    }
	
}
