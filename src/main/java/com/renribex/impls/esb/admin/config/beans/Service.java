/*
 * Serializable description of a service. Its name, address, session count, delivery mode and node
 * id can only be set through the constructor, while location, the router flag and the project id
 * can also be changed later through setters.
 */
package com.renribex.impls.esb.admin.config.beans;

import com.renribex.interfaces.esb.admin.IPAddress;

public class Service implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	
	private IPAddress address;
	private String name;
	private String deliveryMode;
	private int sessionCount;
	private String nodeId;
	private String location;
	private boolean needRouter;
	private String projectid;
	
	/**
	 * location and needRouter are not set here, so they start as null and false until setLocation
	 * and setNeedRouter are called.
	 */
	public Service(String name, IPAddress address, int sessionCount, String deliveryMode, String nodeId, String projectid) {
		this.address = address;
		this.name = name;
		this.deliveryMode = deliveryMode;
		this.sessionCount = sessionCount;
		this.nodeId = nodeId;
		this.projectid = projectid;
	}

	public IPAddress getAddress() {
		return this.address;
	}

	public String getName() {
		return this.name;
	}

	public String getDeliveryMode() {
		return this.deliveryMode;
	}

	public int getSessionCount() {
		return this.sessionCount;
	}

	public String getNodeId() {
		return this.nodeId;
	}

	public String getLocation() {
		return this.location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setNeedRouter(boolean needRouter) {
		this.needRouter = needRouter;
	}

	public boolean isNeedRouter() {
		return this.needRouter;
	}

	public String getProjectid() {
		return projectid;
	}

	public void setProjectid(String projectid) {
		this.projectid = projectid;
	}
	
	
}
