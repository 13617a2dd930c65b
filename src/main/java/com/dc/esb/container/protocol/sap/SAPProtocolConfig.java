/*
 * Holds the settings of one SAP protocol endpoint: the id, mode, direction, name and server-side
 * flag required by the protocol interfaces, plus the SAP repository, function name, connection
 * pool size and the nested base and server settings. It is a getter/setter bean with no
 * validation, and Serializable lets instances be serialized.
 */
package com.dc.esb.container.protocol.sap;

import com.dc.esb.container.core.protocol.AdvancedConfig;
import com.dc.esb.container.core.protocol.AdvancedProtocolConfig;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.protocol.sap.server.SAPServerConfig;

import java.io.Serializable;

public class SAPProtocolConfig extends AdvancedConfig implements ProtocolConfig,AdvancedProtocolConfig,Serializable{
	
	private String id;
	private String protocolName;
	private int mode;
	private boolean isServerSide;
	private int ioDirection;
	private String repository;
	private String functionName;
	/**
	 * Stays 10 unless setConnectionPoolsize is called.
	 */
	private int connectionPoolsize = 10;
	private SAPBaseConfig baseConfig;
	private SAPServerConfig serverConfig;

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
		
		return isServerSide;
	}

	@Override
	public void setID(String id) {
		this.id = id;
		
	}

	@Override
	public void setIODirection(int direction) {
		
		this.ioDirection = direction;
	}

	@Override
	public void setMode(int mode) {
		
		this.mode = mode;
	}

	@Override
	public void setProtocolName(String protocolName) {
		
		this.protocolName = protocolName;
	}

	/**
	 * Stores the isProvider argument as the flag later returned by getServerSide.
	 */
	@Override
	public void setServerSide(boolean isProvider) {
		this.isServerSide = isProvider;
		
	}
	
	public void setBaseConfig(SAPBaseConfig baseConfig) {
		this.baseConfig = baseConfig;
	}

	/**
	 * Creates and keeps an empty SAPBaseConfig on the first call when none was set. It therefore
	 * never returns null, and changes made to the returned object persist in this config.
	 */
	public SAPBaseConfig getBaseConfig() {
		if(baseConfig == null)
			baseConfig = new SAPBaseConfig();
		
		return baseConfig;
	}
	
	public String getRepository() {
		return repository;
	}

	public void setRepository(String repository) {
		this.repository = repository;
	}

	public String getFunctionName() {
		return functionName;
	}

	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}

	public void setConnectionPoolsize(int connectionPoolsize) {
		this.connectionPoolsize = connectionPoolsize;
	}

	public int getConnectionPoolsize() {
		return connectionPoolsize;
	}

	public void setServerConfig(SAPServerConfig serverConfig) {
		this.serverConfig=serverConfig;
		
	}

	/**
	 * Same lazy default as getBaseConfig, applied to the server settings.
	 */
	public SAPServerConfig getServerConfig() {
		if(serverConfig == null){
			serverConfig = new SAPServerConfig();
		}
		return serverConfig;
	}

	

}
