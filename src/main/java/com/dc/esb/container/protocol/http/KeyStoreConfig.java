package com.dc.esb.container.protocol.http;

import java.io.Serializable;

/**
 * A key store or trust store of the SSL settings: its file, passwords and type.
 */
public class KeyStoreConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The passwords are plain Strings and are serialized with the rest. Nothing here checks that
	 * path or type is set.
	 */
	private String path;
	private String keyMainPass;
	private String keyPass;
	private String type;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getKeyMainPass() {
		return keyMainPass;
	}

	public void setKeyMainPass(String keyMainPass) {
		this.keyMainPass = keyMainPass;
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
