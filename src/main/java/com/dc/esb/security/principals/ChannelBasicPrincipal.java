/*
 * Holds a user name and a password digest as a serializable Principal for the security center.
 */
package com.dc.esb.security.principals;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.Serializable;
import java.security.Principal;

/**
 *认证中心用户名密码主体
 *
 */
public class ChannelBasicPrincipal implements Principal, Serializable 
{
	private static final long serialVersionUID = -2680746225179868872L;
	
	static MyLog log = MyLogHelper.getFactory().getLog(ChannelBasicPrincipal.class);
	
	//用户名
	private String name;
	
	//密码摘要
	private String passwordDigest;
	
	public ChannelBasicPrincipal(String name,String passwordDigest)
	{
		this.name=name;
		this.passwordDigest=passwordDigest;
	}
	
	public String getName() {
		return name;
	}

	public String getPasswordDigest() {
		return passwordDigest;
	}

	/**
	 * Only the digest can be replaced after construction; the name is fixed.
	 */
	public void setPasswordDigest(String passwordDigest) {
		this.passwordDigest = passwordDigest;
	}


	/**
	 * The separators are the literal characters /r/n, so name a and digest b give
	 * name:a/r/npasswordDigest:b/r/n on one line.
	 */
	public String toString(){
		return  "name:" + name + "/r/n"+
				"passwordDigest:" + passwordDigest + "/r/n"
				;
	}
	
}
