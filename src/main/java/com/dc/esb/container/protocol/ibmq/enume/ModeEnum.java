/*
 * Binds the XML strings synchronous, asynchronous and pseudo-asynchronous to three mode constants
 * for JAXB binding.
 */
package com.dc.esb.container.protocol.ibmq.enume;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum(String.class)
public enum ModeEnum {
	@XmlEnumValue("synchronous")
	SYNCHRONOUS,
	@XmlEnumValue("asynchronous")
	ASYNCHRONOUS,
	@XmlEnumValue("pseudo-asynchronous")
	PSEUDO_ASYNCHRONOUS;
}
