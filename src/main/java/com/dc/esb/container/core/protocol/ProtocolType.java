/*
 * Transport kinds a connector may be built on.
 */
package com.dc.esb.container.core.protocol;

/**
 * 协议类型
 */
public enum ProtocolType {
	TCP, HTTP, EJB, WEBSERVICE, RMI, JMS, MOM;
}
