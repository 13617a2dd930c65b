/*
 * Maps the "common" XML element onto the inherited threadsCount setting.
 */
package com.dc.esb.container.protocol.udp;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "common")
public class UDPCommConfig extends AbstractUDPConfig implements Serializable {

	private static final long serialVersionUID = -5499781016882015223L;

}
