/*
 * Produces trace numbers that count up from a chosen start between 1 and 999999 and wrap back to 1
 * after 999999.
 */
package com.dc.esb.container.databinding.iso8583.impl;

import com.dc.esb.container.databinding.iso8583.util.TraceNumberGenerator;

/**
 * 交易流水号产生器
 *
 */
public class SimpleTraceGenerator implements TraceNumberGenerator {

    private int value = 0;

    public SimpleTraceGenerator(int initialValue) {
        if (initialValue<1 || initialValue >999999)
            throw new IllegalArgumentException("Initial value must be between 1 and 999999");
        value =  initialValue - 1; /* -1 so the first nextTrace() returns initialValue */
    }

    public int getLastTrace() {
        return value;
    }

    /**
     * Synchronized so the increment and wrap happen as one step for concurrent callers; after
     * 999999 the next value returned is 1.
     */
    public synchronized int nextTrace() {
        value ++;
        if (value > 999999) { value = 1; }
        return value;
    }
}
