/*
 * Holds the JMS side of a web service deployment as plain strings. Besides the same name, UDDI
 * key, URL and channel fields as the HTTP bean, it has one group of settings for the queue it
 * listens on and one for the queue it sends to, plus listener session and thread counts.
 * WSDeployDataBean creates one per deployment and pushes its deploy name in. Apart from the
 * channel setter, no setter here validates or converts its input.
 */
package com.dc.esb.monitor.view.uddi.webservice2;

import com.dc.esb.container.util.common.CommonUtil;
import com.dc.esb.monitor.view.monitor.DataBean;

public class WSDeployJmsDataBean extends DataBean {
    /**
     * 部署名
     */
    private String deployName = "";
    /**
     * uddiKey
     */
    private String uddiKey = "";
    /**
     * url
     */
    private String url = "";
    /**
     * 渠道
     */
    private String channelId = "";
    /**
     * 监听队列的jndi
     */
    private String listenJndiFactory = "";
    /**
     * 监听队列的URL
     */
    private String listenProviderURL = "";
    /**
     * 监听队列的QueueConnectionFactory
     */
    private String listenQueueFactory = "";
    /**
     * 监听队列的Queue名
     */
    private String listenQueueName = "";
    /**
     * 发送到队列的jndi
     */
    private String sendJndiFactory = "";
    /**
     * 发送到队列的URL
     */
    private String sendProviderURL = "";
    /**
     * 发送到队列的QueueConnectionFactory
     */
    private String sendQueueFactory = "";
    /**
     * 发送到队列的Queue名
     */
    private String sendQueueName = "";
    /**
     * 消息监听Session数
     */
    private String sessionCount = "";
    /**
     * 线程监听数
     */
    private String jmsThreadCount = "";

    public String getDeployName() {
        return deployName;
    }

    /**
     * Normally written by WSDeployDataBean.setDeployName, so that the JMS and HTTP beans share one
     * name.
     */
    public void setDeployName(String deployName) {
        this.deployName = deployName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        // Follows the same rule as the HTTP bean: input that CommonUtil.isNull rejects is stored
        // as "无".
        if (CommonUtil.isNull(channelId)) {
            channelId = "无";
        }
        this.channelId = channelId;
    }

    public String getListenJndiFactory() {
        return listenJndiFactory;
    }

    /**
     * The listen settings (JNDI factory, provider URL, connection factory, queue name) form one
     * lookup set and the send settings form another. Each setter stores its value as given, so a
     * null or empty value is kept as it is.
     */
    public void setListenJndiFactory(String listenJndiFactory) {
        this.listenJndiFactory = listenJndiFactory;
    }

    public String getListenProviderURL() {
        return listenProviderURL;
    }

    public void setListenProviderURL(String listenProviderURL) {
        this.listenProviderURL = listenProviderURL;
    }

    public String getListenQueueFactory() {
        return listenQueueFactory;
    }

    public void setListenQueueFactory(String listenQueueFactory) {
        this.listenQueueFactory = listenQueueFactory;
    }

    public String getListenQueueName() {
        return listenQueueName;
    }

    public void setListenQueueName(String listenQueueName) {
        this.listenQueueName = listenQueueName;
    }

    public String getSendJndiFactory() {
        return sendJndiFactory;
    }

    public void setSendJndiFactory(String sendJndiFactory) {
        this.sendJndiFactory = sendJndiFactory;
    }

    public String getSendProviderURL() {
        return sendProviderURL;
    }

    public void setSendProviderURL(String sendProviderURL) {
        this.sendProviderURL = sendProviderURL;
    }

    public String getSendQueueFactory() {
        return sendQueueFactory;
    }

    public void setSendQueueFactory(String sendQueueFactory) {
        this.sendQueueFactory = sendQueueFactory;
    }

    public String getSendQueueName() {
        return sendQueueName;
    }

    public void setSendQueueName(String sendQueueName) {
        this.sendQueueName = sendQueueName;
    }

    public String getSessionCount() {
        return sessionCount;
    }

    /**
     * Kept as text and not parsed here, so any string is accepted, including a non-numeric one.
     */
    public void setSessionCount(String sessionCount) {
        this.sessionCount = sessionCount;
    }

    public String getJmsThreadCount() {
        return jmsThreadCount;
    }

    /**
     * Like the session count, the thread count is stored as unparsed text.
     */
    public void setJmsThreadCount(String jmsThreadCount) {
        this.jmsThreadCount = jmsThreadCount;
    }

    public String getUddiKey() {
        return uddiKey;
    }

    public void setUddiKey(String value) {
        this.uddiKey = value;
    }
}
