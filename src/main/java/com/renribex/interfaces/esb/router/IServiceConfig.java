/*
 * One route entry, giving a service name and the address of its endpoint.
 */
package com.renribex.interfaces.esb.router;

import com.renribex.interfaces.esb.IAddress;

/**
 * 单一路由服务配置接口
 *
 */


public interface IServiceConfig {
			
	public String getName();
	
	/**
	 * 接入方
	 *
	 */
	public IAddress getAddress();
	
}
