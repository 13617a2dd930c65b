/*
 * Holds the flow-control server settings, loaded once from
 * conf/flowcontrol_server_config.properties under an install root. getConfig lazily creates the
 * single instance, whose constructor calls reload. The root comes from the system property
 * com.dc.install_path or, when that is unset, from the static appRoot, so setRoot must run before
 * the first getConfig for that fallback to apply. The getters read the loaded Properties; most
 * throw NullPointerException when a key is missing or blank, while socket count and callback time
 * fall back to defaults.
 */
package com.dc.esb.monitor.view.monitor.beans.flowserver.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.monitor.beans.flowserver.interfaces.ITokenServerConfig;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class TokenServerConfig implements ITokenServerConfig
{
	private static MyLog log = MyLogHelper.getFactory().getLog(
			TokenServerConfig.class);

	/**
	 * Shared by every instance and overwritten by reload with the root actually used.
	 */
	public static String appRoot;

	public Properties props = new Properties();

	private static final Object object = new Object();
	private static ITokenServerConfig config = null;

	public static void setRoot(String path)
	{
		appRoot = path;
	}

	public String getInstallRoot()
	{
		return appRoot;
	}

	public String getProperty(String name)
	{
		return props.getProperty(name);
	}

	public int getSocketNum()
	{
		String socketNumStr = getProperty("socketNum");
		if (socketNumStr == null || "".equals(socketNumStr.trim()))
			return 100;
		return Integer.parseInt(socketNumStr);
	}

	public int getLocalPort()
	{
		String localPort = getProperty("localPort");
		if (localPort == null || "".equals(localPort.trim()))
			throw new NullPointerException("LOCALPORT is null");
		return Integer.parseInt(localPort);
	}

	public long getTokenCallbackTime()
	{
		String tokenCallbackTime = props.getProperty("tokenCallbackTime");
		if (tokenCallbackTime == null || "".equals(tokenCallbackTime.trim()))
			return 1800L;

		return Long.parseLong(tokenCallbackTime);
	}

	public static ITokenServerConfig getConfig()
	{
		// Double-checked locking: the second null test inside the lock stops two threads from both
		// constructing an instance.
		if (config == null)
			synchronized (object)
			{
				if (config == null)
					config = new TokenServerConfig();
			}
		return config;
	}

	private TokenServerConfig()
	{
		reload();
	}

	private void reload()
	{
		log.debug("load flowcontrol_config.properties");

		String instroot = System.getProperty("com.dc.install_path");
		FileInputStream fin = null;
		if (instroot == null)
		{
			// If setRoot was never called, appRoot is null and the path becomes "null" + separator
			// + "conf".
			instroot = appRoot;
			if (this.log.isDebugEnabled())
			{
				log.debug("Undefine  the parameter [-Dflowconrol.install_path],using specifid:"
						+ appRoot);
			}

		}

		try
		{
			// With a root of /opt/esb this opens
			// /opt/esb/conf/flowcontrol_server_config.properties.
			fin = new FileInputStream(new File(instroot + File.separator
					+ "conf", "flowcontrol_server_config.properties"));
			props.load(fin);
		} catch (Exception ex)
		{
			// A load failure is only logged: props stays empty, so the required getters later
			// throw and the others return their defaults.
			if (this.log.isErrorEnabled())
				this.log.error("Load system config error.", ex);
		} finally
		{
			try
			{
				// fin is null when the file could not be opened; the resulting
				// NullPointerException is absorbed by the empty catch.
				fin.close();
			} catch (Exception ex)
			{
			}
		}

		appRoot = instroot;

		log.debug("the root path is: " + appRoot);

		// Load time in milliseconds since the epoch, read back by getStartupTime.
		props.put("StartupTime", String.valueOf(System.currentTimeMillis()));
	}

	public String getLocalName()
	{
		String localName = getProperty("localName");
		if (localName == null || "".equals(localName.trim()))
			throw new NullPointerException("localName is null");

		return localName;
	}

	public boolean isAdminServer()
	{
		String isAdminserver = getProperty("isAdminServer");
		if (isAdminserver == null || "".equals(isAdminserver.trim()))
			throw new NullPointerException("isAdminServer is null");

		// Boolean's string constructor gives true only for "true", ignoring case; any other
		// non-blank text gives false.
		return new Boolean(isAdminserver);
	}

	public void setIsAdminServer(boolean b)
	{

		// Changes only the in-memory value; nothing is written back to the file.
		props.put("isAdminServer", String.valueOf(b));

	}

	public int getRemotePort()
	{
		String remotePort = getProperty("remotePort");
		if (remotePort == null || "".equals(remotePort.trim()))
			throw new NullPointerException("remotePort is null");

		return Integer.parseInt(remotePort);
	}

	public String getremoteIP()
	{
		String remoteIP = getProperty("remoteIP");
		if (remoteIP == null || "".equals(remoteIP.trim()))
			throw new NullPointerException("remoteIP is null");

		return remoteIP;
	}

	public String getStartupTime()
	{
		String startupTime = getProperty("StartupTime");
		if (startupTime == null || "".equals(startupTime.trim()))
			throw new NullPointerException("startupTime is null");

		return startupTime;
	}

	public String getRemoteServiceName()
	{
		String remoteServiceName = getProperty("remoteServiceName");
		if (remoteServiceName == null || "".equals(remoteServiceName.trim()))
			throw new NullPointerException("remoteServiceName is null");

		return remoteServiceName;
	}

	public String getSleepTime()
	{
		String sleepTime = getProperty("sleepTime");
		if (sleepTime == null || "".equals(sleepTime.trim()))
			throw new NullPointerException("sleepTime is null");

		// Returned as a string without parsing, so callers must convert and validate it
		// themselves.
		return sleepTime;
	}

	public String getRecServiceName()
	{
		String recServiceName = getProperty("recServiceName");
		if (recServiceName == null || "".equals(recServiceName.trim()))
			throw new NullPointerException("recServiceName is null");

		return recServiceName;
	}

	@Override
	public String getSecuritySwitch()
	{
		String securitySwitch = getProperty("securitySwitch");
		if (securitySwitch == null || "".equals(securitySwitch.trim()))
			throw new NullPointerException("securitySwitch is null");

		return securitySwitch;
	}
}
