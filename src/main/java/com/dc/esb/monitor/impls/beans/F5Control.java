package com.dc.esb.monitor.impls.beans;

import com.dc.esb.monitor.view.f5control.F5ControlBean;

public class F5Control {

	private String clusterName;
	private String status;

	public String getClusterName() {
		return clusterName;
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	/**
	 * The expected status values. setStatus does not check its argument against them.
	 */
	public static final String F5_STATUS_RUNNING = "running";

	public static final String F5_STATUS_STOP = "stop";

	/**
	 * clusterName becomes the bean's name.
	 */
	public F5ControlBean toF5ControlBean() {
		F5ControlBean bean = new F5ControlBean();
		bean.setName(clusterName);
		bean.setStatus(status);
		return bean;
	}
}
