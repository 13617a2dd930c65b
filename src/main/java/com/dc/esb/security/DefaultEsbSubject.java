/*
 * Subject that carries a principal plus an optional algorithm name and key, alongside the session
 * id, timeout, current time and result managed by the EsbSubject base class. clone builds a new
 * instance from the same principal and passes the current values through the setters, so principal
 * and key references are shared with the copy.
 */
package com.dc.esb.security;

import com.dc.esb.security.interfaces.EsbSubject;

import java.security.Key;
import java.security.Principal;

public class DefaultEsbSubject extends EsbSubject
{
    private static final long serialVersionUID = -8233956194585660765L;
    private Principal principal;
    /**
     * Algorithm and key stay null until their setters are called.
     */
    private String algorithm = null;
    private Key key = null;

	public DefaultEsbSubject(Principal principal)
	{
		this.principal = principal;
	}

	public Principal getPrincipal()
	{
		return principal;
	}

    @Override
    public String getAlgorithm()
    {
        return algorithm;
    }

    @Override
    public void setAlgorithm(String algorithm)
    {
        this.algorithm = algorithm;
    }

    @Override
    public Key getKey()
    {
        return key;
    }

    @Override
    public void setKey(Key key)
    {
        this.key = key;
    }

    @Override
    public EsbSubject clone()
    {
        // Every field the base class exposes through getters and setters is copied, so the clone
        // keeps the same session, timing and result state as the original.
        DefaultEsbSubject result = new DefaultEsbSubject(this.principal);
        result.setResult(this.getResult());
        result.setSessionId(this.getSessionId());
        result.setCurrentTime(this.getCurrentTime());
        result.setTimeout(this.getTimeout());
        result.setAlgorithm(this.getAlgorithm());
        result.setKey(this.getKey());
        
        return result;
    }

    @Override
    public String toString() 
    {
        // Fields are joined with CRLF and the result comes last with no trailing separator; key
        // and result print "null" when unset, but principal is dereferenced directly, so it must
        // be non-null here.
        return new StringBuilder().append("principal:").append(principal.toString()).append("\r\n")
                .append("algorithm:").append(algorithm).append("\r\n")
                .append("sessionId:").append(getSessionId()).append("\r\n")
                .append("timeout:").append(getTimeout()).append("\r\n")
                .append("currentTime:").append(getCurrentTime()).append("\r\n")
                .append("key:").append(key == null ? "null" : key.toString()).append("\r\n")
                .append("result:").append(getResult() == null ? "null" : getResult().toString()).toString();
    }
	
}
