/*
 * Request section configuration; all settings are inherited from AbstractRPConfig, adding only
 * serialization identity.
 */
package com.dc.esb.container.protocol.udp;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "request")
public class UDPRequestConfig extends AbstractRPConfig implements Serializable{

	private static final long serialVersionUID = -9133997214359902L;

}
