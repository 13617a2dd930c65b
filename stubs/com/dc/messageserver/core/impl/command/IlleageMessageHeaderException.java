/*
 * Stand-in for the message server's IlleageMessageHeaderException (the maker's product, served by
 * no registry): header bytes that do not decode.
 */
package com.dc.messageserver.core.impl.command;

public class IlleageMessageHeaderException extends Exception {

    private static final long serialVersionUID = 1L;

    public IlleageMessageHeaderException(String message, Throwable cause) {
        super(message, cause);
    }
}
