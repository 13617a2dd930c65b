/*
 * Shared string constants that name the console actions, and the two message field names under
 * which an action type and a target type are sent.
 */
package com.dc.esb.monitor.interfaces;

public interface IActionType {

	public final static String CONSOLE_ACTION_STOP = "STOP";
	public final static String CONSOLE_ACTION_START = "START";
	public final static String CONSOLE_ACTION_ADD = "ADD";
	public final static String CONSOLE_ACTION_DELETE = "DELETE";
	public final static String CONSOLE_ACTION_MODIFY = "MODIFY";
	public final static String CONSOLE_ACTION_GETSTATUS = "GET_STATUS";

	public final static String FIELD_ACTION_TYPE = "MXSD_ACTION_TYPE";
	public final static String FIELD_TARGET_TYPE = "MXSD_TARGET_TYPE";

}
