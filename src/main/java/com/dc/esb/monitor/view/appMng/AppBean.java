/*
 * Holds one application entry: its name, referenced project, protocol, node id and name, type, ID
 * and a list of LoopModel. Every field carries Gson's @Expose, so a Gson built with
 * excludeFieldsWithoutExposeAnnotation serializes and reads all of them.
 */
package com.dc.esb.monitor.view.appMng;

import com.dc.esb.rest.model.LoopModel;
import com.google.gson.annotations.Expose;

import java.util.List;

public class AppBean {
   
	@Expose
	private String appName;
	@Expose
	private String referenceProject;
	@Expose
	private String protocolName;
	@Expose
	private String nodeId;
	@Expose
	private String appType;
	/**
	 * The field is named ID, with accessors getID and setID; Gson uses "ID" as the JSON key unless
	 * a naming policy is set.
	 */
	@Expose
	private String ID;
	@Expose
	private String nodeName;
	/**
	 * Stored by reference as given, with no copy; it stays null until setLoops is called.
	 */
	@Expose
	private List<LoopModel> loops;
	
	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public String getReferenceProject() {
		return referenceProject;
	}
	public void setReferenceProject(String referenceProject) {
		this.referenceProject = referenceProject;
	}
	public String getProtocolName() {
		return protocolName;
	}
	public void setProtocolName(String protocolName) {
		this.protocolName = protocolName;
	}
	public String getNodeId() {
		return nodeId;
	}
	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}
	public String getAppType() {
		return appType;
	}
	public void setAppType(String appType) {
		this.appType = appType;
	}
	public List<LoopModel> getLoops() {
		return loops;
	}
	public void setLoops(List<LoopModel> loops) {
		this.loops = loops;
	}
	public String getID() {
		return ID;
	}
	public void setID(String iD) {
		ID = iD;
	}
	public String getNodeName() {
		return nodeName;
	}
	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}
	
}
