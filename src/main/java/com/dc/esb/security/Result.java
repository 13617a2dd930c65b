/*
 * Holds the outcome of one security step as an error code, a message and an optional exception. An
 * empty code means success and any other code means failure.
 */
package com.dc.esb.security;

import java.io.Serializable;

/**
 * 安全过程的返回结果对象
 * 
 */
public class Result implements Cloneable, Serializable {
	private static final long serialVersionUID = -1790662014111533671L;

	/**
	 * Starts empty, so a new Result counts as successful until a code is set. A null code counts
	 * as failure, because "".equals(null) is false.
	 */
	private String code = "";
	private String message = null;
	private Throwable t = null;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setException(Throwable t) {
		this.t = t;
	}

	public Throwable getException() {
		return t;
	}

	@Override
	public Result clone() {
		Result o = null;
		try {
			// Object.clone makes a shallow copy, so the copy shares the same message and exception
			// objects as this one.
			o = (Result) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return o;
	}

	public boolean isSuccessful() {
		boolean isSuccessful = true;
		// Only the exact empty string passes. For example, a code of "ESB-E-000016" or null both
		// make this return false.
		if (!"".equals(this.getCode())) {
			isSuccessful = false;
		}

		return isSuccessful;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Code --> ").append(this.code).append("\tMessage --> ").append(this.message);

		return sb.toString();
	}
}
