package com.dc.esb.dualasyn.admin;

import com.renribex.interfaces.esb.client.IServiceHandler;

import java.util.Properties;

/**
 * 管理组件对外提供的接口
 * 
 */
public interface IAdminClient {
	/**
	 * 启动消息监听器，监听消息并处理
	 * 
	 * @param handler
	 *            - 处理器
	 * @param selector
	 *            - 消息目的地
	 * @throws AdminException
	 */
	void startListener(IServiceHandler handler, String selector)
			throws AdminException;

	/**
	 * 发送请求
	 * 
	 * @param msgPro
	 *            - 消息头
	 * @throws AdminException
	 * @return
	 */
	byte[] send(Properties msgPro) throws AdminException;
	
}
