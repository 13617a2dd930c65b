package com.dc.esb.container.protocol.health.interfaces.io;

import javax.servlet.http.HttpServletResponse;

/**
 * Http 消息发送处理
 *
 */
public interface IHTTPMsgSender<T> extends IMsgSender<HttpServletResponse> {


}
