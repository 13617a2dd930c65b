/*
 * Serializable bean describing a process definition: ID, version, name, dates, priority, state,
 * condition and expression, icon, form name and carlanderID. Some fields have two accessor pairs
 * that read and write the same field: getID/getId and setID/setId for the ID, and
 * getProcessDefinitionName/getPdName and their setters for the name. Either spelling may be used.
 * Fields are declared in between the methods, but all of them are plain instance fields with no
 * logic.
 */
package com.zalneno.dcflexwork.offline.engineInfo;

import java.io.Serializable;
import java.util.Date;

public class ProcessDefinitionInfo implements Serializable {
	/**
	 * All date fields here are java.util.Date, whereas FormTemplateInfo's createTime is
	 * java.sql.Date.
	 */
	private Date createdate;
	private String author;
	private String icon;
	private String description;
	private Date validfromdate;

	public ProcessDefinitionInfo() {
	}

	/**
	 * Sets only the ID; every other field stays null or 0.
	 */
	public ProcessDefinitionInfo(String id) {
		this.id = id;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setCreatedate(Date createdate) {
		this.createdate = createdate;
	}

	public Date getCreatedate() {
		return createdate;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAuthor() {
		return author;
	}

	public void setValidfromdate(java.util.Date validfromdate) {
		this.validfromdate = validfromdate;
	}

	public java.util.Date getValidfromdate() {
		return validfromdate;
	}

	private java.util.Date validtodate = null;

	/**
	 * priority, opened and state default to 0, and their setters do not check the range.
	 */
	private int priority;

	public void setValidtodate(java.util.Date validtodate) {
		this.validtodate = validtodate;
	}

	public java.util.Date getValidtodate() {
		return validtodate;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getPriority() {
		return priority;
	}

	private java.util.Date lastmodifytime = null;

	private int opened;

	private long state;

	private String condition;

	private String expr;

	public void setLastmodifytime(java.util.Date lastmodifytime) {
		this.lastmodifytime = lastmodifytime;
	}

	public java.util.Date getLastmodifytime() {
		return lastmodifytime;
	}

	public void setOpened(int opened) {
		this.opened = opened;
	}

	public int getOpened() {
		return opened;
	}

	public long getState() {
		return state;
	}

	public String getCondition() {
		return condition;
	}

	public String getExpr() {
		return expr;
	}

	public void setState(long state) {
		this.state = state;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public void setExpr(String expr) {
		this.expr = expr;
	}

	/**
	 * setID and setId write the same field, so the last call wins.
	 */
	public void setID(String id) {
		this.id = id;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setProcessDefinitionName(String pdName) {
		this.pdName = pdName;
	}

	public void setCarlanderID(String carlanderID) {
		this.carlanderID = carlanderID;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	private String id; // 流程定义模型id

	private String version; // 流程定义模型版本

	private String carlanderID; // 流程模型要求时间 CarlanderID

	private String pdName; // 流程定义名称

	public String getID() {
		return this.id;
	}

	public String getVersion() {
		return this.version;
	}

	public String getCarlanderID() {
		return this.carlanderID;
	}

	public String getIcon() {
		return this.icon;
	}

	public String getProcessDefinitionName() {
		return pdName;
	}

	private String formName = null;

	public String getFormName() {
		return formName;
	}

	public void setFormName(String _formName) {
		this.formName = _formName;
	}

	/**
	 * Returns the process definition name, which is null unless setProcessDefinitionName or
	 * setPdName was called.
	 */
	public String toString() {
		return this.pdName;
	}
	

	


	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPdName() {
		return pdName;
	}

	public void setPdName(String pdName) {
		this.pdName = pdName;
	}

}
