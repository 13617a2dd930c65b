/*
 * Names the advanced config keys that tune TCP client behaviour.
 */
package com.dc.esb.container.protocol.tcp.client;

public interface TCPAdvanceParam {
	String SHUTDOWN_OUTPUT = "shutdown_output";
	String READ_ONCE = "read_once";
	String READ_ONCE_BUFFER = "read_once_buffer";

}
