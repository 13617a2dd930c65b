package com.dc.esb.container.protocol.health.interfaces.io;

import javax.jms.Message;

/**
 * <p/>
 * 处理MOM的心跳请求信息 <p/>
 *
 */
public interface IJMSMsgFilter<T> extends IMsgFilter<Message> {
}
