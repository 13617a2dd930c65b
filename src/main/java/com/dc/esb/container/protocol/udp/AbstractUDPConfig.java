/*
 * Holds the threadsCount setting shared by UDP config elements, bound by JAXB from an optional XML
 * attribute of the same name and defaulting to 5 when the attribute is absent.
 */
package com.dc.esb.container.protocol.udp;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class AbstractUDPConfig {
	
	@XmlAttribute(required = false)
	protected int threadsCount = 5;

	/**
	 * @return the threadsCount
	 */
	public int getThreadsCount() {
		return threadsCount;
	}

	/**
	 * @param threadsCount the threadsCount to set
	 */
	public void setThreadsCount(int threadsCount) {
		this.threadsCount = threadsCount;
	}

}
