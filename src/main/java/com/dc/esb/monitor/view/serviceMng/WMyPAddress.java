package com.dc.esb.monitor.view.serviceMng;

/**
 * The query form of the route pages: an address with the service name that route records are
 * looked up by.
 */
public class WMyPAddress extends MyPAddress {
	private String svcName;

	public String getSvcName() {
		return svcName;
	}

	public void setSvcName(String svcName) {
		this.svcName = svcName;
	}
}
