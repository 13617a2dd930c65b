/*
 * Stand-in for the message client's JMSExceptionSupport (the message server's client, the maker's
 * product, served by no registry): turns any failure into a JMSException that links it.
 */
package com.dc.messageclient.impl.jms;

import javax.jms.JMSException;

public class JMSExceptionSupport {

    public static JMSException create(Throwable cause) {
        if (cause instanceof JMSException) {
            return (JMSException) cause;
        }
        JMSException e = new JMSException(String.valueOf(cause.getMessage()));
        if (cause instanceof Exception) {
            e.setLinkedException((Exception) cause);
        }
        e.initCause(cause);
        return e;
    }
}
