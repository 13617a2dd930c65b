package com.dc.esb.rest.model;


public class ProtocolModel {

	/**
	 * content is a ProtocolContent object, whereas ProtocolResource keeps its definition as a
	 * string.
	 */
	private ProtocolContent content;
	private String protocolType;
	private String id;
	/**
	 * A single string. This class does not split or check it.
	 */
	private String locations;
	private String projectid;

	public ProtocolContent getContent() {
		return content;
	}

	public void setContent(ProtocolContent content) {
		this.content = content;
	}

	public String getProtocolType() {
		return protocolType;
	}

	public void setProtocolType(String protocolType) {
		this.protocolType = protocolType;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLocations() {
		return locations;
	}

	public void setLocations(String locations) {
		this.locations = locations;
	}

	public String getProjectid() {
		return projectid;
	}

	public void setProjectid(String projectid) {
		this.projectid = projectid;
	}
}
