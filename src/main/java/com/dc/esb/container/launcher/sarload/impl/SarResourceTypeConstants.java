/*
 * Holds the string keys that name each kind of resource a sar can carry, such as service,
 * protocol, wsdl and dbResource, for use wherever resource types are compared by name.
 */
package com.dc.esb.container.launcher.sarload.impl;

public class SarResourceTypeConstants {
	public static final String COMMENRESOURCE = "commenResource";
	public static final String IDENTIFY = "identify";
	public static final String SERVICE="service";
	public static final String SERVICEATTACH="serviceAttach";
	public static final String PROTOCOL = "protocol";
	public static final String WSDL="wsdl";
	public static final String PROTOCOLDEFINE="protocolDefine";
	public static final String ADAPTORFLOW="adaptorFlow";
	public static final String SYS="sys";
	public static final String STOREFORWARDTOPIC="sf";
    public static final String HOSTHAPPING="hostMapping";
    public static final String EXCEPTIONHANDER="exceptionHander";
    public static final String DERESOURCE="dbResource";
}
