/*
 * Response section configuration; all settings are inherited from AbstractRPConfig, adding only
 * serialization identity.
 */
package com.dc.esb.container.protocol.udp;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "response")
public class UDPResponseConfig extends AbstractRPConfig implements Serializable{

	private static final long serialVersionUID = -5524985395164421305L;

}
