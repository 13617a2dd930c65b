/*
 * Describes a token server's configuration. It holds the key strings under which settings are
 * named, and typed getters for local and remote endpoints, timing values, service names and the
 * security switch. The admin-server flag is the only value with a setter.
 */
package com.dc.esb.monitor.view.monitor.beans.flowserver.interfaces;

public interface ITokenServerConfig {

	/**
	 * Each constant is a setting key as a literal string; only STARTUPTIME's value begins with a
	 * capital letter, so lookups must use that exact case.
	 */
	public static final String ISADMINSERVER = "isAdminServer";

	public static final String LOCALNAME = "localName";

	public static final String LOCALIP = "localIP";

	public static final String LOCALPORT = "localPort";

	public static final String SOCKETNUM = "socketNum";

	public static final String REMOTEIP = "remoteIP";

	public static final String REMOTEPORT = "remotePort";

	public static final String TOKENCALLBACKTIME = "tokenCallbackTime";

	public static final String STARTUPTIME = "StartupTime";

	public static final String REMOTESERVICENAME = "remoteServiceName";

	public static final String SLEEPTIME = "sleepTime";

	public static final String RECSERVICENAME = "recServiceName";

	public static final String SECURITYSWITCH = "securitySwitch";

	public String getInstallRoot();

	public long getTokenCallbackTime();

	public int getSocketNum();

	public String getLocalName();

	public boolean isAdminServer();

	public String getStartupTime();

	public void setIsAdminServer(boolean isAdmin);

	public int getLocalPort();

	public int getRemotePort();

	/**
	 * This getter name keeps a lower-case r, unlike the other getters, so implementations must
	 * match it exactly.
	 */
	public String getremoteIP();

	public String getRemoteServiceName();

	/**
	 * Sleep time comes back as a String while the callback time is a long, so any numeric use of
	 * it needs parsing.
	 */
	public String getSleepTime();

	public String getRecServiceName();

	public String getSecuritySwitch();
}
