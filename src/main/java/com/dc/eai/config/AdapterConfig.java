package com.dc.eai.config;

import java.util.Properties;

/**
 * The configuration of an adapter or connector: its named attributes, as LoadHelper reads them.
 */
public class AdapterConfig {

	private final Properties attributes = new Properties();

	public String getAttribute(String name) {
		// Null when the attribute was never set.
		return attributes.getProperty(name);
	}

	public void setAttribute(String name, String value) {
		// A null name or value throws NullPointerException, as Properties does.
		attributes.setProperty(name, value);
	}
}
