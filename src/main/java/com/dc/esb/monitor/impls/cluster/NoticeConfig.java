package com.dc.esb.monitor.impls.cluster;

import java.util.Properties;

/**
 * A message body and its application headers, both held by reference as given.
 */
public class NoticeConfig {

	private byte[] msg;
	private Properties appHeaders;

	public byte[] getMsg() {
		return msg;
	}

	public void setMsg(byte[] msg) {
		this.msg = msg;
	}

	public Properties getAppHeaders() {
		return appHeaders;
	}

	public void setAppHeaders(Properties appHeaders) {
		this.appHeaders = appHeaders;
	}
}
