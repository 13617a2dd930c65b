package com.dc.esb.project.bean;

/**
 * The side of the bus a resource belongs to: the IN container, the OUT container, or both.
 */
public enum Location {
    /**
     * ALL means a resource on both sides, not a third side.
     */
    IN, OUT, ALL
}
