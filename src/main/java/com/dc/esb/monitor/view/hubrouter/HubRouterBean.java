/*
 * Carries one service's cluster route between HubRouterSvc and the MyBatis statements: node name,
 * service name, loop id, a list of inbound and outbound address pairs, and the flattened in and
 * out address strings that HubRouterSvc fills from those pairs before writing.
 */
package com.dc.esb.monitor.view.hubrouter;

import java.util.ArrayList;
import java.util.List;

public class HubRouterBean {

	private String nodeName;
	private String servicename;
	private String loopid;

	public String getLoopid() {
		return loopid;
	}
	public void setLoopid(String loopid) {
		this.loopid = loopid;
	}
	/**
	 * Starts empty so addServiceAddress never meets null; getServiceAddress returns this live
	 * list, not a copy.
	 */
	private List<ServiceAddress> serviceAddress = new ArrayList<ServiceAddress>();

	
	private String inAddressStr;
	private String outAddressStr;


	public String getInAddressStr() {
		return inAddressStr;
	}
	public void setInAddressStr(String inAddressStr) {
		this.inAddressStr = inAddressStr;
	}
	public String getOutAddressStr() {
		return outAddressStr;
	}
	public void setOutAddressStr(String outAddressStr) {
		this.outAddressStr = outAddressStr;
	}
	public String getNodeName() {
		return nodeName;
	}
	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}
	public String getServicename() {
		return servicename;
	}
	public void setServicename(String servicename) {
		this.servicename = servicename;
	}
	public void addServiceAddress(ServiceAddress address) {
		serviceAddress.add(address);
	}
	public List<ServiceAddress> getServiceAddress() {
		return serviceAddress;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("HubRouterBean [nodeName=").append(nodeName)
				.append(", servicename=").append(servicename)
				.append(", serviceAddress=[");
		for (ServiceAddress serviceAddress2 : serviceAddress) {
			builder.append(serviceAddress2.toString()).append(",");
		}
		// Drops the trailing comma only when at least one address was appended, giving
		// serviceAddress=[A,B] or serviceAddress=[]; loopid and the address strings are not
		// printed.
		if (!serviceAddress.isEmpty()) {
			builder.deleteCharAt(builder.length()-1);
		}
		builder.append("]");
		return builder.toString();
	}

}
