/*
 * Extends the log entry with a row number for paged query results.
 */
package com.dc.esb.monitor.view.opshadow;

import com.google.gson.annotations.Expose;

public class ShadowPagingModel extends ShadowModel {
	
	@Expose
	private String rownum;

	public String getRownum() {
		return rownum;
	}

	public void setRownum(String rownum) {
		this.rownum = rownum;
	}
	

}
