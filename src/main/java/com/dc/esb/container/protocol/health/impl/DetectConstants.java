/*
 * Holds the default request, success and failure signal strings used when the detection settings
 * leave them blank.
 */
package com.dc.esb.container.protocol.health.impl;

public class DetectConstants {
    /**
     * 缺省的探测信号
     */
    public final static String DEFAULT_DETECT_MSG = "DETECT";
    /**
     * 服务不可用时的失败信号
     */
    public final static String FAILURE_SIGNAL = "FAILED";
    /**
     * 服务可以的成功信号
     */
    public final static String SUCCESS_SIGNAL = "SUCCESSED";
}
