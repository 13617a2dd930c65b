/*
 * Declares IP checks: two validate forms, a check against an IBaseContext, and reading an IP from
 * a context.
 */
package com.dc.esb.container.util.common;

import com.dc.esb.container.core.sclite.IBaseContext;

public interface IpCheck {
	boolean validate();
	void check(IBaseContext context);
	boolean validate(String allip, String source, String ips);
	String getIp(IBaseContext context);

}
