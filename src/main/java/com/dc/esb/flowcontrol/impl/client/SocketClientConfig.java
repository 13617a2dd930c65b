package com.dc.esb.flowcontrol.impl.client;

/**
 * 流控服务器的 socket 地址
 */
public class SocketClientConfig {

	private String ip;
	/**
	 * No range check; zero is what TokenClientConfig passes when no port is set.
	 */
	private int port;

	public SocketClientConfig(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}
}
