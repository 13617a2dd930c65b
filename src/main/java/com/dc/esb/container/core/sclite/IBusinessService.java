package com.dc.esb.container.core.sclite;

/**
 * 业务功能接口
 *
 */
public interface IBusinessService extends IService {
	
}
