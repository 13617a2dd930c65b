/*
 * Mutable holder of eleven string settings, each with a plain getter and setter and no checks, so
 * any field may be null or empty when read. Nothing here ties fields together or requires an order
 * of calls; callers fill it and read it back.
 */
package com.dc.esb.rest.model;

public class ConsumerModel {
    /**
     * Fields have package access, so other classes in com.dc.esb.rest.model can read or write them
     * directly without going through the setters.
     */
    String	proType ;
    String addr ;
    String encoding ;
    String tcpType  ;
    String connectFactory ;
    String   receiveQueue ;
    String   sendQueue ;
    String   mid ;
    String   rid ;
    String JNDIContext ;
    String mheader ;
    public String getProType() {
        return proType;
    }
    public void setProType(String proType) {
        this.proType = proType;
    }
    public String getAddr() {
        return addr;
    }
    public void setAddr(String addr) {
        this.addr = addr;
    }
    public String getEncoding() {
        return encoding;
    }
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }
    public String getTcpType() {
        return tcpType;
    }
    public void setTcpType(String tcpType) {
        this.tcpType = tcpType;
    }
    public String getConnectFactory() {
        return connectFactory;
    }
    public void setConnectFactory(String connectFactory) {
        this.connectFactory = connectFactory;
    }
    public String getReceiveQueue() {
        return receiveQueue;
    }
    public void setReceiveQueue(String receiveQueue) {
        this.receiveQueue = receiveQueue;
    }
    public String getSendQueue() {
        return sendQueue;
    }
    public void setSendQueue(String sendQueue) {
        this.sendQueue = sendQueue;
    }
    public String getMid() {
        return mid;
    }
    public void setMid(String mid) {
        this.mid = mid;
    }
    public String getRid() {
        return rid;
    }
    public void setRid(String rid) {
        this.rid = rid;
    }
    public String getJNDIContext() {
        return JNDIContext;
    }
    /**
     * The parameter differs from the field only in the case of its first letter, so the plain
     * assignment targets the field without needing this.
     */
    public void setJNDIContext(String jNDIContext) {
        JNDIContext = jNDIContext;
    }
    public String getMheader() {
        return mheader;
    }
    public void setMheader(String mheader) {
        this.mheader = mheader;
    }
    
    public String validate(){
        return null ;
    }
}
