package com.dc.esb.container.log4j.extended;

/**
 * Supplies an extra attribute that {@link PatternLayout} inserts into each log line.
 */
public interface IAttributeGetter {
    /**
     * Called for each formatted event at the insert position; a null or empty result appends
     * nothing.
     */
    String getAttribute();
}
