/*
 * Pairs an error code, held in the Gson-exposed field ec, with a description kept through the
 * inherited description accessors.
 */
package com.dc.esb.monitor.impls.beans;

import com.dc.esb.monitor.interfaces.IErrorCode;
import com.dc.esb.monitor.view.DataObject;
import com.google.gson.annotations.Expose;

public class ErrorCode extends DataObject implements IErrorCode {

	@Expose
	private String ec;

	public ErrorCode() {

	}

	public ErrorCode(String errorCode, String description) {
		setErrorCode(errorCode);
		setDescription(description);
	}

	@Override
	public String getErrorCode() {
		return ec;
	}

	@Override
	public void setErrorCode(String errorCode) {
		this.ec = errorCode;
	}

	@Override
	public String toString() {
		// For code E01 and description Timeout this gives ErrorCode:[E01]description:[Timeout]@
		// followed by the hash code.
		StringBuffer sb = new StringBuffer();
		sb.append("ErrorCode:[");
		sb.append(getErrorCode());
		sb.append("]description:[");
		sb.append(getDescription());
		sb.append("]");
		sb.append("@" + hashCode());
		return sb.toString();
	}
}
