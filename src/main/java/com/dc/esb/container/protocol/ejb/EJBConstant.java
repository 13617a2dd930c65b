/*
 * Defines the EJB version and session type enums and the attribute names under which
 * EJBProtocolProcessor reads and writes the settings of the common element.
 */
package com.dc.esb.container.protocol.ejb;

public class EJBConstant {
	public static enum EJBVersion {
		EJB2, EJB3
	}

	public static enum SessionType {
		STATEFUL, STATELESS
	}
	
	public static String REMOTE_INTERFACE = "remoteInterface";
	public static String EJB_LINK_NAME = "ejb-link-name";
	public static String SESSION_TYPE="session-type";
	public static String EJB_VERSION="ejb-version";
	public static String METHOD_NAME="methodName";
	public static String URI = "uri";
	public static String USERNAME = "username";
	public static String PASSWORD = "password";
	public static String JNDI="jndi";
}
