/*
 * Stand-in for the message client's MessageServerBytesMessage (the message server's client, the
 * maker's product, served by no registry): a JMS BytesMessage that is also the server's DCMessage.
 * Properties and the JMS header fields travel in the message header (under their JMS names);
 * written bytes become the body at onSend(). A correlation ID may also come as "correlationid".
 */
package com.dc.messageclient.impl.jms.command;

import com.dc.messageserver.core.impl.command.DCMessageImpl;
import com.dc.messageserver.core.impl.command.IlleageMessageHeaderException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;

public class MessageServerBytesMessage extends DCMessageImpl implements BytesMessage {

    private ByteArrayOutputStream written = new ByteArrayOutputStream();
    private DataOutputStream out = new DataOutputStream(written);
    private DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
    private Destination replyTo;
    private Destination destination;

    public MessageServerBytesMessage() {
    }

    /** A message as it comes from the server. */
    public MessageServerBytesMessage(byte[] header, byte[] body) throws IlleageMessageHeaderException {
        super(header, body);
        reset();
    }

    /** Makes the bytes written so far the body that is sent. */
    public void onSend() {
        if (written.size() > 0) {
            body = written.toByteArray();
        }
        reset();
    }

    private JMSException fail(IOException e) {
        JMSException jmse = new MessageEOFException(String.valueOf(e.getMessage()));
        jmse.setLinkedException(e);
        return jmse;
    }

    private String header(String name) {
        Object value = properties.get(name);
        return value == null ? null : value.toString();
    }

    private void setHeader(String name, Object value) {
        if (value == null) {
            properties.remove(name);
        } else {
            properties.put(name, value.toString());
        }
    }

    private long longHeader(String name, long absent) {
        String value = header(name);
        return value == null ? absent : Long.parseLong(value);
    }

    public String getJMSMessageID() {
        return header("JMSMessageID");
    }

    public void setJMSMessageID(String id) {
        setHeader("JMSMessageID", id);
    }

    public long getJMSTimestamp() {
        return longHeader("JMSTimestamp", 0);
    }

    public void setJMSTimestamp(long timestamp) {
        setHeader("JMSTimestamp", timestamp);
    }

    public byte[] getJMSCorrelationIDAsBytes() {
        String id = getJMSCorrelationID();
        return id == null ? null : id.getBytes();
    }

    public void setJMSCorrelationIDAsBytes(byte[] id) {
        setJMSCorrelationID(id == null ? null : new String(id));
    }

    public void setJMSCorrelationID(String id) {
        setHeader("JMSCorrelationID", id);
    }

    public String getJMSCorrelationID() {
        String id = header("JMSCorrelationID");
        return id != null ? id : header("correlationid");
    }

    public Destination getJMSReplyTo() {
        return replyTo;
    }

    public void setJMSReplyTo(Destination replyTo) {
        this.replyTo = replyTo;
    }

    public Destination getJMSDestination() {
        return destination;
    }

    public void setJMSDestination(Destination destination) {
        this.destination = destination;
    }

    public int getJMSDeliveryMode() {
        return (int) longHeader("JMSDeliveryMode", DeliveryMode.PERSISTENT);
    }

    public void setJMSDeliveryMode(int mode) {
        setHeader("JMSDeliveryMode", mode);
    }

    public boolean getJMSRedelivered() {
        return Boolean.parseBoolean(header("JMSRedelivered"));
    }

    public void setJMSRedelivered(boolean redelivered) {
        setHeader("JMSRedelivered", redelivered);
    }

    public String getJMSType() {
        return header("JMSType");
    }

    public void setJMSType(String type) {
        setHeader("JMSType", type);
    }

    public long getJMSExpiration() {
        return longHeader("JMSExpiration", 0);
    }

    public void setJMSExpiration(long expiration) {
        setHeader("JMSExpiration", expiration);
    }

    public long getJMSDeliveryTime() {
        return longHeader("JMSDeliveryTime", 0);
    }

    public void setJMSDeliveryTime(long deliveryTime) {
        setHeader("JMSDeliveryTime", deliveryTime);
    }

    public int getJMSPriority() {
        return (int) longHeader("JMSPriority", 4);
    }

    public void setJMSPriority(int priority) {
        setHeader("JMSPriority", priority);
    }

    /** Clears the properties, not the JMS header fields. */
    public void clearProperties() {
        properties.keySet().retainAll(java.util.Collections.list(headerNames()));
    }

    private Enumeration<String> headerNames() {
        Vector<String> names = new Vector<String>();
        for (String name : properties.keySet()) {
            // The JMS prefix also catches JMSX names, which JMS counts as properties. Here
            // clearProperties keeps them and getPropertyNames leaves them out.
            if (name.startsWith("JMS")) {
                names.add(name);
            }
        }
        return names.elements();
    }

    public boolean propertyExists(String name) {
        return properties.containsKey(name);
    }

    /**
     * Every typed getter parses the stored string, so conversions that JMS rejects with
     * MessageFormatException pass here. An int read as a boolean, for example, just gives false.
     */
    public boolean getBooleanProperty(String name) throws JMSException {
        return Boolean.parseBoolean(getStringProperty(name));
    }

    public byte getByteProperty(String name) throws JMSException {
        return Byte.parseByte(getStringProperty(name));
    }

    public short getShortProperty(String name) throws JMSException {
        return Short.parseShort(getStringProperty(name));
    }

    public int getIntProperty(String name) throws JMSException {
        return Integer.parseInt(getStringProperty(name));
    }

    public long getLongProperty(String name) throws JMSException {
        return Long.parseLong(getStringProperty(name));
    }

    public float getFloatProperty(String name) throws JMSException {
        return Float.parseFloat(getStringProperty(name));
    }

    public double getDoubleProperty(String name) throws JMSException {
        return Double.parseDouble(getStringProperty(name));
    }

    public String getStringProperty(String name) throws JMSException {
        return header(name);
    }

    /**
     * Gives back the stored String. In JMS, a property set as an int comes back as an Integer.
     */
    public Object getObjectProperty(String name) {
        return properties.get(name);
    }

    /** The property names; the JMS header fields are not properties. */
    public Enumeration getPropertyNames() {
        Vector<String> names = new Vector<String>(properties.keySet());
        names.removeAll(java.util.Collections.list(headerNames()));
        return names.elements();
    }

    public void setBooleanProperty(String name, boolean value) {
        setHeader(name, value);
    }

    public void setByteProperty(String name, byte value) {
        setHeader(name, value);
    }

    public void setShortProperty(String name, short value) {
        setHeader(name, value);
    }

    public void setIntProperty(String name, int value) {
        setHeader(name, value);
    }

    public void setLongProperty(String name, long value) {
        setHeader(name, value);
    }

    public void setFloatProperty(String name, float value) {
        setHeader(name, value);
    }

    public void setDoubleProperty(String name, double value) {
        setHeader(name, value);
    }

    public void setStringProperty(String name, String value) {
        setHeader(name, value);
    }

    public void setObjectProperty(String name, Object value) {
        setHeader(name, value);
    }

    /**
     * Does nothing. In JMS, acknowledge confirms the session's consumed messages when the session
     * is in client-acknowledge mode.
     */
    public void acknowledge() {
    }

    public void clearBody() {
        body = new byte[0];
        written.reset();
        reset();
    }

    @SuppressWarnings("unchecked")
    public <T> T getBody(Class<T> c) throws JMSException {
        if (!isBodyAssignableTo(c)) {
            throw new MessageFormatException("a bytes message body is no " + c);
        }
        return (T) body.clone();
    }

    public boolean isBodyAssignableTo(Class c) {
        return c.isAssignableFrom(byte[].class);
    }

    public long getBodyLength() {
        return body.length;
    }

    /**
     * Reads see only the body that came from the server or was set by onSend. Unlike JMS, where
     * reset() makes bytes just written readable, bytes written here stay unseen until onSend.
     */
    public boolean readBoolean() throws JMSException {
        try {
            return in.readBoolean();
        } catch (IOException e) {
            throw fail(e);
        }
    }

    public byte readByte() throws JMSException {
        try {
            return in.readByte();
        } catch (IOException e) {
            throw fail(e);
        }
    }

    public int readUnsignedByte() throws JMSException {
        try {
            return in.readUnsignedByte();
        } catch (IOException e) {
            throw fail(e);
        }
    }

    public short readShort() throws JMSException {
        try {
            return in.readShort();
        } catch (IOException e) {
            throw fail(e);
        }
    }

    public int readUnsignedShort() throws JMSException {
        try {
            return in.readUnsignedShort();
        } catch (IOException e) {
            throw fail(e);
        }
    }

    public char readChar() throws JMSException {
        try {
            return in.readChar();
        } catch (IOException e) {
            throw fail(e);
        }
    }

    public int readInt() throws JMSException {
        try {
            return in.readInt();
        } catch (IOException e) {
            throw fail(e);
        }
    }

    public long readLong() throws JMSException {
        try {
            return in.readLong();
        } catch (IOException e) {
            throw fail(e);
        }
    }

    public float readFloat() throws JMSException {
        try {
            return in.readFloat();
        } catch (IOException e) {
            throw fail(e);
        }
    }

    public double readDouble() throws JMSException {
        try {
            return in.readDouble();
        } catch (IOException e) {
            throw fail(e);
        }
    }

    public String readUTF() throws JMSException {
        try {
            return in.readUTF();
        } catch (IOException e) {
            throw fail(e);
        }
    }

    public int readBytes(byte[] value) throws JMSException {
        return readBytes(value, value.length);
    }

    /** Returns -1 when the body is used up, as BytesMessage says. */
    public int readBytes(byte[] value, int length) throws JMSException {
        try {
            return in.read(value, 0, length);
        } catch (IOException e) {
            throw fail(e);
        }
    }

    public void writeBoolean(boolean value) throws JMSException {
        try {
            out.writeBoolean(value);
        } catch (IOException e) {
            throw fail(e);
        }
    }

    public void writeByte(byte value) throws JMSException {
        try {
            out.writeByte(value);
        } catch (IOException e) {
            throw fail(e);
        }
    }

    public void writeShort(short value) throws JMSException {
        try {
            out.writeShort(value);
        } catch (IOException e) {
            throw fail(e);
        }
    }

    public void writeChar(char value) throws JMSException {
        try {
            out.writeChar(value);
        } catch (IOException e) {
            throw fail(e);
        }
    }

    public void writeInt(int value) throws JMSException {
        try {
            out.writeInt(value);
        } catch (IOException e) {
            throw fail(e);
        }
    }

    public void writeLong(long value) throws JMSException {
        try {
            out.writeLong(value);
        } catch (IOException e) {
            throw fail(e);
        }
    }

    public void writeFloat(float value) throws JMSException {
        try {
            out.writeFloat(value);
        } catch (IOException e) {
            throw fail(e);
        }
    }

    public void writeDouble(double value) throws JMSException {
        try {
            out.writeDouble(value);
        } catch (IOException e) {
            throw fail(e);
        }
    }

    public void writeUTF(String value) throws JMSException {
        try {
            out.writeUTF(value);
        } catch (IOException e) {
            throw fail(e);
        }
    }

    public void writeBytes(byte[] value) throws JMSException {
        writeBytes(value, 0, value.length);
    }

    public void writeBytes(byte[] value, int offset, int length) throws JMSException {
        try {
            out.write(value, offset, length);
        } catch (IOException e) {
            throw fail(e);
        }
    }

    /** Takes the boxed primitives, strings and byte arrays, as BytesMessage says. */
    public void writeObject(Object value) throws JMSException {
        if (value instanceof byte[]) {
            writeBytes((byte[]) value);
        } else if (value instanceof String) {
            writeUTF((String) value);
        } else if (value instanceof Boolean) {
            writeBoolean((Boolean) value);
        } else if (value instanceof Byte) {
            writeByte((Byte) value);
        } else if (value instanceof Short) {
            writeShort((Short) value);
        } else if (value instanceof Character) {
            writeChar((Character) value);
        } else if (value instanceof Integer) {
            writeInt((Integer) value);
        } else if (value instanceof Long) {
            writeLong((Long) value);
        } else if (value instanceof Float) {
            writeFloat((Float) value);
        } else if (value instanceof Double) {
            writeDouble((Double) value);
        } else {
            // A null value also ends here, as a MessageFormatException. JMS throws
            // NullPointerException for null.
            throw new MessageFormatException("can not write " + value);
        }
    }

    /** Reading starts again at the beginning of the body. */
    public void reset() {
        in = new DataInputStream(new ByteArrayInputStream(body));
    }
}
