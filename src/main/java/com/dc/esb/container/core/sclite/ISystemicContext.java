package com.dc.esb.container.core.sclite;

/**
 * 传输于系统间的信息<br>
 * ,Session主要用于传输的相关信息实现对日志的控制, 提供了在一个系统或平台中序列化/反序列化的具体方法
 * 
 */
public interface ISystemicContext  extends IBaseContext {

	/**
	 * 路由参数,返回交易编号
	 */
	String getSerial();

	/**
	 * 关闭端到端连接,对于连接池需要回收连接的情况，在交易完成后调用close()接口
	 */
	void close();
}
