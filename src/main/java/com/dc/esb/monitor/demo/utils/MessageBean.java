package com.dc.esb.monitor.demo.utils;


/**
 * The answers that the demo provider servers give, by protocol, as set from the console.
 */
public class MessageBean {

	/**
	 * These are static and unsynchronized: one answer per protocol for the whole JVM, null until
	 * set.
	 */
	public static String tcpResp;

	public static String httpResp;

	public static String mqResp;

	public static String wsResp;
}
