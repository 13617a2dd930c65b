/*
 * Holds a Properties set together with its locationName entry, which the constructor reads once;
 * the name is null when the key is missing, and later changes to the set don't update it.
 */
package com.renribex.impls.esb.router;

import java.util.Properties;

public class ClientLocation {

	private static final String LOCATION_NAME = "locationName";

	private Properties pro = new Properties();

	private String locationName = "";

	private ClientLocation(String locationName) {
		this.locationName = locationName;
	}

	public ClientLocation(Properties pro) {
		this(pro.getProperty(LOCATION_NAME));
		this.pro = pro;
	}

	public String getLocationName() {
		return locationName;
	}

	public Properties getProperties() {
		return this.pro;
	}

}
