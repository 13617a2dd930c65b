package com.dc.esb.dualasyn.interfaces.config;

/**
 * config entry of any server 
 * 
 */
public interface InnerServerConfig {
	/**
	 * Config key under which a server's name is stored.
	 */
	public static final String SERVER_NAME="server_name";
}
