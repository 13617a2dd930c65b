package com.dc.esb.container.exception;

/**
 * A configuration file could not be found or read.
 */
public class ConfigFileException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigFileException(Throwable cause) {
        super(cause);
    }
}
