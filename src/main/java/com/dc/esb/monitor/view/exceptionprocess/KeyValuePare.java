package com.dc.esb.monitor.view.exceptionprocess;

/**
 * A key and its shown value: a condition row of an exception-process rule, or an entry of a
 * select list (service, channel, error code with its description).
 */
public class KeyValuePare {
	private String key;
	private String value;

	/**
	 * Leaves key and value null, for frameworks that fill the bean through its setters.
	 */
	public KeyValuePare() {
	}

	public KeyValuePare(String key, String value) {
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
