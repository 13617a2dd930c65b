package com.dc.esb.container.core.protocol;

/*
 * 客户端连接
 */
public interface IClientConnector extends IConnector{

}
