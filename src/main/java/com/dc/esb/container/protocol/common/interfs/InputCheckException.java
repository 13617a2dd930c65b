/*
 * Checked exception for input-check failures, built from a message, a cause, or both.
 */
package com.dc.esb.container.protocol.common.interfs;

public class InputCheckException extends Exception {

    public InputCheckException(String desc, Throwable e) {
        super(desc, e);
    }
    
    public InputCheckException(String desc) {
        super(desc);
    }
    
    public InputCheckException(Throwable e) {
        super(e);
    }
}
