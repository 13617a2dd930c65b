package com.dc.esb.monitor.impls.beans;

import com.dc.esb.monitor.interfaces.IProtocolBind;
import com.dc.esb.monitor.interfaces.IProtocolMapping;

import java.io.Serializable;

/**
 * One binding of a protocol to a service, channel or location, for the request or the response.
 */
public class ProtocolMapping implements IProtocolMapping, Serializable {

	/**
	 * A fixed id keeps serialized forms readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	private String serviceId;

	private String sType;

	private String location;

	private String version;

	private String mapType;

	/**
	 * protocolId and protocol are set separately, and nothing here keeps them in step.
	 */
	private String protocolId;

	/**
	 * Serialization of a mapping throws NotSerializableException unless the object set here is
	 * itself serializable.
	 */
	private IProtocolBind protocol;

	private String projectId;

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String id) {
		this.serviceId = id;
	}

	public String getSType() {
		return sType;
	}

	public void setSType(String sType) {
		this.sType = sType;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getMapType() {
		return mapType;
	}

	public void setMapType(String mapType) {
		this.mapType = mapType;
	}

	public String getProtocolId() {
		return protocolId;
	}

	public void setProtocolId(String id) {
		this.protocolId = id;
	}

	public IProtocolBind getProtocol() {
		return protocol;
	}

	public void setProtocol(IProtocolBind protocol) {
		this.protocol = protocol;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}
}
