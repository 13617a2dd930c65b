/*
 * Rejects Properties that already set any of six MXSD_ header keys, collecting every offending key
 * before throwing once.
 */
package com.renribex.interfaces.esb.client;

import java.util.Properties;

public class IllegalAppHeaderException extends Exception {
	/**
	 * Private, so instances come only from checkAppHeaders.
	 */
	private IllegalAppHeaderException(String msg) {
		super("Illegal AppHeader:" + msg);
	}

	public static final void checkAppHeaders(Properties props)
			throws IllegalAppHeaderException {
		// For example, MXSD_FROM plus MXSD_TO yields "Illegal AppHeader:MXSD_FROM,MXSD_TO," with a
		// trailing comma, and none leaves ret empty with no throw. Properties.get ignores
		// defaults, and a null props throws NullPointerException.
		String ret = "";
		if (props.get("MXSD_FROM") != null)
			ret = ret + "MXSD_FROM,";
		if (props.get("MXSD_MSG_REPLYCONNFACTYNAME") != null)
			ret = ret + "MXSD_MSG_REPLYCONNFACTYNAME,";
		if (props.get("MXSD_MSG_REPLYNAME") != null)
			ret = ret + "MXSD_MSG_REPLYNAME,";
		if (props.get("MXSD_MSG_REPLYQUEUE") != null)
			ret = ret + "MXSD_MSG_REPLYQUEUE,";
		if (props.get("MXSD_MSG_REPLYURL") != null)
			ret = ret + "MXSD_MSG_REPLYURL,";
		if (props.get("MXSD_TO") != null)
			ret = ret + "MXSD_TO,";
		if (ret.length() != 0)
			throw new IllegalAppHeaderException(ret);
	}
}
