/*
 * Mutable holder for one file record: its id, type, owning service, extension, side, name, raw
 * bytes and project id. EsbRuntimeDbOperateImpl returns lists of these from its resource queries.
 * Every accessor reads or writes its own field with no validation.
 */
package com.dc.esb.monitor.view.runtimecfg.bean;

public class EsbRuntimeFileOutBean {

	private String fileid;
	private String filetype;
	private String serviceid;
	private String fileext;
	private String inoutside;
	private String filename;
	private byte[] fileblob;
	
	private String projectid;
	
	public String getFileid() {
		return fileid;
	}
	public void setFileid(String fileid) {
		this.fileid = fileid;
	}
	public String getProjectid() {
		return projectid;
	}
	public void setProjectid(String projectid) {
		this.projectid = projectid;
	}
	public String getFiletype() {
		return filetype;
	}
	public void setFiletype(String filetype) {
		this.filetype = filetype;
	}
	public String getServiceid() {
		return serviceid;
	}
	public void setServiceid(String serviceid) {
		this.serviceid = serviceid;
	}
	public String getFileext() {
		return fileext;
	}
	public void setFileext(String fileext) {
		this.fileext = fileext;
	}
	public String getInoutside() {
		return inoutside;
	}
	public void setInoutside(String inoutside) {
		this.inoutside = inoutside;
	}
	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	/**
	 * Returns the stored array reference itself, so any change a caller makes to the bytes also
	 * changes this bean.
	 */
	public byte[] getFileblob() {
		return fileblob;
	}
	/**
	 * Stores the caller's array without copying it, so later writes to that array show through
	 * getFileblob.
	 */
	public void setFileblob(byte[] fileblob) {
		this.fileblob = fileblob;
	}

}
