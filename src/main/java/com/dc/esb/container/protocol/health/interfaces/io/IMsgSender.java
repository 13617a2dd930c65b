package com.dc.esb.container.protocol.health.interfaces.io;

/**
 * <p/>
 * 信息发送处理
 *
 */
public interface IMsgSender<T> {

    /**
     * 发送响应信息
     *
     * @param key     响应信息
     * @param respMsg 发送目标
     */
    void send(String key, T respMsg);

}
