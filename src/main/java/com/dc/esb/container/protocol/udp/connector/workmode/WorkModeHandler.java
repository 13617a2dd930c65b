package com.dc.esb.container.protocol.udp.connector.workmode;

import com.dc.esb.container.core.sclite.IBaseContext;

import java.net.DatagramPacket;

/**
 * 
 * 功能描述: 
 * 服务器端接入点接口，定义了服务器能够支持的请求的方法
 * 
 *
 */
public interface WorkModeHandler{
	/**
	 * 发送事件处理器进行消息的写操作
	 * @param context
	 * @return
	 */
	public DatagramPacket send(IBaseContext context) throws Exception;
	
	/**
	 * 接收对象中间件进行服务器消息的读取
	 * 
	 * @return 消息
	 */
	public Object receive() throws Exception;
	
	/**
	 * 关闭与服务器的连接
	 */
	public void stop();
}
