package com.dc.esb.container.proxyservice.broker;

/**
 * A broker could not hand a proxy request on or bring its answer back.
 */
public class BrokerException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The broker's underlying failure is kept as the cause, so it is available through getCause.
     */
    public BrokerException(String message, Throwable cause) {
        super(message, cause);
    }
}
