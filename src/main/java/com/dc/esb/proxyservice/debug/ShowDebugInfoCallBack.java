/*
 * Receives each stored breakpoint stop's context and SDO bytes with its proxy name and node ID.
 */
package com.dc.esb.proxyservice.debug;

public interface ShowDebugInfoCallBack {
	void invoke(byte[] context, byte[] sdo, String proxyName, String nodeId);
}
