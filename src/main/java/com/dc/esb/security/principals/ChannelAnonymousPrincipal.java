package com.dc.esb.security.principals;

import java.io.Serializable;
import java.security.Principal;

/**
 *认证中心匿名用户主体
 *
 */
public class ChannelAnonymousPrincipal implements Principal, Serializable
{
	private static final long serialVersionUID = 6129380537465201873L;

	//用户名
	private String name;

	public ChannelAnonymousPrincipal(String name)
	{
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Prints as "name:" followed by the name. Equality is by instance, since equals is not
	 * overridden.
	 */
	public String toString(){
		return "name:" + name;
	}
}
