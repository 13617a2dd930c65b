/*
 * Plain mutable holder that extends Bean with a service's deployment details; apart from the jar
 * map, every added field is a String. Each setter stores the reference it is given and each getter
 * returns that same reference, with no checks or defaults, so null values pass straight through.
 */
package com.dc.esb.console.service.beans;

import java.util.Map;

public class ServiceBean extends Bean {
	
	/**
	 * Maps names to raw byte contents; the map object is stored and handed back as is, so callers
	 * share it.
	 */
	private Map<String, byte[]> jars;

	private String serviceType;
	
	private String contribution;
	
	private String prepared;
	
	private String location;
	
	private String isCreate;
	
	private String modifyTime;
	
	public Map<String, byte[]> getJars() {
		return jars;
	}

	public void setJars(Map<String, byte[]> jars) {
		this.jars = jars;
	}

	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	public String getContribution() {
		return contribution;
	}

	public void setContribution(String contribution) {
		this.contribution = contribution;
	}

	public String getPrepared() {
		return prepared;
	}

	public void setPrepared(String prepared) {
		this.prepared = prepared;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getIsCreate() {
		return isCreate;
	}

	public void setIsCreate(String isCreate) {
		this.isCreate = isCreate;
	}

	public String getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(String modifyTime) {
		this.modifyTime = modifyTime;
	}
}
