/*
 * Stand-in for the metadata governance library's exception of the same name (a product of the
 * maker that no registry serves): thrown by its loaders, generators, packers and parsers.
 */
package com.dc.governance.metadata.interfaces.exception;

public class LoadException extends Exception {

    private static final long serialVersionUID = 1L;

    public LoadException(String message) {
        super(message);
    }
}
