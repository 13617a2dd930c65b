/*
 * Editable log-node record with id, name, address, the type "1" business log path, and a table of
 * Param entries for the other log stores. Records compare equal by id alone.
 */
package com.dc.esb.monitor.view.monitor.log.logSysNodeMng;

import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;

/**
 *
 * description :日志节点编辑对象
 */
public class NodInfo extends DataObject {
	private String lognodeid;
	private String lognodename;
	private String lognodeaddr;
	private String lognodepath;
	/**
	 * Holds Param rows, with type as the store path and value as the description. It starts null,
	 * so callers must set it before addData iterates it.
	 */
	private DataTable logs;

	public NodInfo() {
	}

	public NodInfo(String lognodeid) {
		this.lognodeid = lognodeid;
	}

	public String getLognodeid() {
		return this.lognodeid;
	}

	public void setLognodeid(String lognodeid) {
		this.lognodeid = lognodeid;
	}

	public String getLognodename() {
		return this.lognodename;
	}

	public void setLognodename(String lognodename) {
		this.lognodename = lognodename;
	}

	public String getLognodeaddr() {
		return this.lognodeaddr;
	}

	public void setLognodeaddr(String lognodeaddr) {
		this.lognodeaddr = lognodeaddr;
	}

	public String getLognodepath() {
		return this.lognodepath;
	}

	public void setLognodepath(String lognodepath) {
		this.lognodepath = lognodepath;
	}

	public DataTable getLogs() {
		return this.logs;
	}

	public void setLogs(DataTable logs) {
		this.logs = logs;
	}

	/**
	 * Equality uses only lognodeid, so List.contains or remove treat records with the same id as
	 * one. Calling this on a record whose id is null throws NullPointerException.
	 */
	@Override
	public boolean equals(Object obj) {
		if ((obj instanceof NodInfo)
				&& (getLognodeid().equals(((NodInfo) obj).getLognodeid()))) {
			return true;
		}
		return false;
	}
}
