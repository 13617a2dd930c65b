/*
 * Holder that pairs a protocol ID with its value; SGServiceSlaOlaContainer keys each bean by its
 * protocol ID and returns the value.
 */
package com.dc.esb.monitor.impls.client.sg;

public class SgServiceSlaOlaBean {
	private String protocolid;

	private String protocolvalue;

	/**
	 * 协议ID
	 */
	public String getProtocolid() {
		return protocolid;
	}

	public void setProtocolid(String protocolid) {
		this.protocolid = protocolid;
	}

	/**
	 * 协议值
	 */
	public String getProtocolvalue() {
		return protocolvalue;
	}

	public void setProtocolvalue(String protocolvalue) {
		this.protocolvalue = protocolvalue;
	}
}
