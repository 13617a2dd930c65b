package com.dc.esb.container.protocol.ibmq;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The reconnect part of an IBM MQ protocol: how many times to try again, and after which MQ reason codes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class IbmQReconnConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlAttribute
	private int count;
	@XmlElement(name = "errorCode")
	private List<IbmQErrorCodeConfig> errorCodes = new ArrayList<IbmQErrorCodeConfig>();

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public List<IbmQErrorCodeConfig> getErrorCodes() {
		return errorCodes;
	}

	public void setErrorCodes(List<IbmQErrorCodeConfig> errorCodes) {
		this.errorCodes = errorCodes;
	}

	/** True when code is one of the error codes after which the connection is made again. */
	public boolean containsCode(int code) {
		// setErrorCodes accepts null, so a null list is treated like an empty one.
		if (errorCodes != null) {
			for (IbmQErrorCodeConfig c : errorCodes) {
				if (c.getCode() == code) {
					return true;
				}
			}
		}
		return false;
	}

}
