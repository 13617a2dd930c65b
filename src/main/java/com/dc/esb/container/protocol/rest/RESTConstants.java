/*
 * Default values for REST settings: text encoding, transfer modes, content type, method names,
 * server types, timeouts and numbered result actions, plus plain lowercase method names.
 */
package com.dc.esb.container.protocol.rest;

public class RESTConstants {

	public static final String DEFAULT_ENCODING = "UTF-8";
	public static final String DEFAULT_STREAM_TMODE = "byStream";
	public static final String DEFAULT_FORM_TMODE = "byForm";
	public static final String DEFAULT_CONTENT_TYPE = "text/html";
	public static final String DEFAULT_GET_METHOD = "get";
	public static final String DEFAULT_POST_MOETHOD = "post";
	public static final String DEFAULT_JETTY_SERVER = "jetty";
	public static final String DEFAULT_WEBAPP_SERVER = "webapp";
	/**
	 * 10*1000 gives 10000, which RESTBaseConfig uses as its starting read timeout.
	 */
	public static final int DEFAULT_READTIMEOUT = 10*1000;
	public static final int DEFAULT_CONNECT_TIMEOUT= 10*1000;
	public static final int DEFAULT_ACTION_TOBYTES = 1;
	public static final int DEFAULT_ACTION_TOSTRING = 2;
	public static final int DEFAULT_ACTION_TOSERIALIZE = 3;
	/**
	 * Plain method names; GET and POST equal DEFAULT_GET_METHOD and DEFAULT_POST_MOETHOD in value.
	 */
	public static final String GET = "get";
	public static final String POST = "post";
	public static final String PUT = "put";
	public static final String DELETE = "delete";
	
}
