package com.dc.eai.config;

/**
 * The settings a package converter packs and unpacks with: the encoding of the names and values.
 */
public class IOConfig {

	/**
	 * Must be a charset name Java knows, or the converter throws IllegalArgumentException.
	 */
	private String encoding = "UTF-8";

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
}
