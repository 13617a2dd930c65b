package com.dc.esb.monitor.impls.cluster;


/**
 * A cluster member's address and name; a plain holder without checks.
 */
public class ClusterClient {

	private String ip;
	private String name;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
