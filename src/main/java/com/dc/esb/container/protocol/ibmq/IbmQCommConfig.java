package com.dc.esb.container.protocol.ibmq;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * The common part of an IBM MQ protocol: the queue manager's coded character set, the content encoding and how long to wait for a pooled sender.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class IbmQCommConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * These defaults hold when an attribute is absent from the XML. CCSID 1208 is IBM's code for
	 * UTF-8, which matches the default content encoding.
	 */
	@XmlAttribute
	private int ccsid = 1208;
	@XmlAttribute
	private String contentEncoding = "UTF-8";
	@XmlAttribute
	private int idle = 5000;

	public int getCcsid() {
		return ccsid;
	}

	public void setCcsid(int ccsid) {
		this.ccsid = ccsid;
	}

	public String getContentEncoding() {
		return contentEncoding;
	}

	public void setContentEncoding(String contentEncoding) {
		this.contentEncoding = contentEncoding;
	}

	public int getIdle() {
		return idle;
	}

	public void setIdle(int idle) {
		this.idle = idle;
	}


}
