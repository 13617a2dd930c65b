/*
 * Immutable record of one variable source parsed by SDODispose. It holds the origin ("context" or
 * "sdo"), the context bean key and an SDO path, any of which may be null.
 */
package com.dc.esb.container.proxyservice;

public class HeaderInfo {
	private String from;
	private String proxyKey;
	private String xpath;
	public HeaderInfo(String from,String proxyKey,String xpath){
		this.from = from;
		this.proxyKey = proxyKey;
		this.xpath = xpath;
	}
	/**
	 * @return the from
	 */
	public String getFrom() {
		return from;
	}
	/**
	 * @return the proxyKey
	 */
	public String getProxyKey() {
		return proxyKey;
	}
	/**
	 * @return the xpath
	 */
	public String getXpath() {
		return xpath;
	}
}
