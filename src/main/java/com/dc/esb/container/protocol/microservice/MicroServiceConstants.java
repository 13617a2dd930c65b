/*
 * Shared defaults for microservice endpoints: UTF-8 encoding, localhost, the short and long
 * connect-mode names, and codes 1 to 3 for the toString, toSerialize and toBytes payload actions.
 */
package com.dc.esb.container.protocol.microservice;

public class MicroServiceConstants {
	public static final String DEFAULT_ENCODING="UTF-8";//默认字符集
	public static final String DEFAULT_HOST="127.0.0.1";
	
	public static final String DEFAULT_SHORT_MODE="short";
	public static final String DEFAULT_LONG_MODE="long";
	
	public final static int DEFAULT_ACTION_TOSTRING = 1;
	public final static int DEFAULT_ACTION_TOSERIALIZE = 2;
	public final static int DEFAULT_ACTION_TOBYTES = 3;
}
