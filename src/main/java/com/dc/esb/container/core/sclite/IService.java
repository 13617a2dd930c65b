package com.dc.esb.container.core.sclite;

import com.dc.esb.container.core.data.IServiceDataObject;

/**
 * 
 * 核心业务接口
 * 
 */
public interface IService {
	
	/**
	 * 核心业务接口
	 * 
	 * @param sdo
	 *            调用参数
	 * @param ctx
	 *            传输信息
	 * @return 结果值
	 * @throws InvokeException
	 *             服务调用异常
	 */
	IServiceDataObject invoke(IServiceDataObject sdo, IBaseContext ctx)
			throws InvokeException;

	/**
	 * 启动服务
	 */
	void start() throws ServiceMaintainException;

	/**
	 * 停止服务
	 */
	void stop() throws ServiceMaintainException;

	/**
	 * 返回服务是否启动状态
	 */
	boolean isStarted();
}
