package com.dc.esb.monitorApp.communication;

/**
 * The requests that the monitor application sends to a node's data collect port.
 */
public class Command {

	/**
	 * Each request is the bytes of its name in the platform default charset; both sides must use
	 * these exact spellings.
	 */
	public static final byte[] SELECT = "SELECT".getBytes();

	public static final byte[] SELECTADNCLEAR = "SELECTADNCLEAR".getBytes();

	public static final byte[] SELECTRESOURCE = "SELECTRESOURCE".getBytes();

	public static final byte[] SELECT_THREAD_RESOURCE = "SELECT_THREAD_RESOURCE".getBytes();

	public static final byte[] GET_LOOP_STATUS = "GET_LOOP_STATUS".getBytes();
}
