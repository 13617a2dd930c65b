package com.dc.esb.monitor.mapping.web;

/**
 * A failure of the mapping tool's data supplier (the console's data service could not be reached
 * or gave an answer that cannot be read).
 */
public class EsbException extends Exception {
    private static final long serialVersionUID = 1L;

    public EsbException(String message) {
        super(message);
    }

    /**
     * The cause is kept so the underlying connection or read error still shows in the stack trace.
     */
    public EsbException(String message, Throwable cause) {
        super(message, cause);
    }
}
