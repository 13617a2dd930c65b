/*
 * Gathers the string keys under which JMS settings are named, along with default values for those
 * settings. Several defaults equal JMSBaseConfig's initial field values, namely DEFAULT_JNDI_CF,
 * DEFAULT_SESSIONCOUNT, DEFAULT_LOC_DEPEND and DEFAULT_READTIMEOUT.
 */
package com.dc.esb.container.protocol.jms;

import java.io.Serializable;

public class JMSConstants implements Serializable{
	public static final String  JNDI_CONN_FAC         = "JNDIContextFactory";
	public static final String  PROVIDER_URL          = "ProviderURL";
	public static final String  CONNECTION_FAC        = "ConnectionFactory";
	public static final String  QUEUE                 = "QueueName";
	public static final String  DELIVERY_MODE         = "DeliveryMode";
	
	/**
	 * @see com.dc.esb.container.protocol.jms.JMSBaseConfig#setSessioncount(int)
	 */
	public static final String  SESSION_COUNT         = "SessionCount";
	public static final String  PKG                   = "Pkgs";
	public static final String  AUTHENTICATION        = "Authentication";
	public static final String  PRINCIPAL             = "Principal";
	public static final String  CREDENTIAL            = "Credential";
	/**
	 * Names the message property map, whose string form in JMSBaseConfig is "P1=V1;P2=V2".
	 */
	public static final String  PROP_HEADER           = "PropHeader";
	public static final String  LOCATION_DEPEND       = "locationDepend";
	public static final String  READTIMEOUT           = "readTimeout";
	public static final String SELECTOR="selector";
	
	
	public static final String  DEFAULT_JNDI_CF       = "weblogic.jndi.WLInitialContextFactory";
	public static final int     DEFAULT_SESSIONCOUNT  = 1 ; 
	public static final boolean DEFAULT_LOC_DEPEND    = true; 	
	public static final String  DEFAULT_PKGS="ibm";
	public static final String 	DEFAULT_AUTHENTICATION="simple";
	public static final String 	DEFAULT_PRINCIPAL="mqm";
	public static final String 	DEFAULT_CREDENTIAL="<credential>";
	
	/**
	 * Zero, the same as JMSBaseConfig's initial readTimeout.
	 */
	public static final long DEFAULT_READTIMEOUT = 0;
}
