/*
 * Holds the connection and call settings for one EJB endpoint: credentials, remote interface, URI,
 * JNDI name, method name, EJB version and session type. Every member is a plain accessor except
 * setUri, which rewrites the host part through HostMappingManager before storing it, so getUri
 * returns the mapped form.
 */
package com.dc.esb.container.protocol.ejb;

import com.dc.esb.container.hostmapping.HostMappingManager;
import com.dc.esb.container.protocol.ejb.EJBConstant.EJBVersion;
import com.dc.esb.container.protocol.ejb.EJBConstant.SessionType;

public class EJBBaseConfig {
	private String username;
	private String password;
	private String remoteInterface;
	private String uri;
	private String methodName;
	/**
	 * Defaults to EJB2 until setEjbVersion is called.
	 */
	private EJBVersion ejbVersion = EJBVersion.EJB2;
	private String jndi;
	/**
	 * Defaults to STATELESS until setSessionType is called.
	 */
	private SessionType sessionType = SessionType.STATELESS;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getRemoteInterface() {
		return remoteInterface;
	}

	public void setRemoteInterface(String remoteInterface) {
		this.remoteInterface = remoteInterface;
	}

	public String getUri() {
		return uri;
	}

	// Replaces the host part of the URI with its mapped host
	public void setUri(String uri) {
		StringBuffer uriBuf = new StringBuffer();
		
		String[] seg = uri.split(":");
		if(seg.length > 2 && seg[0].equalsIgnoreCase("t3"))
		{
				uriBuf.append(seg[0]);
				uriBuf.append(":");
				String[] segs= seg[1].split("//");
				uriBuf.append("//");
				uriBuf.append(HostMappingManager.getInstance().mapping(segs[1]));
				uriBuf.append(":");
				uriBuf.append(seg[2]);
				for(int i = 3; i < seg.length; i++)
				{
					uriBuf.append(":");
					uriBuf.append(seg[i]);
				}
				this.uri = uriBuf.toString();
		}
		else if(seg.length>3)
		{
			// Other URIs with at least four colon segments get the third segment mapped as the
			// host; shorter ones are stored unchanged.
			uriBuf.append(seg[0]);
			uriBuf.append(":");
			uriBuf.append(seg[1]);
			uriBuf.append(":");
			uriBuf.append(HostMappingManager.getInstance().mapping(seg[2]));
			uriBuf.append(":");
			uriBuf.append(seg[3]);
			this.uri = uriBuf.toString();
		}
		else
			this.uri = uri;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public EJBVersion getEjbVersion() {
		return ejbVersion;
	}

	public void setEjbVersion(EJBVersion ejbVersion) {
		this.ejbVersion = ejbVersion;
	}

	public SessionType getSessionType() {
		return sessionType;
	}

	public void setSessionType(SessionType sessionType) {
		this.sessionType = sessionType;
	}
	
	public void setJNDI(String jndi)
	{
		this.jndi=jndi;
	}
	
	public String getJNDI()
	{
		return jndi;
	}
}
