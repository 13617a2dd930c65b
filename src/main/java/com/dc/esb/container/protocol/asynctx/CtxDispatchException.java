/*
 * Checked exception for Context caching or dispatch failures, carrying a message or a wrapped
 * cause.
 */
package com.dc.esb.container.protocol.asynctx;

/**
 * 缓存Context过程中出错
 */
public class CtxDispatchException extends Exception
{
	public CtxDispatchException()
	{
		super();
	}
	
	public CtxDispatchException(String message)
	{
		super(message);
	}

	public CtxDispatchException(Exception e)
	{
		super(e);
	}
}
