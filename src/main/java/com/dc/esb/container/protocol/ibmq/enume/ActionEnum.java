/*
 * Maps the JAXB XML strings toString, toSerialize and toBytes onto three enum constants.
 */
package com.dc.esb.container.protocol.ibmq.enume;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum(String.class)
public enum ActionEnum {
	@XmlEnumValue("toString")
	TOSTRING,
	@XmlEnumValue("toSerialize")
	TOSERIALIZE,
	@XmlEnumValue("toBytes")
	TOBYTES;
}
