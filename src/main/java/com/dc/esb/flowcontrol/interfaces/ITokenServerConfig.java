/*
 * Typed server-side settings: local name, IP and ports, remote host and service, socket count,
 * callback and startup times, a security switch and validation and pulse periods. The only setter
 * in the interface changes the admin-server flag, so that one value can change at run time. The
 * string constants give each setting's key spelling.
 */
package com.dc.esb.flowcontrol.interfaces;

public abstract interface ITokenServerConfig {

	public static final String ISADMINSERVER = "isAdminServer";
	public static final String LOCALNAME = "localName";
	public static final String LOCALIP = "localIP";
	public static final String LOCALPORT = "localPort";
	public static final String SOCKETNUM = "socketNum";
	public static final String REMOTEIP = "remoteIP";
	public static final String REMOTEPORT = "remotePort";
	public static final String TOKENCALLBACKTIME = "tokenCallbackTime";
	/**
	 * Its value starts with a capital letter ("StartupTime"), unlike the other keys, so lookups
	 * must use it as written.
	 */
	public static final String STARTUPTIME = "StartupTime";
	public static final String REMOTESERVICENAME = "remoteServiceName";
	public static final String SLEEPTIME = "sleepTime";
	public static final String RECSERVICENAME = "recServiceName";
	public static final String SECURITYSWITCH = "securitySwitch";
	public static final String DATAPORT = "dataPort";
	/**
	 * This is the only constant that is a long value rather than a key name.
	 */
	public static final long FLOWPULSETIME = 10L;
	public static final String USEREMOTEHOST = "useRemoteHost";
	public static final String MAINSERVERVALIPERIOD = "mainServerValiPeriod";
	public static final String TOKENCALLBACKPERIOD = "tokenCallbackPeriod";
	public static final String SOCKET_READ_TIMEOUT = "socket_read_timeout";

	public abstract int getSocketReadTimeout();

	public abstract String getInstallRoot();

	public abstract long getTokenCallbackTime();

	public abstract long getTokenCallbackPeriod();

	public abstract int getSocketNum();

	public abstract String getLocalName();

	public abstract boolean isAdminServer();

	public abstract String getStartupTime();

	/**
	 * This setter is the one mutable value in the interface, so isAdminServer can change between
	 * calls.
	 */
	public abstract void setIsAdminServer(boolean paramBoolean);

	public abstract boolean useRemoteHost();

	public abstract int getLocalPort();

	public abstract int getDataPort();

	public abstract int getRemotePort();

	/**
	 * Lowercase r in getremoteIP; implementers must keep this spelling.
	 */
	public abstract String getremoteIP();

	public abstract String getRemoteServiceName();

	/**
	 * Returns a String, while getTokenCallbackTime and getTokenCallbackPeriod return long values.
	 */
	public abstract String getSleepTime();

	public abstract String getSecuritySwitch();

	public abstract long getMainServerValiPeriod();

	public abstract long getPulseIntervalTime();
}
