/*
 * Service type codes as short strings, namely BUSS, BASE, TRANSFORMER and PROXY.
 */
package com.renribex.interfaces.esb.admin;

public abstract interface ISerivceType {
	public static final String TYPE_BUSINESS_SVC = "BUSS";
	public static final String TYPE_BASE_SVC = "BASE";
	public static final String TYPE_TRANSFORMER_SVC = "TRANSFORMER";
	public static final String TYPE_PROXY_SVC = "PROXY";
}
