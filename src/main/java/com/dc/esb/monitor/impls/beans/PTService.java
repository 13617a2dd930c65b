/*
 * Data object for a service-to-channel binding record, usable by the DAO layer through IDaoObject
 * and by the view layer through DataObject. It holds service and channel ids, locations, delivery
 * mode, session count and in/out queue names or address ids. When no queue name is set, the
 * getters fall back to looking up the address by id.
 */
package com.dc.esb.monitor.impls.beans;

import com.dc.esb.monitor.dao.interfaces.IDaoObject;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.view.DataObject;
import com.renribex.impls.esb.admin.config.beans.PAddress;

public class PTService extends DataObject implements IDaoObject {
	private String id;
	private String serviceName;
	/**
	 * Read and written by setChannelId and getChannelId, just as serviceName backs the service id
	 * accessors.
	 */
	private String ChannelName;
	private String serviceLocation;
	private String channelLocation;
	private String deliveryMode;
	private String inQueueName;
	private String outQueueName;
	private int sessionCount;
	private int MXSD_TEMPVAR_RESULTSIZE;
	private String inAddressId;
	private String outAddressId;

	public void setServiceId(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServiceId() {
		return serviceName;
	}

	public void setChannelId(String channelName) {
		ChannelName = channelName;
	}

	public String getChannelId() {
		return ChannelName;
	}

	public void setServiceLocation(String serviceLocation) {
		this.serviceLocation = serviceLocation;
	}

	public String getServiceLocation() {
		return serviceLocation;
	}

	public void setChannelLocation(String channelLocation) {
		this.channelLocation = channelLocation;
	}

	public String getChannelLocation() {
		return channelLocation;
	}

	public void setDeliveryMode(String deliveryMode) {
		this.deliveryMode = deliveryMode;
	}

	public String getDeliveryMode() {
		return deliveryMode;
	}

	public void setSessionCount(int sessioncount) {
		this.sessionCount = sessioncount;
	}

	public int getSessionCount() {
		return sessionCount;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		// Delegates to setID, which also sets the inherited ID field, keeping the two in step.
		this.id = id;
		this.setID(id);
	}

	@Override
	public void setID(String id) {
		this.id = id;
		this.ID = id;
	}

	@Override
	public void setMXSD_TEMPVAR_RESULTSIZE(int mXSDTEMPVARRESULTSIZE) {
		MXSD_TEMPVAR_RESULTSIZE = mXSDTEMPVARRESULTSIZE;
	}

	@Override
	public int getMXSD_TEMPVAR_RESULTSIZE() {
		return MXSD_TEMPVAR_RESULTSIZE;
	}

	public void setOutAddressId(String outAddressId) {
		this.outAddressId = outAddressId;
	}
	
	public void setOutQueueName(String name) {
		outQueueName = name;
	}

	public String getOutAddressId() {
		return outAddressId;
	}

	public void setInAddressId(String inAddressId) {
		this.inAddressId = inAddressId;
	}
	
	public void setInQueueName(String name) {
		inQueueName = name;
	}
	
	public String getInAddressId() {
		return inAddressId;
	}

	public String getOutQueueName() {
		// With no explicit name but an address id, the address is looked up on every call and not
		// cached; the result is its name, a space and its provider URL, and a failed lookup
		// returns null.
		if (outQueueName == null && outAddressId != null) {
			PAddress addr = DBProcessHelper.getAddrByID(outAddressId);
			if(addr!=null)
				return addr.getName()+" "+addr.getProviderURL();
		}
		return outQueueName;
	}

	public String getInQueueName() {
		if (inQueueName == null && inAddressId != null) {
			PAddress addr = DBProcessHelper.getAddrByID(inAddressId);
			if(addr!=null)
				return addr.getName()+" "+addr.getProviderURL();
		}
		return inQueueName;
	}

	@Override
	public String toString() {
		// Built through the getters, so printing can trigger address lookups.
		StringBuffer sb = new StringBuffer();
		sb.append("SVCID:[");
		sb.append(getServiceId());
		sb.append("] CHID:[");
		sb.append(getChannelId());
		sb.append("] InQN:[");
		sb.append(getInQueueName());
		sb.append("] OutQN:[");
		sb.append(getOutQueueName());
		sb.append("] SVC-LOC:[");
		sb.append(getServiceLocation());
		sb.append("] CH-LOC:[");
		sb.append(getChannelLocation());
		sb.append("]");
		return sb.toString();
	}

	@Override
	public DataObject clone() {
		// Returns a plain DataObject filled by the inherited clone(DataObject), not a PTService
		// instance.
		return clone(new DataObject());
	}
	
	@Override
	public DataObject clone(DataObject newObject) {
		super.clone(newObject);
		return newObject;
	}
}
