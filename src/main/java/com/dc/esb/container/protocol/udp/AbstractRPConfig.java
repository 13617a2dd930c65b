package com.dc.esb.container.protocol.udp;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * What the request and response parts of a UDP protocol share: the address and port, the encoding, buffer size and timeouts, and how the data is handed on (1 string, 2 object, 3 bytes).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AbstractRPConfig extends AbstractUDPConfig {

	/**
	 * With FIELD access, JAXB binds these fields directly and names each attribute after its
	 * field, so renaming a field changes the XML.
	 */
	@XmlAttribute(required = false) private String address;
	@XmlAttribute(required = false) private int port;
	/**
	 * These initial values apply when an attribute is missing. The port defaults to 0, and the
	 * action defaults to 3, bytes.
	 */
	@XmlAttribute(required = false) private String encoding = "UTF-8";
	@XmlAttribute(required = false) private int bufferSize = 8192;
	@XmlAttribute(required = false) private int connectTimeout = 10000;
	@XmlAttribute(required = false) private int readTimeout = 10000;
	@XmlAttribute(required = false) private int action = 3;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}


}
