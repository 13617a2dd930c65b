/*
 * Carries one record of a database operation: its id, table, user, type, SQL text and parameters,
 * and start and end times. Every field is a String with a plain getter and setter, nothing is
 * checked, and unset fields stay null.
 */
package com.dc.esb.monitor.impls.beans;

public class DBLog {
	private String operId;
	private String operTable;
	private String operUser;
	private String operType;
	/**
	 * Start and end times are kept as text; no date format is parsed or enforced here.
	 */
	private String operTime;
	private String operSql;
	private String operParam;
	private String endOperTime;
	public String getOperId() {
		return operId;
	}
	public void setOperId(String operId) {
		this.operId = operId;
	}
	public String getOperTable() {
		return operTable;
	}
	public void setOperTable(String operTable) {
		this.operTable = operTable;
	}
	public String getOperUser() {
		return operUser;
	}
	public void setOperUser(String operUser) {
		this.operUser = operUser;
	}
	public String getOperType() {
		return operType;
	}
	public void setOperType(String operType) {
		this.operType = operType;
	}
	public String getOperTime() {
		return operTime;
	}
	public void setOperTime(String operTime) {
		this.operTime = operTime;
	}
	public String getOperSql() {
		return operSql;
	}
	public void setOperSql(String operSql) {
		this.operSql = operSql;
	}
	public String getOperParam() {
		return operParam;
	}
	public void setOperParam(String operParam) {
		this.operParam = operParam;
	}
	public String getEndOperTime() {
		return endOperTime;
	}
	public void setEndOperTime(String endOperTime) {
		this.endOperTime = endOperTime;
	}

}
