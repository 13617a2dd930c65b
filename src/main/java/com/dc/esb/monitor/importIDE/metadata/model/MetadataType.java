package com.dc.esb.monitor.importIDE.metadata.model;

/**
 * Parameter object for the "importMdtType" statement: one metadata type (the head row of an
 * imported message structure) of a service.
 */
public class MetadataType {
	private String serviceId;
	private String type;
	private String metadataName;
	private String fileType;
	private String description;
	/**
	 * Text, not a boolean: whatever string the importer sets is passed on as it is.
	 */
	private String isOrder;

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMetadataName() {
		return metadataName;
	}

	public void setMetadataName(String metadataName) {
		this.metadataName = metadataName;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getIsOrder() {
		return isOrder;
	}

	public void setIsOrder(String isOrder) {
		this.isOrder = isOrder;
	}
}
