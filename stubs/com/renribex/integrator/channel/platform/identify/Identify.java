/*
 * Stand-in for the channel integration platform (com.renribex.integrator), which no registry serves:
 * the result of identifying a transaction: its channel, transaction, service and mapping ids,
 * the message and the data read from it.
 */
package com.renribex.integrator.channel.platform.identify;

import com.dc.eai.data.CompositeData;

public class Identify {

	private String channel;
	private String tranID;
	private String serviceID;
	private String mappingID;
	private byte[] message;
	private CompositeData data;

	public String getChannel() { return channel; }
	public void setChannel(String channel) { this.channel = channel; }
	public String getTranID() { return tranID; }
	public void setTranID(String tranID) { this.tranID = tranID; }
	public String getServiceID() { return serviceID; }
	public void setServiceID(String serviceID) { this.serviceID = serviceID; }
	public String getMappingID() { return mappingID; }
	public void setMappingID(String mappingID) { this.mappingID = mappingID; }
	public byte[] getMessage() { return message; }
	public void setMessage(byte[] message) { this.message = message; }
	public CompositeData getData() { return data; }
	public void setData(CompositeData data) { this.data = data; }
}
