/*
 * Collects one protocol's settings: its id, name, mode, server or client side, IO direction, and
 * three JMSBaseConfig groups for common, request and response settings. The three groups are
 * created with the object and have no setters, so callers fill them in through the getters, which
 * return the live instances.
 */
package com.dc.esb.container.protocol.jms;

import com.dc.esb.container.core.protocol.AdvancedConfig;
import com.dc.esb.container.core.protocol.ProtocolConfig;

import java.io.Serializable;

/**
 * JMS协议配置中心实体类<br>
 * 包含公共、请求、响应三组JMSBaseConfig配置。
 */
public class JMSProtocolConfig extends AdvancedConfig implements ProtocolConfig,Serializable{
			
	private String id;
	/**
	 * 协议名
	 */
	private String protocolName;
	private int mode;
	/**
	 * true服务端,false客户端
	 */
	private boolean isServerSide;
	
	/** IO方向 */
	private int ioDirection;
	
	/**
	 * Each group starts with JMSBaseConfig's initial values, including the factory class, one
	 * session and a zero read timeout.
	 */
	private JMSBaseConfig commonConfig = new JMSBaseConfig();
	private JMSBaseConfig reqConfig = new JMSBaseConfig();
	private JMSBaseConfig respConfig = new JMSBaseConfig();
	
//===============================Request
	/**
	 * 请求配置
	 * @return
	 */
	public JMSBaseConfig getReqConfig() {
		return reqConfig;
	}
//===============================Response
	/**
	 * 响应配置
	 * @return
	 */
	public JMSBaseConfig getRespConfig() {
		return respConfig;
	}
	
	public JMSBaseConfig getCommonConfig() {
		return commonConfig;
	}
//##########################以下继承成员方法##########################################	
	@Override
	public String getID(){
		return this.id;
	}
	@Override
	public int getMode() {
		return mode;
	}
	@Override
	public String getProtocolName(){
		return this.protocolName;
	}
	
	@Override
	public boolean getServerSide(){
		return this.isServerSide;
	}
	@Override
	public void setID(String id){
		this.id = id;
	}

	@Override
	public void setMode(int mode) {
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
	public void setIODirection(int ioDirection) {
		this.ioDirection = ioDirection;
	}
}
