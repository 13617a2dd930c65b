package com.dc.esb.monitor.view.serviceperiod;

import com.dc.esb.monitor.view.monitor.DataBean;

/**
 * The form processor of the service period page: it works on the page's data bean, clears it on
 * reset, and after each invoke-application phase (ServicePeriodPhaseSync) drops the period rows
 * left without a period type.
 */
public class ServicePeriodManageBean {
	private ServicePeriodDataBean dataBean;

	public ServicePeriodManageBean(DataBean dataBean) {
		this.dataBean = (ServicePeriodDataBean) dataBean;
	}

	public void reset() {
		dataBean.SetEditType("");
		dataBean.SetCanSaved(false);
		dataBean.setLocationId("");
		dataBean.setServiceType("");
		dataBean.setServiceId("");
		dataBean.setChannelId("");
		dataBean.getSubDataBean().clear();
	}

	public void CommonUpdate() {
		dataBean.getSubDataBean().removeIf(sub -> sub.getPeriodType() == null || sub.getPeriodType().trim().isEmpty());
	}
}
