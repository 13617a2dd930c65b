/*
 * Holds the bridge timeout as text, left unparsed until the client connector turns it into an
 * integer.
 */
package com.dc.esb.container.protocol.bridge;

import java.io.Serializable;

public class BridgeBaseConfig implements Serializable{
	
	protected String timeout;

	public String getTimeout() {
		return timeout;
	}

	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}

}
