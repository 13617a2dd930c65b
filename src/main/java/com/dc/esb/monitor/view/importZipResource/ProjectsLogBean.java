/*
 * Holds one log entry as a DataBean with byte content, an optdate, an opttype, a resourcetype and
 * a msg, all set and read through plain accessors.
 */
package com.dc.esb.monitor.view.importZipResource;

import com.dc.esb.monitor.view.monitor.DataBean;

import java.util.Date;

public class ProjectsLogBean extends DataBean{

	private byte[] content;
	private Date optdate;
	private String opttype;
	private String resourcetype;
	private String msg;
	
	public byte[] getContent() {
		return content;
	}
	/**
	 * Keeps the caller's array itself without copying it, so later changes to that array show
	 * through getContent.
	 */
	public void setContent(byte[] content) {
		this.content = content;
	}
	public Date getOptdate() {
		return optdate;
	}
	public void setOptdate(Date optdate) {
		this.optdate = optdate;
	}
	public String getOpttype() {
		return opttype;
	}
	public void setOpttype(String opttype) {
		this.opttype = opttype;
	}
	public String getResourcetype() {
		return resourcetype;
	}
	public void setResourcetype(String resourcetype) {
		this.resourcetype = resourcetype;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	
}
