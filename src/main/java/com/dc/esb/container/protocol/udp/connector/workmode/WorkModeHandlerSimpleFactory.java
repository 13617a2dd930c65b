/*
 * Lazily created singleton that chooses a handler class from the config's work mode: 0 gives
 * UnicastHandler, 2 gives BroadcastHandler, and any other value gives MulticastHandler. Each call
 * builds a new handler, and its constructor opens the socket right away.
 */
package com.dc.esb.container.protocol.udp.connector.workmode;

import com.dc.esb.container.protocol.udp.UDPProtocolConfig;
import com.dc.esb.container.protocol.udp.connector.workmode.impl.BroadcastHandler;
import com.dc.esb.container.protocol.udp.connector.workmode.impl.MulticastHandler;
import com.dc.esb.container.protocol.udp.connector.workmode.impl.UnicastHandler;

/**
 * 
 * @description 
 * 服务器接入点处理器简单工厂，在该工厂类中使用工厂模式创建接入点对象
 */
public class WorkModeHandlerSimpleFactory {	
	private static WorkModeHandlerSimpleFactory instance = null;
	private WorkModeHandlerSimpleFactory(){
		
	}
	
	/**
	 * 返回单例对象
	 * @return
	 */
	public static WorkModeHandlerSimpleFactory getInstance(){
		// The lock makes the null check and the creation one step, so concurrent first callers all
		// get the same instance.
		synchronized(WorkModeHandlerSimpleFactory.class){
			if(instance == null){
				instance = new WorkModeHandlerSimpleFactory();
			}
		}
		return instance;
	}
	
	/**
	 * 根据UDP配置信息得到相应的服务器接入点对象
	 * @param config UDP配置信息
	 * @return 服务器接入点对象
	 */
	public WorkModeHandler createHandlerByMode(UDPProtocolConfig config){
		WorkModeHandler handler = null;
		if(0 == config.getWorkMode()){//单播
			handler = new UnicastHandler(config);
		}else if(2 == config.getWorkMode()){//广播
			handler = new BroadcastHandler(config);
		}else{
			handler = new MulticastHandler(config);
		}
		return handler;
	}
}
