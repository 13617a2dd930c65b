package com.dc.esb.container.protocol.ibmq;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * An error code of the IBM MQ reconnect settings.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class IbmQErrorCodeConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlAttribute
	private int code;

	/**
	 * JAXB needs the no-argument constructor to create each errorCode element it reads.
	 */
	public IbmQErrorCodeConfig() {
	}

	public IbmQErrorCodeConfig(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}


}
