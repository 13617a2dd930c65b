/*
 * Stand-in for the message server's ServerException (the maker's product, served by no registry).
 */
package com.dc.messageserver.core.interfaces;

public class ServerException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServerException(String message) {
        super(message);
    }

    public ServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
