/*
 * Serializable holder pairing a service name with its inbound and outbound AddressBean values; the
 * getters and setters store and return references as given, with no checks.
 */
package com.dc.esb.monitor.impls.beans;

import java.io.Serializable;

public class HubRouterBean implements Serializable
{
    /**
     * A fixed serialVersionUID keeps serialized instances readable while the fields stay the same.
     */
    private static final long serialVersionUID = 8713798283119871325L;

	private String servicename;
	private AddressBean inaddress;
	private AddressBean outaddress;
	
	public String getServicename() {
		return servicename;
	}
	public void setServicename(String servicename) {
		this.servicename = servicename;
	}
	public AddressBean getInaddress() {
		return inaddress;
	}
	public void setInaddress(AddressBean inaddress) {
		this.inaddress = inaddress;
	}
	public AddressBean getOutaddress() {
		return outaddress;
	}
	public void setOutaddress(AddressBean outaddress) {
		this.outaddress = outaddress;
	}
	
}
