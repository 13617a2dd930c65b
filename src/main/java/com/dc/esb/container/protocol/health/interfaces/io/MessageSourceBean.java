/*
 * Carries a JMS request message, the key its response is sent under, and whether MOM is used;
 * IJMSMsgSender implementations receive this as their send target.
 */
package com.dc.esb.container.protocol.health.interfaces.io;

import javax.jms.Message;

/**
 * 等待请求数据的上下文对象
 * */
public class MessageSourceBean {

    private Message reqMessage = null;
    private String respKey = null;
    //是否使用MOM
    private boolean isMOM = true;

    /**
     * This only constructor sets every field, so the true default on isMOM never reaches a getter.
     */
    public MessageSourceBean(String respKey, Message msg, boolean isMOM) {
        this.respKey = respKey;
        this.reqMessage = msg;
        this.isMOM = isMOM;
    }

    public Message getReqMessage() {
        return reqMessage;
    }

    public String getRespKey() {
        return respKey;
    }

    public boolean isMOM() {
        return isMOM;
    }

}
