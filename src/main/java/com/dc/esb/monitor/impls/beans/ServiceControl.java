package com.dc.esb.monitor.impls.beans;

import com.dc.esb.monitor.view.servicecontrol.ServiceControlBean;

/**
 * One service and channel pair for service control.
 */
public class ServiceControl {

	private String serviceId;
	private String channelId;

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}
	/**
	 * serviceId becomes the bean's name.
	 */
	public ServiceControlBean toServiceControlBean() {
		ServiceControlBean bean = new ServiceControlBean();
		bean.setName(serviceId);
		bean.setChannelId(channelId);
		return bean;
	}
}
