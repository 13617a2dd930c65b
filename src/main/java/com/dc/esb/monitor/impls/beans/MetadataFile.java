package com.dc.esb.monitor.impls.beans;


/**
 * One file of a metadata configuration, tied to it by configId, with its content held as text.
 */
public class MetadataFile {

	private String name;
	private String configId;
	private String location;
	private String content;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getConfigId() {
		return configId;
	}

	public void setConfigId(String configId) {
		this.configId = configId;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
