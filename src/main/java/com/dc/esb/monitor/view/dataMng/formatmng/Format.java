package com.dc.esb.monitor.view.dataMng.formatmng;

import com.dc.esb.monitor.view.DataObject;

/**
 * A format mapping of a service (row of the mapping table): the service it transforms for, the
 * source and target formats, the transform type and direction (in, out, in_out), with the mapping
 * data and its template loaded when the mapping is opened. Its name is the service id.
 */
public class Format extends DataObject {
	private String serviceId;
	private String mappingId;
	private String sourceId;
	private String targetId;
	/**
	 * type holds the direction (in, out, in_out) as free text and is not checked against those
	 * values.
	 */
	private String transformtype;
	private String type;
	/**
	 * Mapping data and template stay null until the mapping is opened.
	 */
	private String mappingData;
	private String template;

	public Format() {
	}

	/**
	 * The inherited name is set to the service id, so a new format is named by its service. A
	 * later setServiceId does not change the name.
	 */
	public Format(String serviceId) {
		this.name = serviceId;
		this.serviceId = serviceId;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getMappingId() {
		return mappingId;
	}

	public void setMappingId(String mappingId) {
		this.mappingId = mappingId;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public String getTransformtype() {
		return transformtype;
	}

	public void setTransformtype(String transformtype) {
		this.transformtype = transformtype;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMappingData() {
		return mappingData;
	}

	public void setMappingData(String mappingData) {
		this.mappingData = mappingData;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}
}
