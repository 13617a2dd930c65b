/*
 * Address entry whose url packs up to three parts separated by "#": the JNDI context factory,
 * provider URL and queue connection factory, in that order. The url is split into prop whenever it
 * is set, and the three getters read prop by position, so "a#b#c" yields a, b and c. Alongside it
 * sit a name, id, title, a location-dependence string, and logic and batch-message flags.
 */
package com.renribex.impls.esb.admin.config.beans;

import com.renribex.interfaces.esb.admin.IPAddress;

public class PAddress implements IPAddress {

	protected String url;

	protected String name;

	protected String[] prop;

	protected String locationdepend;
	
	private String id;
	
	private boolean logic = false;
	
	private boolean isBatchMessage = false;

	private String title;
	
	
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isLogic() {
		return logic;
	}

	public void setLogic(boolean logic) {
		this.logic = logic;
	}

	public boolean isBatchMessage() {
		return isBatchMessage;
	}

	public void setBatchMessage(boolean batchMessage) {
		this.isBatchMessage = batchMessage;
	}

	public void setBatchmessage(String batchmessage) {
		// Boolean.parseBoolean gives true only for "true" in any letter case; null or any other
		// text gives false.
		this.isBatchMessage = Boolean.parseBoolean(batchmessage);
	}
	
	

	public PAddress() {
		super();
	}


	public PAddress(String name, String url, String locationdepend) {
		super();
		this.name = name;
		this.url = url;
		this.locationdepend = locationdepend;
		// Only the parameter is reassigned: this.url stays null, while prop becomes [""], so
		// getJNDIContextFactory returns "" and the other two getters return null.
		if (url == null) url = "";
		this.prop = url.split("#");
	}
	
	public void setId(String id){
		this.id = id;
	}

	public String getJNDIContextFactory() {
		if (prop != null && prop[0] != null) return prop[0];
		else return null;
	}

	public String getProviderURL() {
		// Absent parts give null: "a#b" splits to length 2, so this returns "b" and
		// getQueueConnFactory returns null; "a#b#" behaves the same because split drops trailing
		// empty parts.
		if (prop != null && prop.length > 1) return prop[1];
		else return null;

	}

	public String getQueueConnFactory() {
		if (prop != null && prop.length > 2) return prop[2];
		else return null;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getLocationDepend() {
		return locationdepend;
	}

	public void setID(String id) {
		this.id = id;
	}

	public String getID() {
		return this.id;
	}

	public void setLocationDepend(boolean locationDepend) {
		this.locationdepend = String.valueOf(locationDepend);
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLocationdepend(String locationdepend) {
		this.locationdepend = locationdepend;
	}

	public void setUrl(String url) {
		// This method has no null guard, unlike the constructor, so url must be non-null here.
		this.prop = url.split("#");
		this.url = url;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("id="+getID());
		sb.append(";QueueConnFactory="+getQueueConnFactory());
		sb.append(";JNDIContextFactory="+getJNDIContextFactory());
		sb.append(";locationdepend="+getLocationDepend());
		sb.append(";name="+getName());
		sb.append(";ProviderURL="+getProviderURL());
		sb.append(";isBatchMessage="+isBatchMessage);
		return sb.toString();
	}
	
	public String valueOfString(){
		return getJNDIContextFactory()+" "+ getProviderURL()+" "+getQueueConnFactory()+" "+name;
	}

}
