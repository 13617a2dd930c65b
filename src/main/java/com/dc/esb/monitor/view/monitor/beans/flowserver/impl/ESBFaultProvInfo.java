package com.dc.esb.monitor.view.monitor.beans.flowserver.impl;

/**
 * A fault flag of a service as the token server's database reader hands it out; the same record
 * as the flow control's own ESBFaultProvInfo, under the name the console and its loaders use.
 */
public class ESBFaultProvInfo extends com.dc.esb.flowcontrol.impl.ESBFaultProvInfo {

	/**
	 * Both values are passed unchanged to the flow-control record.
	 */
	public ESBFaultProvInfo(String serviceID, String faultFlag) {
		super(serviceID, faultFlag);
	}
}
