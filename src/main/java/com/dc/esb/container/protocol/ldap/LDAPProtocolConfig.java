/*
 * Holds one LDAP endpoint's settings: header values (id, name, mode, I/O direction and side)
 * through the ProtocolConfig accessors, advanced parameters inherited from AdvancedConfig, and an
 * LDAPBaseConfig of connection settings. LDAPProtocolProcessor fills and serializes it, and the
 * client proxy reads it to build a directory context.
 */
package com.dc.esb.container.protocol.ldap;

import com.dc.esb.container.core.protocol.AdvancedConfig;
import com.dc.esb.container.core.protocol.ProtocolConfig;

import java.io.Serializable;

public class LDAPProtocolConfig extends AdvancedConfig implements ProtocolConfig,
        Serializable {
	private String id;

	private String protocolName;

	/**
	 * Mode codes as set by the processor: 0 synchronous, 1 asynchronous, 2 pseudo-asynchronous.
	 */
	private int mode;

	private boolean isServerSide;

	private int ioDirection;

	/**
	 * Created with the object and never replaced, so getCommonConfig never returns null and
	 * callers change it in place.
	 */
	private LDAPBaseConfig commonConfig = new LDAPBaseConfig();

	@Override
    public String getID() {
		return id;
	}

	@Override
    public int getIODirection() {
		return ioDirection;
	}

	@Override
    public int getMode() {
		return mode;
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
    public void setIODirection(int ioDirection) {
		this.ioDirection = ioDirection;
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
	
	public LDAPBaseConfig getCommonConfig() {
		return this.commonConfig;
	}
}
