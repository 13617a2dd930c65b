/*
 * Protocol configuration for an EJB endpoint: the ProtocolConfig fields id, name, mode, side and
 * I/O direction, plus three EJBBaseConfig holders for common, request and response settings. The
 * holders are created with the object and returned by reference, so callers fill them in place.
 */
package com.dc.esb.container.protocol.ejb;

import com.dc.esb.container.core.protocol.ProtocolConfig;

public class EJBProtocolConfig implements ProtocolConfig {

	private String id;

	private String protocolName;

	/**
	 * Left at 0 unless set, which the processor writes as synchronous.
	 */
	private int mode;

	private boolean isServerSide;

	/**
	 * 0 means DataIn/DataOut, 1 DataIn and 2 DataOut, as EJBProtocolProcessor maps them.
	 */
	private int ioDirection = 0;
	
	private EJBBaseConfig commonConfig = new EJBBaseConfig();

	EJBBaseConfig reqConfig = new EJBBaseConfig();

	EJBBaseConfig respConfig = new EJBBaseConfig();

	@Override
	public String getID() {
		return id;
	}

	@Override
	public int getMode() {
		return this.mode;
	}

	@Override
	public String getProtocolName() {
		return protocolName;
	}

	@Override
	public boolean getServerSide() {
		return this.isServerSide;
	}

	@Override
	public void setID(String id) {
		this.id = id;
	}

	@Override
	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	public void setProtocolName(String protocolName) {
		this.protocolName = protocolName;
	}

	@Override
	public void setServerSide(boolean isServerSide) {
		this.isServerSide = isServerSide;
	}

	public EJBBaseConfig getCommonConfig() {
		return commonConfig;
	}

	public EJBBaseConfig getReqConfig() {
		return reqConfig;
	}

	public EJBBaseConfig getRespConfig() {
		return respConfig;
	}

	@Override
	public int getIODirection() {
		return this.ioDirection;
	}

	@Override
	public void setIODirection(int ioDirection) {
		this.ioDirection = ioDirection;
	}

}
