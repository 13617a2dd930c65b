package com.dc.esb.container.protocol.health.interfaces.io;

import java.net.Socket;

/**
 * <p/>
 * 探测TCP协议应答信息的探测。
 * <p/>
 *
 */
public interface ITCPMsgFilter<T> extends IMsgFilter<Socket> {
}
