package com.dc.esb.monitor.impls.metadata.description;


/**
 * One metadata file's type, element name and content, held as given.
 */
public class XMLElement {

	private String type;
	private String elementName;
	private byte[] content;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getElementName() {
		return elementName;
	}

	public void setElementName(String elementName) {
		this.elementName = elementName;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}
}
