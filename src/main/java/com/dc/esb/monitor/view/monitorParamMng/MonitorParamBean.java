/*
 * Holds one monitoring parameter as edited on screen (cluster type, location, name, value,
 * validity flag and the inherited description) and converts it to a MonitorParam for the data
 * layer. equals compares the cluster type, location, name and value. hashCode uses the inherited
 * ID when Util.isNull does not report it as null, and otherwise the same four fields.
 */
package com.dc.esb.monitor.view.monitorParamMng;

import com.dc.esb.monitor.impls.beans.MonitorParam;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.Util;

public class MonitorParamBean extends DataObject {
	
	private String clusterType;

	public String getClusterType() {
		return clusterType;
	}

	public void setClusterType(String clusterType) {
		this.clusterType = clusterType;
	}
	
	/**
	 * Defaults to an empty string, like paramName and paramValue, so equals is safe on a new bean
	 * until a setter passes null.
	 */
	private String locationId = "";

	public String getLocationId() {
		return locationId;
	}

	public void setLocationId(String location) {
		locationId = location;
	}
	
	
	private String paramName = ""; 
	
	public String getParamName() {
		return paramName;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}
	
	private String paramValue = "";

	public String getParamValue() {
		return paramValue;
	}

	public void setParamValue(String paramValue) {
		this.paramValue = paramValue;
	}

	/**
	 * Defaults to "Y" for a new bean; neither equals nor hashCode uses it.
	 */
	private String isValid = "Y";

	public String getIsValid() {
		return isValid;
	}

	public void setIsValid(String isValid) {
		this.isValid = isValid;
	}
	
	/**
	 * description has no declaration here, so it is the field inherited from DataObject.
	 */
	public MonitorParam toMonitorParam(){
		MonitorParam temp = new MonitorParam();
		temp.setLocation(locationId);
        temp.setParamName(paramName);
        temp.setParamValue(paramValue);
        temp.setClusterType(clusterType);
        temp.setDescription(description);
        temp.setIsValid(isValid);
        return temp;
	}
	
	@Override
	public int hashCode(){
		if(Util.isNull(getID()))
			return hashCode1();
		final int prime = 31;
		int result = 1;
		result = prime * result + ((ID == null) ? 0 : ID.hashCode());
		return result;
	}
	
	/**
	 * Combines the four fields with the usual multiply-by-31 step, each null counted as 0; isValid
	 * and description are left out.
	 */
	protected  int hashCode1() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((clusterType == null) ? 0 : clusterType.hashCode());
		result = prime * result + ((locationId == null) ? 0 : locationId.hashCode());
		result = prime * result + ((paramValue == null) ? 0 : paramValue.hashCode());
		result = prime * result + ((paramName == null) ? 0 : paramName.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) return true;
		if (obj instanceof MonitorParamBean) {
			final MonitorParamBean ref = (MonitorParamBean) obj;
			// Each getter other than getClusterType must return non-null on the argument object, or
			// this throws NullPointerException; clusterType has no default value, so it can be null.
			if (ref.getClusterType() == null ? this.getClusterType() != null : !ref.getClusterType().equals(this.getClusterType())) return false;
			if (!ref.getLocationId().equals(this.getLocationId())) return false;
			if (!ref.getParamName().equals(this.getParamName())) return false;
			if (!ref.getParamValue().equals(this.getParamValue())) return false;
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public DataObject clone() {
		// DataObject.clone receives a fresh bean, and the six fields declared or used here are
		// then copied onto it by their setters.
		MonitorParamBean temp = (MonitorParamBean) super
				.clone(new MonitorParamBean());
		temp.setClusterType(this.getClusterType());
		temp.setLocationId(this.getLocationId());
		temp.setParamName(this.getParamName());
		temp.setParamValue(this.getParamValue());
        temp.setDescription(this.getDescription());
        temp.setIsValid(this.getIsValid());
		return temp;
	}
}
