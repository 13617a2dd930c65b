package com.dc.esb.container.protocol.health.interfaces.io;

/**
 * <p/>
 * 接入MOM的通讯机制
 *
 */
public interface IJMSMsgSender<T> extends IMsgSender<MessageSourceBean> {

}
