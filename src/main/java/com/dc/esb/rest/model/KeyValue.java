package com.dc.esb.rest.model;

/**
 * One key and value of a protocol's settings, as exchanged with the console in JSON.
 */
public class KeyValue {

	private String key;

	private String value;

	/**
	 * The no-argument constructor lets JSON mappers build an instance and then fill its fields.
	 */
	public KeyValue() {
	}

	public KeyValue(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
