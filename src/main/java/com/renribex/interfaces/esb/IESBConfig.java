package com.renribex.interfaces.esb;

/**
 * An application's ESB configuration: its install root and the properties read from it.
 */
public interface IESBConfig {

	public String getInstallRoot();

	public String getProperty(String name);

	public String getProperty(String name, String defaultValue);

	/**
	 * Bit mask of the node's roles: 1 consumer (in), 2 provider (out), 4 kernel router.
	 */
	public int getNodeType();

	/**
	 * ClientHelper passes this as the wait to ConsumerClient.send.
	 */
	public int getSleepTime();
}
