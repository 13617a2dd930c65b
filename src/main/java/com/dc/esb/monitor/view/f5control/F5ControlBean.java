package com.dc.esb.monitor.view.f5control;

import com.dc.esb.monitor.impls.beans.F5Control;
import com.dc.esb.monitor.view.DataObject;

/**
 * A row of the F5 control page: the cluster (its name) and whether the load balancer sends to it
 * (F5Control.F5_STATUS_RUNNING or F5_STATUS_STOP).
 */
public class F5ControlBean extends DataObject {
	private String status;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * The cluster name comes from the inherited name. The status is passed through unchecked.
	 */
	public F5Control toF5Control() {
		F5Control control = new F5Control();
		control.setClusterName(name);
		control.setStatus(status);
		return control;
	}
}
