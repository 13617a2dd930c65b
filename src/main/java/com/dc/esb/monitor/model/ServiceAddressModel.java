/*
 * Describes one service by its name plus two lists of Address entries, inbound and outbound, as a
 * bean that Gson turns into JSON and back. The main method builds a sample with two addresses in
 * each list and serializes it. It then parses that JSON into a new instance and prints it through
 * toString, showing what survives the round trip.
 */
package com.dc.esb.monitor.model;

import com.renribex.impls.esb.Address;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class ServiceAddressModel {

	private String serviceName;
	private List<Address> inBoxList;
	private List<Address> outBoxList;
	
	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	public List<Address> getInBoxList() {
		return inBoxList;
	}
	public void setInBoxList(List<Address> inBoxList) {
		this.inBoxList = inBoxList;
	}
	public List<Address> getOutBoxList() {
		return outBoxList;
	}
	public void setOutBoxList(List<Address> outBoxList) {
		this.outBoxList = outBoxList;
	}
	@Override
	public String toString() {
		// The lists print through List.toString, which uses each Address's own toString; an unset
		// list prints as null.
		return "ServiceAddressModel [serviceName=" + serviceName + ", inBoxList=" + inBoxList + ", outBoxList=" + outBoxList + "]";
	}
	
	public static void main(String[] args) {
		ServiceAddressModel addressModel = new ServiceAddressModel();
		addressModel.setServiceName("testService");
		
		List<Address> inBoxList = new ArrayList<Address>();
		Address address1 = new Address("jndiContextFactory1", "providerURL1", "queueConnectionFactory1", "queueName1");
		Address address2 = new Address("jndiContextFactory2", "providerURL2", "queueConnectionFactory2", "queueName2");
		
		// In the sample, inbound addresses get a session count and location dependence, while
		// outbound ones get a session count and delivery mode.
		address1.setSessionCount(20);
		address1.setLocationDepend(true);
		address2.setSessionCount(20);
		address2.setLocationDepend(false);
		
		inBoxList.add(address1);
		inBoxList.add(address2);
		
		List<Address> outBoxList = new ArrayList<Address>();
		Address address3 = new Address("jndiContextFactory1-out", "providerURL1-out", "queueConnectionFactory1-out", "queueName1-out");
		Address address4 = new Address("jndiContextFactory2-out", "providerURL2-out", "queueConnectionFactory2-out", "queueName2-out");
		
		address3.setSessionCount(20);
		address3.setDeliverymode("deliverymode");
		address4.setSessionCount(20);
		address4.setDeliverymode("deliverymode");
		
		outBoxList.add(address3);
		outBoxList.add(address4);
		
		addressModel.setInBoxList(inBoxList);
		addressModel.setOutBoxList(outBoxList);
		
		// With a default Gson, the JSON keys are the field names serviceName, inBoxList and
		// outBoxList, so renaming a field changes the JSON format.
		String json  = new Gson().toJson(addressModel, ServiceAddressModel.class);
		System.out.println(json);
		
		// Parsing back into a new object means the printed model shows only state that Gson could
		// write and read again.
		ServiceAddressModel model = new Gson().fromJson(json, ServiceAddressModel.class);
		System.out.println(model);
		
	}
	
	
}
