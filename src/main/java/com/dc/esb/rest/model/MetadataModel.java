/*
 * Binds a service ID to a list of MetadataAttr entries for its sub-services; both fields carry
 * @Expose and the list is stored as given.
 */
package com.dc.esb.rest.model;

import com.google.gson.annotations.Expose;

import java.util.List;

public class MetadataModel {
	@Expose
	private String serviceID;
	@Expose
	private List<MetadataAttr> subService;

	public String getServiceID() {
		return serviceID;
	}

	public void setServiceID(String serviceID) {
		this.serviceID = serviceID;
	}

	public List<MetadataAttr> getSubService() {
		return subService;
	}

	public void setSubService(List<MetadataAttr> subService) {
		this.subService = subService;
	}
}
