/*
 * Checked exception raised when a Context can't be sent to the caching queue, wrapping the cause.
 */
package com.dc.esb.container.protocol.asynctx.impls;

/**
 * 缓存Context时出错
 */
public class CtxPutException extends Exception
{
	public CtxPutException(String message)
	{
		super(message);
	}
	
	public CtxPutException(String message, Exception e)
	{
		super(message, e);
	}
}
