/*
 * Binds the XML value client to FALSE and server to TRUE, marking whether the channel sends
 * requests or serves them.
 */
package com.dc.esb.container.protocol.udp.enume;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * @description 
 * 服务器端对外提供的服务的配置选项
 */
@XmlEnum(String.class)
public enum ServerSideEnum {
	@XmlEnumValue("client")
	FALSE,		//部署在客户端，向服务器发请求
	@XmlEnumValue("server")
	TRUE;		//部署在服务器端，对外提供服务 
}
