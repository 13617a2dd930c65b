/*
 * Binds the XML strings UNICAST, MULTICAST and BROADCAST to the three UDP delivery styles, one
 * constant each.
 */
package com.dc.esb.container.protocol.udp.enume;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * @description 
 * UDP协议工作方式的配置选项
 */
@XmlEnum(String.class)
public enum WorkModeEnum {
	@XmlEnumValue("UNICAST")
	UNICAST,   //单播
	@XmlEnumValue("MULTICAST")
	MULTICAST, //多播
	@XmlEnumValue("BROADCAST")
	BROADCAST;	//广播
}
