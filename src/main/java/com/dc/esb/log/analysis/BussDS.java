package com.dc.esb.log.analysis;

import java.util.ArrayList;
import java.util.List;

/**
 * One business flow: its flow number and the in and out adapter steps, each "node@timestamp".
 */
public class BussDS {
	private String flowNo;
	/**
	 * Both lists start empty and are handed out live, so callers add steps to them directly.
	 */
	private List<String> inList = new ArrayList<String>();
	private List<String> outList = new ArrayList<String>();

	public String getFlowNo() {
		return flowNo;
	}
	public void setFlowNo(String flowNo) {
		this.flowNo = flowNo;
	}
	public List<String> getInList() {
		return inList;
	}
	public List<String> getOutList() {
		return outList;
	}
}
