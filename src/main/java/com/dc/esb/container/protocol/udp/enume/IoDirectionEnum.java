/*
 * Maps the XML values DataIn/DataOut, DataIn and DataOut to the two-way, inbound and outbound
 * channel directions.
 */
package com.dc.esb.container.protocol.udp.enume;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * @description
 * 通道的数据传输方向配置选项
 */
@XmlEnum(String.class)
public enum  IoDirectionEnum {
	@XmlEnumValue("DataIn/DataOut")
	INOUT,//DataIn/DataOut
	@XmlEnumValue("DataIn")
	IN,	  //DataIn
	@XmlEnumValue("DataOut")
	OUT; //DataOut
}
