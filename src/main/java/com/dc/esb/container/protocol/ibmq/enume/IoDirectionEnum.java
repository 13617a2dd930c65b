/*
 * Binds the XML strings DataIn/DataOut, DataIn and DataOut to the INOUT, IN and OUT constants.
 */
package com.dc.esb.container.protocol.ibmq.enume;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum(String.class)
public enum IoDirectionEnum {
	@XmlEnumValue("DataIn/DataOut")
	INOUT,
	@XmlEnumValue("DataIn")
	IN,
	@XmlEnumValue("DataOut")
	OUT;
}
