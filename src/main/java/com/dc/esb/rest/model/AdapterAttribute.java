package com.dc.esb.rest.model;


/**
 * All fields are plain strings that may be null. Nothing here checks them or links one to another.
 */
public class AdapterAttribute {

	private String key;
	private String value;
	private String owner;
	private String content;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
