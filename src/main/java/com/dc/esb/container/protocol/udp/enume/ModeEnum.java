/*
 * Binds the XML strings synchronous, asynchronous and pseudo-asynchronous to the three working
 * modes of the UDP channel.
 */
package com.dc.esb.container.protocol.udp.enume;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * @description
 * UDP协议的工作模式的配置选项
 */
@XmlEnum(String.class)
public enum ModeEnum {
	@XmlEnumValue("synchronous")
	SYNCHRONOUS,			//同步
	@XmlEnumValue("asynchronous")
	ASYNCHRONOUS,	//异步
	@XmlEnumValue("pseudo-asynchronous")
	PSEUDO_ASYNCHRONOUS; 	//伪异步
}
