/*
 * Holds one user's security settings. Name, authentication type, SSL and encryption flags are
 * fixed at construction, while timeout, password, class name and role are set afterwards.
 * UserSecurityConfig builds these beans from XML user entries, keys them by name, and writes their
 * fields back to the file when a user is added.
 */
package com.dc.esb.security.userconfig;

import java.io.Serializable;

/**
 * 用户安全信息的Bean定义
 *
 */
public class UserSecurityBean implements Serializable {
	private static final long serialVersionUID = -8311222930286531250L;
	public static enum  AuthRole  {
		NORMAL,ADMIN
	}

	private String name;
	
	private String authType;
	
	private boolean ssl;
	
	private boolean encrypt;
	
	/**
	 * Stays 0 unless set; the loader copies it only for the anonymous, basic and custom auth
	 * types.
	 */
	private int timeout;
	
	private String password;
	
	private String classname;
	
	/**
	 * Null until set; the loader always sets it, defaulting to NORMAL.
	 */
	private AuthRole  role;

	public UserSecurityBean(String name, String authType, boolean ssl,
			boolean encrypt) {
		this.name = name;
		this.authType = authType;
		this.ssl = ssl;
		this.encrypt = encrypt;
	}

	//getter
	public String getName() {
		return name;
	}

	public String getAuthType() {
		return authType;
	}

	public boolean getSSL() {
		return ssl;
	}

	public boolean getEncrypt() {
		return encrypt;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getClassname() {
		return classname;
	}

	public void setClassname(String classname) {
		this.classname = classname;
	}

	public AuthRole getRole() {
		return role;
	}

	public void setRole(AuthRole role) {
		this.role = role;
	}

}
