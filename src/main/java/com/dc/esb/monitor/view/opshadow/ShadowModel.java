/*
 * Holds one operation-log entry: user, menu, button, message, time, client address and node.
 * Fields marked @Expose are included when Gson is built to serialize only annotated fields.
 */
package com.dc.esb.monitor.view.opshadow;

import com.google.gson.annotations.Expose;

import java.text.SimpleDateFormat;

public class ShadowModel  {
	 SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	 
	@Expose
	private String userid;
	
	@Expose
	private String menumname;
	
	@Expose
	private String buttonname;
	
	@Expose
	private String message;
	
	@Expose
	private String optime;
	
	@Expose
	private String ip;
	
	@Expose
	private String nodeid;
	
	
	public String getNodeid() {
		return nodeid;
	}

	/**
	 * The setter is spelled setNodeId while the getter is getNodeid.
	 */
	public void setNodeId(String nodeid) {
		this.nodeid = nodeid;
	}
	
	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getMenumname() {
		return menumname;
	}

	public void setMenumname(String menumname) {
		this.menumname = menumname;
	}

	public String getButtonname() {
		return buttonname;
	}

	public void setButtonname(String buttonname) {
		this.buttonname = buttonname;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getOptime() {
		return optime;
	}

	public void setOptime(String optime) {
		this.optime = optime;
	}

	
}
