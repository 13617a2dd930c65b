/*
 * Int codes for data direction: both ways, inbound only, outbound only.
 */
package com.dc.esb.container.core.protocol;

public class ProtocolIODirection {
	public static final int INOUT = 0;
	public static final int IN = 1;
	public static final int OUT = 2;
}
