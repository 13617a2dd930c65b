/*
 * Wraps an inbound message, either a JMS Message or a batch MessageUnit, and copies its routing
 * headers into fields when it is built, so the getters only return stored values. The routing
 * headers are the source, the destination, the reply target, the error flag and the correlation
 * ID. Both pairs of constructors read the same header keys and parse them the same way. The
 * timestamp constructors only add a value that getProperties later exposes as MXSD_TIMESTAMP. Each
 * instance sets either msg or unit, and getProperties and readFromMessage choose their source by
 * checking which one is non-null.
 */
package com.renribex.impls.esb;

import com.renribex.impls.esb.client.batch.MessageUnit;
import com.renribex.interfaces.esb.IMXSDMessage;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;

public class MXSDMessage implements IMXSDMessage {

    /**
     * Set only by the JMS constructors and null when the instance is built from a MessageUnit;
     * getProperties uses that null to pick the header map instead.
     */
    private Message msg;

    private String from;

    private String corID;

    private String firstTo;

    private String lastTo;

    private String replyName;

    private String replyUrl;

    private String replyQueue;

    private String replyConectionFactory;

    /**
     * True only when MXSD_MSG_TYPE equals MXSD_TYPE_ERROR exactly, with case counted; a missing
     * type counts as not an error.
     */
    private boolean bError;

    private String timestamp;

    /**
     * Built on the first getProperties call and cached, so later calls return this same object
     * unchanged.
     */
    private Properties p;

    /**
     * Set only by the MessageUnit constructors; readFromMessage checks it before looking at msg.
     */
    private MessageUnit unit;

    /**
     * 构造函数
     *
     * @param msg
     *            Message 发送到MXSD系统或者从MXSD系统接收消息
     * @throws JMSException
     */
    public MXSDMessage(Message msg) throws JMSException {
        this.msg = msg;
        String sErr = msg.getStringProperty("MXSD_MSG_TYPE");
        bError = sErr != null && sErr.equals("MXSD_TYPE_ERROR");
        corID = msg.getJMSCorrelationID();
        from = msg.getStringProperty("MXSD_FROM");
        String to = msg.getStringProperty("MXSD_TO");
        // Splits MXSD_TO at its first slash: "A/B/C" gives firstTo "A" and lastTo "B/C", while a
        // value with no slash leaves firstTo as the whole string and lastTo null.
        int idx = to.indexOf("/");
        firstTo = to;
        if (idx != -1) {
            firstTo = to.substring(0, idx);
            lastTo = to.substring(idx + 1);
        }
        replyName = msg.getStringProperty("MXSD_MSG_REPLYNAME");
        replyUrl = msg.getStringProperty("MXSD_MSG_REPLYURL");
        replyQueue = msg.getStringProperty("MXSD_MSG_REPLYQUEUE");
        replyConectionFactory = msg
                .getStringProperty("MXSD_MSG_REPLYCONNFACTYNAME");
    }

    /**
     * 带时间戳的构造函数
     *
     * @param msg
     *            Message
     * @param timestamp
     *            String
     * @throws JMSException
     */
    public MXSDMessage(Message msg, String timestamp) throws JMSException {
        this(msg);
        this.timestamp = timestamp;
    }

    public MXSDMessage(MessageUnit msg) {
        this.unit = msg;
        // Same parsing as the JMS constructor, but the values come from the application header
        // map, so each one is cast to String.
        Map header = msg.getAppHeader();
        String sErr = (String) header.get("MXSD_MSG_TYPE");
        bError = sErr != null && sErr.equals("MXSD_TYPE_ERROR");
        corID = msg.getCorrelationID();
        from = (String) header.get("MXSD_FROM");
        String to = (String) header.get("MXSD_TO");
        int idx = to.indexOf("/");
        firstTo = to;
        if (idx != -1) {
            firstTo = to.substring(0, idx);
            lastTo = to.substring(idx + 1);
        }
        replyName = (String) header.get("MXSD_MSG_REPLYNAME");
        replyUrl = (String) header.get("MXSD_MSG_REPLYURL");
        replyQueue = (String) header.get("MXSD_MSG_REPLYQUEUE");
        replyConectionFactory = (String) header
                .get("MXSD_MSG_REPLYCONNFACTYNAME");
    }

    public MXSDMessage(MessageUnit msg, String timestamp) {
        this(msg);
        this.timestamp = timestamp;
    }

    /**
     * 下一个要去的服务名
     *
     * @return String
     */
    public String getFirstTo() {
        return firstTo;
    }

    /**
     * 返回消息来源的服务名
     *
     * @return String
     */
    public String getFrom() {
        return from;
    }

    /**
     * 返回消息的关联ID，在回应消息时使用
     *
     * @return String
     */
    public String getJMSCorrelationID() {
        return corID;
    }

    /**
     * 返回准备去的最后一个服务名
     *
     * @return String
     */
    public String getLastTo() {
        return lastTo;
    }

    /**
     * @return String
     * @see com.renribex.interfaces.esb.IMXSDMessage#getConsumerReplyName()
     */
    public String getConsumerReplyName() {
        return replyName;
    }

    /**
     * @return String
     * @see com.renribex.interfaces.esb.IMXSDMessage#getConsumerReplyConnectionFactory()
     */
    public String getConsumerReplyConnectionFactory() {
        return replyConectionFactory;
    }

    /**
     * @return String
     * @see com.renribex.interfaces.esb.IMXSDMessage#getConsumerReplyQueue()
     */
    public String getConsumerReplyQueue() {
        return replyQueue;
    }

    /**
     * @return String
     * @see com.renribex.interfaces.esb.IMXSDMessage#getConsumerReplyURL()
     */
    public String getConsumerReplyURL() {
        return replyUrl;
    }

    /**
     * 是否是一个错误消息，即消息类型为错误消息
     *
     * @return boolean
     */
    public boolean isErrorMessage() {
        return bError;
    }

    /**
     * @throws JMSException
     * @see com.renribex.interfaces.esb.IMXSDMessage#rebuildMessage()
     */
    public void rebuildMessage() throws JMSException {
        // Copies every property as a string into a table, clears the properties, then writes them
        // all back, so afterwards each one is a String property. clearProperties also lifts the
        // read-only state of a received message's properties, which is why the values are buffered
        // and re-set instead of being set in place.
        Hashtable h = new Hashtable();
        Enumeration e = msg.getPropertyNames();
        while (e.hasMoreElements()) {
            String key = ((String) e.nextElement());
            h.put(key, msg.getStringProperty(key));
        }
        msg.clearProperties();
        Enumeration e1 = h.keys();
        while (e1.hasMoreElements()) {
            String key = ((String) e1.nextElement());
            msg.setStringProperty(key, (String) h.get(key));
        }
    }

    /**
     * @return Properties
     * @see com.renribex.interfaces.esb.IMXSDMessage#getProperties()
     */
    public Properties getProperties() throws JMSException {
        // Only the first call takes a snapshot of the source; property changes made after that
        // call do not show up in the returned object.
        if (p == null) {
            p = new Properties();
            if (msg != null) {
                Enumeration e = msg.getPropertyNames();
                while (e.hasMoreElements()) {
                    String key = ((String) e.nextElement());
                    String value = msg.getStringProperty(key);
                    // Properties cannot hold null values, so keys whose string value is null are
                    // skipped.
                    if (value != null)
                        p.setProperty(key, value);
                }
            } else {
                Set<Map.Entry<String, String>> entrySet = unit.getAppHeader().entrySet();
                for (Map.Entry<String, String> entry : entrySet) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (value != null && key != null)
                        p.setProperty(key, value);
                }
            }
            // An empty timestamp is treated like a missing one; otherwise it overrides any
            // MXSD_TIMESTAMP already copied from the message.
            if (timestamp != null && !timestamp.equals(""))
                p.setProperty("MXSD_TIMESTAMP", timestamp);
        }
        return p;
    }

    /**
     * 读取从MXSD设备接收到的消息体
     *
     * @return byte[]
     */
    public byte[] readFromMessage() throws JMSException {
        // A batch unit returns its stored body directly, and a JMS message that is not a
        // BytesMessage gives null.
        if (unit != null) {
            return unit.getMsgBody();
        } else if (msg instanceof BytesMessage) {
            // The buffer is sized to the whole body, and a zero-length body returns the empty
            // array at once.
            long bodyLength = ((BytesMessage) msg).getBodyLength();
            byte[] bytes = new byte[(int) bodyLength];
            if (bodyLength == 0)
                return bytes;
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            long len = 0;
            // Copies each chunk until readBytes returns -1 at the end of the body; the reset after
            // the loop moves the read position back to the start, so a later call can read the
            // same body again.
            while ((len = ((BytesMessage) msg).readBytes(bytes)) != -1) {
                bout.write(bytes, 0, (int) len);
            }
            ((BytesMessage) msg).reset();
            return bout.toByteArray();
        }
        return null;
    }
}
