package com.dc.esb.monitorApp.data;


/**
 * One resource of a node with its type, name and status, as one entry of ResourceUnit.
 */
public class Resource {

	private String type;
	private String status;
	private String name;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
