/*
 * Mutable holder that pairs a file id and a project id with an XML content string, an int row
 * index and a cid value. Each accessor only reads or writes its own field, with no checks.
 */
package com.dc.esb.monitor.view.runtimecfg.bean;

public class EsbRuntimeFileContentBean {

	private String fileid;
	private String contentxml;
	/**
	 * Because this is a primitive int, it reads as 0 until it is set, never null.
	 */
	private int rowindex;
	private String cid;
	private String projectid;
	
	public String getFileid() {
		return fileid;
	}
	public void setFileid(String fileid) {
		this.fileid = fileid;
	}
	public String getContentxml() {
		return contentxml;
	}
	public void setContentxml(String contentxml) {
		this.contentxml = contentxml;
	}
	public int getRowindex() {
		return rowindex;
	}
	public void setRowindex(int rowindex) {
		this.rowindex = rowindex;
	}
	public String getCid() {
		return cid;
	}
	public void setCid(String cid) {
		this.cid = cid;
	}
	public String getProjectid() {
		return projectid;
	}
	public void setProjectid(String projectid) {
		this.projectid = projectid;
	}
	
}
