/*
 * Holds one notify-result row for the monitoring view: a message that was sent, its source and
 * target, and the reply and summary it produced. The list bean in this package fills, selects and
 * resends these objects. toNotifyResult turns one into a NotifyResult, adding the ID and location
 * inherited from DataObject to the fields declared here.
 */
package com.dc.esb.monitor.view.cluster.noticeresult;

import com.dc.esb.monitor.impls.beans.NotifyResult;
import com.dc.esb.monitor.view.DataObject;

public class NotifyResultBean extends DataObject {
    private String sourceClient;
    private String command;
    private String sendHeader;
    /**
     * Unlike the response message, the send payload is kept as raw bytes; the list bean reads the
     * same payload from a blob column when it resends a row.
     */
    private byte[] sendMessage;
    private String targetClient;
    private String responseHeader;
    private String responseMessage;
    /**
     * The list bean compares this text with a fixed success value to refuse resending rows that
     * already succeeded; any other text lets the resend go ahead.
     */
    private String summary;
    private String time;

    public String getSourceClient() {
        return sourceClient;
    }

    public void setSourceClient(String sourceClient) {
        this.sourceClient = sourceClient;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public byte[] getSendMessage() {
        return sendMessage;
    }

    public void setSendMessage(byte[] sendMessage) {
        this.sendMessage = sendMessage;
    }

    public String getTargetClient() {
        return targetClient;
    }

    public void setTargetClient(String targetClient) {
        this.targetClient = targetClient;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getSendHeader() {
        return sendHeader;
    }

    public void setSendHeader(String sendHeader) {
        this.sendHeader = sendHeader;
    }

    public String getResponseHeader() {
        return responseHeader;
    }

    public void setResponseHeader(String responseHeader) {
        this.responseHeader = responseHeader;
    }

    /**
     * Each field is set by hand, so a field added to this class must also be set here or it is
     * dropped in the conversion.
     */
    public NotifyResult toNotifyResult() {
        NotifyResult bean = new NotifyResult();
        bean.setId(this.ID);
        bean.setCommand(this.command);
        bean.setLocation(this.location);
        bean.setResponseHeader(this.responseHeader);
        bean.setResponseMessage(this.responseMessage);
        bean.setSendHeader(this.sendHeader);
        bean.setSendMessage(this.sendMessage);
        bean.setSourceClient(this.sourceClient);
        bean.setSummary(this.summary);
        bean.setTargetClient(this.targetClient);
        bean.setTime(this.time);
        return bean;
    }
}
