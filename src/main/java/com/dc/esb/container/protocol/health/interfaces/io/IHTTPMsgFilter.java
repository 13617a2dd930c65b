package com.dc.esb.container.protocol.health.interfaces.io;

import com.dc.esb.container.protocol.http.server.BufferServletRequest;

/**
 * <p/>
 * 探测HTTP协议应答信息的探测。
 * <p/>
 *
 */
public interface IHTTPMsgFilter<T> extends IMsgFilter<BufferServletRequest> {

}
