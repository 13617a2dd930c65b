package com.dc.esb.rest.model;


public class DBResourceModel {

	/**
	 * Content is held both as raw bytes and as a string. Nothing here keeps the two in step.
	 */
	private byte[] content;
	private String contents;
	private String dbResourceName;
	private String projectid;
	private String id;
	private String nodeid;

	/**
	 * Returns the stored array itself, so changes to it show in this model.
	 */
	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public String getContents() {
		return contents;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}

	public String getDbResourceName() {
		return dbResourceName;
	}

	public void setDbResourceName(String dbResourceName) {
		this.dbResourceName = dbResourceName;
	}

	public String getProjectid() {
		return projectid;
	}

	public void setProjectid(String projectid) {
		this.projectid = projectid;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNodeid() {
		return nodeid;
	}

	public void setNodeid(String nodeid) {
		this.nodeid = nodeid;
	}
}
