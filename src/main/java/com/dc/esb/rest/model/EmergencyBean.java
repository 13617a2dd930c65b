package com.dc.esb.rest.model;


public class EmergencyBean {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
