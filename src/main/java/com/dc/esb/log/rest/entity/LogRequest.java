/*
 * Holds a request that Gson parses from JSON into two Properties maps, header and body, and reads
 * single string values from either map.
 */
package com.dc.esb.log.rest.entity;

import com.google.gson.Gson;

import java.util.Properties;

public class LogRequest {
	private Properties header;
	private Properties body;

	public Properties getHeader() {
		return header;
	}

	public Properties getBody() {
		return body;
	}
	
	/**
	 * Throws NullPointerException when the parsed JSON had no header object, since Gson leaves
	 * that field null.
	 */
	public String getValueFromHeader(String key) {
		return header.getProperty(key);
	}

	public String getValueFromBody(String key) {
		return body.getProperty(key);
	}

	public static void main(String[] args) {
		Gson gson = new Gson();
		String json = "{'header':{'invokeFrom':'Console','invokeTime':'6549654121313161'},'body':{'startflag':'true'}}";
		LogRequest request = gson.fromJson(json, LogRequest.class);
		System.out.println();
	}
}
