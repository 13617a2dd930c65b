package com.dc.esb.container.protocol.ldap;

import java.io.Serializable;

/**
 * The directory server of an LDAP protocol.
 */
public class LDAPBaseConfig implements Serializable {

	/**
	 * Keep this at 1 so serialized instances stay readable after compatible changes to the fields.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Values are stored as given; nothing here checks them.
	 */
	private String uri;
	private String factory;
	private String authentication;

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getFactory() {
		return factory;
	}

	public void setFactory(String factory) {
		this.factory = factory;
	}

	public String getAuthentication() {
		return authentication;
	}

	public void setAuthentication(String authentication) {
		this.authentication = authentication;
	}


}
