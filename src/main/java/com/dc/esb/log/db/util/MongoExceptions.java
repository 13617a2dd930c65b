/*
 * Checked database exception; being an UnknownHostException it is also an IOException, and
 * getLocalizedMessage returns the stored message.
 */
package com.dc.esb.log.db.util;

import java.net.UnknownHostException;

public class MongoExceptions extends UnknownHostException {

	private String msg;
	public  MongoExceptions(String msg) {
		super(msg);
		this.msg = msg;
	}

	
	public MongoExceptions() {
		super();
	}

	@Override
	public String getLocalizedMessage() {
		return msg;
	}
}
