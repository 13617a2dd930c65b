/*
 * Data holder for one message-server topic in the monitor, covering connection settings, length
 * and depth limits, transfer thread pool, message count, durable-queue depth, read index, and
 * subscriber and durable counts. As in QueueBean, setting the topic name also sets the inherited
 * DataObject name and ID and the connector, so the name serves as the record key. Unlike
 * QueueBean, no field declared here is marked @Expose, and the only check is that the topic name
 * is present.
 */
package com.dc.esb.monitor.view.mon.queuemng;

import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.Util;

public class TopicBean extends DataObject {
    /**
     * Public, non-final property-name strings; the methods in this class do not read them.
     */
    public static String  TOPIC_NAME = "TopicName";
    public static String  MAX_MESSAGE_LENGTH = "MaxMessageLength";
    public static String  TOPIC_DEPETH = "TopicDepeth";
    public static String  THREAD_POOL_SIZE = "TransferThreadPoolSize";
    public static String  TOPIC_HOST = "TopicHost";
    public static String  TOPIC_PORT = "TopicPort";
    public static String  TOPIC_PROTOCAL = "TopicProtocal";
    public static String  CONN_NAME = "ConnectorName";
    /**
     * Property-name string for the durable queue depth held in durableQueueDepth.
     */
    public static String  TOPIC_DURABLE_QUEUE_DEPTH = "DurableQueueDepth";

    /**
     * Host and port are plain values with no behavior attached here; connHost and connPort are
     * separate fields with their own setters.
     */
    private String host;
    private int port;
    private String topicName;
    private long maxLength;
    private long maxDepth;
    private int transferThreadPool;
    private String connector;
    private String connProtocol;
    private String connHost;
    private int connPort;
    private long messageCount;
    /**
     * Stored as int, while maxDepth and messageCount are long.
     */
    private int durableQueueDepth;
    /**
     * Stored and returned unchanged; nothing in this class updates it from other fields.
     */
    private long readMaxIndex;
    /**
     * subscriberCount and durableCount are independent ints that nothing here derives from each
     * other.
     */
    private int subscriberCount;
    private int durableCount;

    public int getDurableQueueDepth() {
        return durableQueueDepth;
    }

    public void setDurableQueueDepth(int durableQueueDepth) {
        this.durableQueueDepth = durableQueueDepth;
    }

    public long getReadMaxIndex() {
        return readMaxIndex;
    }

    public void setReadMaxIndex(long readMaxIndex) {
        this.readMaxIndex = readMaxIndex;
    }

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

    public String getTopicName() {
        return topicName;
    }

    /**
     * Sets the inherited name and ID and the connector to the topic name as well. For example,
     * setTopicName("T1") gives all four the value "T1", and a later setConnector changes only the
     * connector.
     */
    public void setTopicName(String topicName) {
        this.name = topicName;
        this.ID=topicName;
        this.topicName = topicName;
        this.setConnector(topicName);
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


    public long getMessageCount() {
        return messageCount;
    }

    public void setMessageCount(long messageCount) {
        this.messageCount = messageCount;
    }

    /**
     * Only the topic name is required; it returns the same message text as QueueBean.validate, and
     * null means valid.
     */
    public String validate() {
        if(Util.isNull(topicName) ){
            return "队列名称不能为空";
        }

        return null;
    }

    public void setSubscriberCount(int subscriberCount) {
        this.subscriberCount = subscriberCount;
    }

    public int getSubscriberCount() {
        return subscriberCount;
    }

    public void setDurableCount(int durableCount) {
        this.durableCount = durableCount;
    }

    public int getDurableCount() {
        return durableCount;
    }
}
