/*
 * Holds one platform log row: its UniqueFlowNo, loop and msg values as strings, exposed through
 * plain getters and setters with no validation.
 */
package com.dc.esb.log.analysis;

public class PlatformBean {
	private String  uniqueFlowNo;
	private String loop;
	private String msg;
	
	
	public String getUniqueFlowNo() {
		return uniqueFlowNo;
	}
	public void setUniqueFlowNo(String uniqueFlowNo) {
		this.uniqueFlowNo = uniqueFlowNo;
	}
	public String getLoop() {
		return loop;
	}
	public void setLoop(String loop) {
		this.loop = loop;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	
	
}
