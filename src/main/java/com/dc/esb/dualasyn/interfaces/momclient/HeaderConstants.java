/*
 * Declares two constant string keys for use as message header entries.
 */
package com.dc.esb.dualasyn.interfaces.momclient;

public interface HeaderConstants {
	public static final String LOCATION_IDENTIFY = "com.renribex.esb.client.location";
	public static final String DISTINCT_TO = "dual_distinct_to";
}
