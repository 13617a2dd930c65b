package com.dc.esb.log.rest.entity;

import com.google.gson.Gson;

import java.util.Properties;

/**
 * The answer of the log REST service, a header and a body, in the same shape as LogRequest.
 */
public class LogResponse {
	private Properties header = new Properties();
	private Properties body = new Properties();

	public void addHeader(String key, String value) {
		header.setProperty(key, value);
	}

	public void addBody(String key, String value) {
		body.setProperty(key, value);
	}

	public String toJson() {
		// Gson serializes the fields, so the JSON holds header and body objects with their string
		// entries.
		return new Gson().toJson(this);
	}
}
