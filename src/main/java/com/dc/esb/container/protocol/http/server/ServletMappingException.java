/*
 * Unchecked exception for servlet mapping failures; its four constructors pass message and cause
 * straight to RuntimeException, so callers need not declare it.
 */
package com.dc.esb.container.protocol.http.server;

/**
 * Servlet映射异常
 */
public class ServletMappingException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public ServletMappingException()
	{
		super();
	}
	
	public ServletMappingException(String msg)
	{
		super(msg);
	}
	
	public ServletMappingException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
	
	public ServletMappingException(Throwable cause)
	{
		super(cause);
	}
}
