/*
 * Admin message contract on top of IMXSDMessage, holding string keys for message properties,
 * service names, integer request and response codes, and three-digit string operation codes.
 * getSubType is the only method it adds.
 */
package com.renribex.interfaces.esb.admin;

import com.renribex.interfaces.esb.IMXSDMessage;

import javax.jms.JMSException;

public abstract interface IAdminMessage extends IMXSDMessage {
	public static final String ADMIN_MESSAGE = "ADMIN_MESSAGE";
	public static final String ADMIN_SERVICE_NAME = "SystemAdminService";
	public static final String JOURNAL_MESSAGE = "JournalLogService";
	public static final String SUB_TYPE = "MXSD_ADMIN_SUB_TYPE";
	/**
	 * The response codes are 16 to 18, REQUEST is 32 and ERROR is 0, so no two of these int values
	 * are equal and a sub type matches at most one of them.
	 */
	public static final int SUCCESS_RESPONSE = 16;
	public static final int ERROR_RESPONSE = 17;
	public static final int FAILED_RESPONSE = 18;
	public static final int ERROR = 0;
	public static final int REQUEST = 32;
	public static final String MONITOR_SERVICE_NAME = "MonitorService";
	/**
	 * Operation codes are strings, running from "201" for LOAD_ESB to "208" for LOG_SERVICE, so
	 * compare them with equals rather than ==.
	 */
	public static final String LOAD_ESB = "201";
	public static final String LOAD_CLIENT = "202";
	public static final String ADD_SERVICE = "203";
	public static final String UPDATE_SERVICE = "204";
	public static final String DELETE_SERVICE = "205";
	public static final String MOD_ESB_BOX = "206";
	public static final String CLEAN = "207";
	public static final String LOG_SERVICE = "208";
	public static final String ADMIN_LOCATION = "adminSrv";
	public static final String MONITOR_PARAM_TYPE = "MXSD_MONITOR_PARAM_TYPE";
	public static final String OPERATOR_TYPE = "MXSD_OPERATOR_TYPE";
	public static final String NODE_TYPE = "MXSD_NodeType";
	public static final String REVERSAL_SERVICE_NAME = "ReversalService";
	public static final String MXSD_PATH = "MXSD_PATH";
	public static final String MXSD_PROJECT = "MXSD_PROJECT";
	public static final String MXSD_ACTION = "MXSD_ACTION";

	public static final String FLOW_IS_LOCAL = "MXSD_FLOW_IS_LOCAL";

	/**
	 * Declared to throw JMSException, so callers must handle it even when they only compare the
	 * result against the codes above.
	 */
	public abstract int getSubType() throws JMSException;
}
