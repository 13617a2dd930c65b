/*
 * Holds the outcome of an asynchronous request: a completion flag, the returned data object, an
 * error flag kept in an AtomicBoolean, and extra string properties. getProperties hands back a
 * clone, so edits made by a caller do not reach the stored set.
 */
package com.dc.esb.container.protocol;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 用于在异步接收过程中阻塞/返回获取AS异步请求的返回值。
 */
public class ResponseCarrier
{
	private boolean allSet = false;
	private Object data = null;
	private AtomicBoolean isError = new AtomicBoolean(false);
	private Properties pro = new Properties();
	
	public boolean isAllSet()
	{
		return allSet;
	}
	public void setAllSet(boolean allSet)
	{
		this.allSet = allSet;
	}
	public Object getData()
	{
		return data;
	}
	public void setData(Object data)
	{
		this.data = data;
	}
	public boolean isError()
	{
		return isError.get();
	}
	public void setError(boolean isError)
	{
		this.isError.set(isError);
	}
	public void setProperty(String key, String value)
	{
		pro.setProperty(key, value);
	}
	public Properties getProperties()
	{
		return (Properties)pro.clone();
	}
}
