package com.dc.esb.rest.model;

import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.monitor.view.servicesystem.ServiceSysParam;

import java.util.List;

public class RealChannelModel {

	/**
	 * Service here is com.dc.esb.monitor.view.serviceMng.Service, not the project bean of the same
	 * name.
	 */
	private List<Service> services;
	private List<ServiceSysParam> servSysParams;
	private String name;
	/**
	 * protocolAdaptor holds Protocol objects of the console's configuration view. Every list stays
	 * null until set.
	 */
	private List<Protocol> protocolAdaptor;
	private String description;
	private String projectid;

	public List<Service> getServices() {
		return services;
	}

	public void setServices(List<Service> services) {
		this.services = services;
	}

	public List<ServiceSysParam> getServSysParams() {
		return servSysParams;
	}

	public void setServSysParams(List<ServiceSysParam> servSysParams) {
		this.servSysParams = servSysParams;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Protocol> getProtocolAdaptor() {
		return protocolAdaptor;
	}

	public void setProtocolAdaptor(List<Protocol> protocolAdaptor) {
		this.protocolAdaptor = protocolAdaptor;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getProjectid() {
		return projectid;
	}

	public void setProjectid(String projectid) {
		this.projectid = projectid;
	}
}
