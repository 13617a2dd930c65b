package com.dc.esb.panoramic.bean;

/**
 * One member of a cluster: its location (node name), address and port.
 */
public class ClusterParam {
	private String location;
	private String ip;
	/**
	 * The port is kept as a string; nothing here checks that it is a number.
	 */
	private String port;
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public String getPort() {
		return port;
	}
	public void setPort(String port) {
		this.port = port;
	}
}
