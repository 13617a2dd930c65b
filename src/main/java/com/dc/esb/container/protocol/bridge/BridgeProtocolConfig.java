/*
 * Carries a bridge protocol's settings: id, name, mode, side and IO direction. It also holds a
 * nested base config with the timeout and, through the advanced superclass, extra key/value
 * parameters. The processor fills it when reading XML and reads it back when writing.
 */
package com.dc.esb.container.protocol.bridge;

import com.dc.esb.container.core.protocol.AdvancedConfig;
import com.dc.esb.container.core.protocol.AdvancedProtocolConfig;
import com.dc.esb.container.core.protocol.ProtocolConfig;

import java.io.Serializable;

public class BridgeProtocolConfig extends AdvancedConfig implements ProtocolConfig, AdvancedProtocolConfig, Serializable{

	private String id;
	private String protocolName;
	
	/**
	 * 0: synchronous
	 * 1: asynchronous
	 * 2: pseudo-asynchronous
	 */
	private int mode;
	private boolean isServerSide;
	
	/**
	 * 0 is DataIn/DataOut, 1 is DataIn and 2 is DataOut, as the processor maps them.
	 */
	private int ioDirection;
	
	
	private BridgeBaseConfig bidgeBaseConfig;
	
	
	
	@Override
	public String getID(){
		return id;
	}
	@Override
	public int getMode(){
		return mode;
	}
	@Override
	public String getProtocolName(){
		return protocolName;
	}
	@Override
	public boolean getServerSide(){
		return isServerSide;
	}
	@Override
	public void setID(String id){
		this.id = id;
	}
	@Override
	public void setMode(int mode){
		this.mode = mode;
	}
	@Override
	public void setProtocolName(String protocolName){
		this.protocolName = protocolName;
	}
	@Override
	public void setServerSide(boolean isServerSide){
		this.isServerSide = isServerSide;
	}
	
	

	@Override
	public int getIODirection() {
		
		return ioDirection;
	}
	
	@Override
	public void setIODirection(int direction) {
		this.ioDirection = direction;
		
	}	
	@Override
	public String toString(){
		return bidgeBaseConfig.toString();
	}
	/**
	 * Creates an empty base config on first access, so the writer and the connector get an object
	 * from this getter even when none was set.
	 */
	public BridgeBaseConfig getBidgeBaseConfig() {
		if(bidgeBaseConfig == null){
			bidgeBaseConfig = new BridgeBaseConfig();
		}
		return bidgeBaseConfig;
	}
	public void setBidgeBaseConfig(BridgeBaseConfig bidgeBaseConfig) {
		this.bidgeBaseConfig = bidgeBaseConfig;
	}

}
