/*
 * Protocol settings for a TCP channel: id, name, mode, server-side flag and IO direction. It also
 * holds three TCPBaseConfig objects, for common, request and response settings.
 */
package com.dc.esb.container.protocol.tcp;

import com.dc.esb.container.core.protocol.AdvancedConfig;
import com.dc.esb.container.core.protocol.AdvancedProtocolConfig;
import com.dc.esb.container.core.protocol.ProtocolConfig;

import java.io.Serializable;

/**
 * 运行参数对象
 * 
 */
public class TCPProtocolConfig extends AdvancedConfig implements ProtocolConfig, AdvancedProtocolConfig, Serializable {

	/**
	 * 序列化ID
	 */
	private static final long serialVersionUID = 1797062023706839017L;

	/**
	 * 通讯ID
	 */
	private String id;
	
	/**
	 * 协议名称
	 */
	private String protocolName;
	
	private int mode;

	private boolean isServerSide;
	
	private int ioDirection;
	
	/**
	 * Each of the three configs starts with defaults and has no setter, so callers change settings
	 * through the objects the getters return.
	 */
	private TCPBaseConfig commonConfig= new TCPBaseConfig();
	
	private TCPBaseConfig reqConfig = new TCPBaseConfig();
	
	private TCPBaseConfig respConfig = new TCPBaseConfig();
	
	public TCPBaseConfig getCommonConfig() {
		return commonConfig;
	}

	public TCPBaseConfig getReqConfig() {
		return reqConfig;
	}

	public TCPBaseConfig getRespConfig() {
		return respConfig;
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
	
	/**
	 * Reports the isServerSide flag as set by setServerSide.
	 */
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

	
	/**
	 * Shows only the common settings, not the request or response ones.
	 */
	public String toString() {
		return commonConfig.toString();
	}
}
