/*
 * Inbound and outbound addresses of a named service, with single-address accessors alongside list
 * forms for outbound; IServiceAddressExtend supplies the list forms for inbound.
 */
package com.renribex.interfaces.esb.client;

import com.renribex.interfaces.esb.IAddress;

import java.util.ArrayList;

public abstract interface IServiceAddress extends IServiceAddressExtend {
	public abstract String getServiceName();

	public abstract IAddress getInAddress();

	public abstract IAddress getOutAddress();

	public abstract ArrayList<IAddress> getOutboxSet();

	public abstract void setInAddress(IAddress paramIAddress);

	public abstract void setOutAddress(ArrayList<IAddress> paramArrayList);

	public abstract void setOutAddress(IAddress paramIAddress);
}
