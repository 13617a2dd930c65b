/*
 * Checked exception for content-store failures, built from a message, a cause, or both.
 */
package com.dc.esb.container.protocol.common.interfs;

public class InputStoreException extends Exception {

    public InputStoreException(String desc, Throwable e) {
        super(desc, e);
    }
    
    public InputStoreException(String desc) {
        super(desc);
    }
    
    public InputStoreException(Throwable e) {
        super(e);
    }
}
