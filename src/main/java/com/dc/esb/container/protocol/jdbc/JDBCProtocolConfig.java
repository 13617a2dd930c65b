/*
 * Holds one JDBC protocol endpoint's settings: id, protocol name, mode, side and IO direction as
 * plain fields, plus three JDBCBaseConfig groups. JDBCProtocolProcessor builds an instance, fills
 * the header fields through the setters and the common group in place through getCommonConfig,
 * then reads them all back when writing XML.
 */
package com.dc.esb.container.protocol.jdbc;

import com.dc.esb.container.core.protocol.AdvancedConfig;
import com.dc.esb.container.core.protocol.ProtocolConfig;

import java.io.Serializable;

public class JDBCProtocolConfig extends AdvancedConfig implements ProtocolConfig, Serializable {
	private String id;
	private String protocolName;
	/**
	 * 0 stands for synchronous in the processor; -1 makes the writer omit the mode element.
	 */
	private int mode;
	private boolean isServerSide;
	// common config
	private JDBCBaseConfig commonConfig = new JDBCBaseConfig();
	private int ioDirectorn = 0;
	/**
	 * Created up front, like commonConfig, so the getters never return null.
	 */
	private JDBCBaseConfig reqConfig = new JDBCBaseConfig();
	private JDBCBaseConfig respConfig = new JDBCBaseConfig();

	public JDBCBaseConfig getCommonConfig() {
		return commonConfig;
	}

	public JDBCBaseConfig getReqConfig() {
		return reqConfig;
	}

	public JDBCBaseConfig getRespConfig() {
		return respConfig;
	}

	@Override
	public String getID() {
		return id;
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
		return isServerSide;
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

	@Override
	public int getIODirection() {
		return ioDirectorn;
	}

	@Override
	public void setIODirection(int ioDirection) {
		this.ioDirectorn = ioDirection;
	}

}
