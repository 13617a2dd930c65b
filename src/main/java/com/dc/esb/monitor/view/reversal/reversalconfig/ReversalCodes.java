/*
 * Carries one reversal code and its location; both fields are marked @Expose, so Gson keeps them
 * even when it is limited to exposed fields.
 */
package com.dc.esb.monitor.view.reversal.reversalconfig;

import com.google.gson.annotations.Expose;

public class ReversalCodes {
	@Expose
	private String esbcode;
	@Expose
	private String localtionid;

	public String getEsbcode() {
		return esbcode;
	}

	public void setEsbcode(String esbcode) {
		this.esbcode = esbcode;
	}

	public String getLocaltionid() {
		return localtionid;
	}

	public void setLocaltionid(String localtionid) {
		this.localtionid = localtionid;
	}

}
