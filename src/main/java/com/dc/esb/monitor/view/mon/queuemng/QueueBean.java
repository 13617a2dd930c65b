/*
 * Data holder for one message-server queue as shown in the monitor: its connection settings,
 * limits, persistence choice, message and receiver counts, timeout settings and the messages being
 * viewed. It extends DataObject and keeps that class's name and ID equal to the queue name. Most
 * fields are marked @Expose, so a Gson instance built with excludeFieldsWithoutExposeAnnotation
 * writes them and skips the unmarked ones.
 */
package com.dc.esb.monitor.view.mon.queuemng;

import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.Util;
import com.google.gson.annotations.Expose;

import java.util.List;

public class QueueBean extends DataObject {
    /**
     * Public and non-final, so any code can reassign these property-name strings; the setters in
     * this class do not read them.
     */
    public static String  QUEUE_NAME = "QueueName";
    public static String  PERSISTENT = "Persistent";
    public static String  MAX_MESSAGE_LENGTH = "MaxMessageLength";
    public static String  QUEUE_DEPETH = "QueueDepeth";
    public static String  THREAD_POOL_SIZE = "TransferThreadPoolSize";
    public static String  QUEUE_HOST = "QueueHost";
    public static String  QUEUE_PORT = "QueuePort";
    public static String  QUEUE_PROTOCAL = "QueueProtocal";
    public static String  CONN_NAME = "ConnectorName";
    public static String  PERSISTENT_NAME = "PersistentName";
    public static String  MESSAGE_COUNT = "MessageCount";

    /**
     * Property-name strings for the timeout value and the name of the timeout process.
     */
    public static String MESSAGE_TIMEOUT = "TimeOut";
    public static String MESSAGE_TIMEOUT_PROC_NAME = "TimeOutProcessName";


    private String host;
    private int port;
    @Expose
    private String queueName;
    @Expose
    private long maxLength;
    @Expose
    private long maxDepth;
    @Expose
    private int transferThreadPool;
    @Expose
    private String connector;
    @Expose
    private String connProtocol;
    @Expose
    private String connHost;
    @Expose
    private int connPort;
    @Expose
    private boolean persistence;
    @Expose
    private String persistenceName;
    @Expose
    private long messageCount;
    @Expose
    private long receiverCount;
    /**
     * The queue's messages as MsgContent objects; curMsgContent holds the single entry selected
     * from them.
     */
    @Expose
    private List<MsgContent>  msgContList;
    @Expose
    private MsgContent curMsgContent;
    @Expose
    private long timeOut;
    @Expose
    private String timeoutProcessName;

    /**
     * Accessors for receiverCountBean, the per-selector receiver counts; the field itself is
     * declared just below them.
     */
    public void setReceiverCountBean(List<ReceiverCountBean> receiverCountBean) {
        this.receiverCountBean = receiverCountBean;
    }

    public List<ReceiverCountBean> getReceiverCountBean() {
        return receiverCountBean;
    }
    @Expose
    private  List<ReceiverCountBean> receiverCountBean;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getQueueName() {
        return queueName;
    }

    /**
     * Besides the queue name, this sets the inherited name and ID and the connector to the same
     * value. For example, setQueueName("Q1") makes all four equal "Q1", so the queue is found by
     * its name as its ID. A later setConnector call changes only the connector.
     */
    public void setQueueName(String queueName) {
        this.name = queueName;
        this.ID=queueName;
        this.queueName = queueName;
        this.setConnector(queueName);
   }

    public long getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(long maxLength) {
        this.maxLength = maxLength;
    }

    public long getMaxDepth() {
        return maxDepth;
    }

    public void setMaxDepth(long maxDepth) {
        this.maxDepth = maxDepth;
    }

    public int getTransferThreadPool() {
        return transferThreadPool;
    }

    public void setTransferThreadPool(int transferThreadPool) {
        this.transferThreadPool = transferThreadPool;
    }

    public String getConnector() {
        return connector;
    }

    public void setConnector(String connector) {
        this.connector = connector;
    }

    public String getConnProtocol() {
        return connProtocol;
    }

    public void setConnProtocol(String connProtocol) {
        this.connProtocol = connProtocol;
    }

    public String getConnHost() {
        return connHost;
    }

    public void setConnHost(String connHost) {
        this.connHost = connHost;
    }

    public int getConnPort() {
        return connPort;
    }

    public void setConnPort(int connPort) {
        this.connPort = connPort;
    }

    public boolean isPersistence() {
        return persistence;
    }

    public void setPersistence(boolean persistence) {
        this.persistence = persistence;
    }

    public String getPersistenceName() {
        return persistenceName;
    }

    public void setPersistenceName(String persistenceName) {
        this.persistenceName = persistenceName;
    }



    public long getMessageCount() {
        return messageCount;
    }

    public void setMessageCount(long messageCount) {
        this.messageCount = messageCount;
    }

    public long getReceiverCount() {
        return receiverCount;
    }

    public void setReceiverCount(long receiverCount) {
        this.receiverCount = receiverCount;
    }

    public List<MsgContent> getMsgContList() {
        return msgContList;
    }

    public void setMsgContList(List<MsgContent> msgContList) {
        this.msgContList = msgContList;
    }

    public MsgContent getCurMsgContent() {
        return curMsgContent;
    }

    public void setCurMsgContent(MsgContent curMsgContent) {
        this.curMsgContent = curMsgContent;
    }
    /**
     * Only the queue name is required; null means valid.
     */
    public String validate() {
        if(Util.isNull(queueName) ){
            return "队列名称不能为空";
        }

        return null;
    }

    public void setTimeOut(long timeOut) {
        this.timeOut = timeOut;
    }

    public long getTimeOut() {
        return timeOut;
    }

    public void setTimeoutProcessName(String timeoutProcessName) {
        this.timeoutProcessName = timeoutProcessName;
    }

    public String getTimeoutProcessName() {
        return timeoutProcessName;
    }
}
