package com.dc.esb.security.interfaces;

import com.dc.esb.security.Result;

import java.io.Serializable;
import java.security.Key;
import java.security.Principal;

/**
 * 认证主体：用户凭证、认证结果、会话号、会话时间与数据加密密钥
 */
public abstract class EsbSubject implements Serializable
{
	/**
	 * Fixed so that serialized subjects keep one identity across builds of the class.
	 */
	private static final long serialVersionUID = 4508143622476541939L;

	/**
	 * Result and session id start null, and both times start at 0, until they are set.
	 */
	private Result result = null;
	private String sessionId = null;
	private long currentTime = 0;
	private long timeout = 0;

	public abstract Principal getPrincipal();

	public abstract String getAlgorithm();

	public abstract void setAlgorithm(String algorithm);

	public abstract Key getKey();

	public abstract void setKey(Key key);

	/**
	 * Subclasses supply the copy; Object.clone is not relied on.
	 */
	public abstract EsbSubject clone();

	public Result getResult()
	{
		return result;
	}

	public void setResult(Result result)
	{
		this.result = result;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public long getCurrentTime()
	{
		return currentTime;
	}

	public void setCurrentTime(long currentTime)
	{
		this.currentTime = currentTime;
	}

	public long getTimeout()
	{
		return timeout;
	}

	public void setTimeout(long timeout)
	{
		this.timeout = timeout;
	}
}
