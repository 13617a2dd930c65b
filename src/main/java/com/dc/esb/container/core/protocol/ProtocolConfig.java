/*
 * Settings a connector reads: sync or async mode, an ID usable as a cache name, the registered
 * protocol name, whether it is the server side, and its data direction.
 */
package com.dc.esb.container.core.protocol;

/**
 * <P>
 * 协议配置接口
 * 
 */
public interface ProtocolConfig {
	/**
	 * 返回连接方式 ，同步或者是异步
	 */
	int getMode();
	
	void setMode(int mode);

	/**
	 * 返回当前配置的唯一标识
	 */
	String getID();

	/**
	 * 设置当前配置的唯一标识.(用来在项目中确定一个可用于系统缓存的名字)
	 */
	void setID(String id);

	/**
	 * 设置当前在注册到DefaultProtocolFactory中的协议名称
	 */
	void setProtocolName(String name);

	/**
	 * 当前在注册到DefaultProtocolFactory中的协议名称
	 */
	String getProtocolName();

	/**
	 * 服务端标识
	 */
	void setServerSide(boolean b);

	/**
	 * 获取是否是服务端
	 */
	boolean getServerSide();
	
	public int getIODirection() ;
	public void setIODirection(int dir);
}
