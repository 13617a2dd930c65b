/*
 * Plain holder pairing a Properties header with a raw byte body; setters store the given
 * references without copying.
 */
package com.dc.esb.container.reserval;

import java.util.Properties;

public class JournalMessage {
	private Properties header = null;
	private byte[] body = null;

	public byte[] getBody() {
		return body;
	}

	public Properties getHeader() {
		return header;
	}
	
	public void setBody(byte[] body) {
		this.body = body;
	}
	
	public void setHeader(Properties header) {
		this.header = header;
	}

}
