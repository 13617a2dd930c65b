/*
 * Stand-in for the message server's ConfigurationException (the maker's product, served by no
 * registry): a server configuration that cannot be read, one of the server's failures.
 */
package com.dc.messageserver.core.interfaces;

public class ConfigurationException extends ServerException {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
