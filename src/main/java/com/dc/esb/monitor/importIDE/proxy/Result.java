package com.dc.esb.monitor.importIDE.proxy;

import java.util.Map;

/**
 * What EngineParser reads from an IDE proxy-service file: the service id, the proxy engine
 * configuration, the view (xpdl) configuration and the mappings by service id.
 */
public class Result {
	private String serviceId;
	private String proxyEngineConfig;
	private String xpdlConfig;
	/**
	 * The map is stored as given, not copied, and is null until set. Readers must allow for a file
	 * without mappings.
	 */
	private Map<String, String> mappings;

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getProxyEngineConfig() {
		return proxyEngineConfig;
	}

	public void setProxyEngineConfig(String proxyEngineConfig) {
		this.proxyEngineConfig = proxyEngineConfig;
	}

	public String getXpdlConfig() {
		return xpdlConfig;
	}

	public void setXpdlConfig(String xpdlConfig) {
		this.xpdlConfig = xpdlConfig;
	}

	public Map<String, String> getMappings() {
		return mappings;
	}

	public void setMappings(Map<String, String> mappings) {
		this.mappings = mappings;
	}
}
