package com.dc.esb.container.protocol.jms.util;

/**
 * Thrown when the MOM provider reports that a named send or receive queue does not exist.
 */
public class QueueNotExist extends Exception {
    /**
     * Constructor.
     *
     * @param str the error str.
     */
    public QueueNotExist(final String str) {
        super(str);
    }

    /**
     * Constructor.
     *
     * @param str the error str.
     * @param e   throwable.
     */
    public QueueNotExist(String str, Throwable e) {
        super(str, e);
    }
}
