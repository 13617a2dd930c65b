package com.dc.esb.monitor.impls.beans;

import java.util.List;

/**
 * A list of strings and an enable flag, kept as a string.
 */
public class IpCheckBean {

	private List<String> list;
	private String enable;

	public List<String> getList() {
		return list;
	}

	public void setList(List<String> list) {
		this.list = list;
	}

	public String getEnable() {
		return enable;
	}

	public void setEnable(String enable) {
		this.enable = enable;
	}
}
