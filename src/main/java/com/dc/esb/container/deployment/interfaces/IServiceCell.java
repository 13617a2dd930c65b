/*
 * Contract for a single service entry: a name, an IService instance, a started flag and a property
 * bag. The string constants below are the keys for that bag, and ServiceCell stores its properties
 * under these exact values.
 */
package com.dc.esb.container.deployment.interfaces;

import com.dc.esb.container.core.sclite.IService;

import java.util.Map;

public interface IServiceCell {
     String _version = "version";
     String _contribution = "contribution";
     String _classpath = "classpath";
     String _impl = "impl";
     /**
      * The stored key is "serviceType", not "type", so any lookup by a literal must use this
      * constant's value.
      */
     String _type = "serviceType";
     String _group = "group";
     String _interface = "interface";
     String _model = "model";

	public void setServiceProperty(String propertyName, Object property);
	
	public Object getServiceProperty(String propertyName);
	
	public Map getServiceProperties();

	public void setServiceName(String name);

	public String getServiceName();
	
	public void setService(IService service);
	
	public IService getService();

	public void start();

	public void stop();

	public boolean isStarted();

	public boolean isSelfContained();
}
