package com.dc.esb.container.protocol.microservice;

import com.dc.esb.container.core.protocol.AdvancedConfig;
import com.dc.esb.container.core.protocol.AdvancedProtocolConfig;
import com.dc.esb.container.core.protocol.ProtocolConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
/**
 * Settings of a microservice protocol: header attributes, the servers requests go to, the response part and the advanced parameters.
 */
public class MicroServiceProtocolConfig extends AdvancedConfig implements ProtocolConfig, AdvancedProtocolConfig, Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String protocolName;

	private int mode;

	private boolean isServerSide;

	private int ioDirection;

	/**
	 * Starts empty, never null. The getter returns this live list, so request servers are added
	 * through getReqConfig().
	 */
	private List<MicroServiceBaseConfig> reqConfig = new ArrayList<MicroServiceBaseConfig>();

	/**
	 * Unlike the request side's list, this is a single section. It is created with the object and
	 * has no setter.
	 */
	private MicroServiceBaseConfig respConfig = new MicroServiceBaseConfig();

	public List<MicroServiceBaseConfig> getReqConfig() {
		return reqConfig;
	}

	public MicroServiceBaseConfig getRespConfig() {
		return respConfig;
	}

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public String getProtocolName() {
		return protocolName;
	}

	public void setProtocolName(String protocolName) {
		this.protocolName = protocolName;
	}

	public boolean getServerSide() {
		return isServerSide;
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
