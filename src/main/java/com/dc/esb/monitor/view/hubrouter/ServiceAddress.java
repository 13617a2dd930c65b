/*
 * Holds one inbound and one outbound Address for a route; either may be null, and HubRouterSvc
 * reads both to fill a HubRouterBean's address strings and loop id.
 */
package com.dc.esb.monitor.view.hubrouter;

import com.renribex.impls.esb.Address;

public class ServiceAddress {
	private Address inAddress;
	private Address outAddress;

	public Address getInAddress() {
		return inAddress;
	}

	public void setInAddress(Address inAddress) {
		this.inAddress = inAddress;
	}

	public Address getOutAddress() {
		return outAddress;
	}

	public void setOutAddress(Address outAddress) {
		this.outAddress = outAddress;
	}

	@Override
	public String toString() {
		return "ServiceAddress [inAddress=" + inAddress + ", outAddress="
				+ outAddress + "]";
	}

}
