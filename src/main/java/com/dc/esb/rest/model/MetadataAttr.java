package com.dc.esb.rest.model;


public class MetadataAttr {

	private String elemntName;
	private String elementType;
	private String fileType;
	/**
	 * Held as text whatever fileType says. Nothing here converts between them.
	 */
	private String content;

	public String getElemntName() {
		return elemntName;
	}

	public void setElemntName(String elemntName) {
		this.elemntName = elemntName;
	}

	public String getElementType() {
		return elementType;
	}

	public void setElementType(String elementType) {
		this.elementType = elementType;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
