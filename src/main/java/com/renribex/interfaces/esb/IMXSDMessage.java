package com.renribex.interfaces.esb;

import java.util.Properties;

import javax.jms.JMSException;

/**
 * Title: DCFS® 
 * Description: 请求消息的包装接口（所有客户端有状态的调用提供的消息包装接口）
 */
public interface IMXSDMessage {

	/**
	 * Property names carried on messages; all share the MXSD_ prefix so they do not collide with
	 * other properties.
	 */
	public static final String ADMINMESSAGE_TIMESTAMP = "MXSD_ADMINMESSAGE_TIMESTAMP";

	public static final String DETECTION_MSG = "MXSD_DETECTION_MSG";
	
	public static final String MXSD_SF_FLAG = "MXSD_SF_FLAG";
	
	public static final String DISTINCT_FROM = "MXSD_DISTINCT_FROM";
    /**
     * private target queue. DISTINCT
     */
    public static final String DISTINCT_TO = "MXSD_DISTINCT_TO";

    /**
     * flagFor Exception message
     */
    public static final String ERROR_MSG = "MXSD_ERROR_MSG";

    /**
     * sender address
     */
    public static final String FROM = "MXSD_FROM";

    public static final String LOCAL_NODEID = "MXSD_LOCAL_NODEID";

    /**
     * reply MessageConnectionFactory
     */
    public static final String MSG_REPLYCONNFACTYNAME = "MXSD_MSG_REPLYCONNFACTYNAME";

    /**
     * reply inbox name
     */
    public static final String MSG_REPLYNAME = "MXSD_MSG_REPLYNAME";

    /**
     * reply queue name
     */
    public static final String MSG_REPLYQUEUE = "MXSD_MSG_REPLYQUEUE";

    /**
     * reply URL
     */
    public static final String MSG_REPLYURL = "MXSD_MSG_REPLYURL";

    /**
     * message model.
     */
    public static final String MSG_TYPE = "MXSD_MSG_TYPE";

    public static final String REPLY_TAG = "MXSD_REPLY_TAG";
    
    /**
     * timestamp.For global business record.
     *  High precision timestamp for recording the business cost time.
     */
    public static final String TIME_STAMP = "MXSD_TIMESTAMP";

    public static final String TO = "MXSD_TO";
    
    /**
     * error code;
     */
    public static final String ERROR_CDOE = "MXSD_ERROR_CODE";
    
    public static final String TYPE_ERROR = "MXSD_TYPE_ERROR";
    
    public static final String OPERATOR_TYPE = "MXSD_OPERATOR_TYPE";    
   
    /**
     * 替换NODEID  
     */
    public static final String CONTAINER_TYPE = "MXSD_CONTAINER_TYPE";
    
    
    
    /**
     * Whether this is an error message.
     */
    boolean isErrorMessage();
   
    /**
     * Message from
     */
    String getFrom();
    /**
     * send to.
     */
    String getLastTo();

    /**
     * first target.
     */
    String getFirstTo();
    /**
     * reply connection factory.
     */
    String getConsumerReplyConnectionFactory();

    /**
     * reply_Queue.
     */
    String getConsumerReplyQueue();

    /**
     * reply name.
     */
    String getConsumerReplyName();

    /**
     * reply URL.
     */
    String getConsumerReplyURL();
    /**
     * @throws JMSException 
     */
    Properties getProperties() throws JMSException;
    
    /**
     * Reply correlationID
     */
    String getJMSCorrelationID();
    
    /**
     * 获取MESSAGE的body
     * @throws JMSException 
     */
    byte[] readFromMessage() throws JMSException;
    
    /**
     * 重新将properties和body写serializedMessage
     * @throws JMSException
     */
    void rebuildMessage() throws JMSException;
    
    
    
}
