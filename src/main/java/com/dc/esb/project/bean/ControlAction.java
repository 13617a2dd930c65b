package com.dc.esb.project.bean;

/**
 * What the console asks of a protocol or service resource.
 */
public enum ControlAction {
    /**
     * Enum.valueOf throws IllegalArgumentException for any name other than these four.
     */
    START, STOP, ENABLE, DISABLE
}
