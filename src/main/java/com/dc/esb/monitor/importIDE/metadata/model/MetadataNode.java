/*
 * Mutable bean for one metadata node that MetadataImportDao inserts through importMdtNode. It
 * carries the owning service id, the node path and label, a metadata name/value pair and a cursor
 * number, and the mapped statement reads them through the getters.
 */
package com.dc.esb.monitor.importIDE.metadata.model;

public class MetadataNode {
	private String nodepath;
	private String nodeLable;
	private String serviceId;
	private String metadataName;
	private String metadataValue;
	/**
	 * This is a primitive int, so it holds 0 when never set, while the String fields stay null.
	 */
	private int cursor;

	public String getNodepath() {
		return nodepath;
	}

	public void setNodepath(String nodepath) {
		this.nodepath = nodepath;
	}

	public String getNodeLable() {
		return nodeLable;
	}

	public void setNodeLable(String nodeLable) {
		this.nodeLable = nodeLable;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getMetadataName() {
		return metadataName;
	}

	public void setMetadataName(String metadataName) {
		this.metadataName = metadataName;
	}

	public String getMetadataValue() {
		return metadataValue;
	}

	public void setMetadataValue(String metadataValue) {
		this.metadataValue = metadataValue;
	}

	public void setCursor(int cursor) {
		this.cursor = cursor;
	}

	public int getCursor() {
		return cursor;
	}

}
