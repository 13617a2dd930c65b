/*
 * Int codes for connection mode: synchronous, asynchronous, pseudo-asynchronous and one-way.
 */
package com.dc.esb.container.core.protocol;

/**
 * <P>
 * 连接方式常量
 * 
 */
public final class ProtocolMode {

	public static final int SYNCHRONOUS = 0;

	public static final int ASYNCHRONOUS = 1;


	public static final int PSEUDO_ASYNCHRONOUS = 2; // 伪异步

	public static final int ONEWAY = 3;

}
