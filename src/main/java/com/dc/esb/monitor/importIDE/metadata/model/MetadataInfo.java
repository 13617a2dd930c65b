/*
 * Mutable bean for one service's metadata record, holding a service id, a description and a node
 * id. MetadataImportDao passes it as the parameter of both the importMdtInfo insert and the
 * getMdtManager lookup.
 */
package com.dc.esb.monitor.importIDE.metadata.model;

public class MetadataInfo {
	private String serviceId;
	private String description;
	private String nodeId;

	
	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getServiceId() {
		return serviceId;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

}
