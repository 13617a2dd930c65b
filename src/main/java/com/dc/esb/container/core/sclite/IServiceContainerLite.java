package com.dc.esb.container.core.sclite;

/**
 * 轻量级的服务容器,只有服务定位功能
 * 
 */
public interface IServiceContainerLite {
	
	/**
	 * 根据服务名称获取服务
	 */
	IService getService(String serviceName) throws ServiceMaintainException;
}
