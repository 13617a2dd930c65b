package com.dc.esb.proxyservice.dispose;

import com.dc.esb.proxyservice.message.ExchangeMessage;

/**
 * Preprocesses the header of a received message as described by a HeaderInfo.
 */
public interface Pretreatment {

    /**
     * 上送报文头部的处理
     * @param dispatchServiceId 该组合服务是从哪里分发过来的
     * @param exMsg 本机的组合服务所接收到的消息
     * @param headerInfo 对报文的报文头处理的描述信息
     */
    boolean pretreatment(String dispatchServiceId,ExchangeMessage exMsg,HeaderInfo headerInfo) throws Exception;
}
