package com.dc.esb.container.core.sclite;

/**
 * 基本服务
 *
 */
public interface IBaseService extends IService{

}
