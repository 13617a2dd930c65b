package com.dc.esb.rest.model;


public class KeyStore {

	private String path;
	private String keyPass;
	/**
	 * Store type as text. Nothing here checks it against known types.
	 */
	private String type;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getKeyPass() {
		return keyPass;
	}

	public void setKeyPass(String keyPass) {
		this.keyPass = keyPass;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
