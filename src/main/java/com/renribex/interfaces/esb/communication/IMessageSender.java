package com.renribex.interfaces.esb.communication;

import com.renribex.interfaces.esb.IAddress;

import java.util.Properties;

import javax.jms.JMSException;
import javax.naming.NamingException;

/**
 * Sender bound to one mailbox address through init; both send overloads write to that mailbox.
 */
public interface IMessageSender {

    /**
     *
     * @param addr
     * @param configName the name in the configuration file
     *
     */
    public void init(IAddress addr, String configName) throws JMSException, NamingException;

    /**
     * Resets the sender's state without a new init call.
     */
    public void reset();

    /**
     * send messages to the mailbox which this sender connected
     *
     * @param message
     * @param props
     * @param appHeader
     */
    public void send(byte[] message, Properties props, String appHeader)
            throws JMSException;

    /**
     * send messages to the mailbox which this sender connected
     *
     * @param message
     * @param props
     * @param appHeader
     * @param correlationId
     */
    public void send(byte[] message, Properties props, String appHeader,
                     String correlationId) throws JMSException;

    /**
     * close the connection
     */
    public void close();
}
