package com.dc.esb.project;

/**
 * A resource of a deployed project could not be read.
 */
public class ReadResourceException extends Exception {

    /**
     * The serial id is fixed so serialized instances stay readable while the class stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    public ReadResourceException(String message) {
        super(message);
    }

    public ReadResourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
