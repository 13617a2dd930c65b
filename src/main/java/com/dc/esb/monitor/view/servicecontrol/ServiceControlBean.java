/*
 * Form bean for one service-control entry: the inherited name holds the service ID and channelId
 * holds the channel system. toServiceControl copies both into a ServiceControl, and validate
 * returns the first missing-field message or null.
 */
package com.dc.esb.monitor.view.servicecontrol;

import com.dc.esb.monitor.impls.beans.ServiceControl;
import com.dc.esb.monitor.view.DataObject;

public class ServiceControlBean extends DataObject {
	
	private String channelId;

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public ServiceControl toServiceControl(){
		ServiceControl c = new ServiceControl();
		c.setServiceId(name);
		c.setChannelId(channelId);
		return c;
	}
	
    @Override
    public String validate(){
        
    	// Name is checked before channel, so with both empty only the name message is returned.
    	if (name == null || "".equals(name)){
    		return "服务名称不能为空";
    	}
    	
    	if (channelId == null || "".equals(channelId)){
    		return "渠道系统不能为空";
    	}
    	
        return null;
    	
    }
}
