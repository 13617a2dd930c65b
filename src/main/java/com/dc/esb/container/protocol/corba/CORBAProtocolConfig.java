package com.dc.esb.container.protocol.corba;

import com.dc.esb.container.core.protocol.ProtocolConfig;

import java.util.Properties;

public class CORBAProtocolConfig implements ProtocolConfig {
	private String id;
	private String protocolName;
	private int mode;
	private boolean isServerSide;
	private int ioDirection;
	private String ip = "127.0.0.1";
	private int port = 9999;
	/**
	 * Returned by reference from getCorbaProperty, so callers add entries straight into this
	 * object. The connector reads implName, helperName, resultName and method from it.
	 */
	private Properties corbaProperty = new Properties();

	public Properties getCorbaProperty() {
		return corbaProperty;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getID() {
		return id;
	}

	public int getMode() {
		return mode;
	}

	public String getProtocolName() {
		return protocolName;
	}

	public boolean getServerSide() {
		return isServerSide;
	}

	public void setID(String id) {
		this.id = id;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setProtocolName(String protocolName) {
		this.protocolName = protocolName;
	}

	public void setServerSide(boolean isServerSide) {
		this.isServerSide = isServerSide;
	}

	public int getIODirection() {
		return ioDirection;
	}

	public void setIODirection(int ioDirection) {
		this.ioDirection = ioDirection;
	}

}
