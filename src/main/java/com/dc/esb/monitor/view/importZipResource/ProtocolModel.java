/*
 * Carries one protocol's settings as strings (protocolId, bindType, bindUri, requestAdapter,
 * responseAdapter, threadPool, nodeId, projectId) on a DataObject, which adds the isCheck
 * selection flag that list helpers such as dataSelected read.
 */
package com.dc.esb.monitor.view.importZipResource;

import com.dc.esb.monitor.view.DataObject;

public class ProtocolModel extends DataObject {
	/**
	 * The fields are public and also have accessors, so code may use either, and both paths touch
	 * the same field. Nothing here validates or trims the values.
	 */
	public String protocolId;
	public String bindType;
	public String bindUri;
	public String requestAdapter;
	public String responseAdapter;
	public String threadPool;
	public String nodeId;
	public String projectId;
	
	public String getProtocolId() {
		return protocolId;
	}
	public void setProtocolId(String protocolId) {
		this.protocolId = protocolId;
	}
	public String getBindType() {
		return bindType;
	}
	public void setBindType(String bindType) {
		this.bindType = bindType;
	}
	public String getBindUri() {
		return bindUri;
	}
	public void setBindUri(String bindUri) {
		this.bindUri = bindUri;
	}
	public String getRequestAdapter() {
		return requestAdapter;
	}
	public void setRequestAdapter(String requestAdapter) {
		this.requestAdapter = requestAdapter;
	}
	public String getResponseAdapter() {
		return responseAdapter;
	}
	public void setResponseAdapter(String responseAdapter) {
		this.responseAdapter = responseAdapter;
	}
	public String getThreadPool() {
		return threadPool;
	}
	public void setThreadPool(String threadPool) {
		this.threadPool = threadPool;
	}
	public String getNodeId() {
		return nodeId;
	}
	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}
	public String getProjectId() {
		return projectId;
	}
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}
}
