/*
 * Holds the form fields of one fault-maintenance entry plus alert and validity state for the
 * service id. Setters mostly trim input, getFaultTypeName maps the type code to a display name,
 * and valueCopy pushes the entry and validation fields into another bean of this class.
 */
package com.dc.esb.monitor.view.monitor.flowControl.faultmaintenance;

import com.dc.esb.monitor.view.monitor.DataBean;
import com.dc.esb.monitor.view.util.MessageBundleLoader;
import com.google.gson.annotations.Expose;

public class FaultMaintenanceDataBean extends DataBean{

    @Expose
	private String faultType="";     //故障类型
    @Expose
	private String serviceId="";   // 服务定位
	private String faultFlag="";	 //是否故障
	{ description = ""; } // kept in DataObject's exposed field (Gson refuses a shadowing one)
	private String locationId=""; 
	public String getFaultType() {
		return faultType;
	}
	public void setFaultType(String faultType) {
		// Among the trimming setters only setDescription maps null to empty; the others call
		// trim() directly, so a null argument throws NullPointerException.
		this.faultType = faultType.trim();
	}
	public String getServiceId() {
		return serviceId;
	}
	public void setServiceId(String serviceId) {
		this.serviceId = serviceId.trim();
	}
	public String getFaultFlag() {
		return faultFlag;
	}
	public void setFaultFlag(String faultFlag) {
		this.faultFlag = faultFlag.trim();
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		if(description==null)
			description = "";
		this.description = description.trim();
	}
	public String getLocationId() {
		return locationId;
	}
	public void setLocationId(String locationId) {
		// Stored as given, without trimming.
		this.locationId = locationId;
	}
	private final String IMAGE_ALERT = "status_alert.gif";
	private final String IMAGE_BLANK = "status_blank.gif";
	private String serviceIdAlert = "";
	private boolean serviceIdIsValid=false;
    private String faultTypeName = "";
	
	public String getFaultTypeName() {
		// Codes "1" to "4" map to names, the last two read from the message bundle; any other code
		// leaves the field at its previous value, initially empty, so "5" read after "1" still
		// returns the name set for "1".
		if(faultType.equals("1"))
			faultTypeName="服务";
			
		if(faultType.equals("2"))
			faultTypeName="服务系统";
		if(faultType.equals("3"))
			
			faultTypeName=MessageBundleLoader.getMessage("flowcontrol.faultma.channel");
			
		if(faultType.equals("4"))
			
			faultTypeName=MessageBundleLoader.getMessage("flowcontrol.faultma.logic.channel");
		return faultTypeName;
	}

	public String getServiceIdAlert() {
		return serviceIdAlert;
	}

	public void SetServiceIdAlert(String serviceIdAlert) {
		this.serviceIdAlert = serviceIdAlert.trim();
	}
	
	public String getServiceIdAlertImage() {
		// Any non-empty alert text selects the alert icon.
		if (serviceIdAlert.equals("")) {
			return IMAGE_BLANK;
		} else {
			return IMAGE_ALERT;
		}
	}
	
	public boolean getServiceIdisValid() {
		return serviceIdIsValid;
	}

	public void SetServiceIdisValid(boolean serviceIdIsValid) {
		this.serviceIdIsValid=serviceIdIsValid;
	}
	public void valueCopy(DataBean dataBean) {
		// The cast runs before anything is copied, so a bean of another class throws
		// ClassCastException with nothing changed; values flow from this bean into the argument.
		FaultMaintenanceDataBean tmp = (FaultMaintenanceDataBean)dataBean;
		super.valueCopy(dataBean);
		tmp.faultType = this.faultType;
		tmp.serviceId = this.serviceId;
		tmp.faultFlag = this.faultFlag;
		tmp.description = this.description;
		tmp.locationId = this.locationId;
		tmp.serviceIdAlert = this.serviceIdAlert;
		tmp.serviceIdIsValid = this.serviceIdIsValid;	
	}
}
