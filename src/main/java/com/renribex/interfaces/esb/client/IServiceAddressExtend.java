/*
 * Adds list forms for inbound addresses through getInboxSet and an ArrayList overload of
 * setInAddress.
 */
package com.renribex.interfaces.esb.client;

import com.renribex.interfaces.esb.IAddress;

import java.util.ArrayList;

public abstract interface IServiceAddressExtend {
	public abstract ArrayList<IAddress> getInboxSet();

	public abstract void setInAddress(ArrayList<IAddress> paramArrayList);
}
