/*
 * Output formats bound from XML: toString, toSerialize and toBytes map to the three constants in
 * order.
 */
package com.dc.esb.container.protocol.udp.enume;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum(String.class)
public enum ActionEnum {
	@XmlEnumValue("toString")
	TOSTRING,			//以字符串形式输出
	@XmlEnumValue("toSerialize")
	TOSERIALIZE,			//以序列化形式输出
	@XmlEnumValue("toBytes")
	TOBYTES			//以字节码输出
}
