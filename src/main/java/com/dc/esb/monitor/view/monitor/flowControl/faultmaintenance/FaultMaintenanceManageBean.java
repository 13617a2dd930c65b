package com.dc.esb.monitor.view.monitor.flowControl.faultmaintenance;

import com.dc.esb.monitor.view.monitor.DataBean;

/**
 * The form processor of the fault maintenance page: it works on the page's data bean and clears
 * it on reset.
 */
public class FaultMaintenanceManageBean {
	private FaultMaintenanceDataBean dataBean;

	public FaultMaintenanceManageBean(DataBean dataBean) {
		this.dataBean = (FaultMaintenanceDataBean) dataBean;
	}

	public void reset() {
		dataBean.SetEditType("");
		dataBean.SetCanSaved(false);
		dataBean.setFaultType("");
		dataBean.setServiceId("");
		dataBean.setFaultFlag("");
		dataBean.setDescription("");
		dataBean.setLocationId("");
	}
}
