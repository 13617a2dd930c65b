package com.dc.esb.flowcontrol.impl;

import java.io.Serializable;

/**
 * 令牌的生效周期：多日期、日期、星期、月、年
 */
public class TokenPeriod implements Serializable {

	/**
	 * A fixed version so serialized periods stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Every field starts empty rather than null, so an unset part reads as empty text.
	 */
	private String multiDate = "";
	private String date = "";
	private String week = "";
	private String month = "";
	private String year = "";

	public String getMultiDate() {
		return multiDate;
	}

	public void setMultiDate(String multiDate) {
		this.multiDate = multiDate;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getWeek() {
		return week;
	}

	public void setWeek(String week) {
		this.week = week;
	}

	public String getMonth() {
		return month;
	}

	public void setMonth(String month) {
		this.month = month;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}
}
