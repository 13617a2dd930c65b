/*
 * Holds the input and output XML sample files of one service instance. The description parser
 * fills each one only when its path is non-empty.
 */
package com.dc.esb.monitor.impls.metadata.description;

public class InstanceElement {

	/**
	 * 服务的入参xml文件
	 */
	private XMLElement inXMLElement;
	
	/**
	 * 服务的出参xml文件
	 */
	private XMLElement outXMLElement;

	public XMLElement getInXMLElement() {
		return inXMLElement;
	}

	public void setInXMLElement(XMLElement inXMLElement) {
		this.inXMLElement = inXMLElement;
	}

	public XMLElement getOutXMLElement() {
		return outXMLElement;
	}

	public void setOutXMLElement(XMLElement outXMLElement) {
		this.outXMLElement = outXMLElement;
	}
	
}
