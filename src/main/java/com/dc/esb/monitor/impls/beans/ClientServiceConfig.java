/*
 * Holds a service name, an IServiceAddress and extra Properties in plain mutable fields; setters
 * store the given references and getters return them, so each field stays null until set.
 */
package com.dc.esb.monitor.impls.beans;

import com.renribex.interfaces.esb.client.IServiceAddress;

import java.util.Properties;

public class ClientServiceConfig {
private String serviceName;
private IServiceAddress address;
private Properties extProperties;



public void setServiceName(String serviceName) {
	this.serviceName = serviceName;
}
public String getServiceName() {
	return this.serviceName;
}
public void setExtProperties(Properties properties) {
	this.extProperties = properties;
}
public Properties getExtProperties() {
	return extProperties;
}
public void setAddress(IServiceAddress address) {
	this.address = address;
}
public IServiceAddress getAddress() {
	return address;
}


}
