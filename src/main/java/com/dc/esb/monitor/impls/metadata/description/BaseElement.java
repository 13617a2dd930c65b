package com.dc.esb.monitor.impls.metadata.description;

/**
 * One metadata file of a service description: its element name, its file type (the name's
 * extension) and its content.
 */
public class BaseElement {

	private String elementName;

	private byte[] content;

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

	/**
	 * The text after the last '.': "a.b.xsd" gives "xsd", and a name without '.' gives the whole
	 * name.
	 */
	public String getEleFileType() {
		return elementName == null ? null : elementName.substring(elementName.lastIndexOf('.') + 1);
	}
}
