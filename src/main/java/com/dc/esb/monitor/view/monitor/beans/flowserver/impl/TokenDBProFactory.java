package com.dc.esb.monitor.view.monitor.beans.flowserver.impl;

import com.dc.esb.monitor.view.monitor.beans.flowserver.interfaces.ITokenDBPro;

/**
 * Hands out the token server's database access (flow control, fault and priority settings).
 */
public class TokenDBProFactory {
	private static final TokenDBProFactory INSTANCE = new TokenDBProFactory();

	/**
	 * Made once together with the factory; every caller shares this one instance.
	 */
	private final ITokenDBPro tokenDBPro = new TokenDBProImp();

	public static TokenDBProFactory getInstance() {
		return INSTANCE;
	}

	public ITokenDBPro getTokenDBPro() {
		return tokenDBPro;
	}
}
