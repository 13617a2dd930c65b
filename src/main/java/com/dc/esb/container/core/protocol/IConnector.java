package com.dc.esb.container.core.protocol;

import com.dc.esb.container.core.sclite.IBaseContext;

import java.io.IOException;

/**
 * <P>
 * 连接器接口
 * 
 * @see ProtocolType
 */
public interface IConnector {
	/**
	 * 设置连接配置，server配置中，不进行使用
	 */
	void setConfig(ProtocolConfig config);

	/**
	 * 返回配置对象
	 */
	ProtocolConfig getConfig();

	/**
	 * 只对服务端有用，客户端不使用，就是端口绑定， socket.bind(int port) 提供给外部访问<br>
	 * 客户端，因发起端的调用而进行连接 socket.connect(InetAddress remoteAddr, remotePort)
	 */
	void start() throws ConnectException;

	/**
	 * 只对服务端有用，客户端不使用 当所有的异步线程关闭，发布器应设置进入暂停状态
	 */
	void stop() throws ConnectException;

	/**
	 * 返回连接器是否启动状态
	 */
	boolean isStarted();

	/**
	 * 连接方式
	 */
	int getProtocolMode();

	/**
	 * 接收数据,协议规则类自动地接收调整数据，填充messageobject数据<br>
	 * <li>服务端:程序必须处于循环的状态下读取<br>
	 * <li>客户端:返回消息与接收消息是同步的
	 */
	Object receive(IBaseContext ctx) throws IOException;

	/**
	 * 发送数据<br>
	 * <li>服务端:发送外部返回消息或广播消息<br>
	 * <li>客户端:发送请求消息,扩展功能包括心跳检测,连接检测(是否放到上一层?)
	 */
	Object send(IBaseContext ctx) throws IOException;
}
