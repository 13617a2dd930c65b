/*
 * Holds one message processor as it is stored, edited on screen and packed for broadcast. The rule
 * text and its UTF-8 byte content are kept in step: setting either updates the other. Service and
 * channel expressions are split at the first colon into a prefix, which keeps the colon, and a
 * tail. A prefix of the literal "null" marks a blank expression. The getters rebuild each
 * expression from its prefix and tail, not from the stored whole value.
 */
package com.dc.esb.monitor.impls.messageprocess;

import com.dc.esb.monitor.components.ListDataObject;
import com.dc.esb.monitor.interfaces.IMessageProcessor;

import java.io.UnsupportedEncodingException;

public class MessageModel extends ListDataObject implements IMessageProcessor {

    private String messageProcessServiceId;
    private String messageType;
    private String messageProcessType;
    private String containerConfig;
    private String messageProcessRule;
    private String serviceExpr;
    private String channelExpr;
    private String serviceExprPre;
    private String serviceExprTail;
    private String channelExprPre;
    private String channelExprTail;
    /**
     * UTF-8 bytes of messageProcessRule, written by setMessageProcessRule and read back by
     * setContent.
     */
    private byte[] content;

    public String getMessageProcessServiceId() {
        return messageProcessServiceId;
    }

    public void setMessageProcessServiceId(String messageProcessServiceId) {
        this.messageProcessServiceId = messageProcessServiceId;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getMessageProcessType() {
        return messageProcessType;
    }

    public void setMessageProcessType(String messageProcessType) {
        this.messageProcessType = messageProcessType;
    }

    public String getContainerConfig() {
        return containerConfig;
    }

    public void setContainerConfig(String containerConfig) {
        this.containerConfig = containerConfig;
    }

    public String getMessageProcessRule() {
        return messageProcessRule;
    }

    public void setMessageProcessRule(String messageProcessRule) {
        // A null rule leaves content as it was; an encoding failure is ignored and also leaves
        // content unchanged.
        if (messageProcessRule != null && messageProcessRule.trim() != null) {
            try {
                this.content = messageProcessRule.getBytes("utf8");
            } catch (UnsupportedEncodingException e) {
            }
        }
        this.messageProcessRule = messageProcessRule;
    }

    public String getServiceExpr() {
        // Returns null for an unset or "null" prefix; otherwise joins prefix and tail, e.g. "svc:"
        // + "a:b" gives "svc:a:b".
        if(serviceExprPre == null || serviceExprPre.equals("null")) {
            return null;
        }

        this.serviceExpr = this.serviceExprPre + this.serviceExprTail;
        return this.serviceExpr;
    }

    public void setServiceExpr(String serviceId) {
        // The whole value is stored, but only the prefix and tail set below are read back by
        // getServiceExpr.
        this.serviceExpr = serviceId;

        // a blank expression is marked by the literal prefix "null"
        if (this.serviceExpr == null || "".equalsIgnoreCase(this.serviceExpr.trim())) {
            this.setServiceExprPre("null");
            return;
        }

        String[] parts = this.serviceExpr.split(":");
        // Fewer than two parts, as with "abc" or "abc:" (split drops trailing empty strings),
        // leaves the old prefix and tail, so the getter still returns the earlier expression.
        if (parts == null || parts.length < 2) {
            return;
        }

        this.serviceExprPre = parts[0] + ":";
        // The tail starts after the first colon, so "svc:a:b" keeps "a:b" intact, where parts[1]
        // would be only "a".
        int idx = this.serviceExpr.indexOf(":");
        this.serviceExprTail = this.serviceExpr.substring(idx + 1, this.serviceExpr.length());
    }

    public String getChannelExpr() {
        if(channelExprPre == null || channelExprPre.equals("null")) {
            return null;
        }

        this.channelExpr = this.channelExprPre + this.channelExprTail;
        return this.channelExpr;
    }

    public void setChannelExpr(String channelId) {
        // Same scheme as setServiceExpr: blank input sets the "null" prefix, and input without a
        // usable colon leaves the old prefix and tail.
        this.channelExpr = channelId;

        if (this.channelExpr == null || "".equalsIgnoreCase(this.channelExpr.trim())) {
            this.setChannelExprPre("null");
            return;
        }

        String[] parts = this.channelExpr.split(":");
        if (parts == null || parts.length < 2) {
            return;
        }

        // As with the service expression, ":x" splits into "" and "x", giving prefix ":" and tail
        // "x".
        this.channelExprPre = parts[0] + ":";
        int idx = this.channelExpr.indexOf(":");
        this.channelExprTail = this.channelExpr.substring(idx + 1, this.channelExpr.length());
    }

    public void setContent(byte[] content) {
        this.content = content;
        try {
            // Null content leaves messageProcessRule unchanged; an encoding failure is ignored.
            if (content != null) {
                messageProcessRule = new String(content, "utf8");
            }
        } catch (UnsupportedEncodingException e) {
        }
    }

    public byte[] getContent() {
        return content;
    }

    public void setChannelExprPre(String channelExprPre) {
        this.channelExprPre = channelExprPre;
    }

    public String getChannelExprPre() {
        return channelExprPre;
    }

    public void setServiceExprPre(String serviceExprPre) {
        this.serviceExprPre = serviceExprPre;
    }

    public String getServiceExprPre() {
        return serviceExprPre;
    }

    public void setChannelExprTail(String channelExprTail) {
        this.channelExprTail = channelExprTail;
    }

    public String getChannelExprTail() {
        return channelExprTail;
    }

    public void setServiceExprTail(String serviceExprTail) {
        this.serviceExprTail = serviceExprTail;
    }

    public String getServiceExprTail() {
        return serviceExprTail;
    }
}
