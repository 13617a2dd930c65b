/*
 * Holds a proxy service's configuration: service ID, installer type, proxy type, project ID and
 * the node and engine configuration strings. Only the node and engine configuration strings are
 * marked for Gson serialization.
 */
package com.dc.esb.monitor.view.serviceMng.proxySvcMng;

import com.dc.esb.monitor.view.DataObject;
import com.google.gson.annotations.Expose;

public class ProxyConfig extends DataObject {
	private String serviceId;
	private String installerType;
	@Expose
	private String nodeConfig;
	@Expose
	private String engineConfig;
	/**
	 * Not marked with Expose, so it is left out of JSON produced with the Expose-only setting.
	 */
	private String proxyType;
	private String projectid;

	/**
	 * Overrides the inherited accessors so the project ID lives in this class's own field.
	 */
	@Override
	public String getProjectid() {
		return projectid;
	}

	@Override
	public void setProjectid(String projectid) {
		this.projectid = projectid;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getInstallerType() {
		return installerType;
	}

	public void setInstallerType(String installerType) {
		this.installerType = installerType;
	}

	public String getNodeConfig() {
		return nodeConfig;
	}

	public void setNodeConfig(String nodeConfig) {
		this.nodeConfig = nodeConfig;
	}

	public String getEngineConfig() {
		return engineConfig;
	}

	public void setEngineConfig(String engineConfig) {
		this.engineConfig = engineConfig;
	}

	public String getProxyType() {
		return proxyType;
	}

	public void setProxyType(String proxyType) {
		this.proxyType = proxyType;
	}

}
