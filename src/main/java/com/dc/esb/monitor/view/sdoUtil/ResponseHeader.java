/*
 * Holds a response header's status code and total count as strings; @Expose lets a Gson that skips
 * unannotated fields still map them.
 */
package com.dc.esb.monitor.view.sdoUtil;

import com.google.gson.annotations.Expose;

/**
 * 包含返回结果集的header
 */
public class ResponseHeader {
	@Expose
	private String statuscode;
	@Expose
	private String total;
	

	public String getStatuscode() {
		return statuscode;
	}
	public void setStatuscode(String statuscode) {
		this.statuscode = statuscode;
	}
	public String getTotal() {
		return total;
	}
	public void setTotal(String total) {
		this.total = total;
	}
}
