package com.dc.esb.container.protocol.health.interfaces.io;

import java.net.Socket;

/**
 * <p/>
 * TCP消息发送处理
 *
 */
public interface ITCPMsgSender<T> extends IMsgSender<Socket> {
}
