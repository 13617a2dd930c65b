package com.dc.esb.rest.model;


public class DeploymentsModel {

	private String nodeid;
	private String name;
	private String serviceimpl;
	private byte[] filecontent;

	public String getNodeid() {
		return nodeid;
	}

	public void setNodeid(String nodeid) {
		this.nodeid = nodeid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getServiceimpl() {
		return serviceimpl;
	}

	public void setServiceimpl(String serviceimpl) {
		this.serviceimpl = serviceimpl;
	}

	/**
	 * Returns the stored array itself, not a copy. setFilecontent keeps the array it is given in
	 * the same way.
	 */
	public byte[] getFilecontent() {
		return filecontent;
	}

	public void setFilecontent(byte[] filecontent) {
		this.filecontent = filecontent;
	}
}
