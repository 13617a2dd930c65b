/*
 * Describes a proxy service built from an id, contents text, an XPDL string and a list of the
 * service names it covers; its type is PROXY, set in the constructor and also returned by the
 * getServiceType override.
 */
package com.dc.esb.monitor.impls.beans;

import java.util.List;

public class ProxyServiceBean extends AbstractService {

	private List<String> services;
	
	private String xpdl ;

	private String contents;

	public ProxyServiceBean(String id, String contents, List<String> svcs, String xpdl) {
		super.setName(id);
		this.contents = contents;
		this.xpdl = xpdl;
		super.setServiceType("PROXY");
		services = svcs;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}

	public void setXpdl(String xpdl) {
		this.xpdl = xpdl;
	}

	public String getContents() {
		return this.contents;
	}

	public String getXpdl() {
		return this.xpdl;
	}

	public void setServices(List<String> services) {
		this.services = services;
	}

	public String getServiceType() {
		return "PROXY";
	}
	public List<String> getServices() {
		return this.services;
	}

}
