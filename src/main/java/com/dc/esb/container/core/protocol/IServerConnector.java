package com.dc.esb.container.core.protocol;

/**
 * <P>
 * 服务器端连接
 */
public interface IServerConnector extends IConnector{

}
