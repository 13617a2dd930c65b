/*
 * Checked exception raised when a cached Context can't be received, for example on timeout.
 */
package com.dc.esb.container.protocol.asynctx.impls;

/**
 * 获取Context时出错
 */
public class CtxGetException extends Exception
{
	public CtxGetException(String message)
	{
		super(message);
	}
	
	public CtxGetException(String message, Exception e)
	{
		super(message, e);
	}
}
