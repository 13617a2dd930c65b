/*
 * Success and failure outcomes for add, update, delete, undeploy, start, stop and send.
 */
package com.dc.esb.monitor.view;

public enum OperateType {
	ADDSUCCESS,
	ADDFAIL,
	UPDATESUCCESS,
	UPDATEFAIL,
	DELETESUCCESS,
	DELETEFAIL,
	UNDEPLOYSUCCESS,
	UNDEPLOYFAIL,
	STARTSUCCESS,
	STARTFAIL,
	STOPSUCCESS,
	STOPFAIL,
	SENDSUCCESS,
	SENDFAIL;

}
