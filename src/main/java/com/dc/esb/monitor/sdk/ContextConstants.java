/*
 * String keys for the per-request context map that MonitorClient reads and writes: four step
 * timestamps, channel, service and system identifiers, the flow number, and the error message and
 * code.
 */
package com.dc.esb.monitor.sdk;

public class ContextConstants {
	public final static String MTIMESTAMP1 = "MTimeStamp1";
	public final static String MTIMESTAMP2 = "MTimeStamp2";
	public final static String MTIMESTAMP3 = "MTimeStamp3";
	public final static String MTIMESTAMP4 = "MTimeStamp4";
	public final static String REAL_CHANNEL = "realChannel";
	public final static String IMMUNE_SERVICEID = "immuneServiceid";
	public final static String REAL_SYSTEM = "realSystem";
	public final static String UNIQUEFLOWNO = "UniqueFlowNo";
	public final static String MESSAGE = "message";
	public final static String ERROR_CODE = "errorCode";
}
