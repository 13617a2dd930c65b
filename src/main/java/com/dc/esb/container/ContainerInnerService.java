/*
 * Names the built-in store-and-forward service as a shared string constant.
 */
package com.dc.esb.container;

public class ContainerInnerService {

	public static final String STOREFORWARDSERVICE = "StoreForwardService";
	
}
