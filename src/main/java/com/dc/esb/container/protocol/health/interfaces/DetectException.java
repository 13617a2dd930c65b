/*
 * Checked exception for detection failures, passing a cause, a message, or both straight to
 * Exception.
 */
package com.dc.esb.container.protocol.health.interfaces;

/**
 * <p/>
 * 异常检测异常
 */
public class DetectException extends Exception {

    public DetectException(Exception e) {
        super(e);
    }

    public DetectException(String message) {
        super(message);
    }

    public DetectException(String msg, Exception e) {
        super(msg, e);
    }
}
