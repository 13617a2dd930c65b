/*
 * Binds XML client to FALSE and server to TRUE, so each constant answers is-server.
 */
package com.dc.esb.container.protocol.ibmq.enume;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum(String.class)
public enum ServerSideEnum {
	@XmlEnumValue("client")
	FALSE,
	@XmlEnumValue("server")
	TRUE;
}
