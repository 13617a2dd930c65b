package com.dc.esb.dualasyn.interfaces.config;

/**
 * 
 * JMX相关配置信息.
 * 
 */
public class JMXBean {

	private String protocol = "rmi";

	private String host = "127.0.0.1";

	private int port = 1099;

	private String jmxdomainname = "dual";

	private boolean usejmx = true;

	/**
	 * 
	 * @param protocol
	 *            协议名称
	 * @param host
	 *            主机名称
	 * @param jmxdomain
	 *            domainname
	 * @param usejmx
	 *            是否使用jmx
	 * @param port
	 *            端口
	 */
	public JMXBean(String protocol, String host, String jmxdomain,
			boolean usejmx, int port) {

		// A null or blank argument keeps the default. For example, a protocol of "  " trims to
		// length 0, so protocol stays "rmi". Host and domain follow the same rule.
		if (protocol != null && protocol.trim().length() > 0) {
			this.protocol = protocol;
		}

		if (host != null && host.trim().length() > 0) {
			this.host = host;
		}

		if (jmxdomain != null && jmxdomain.trim().length() > 0) {
			this.jmxdomainname = jmxdomain;
		}

		// usejmx has no fallback and is always taken from the argument.
		this.usejmx = usejmx;

		// A zero or negative port keeps 1099, so passing -1 leaves port at 1099.
		if (port > 0) {
			this.port = port;
		}
	}

	public String getHost() {
		return host;
	}

	public String getJmxdomainname() {
		return jmxdomainname;
	}

	public int getPort() {
		return port;
	}

	public String getProtocol() {
		return protocol;
	}

	public boolean isUsejmx() {
		return usejmx;
	}
}
