package com.dc.esb.container.protocol.health.interfaces.io;

import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;

/**
 * <p/>
 * 处理MOM的心跳请求信息
 * <p/>
 *
 */
public interface IMOMMsgFilter<T> extends IMsgFilter<MessageServerBytesMessage> {

}
