package com.dc.esb.container.protocol.ibmq;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * What the request and response parts of an IBM MQ protocol share: where the queue is, how many
 * threads serve it and how long a read waits.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AbstractRQRPConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * FIELD access binds the annotated fields directly; the getters and setters play no part in
     * the XML.
     */
    @XmlAttribute
    private String providerUrl;
    @XmlAttribute
    private String connectionFactory;
    @XmlAttribute
    private String queueName;
    /**
     * JAXB keeps the field initializers when an attribute is absent, so threadCount defaults to 1
     * and waitTime to 0.
     */
    @XmlAttribute
    private int threadCount = 1;
    /**
     * No unit is fixed here; the code that reads it decides.
     */
    @XmlAttribute
    private int waitTime;

    public String getProviderUrl() {
        return providerUrl;
    }

    public void setProviderUrl(String providerUrl) {
        this.providerUrl = providerUrl;
    }

    public String getConnectionFactory() {
        return connectionFactory;
    }

    public void setConnectionFactory(String connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public int getWaitTime() {
        return waitTime;
    }

    public void setWaitTime(int waitTime) {
        this.waitTime = waitTime;
    }
}
