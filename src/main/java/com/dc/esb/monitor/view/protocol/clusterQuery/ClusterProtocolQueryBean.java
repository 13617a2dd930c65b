/*
 * Data bean for the cluster protocol query form, adding only a cluster marker to DataBean's state.
 */
package com.dc.esb.monitor.view.protocol.clusterQuery;

import com.dc.esb.monitor.view.monitor.DataBean;

public class ClusterProtocolQueryBean extends DataBean {

	private String clusterMarker;

	public String getClusterMarker() {
		return clusterMarker;
	}

	public void setClusterMarker(String clusterMarker) {
		this.clusterMarker = clusterMarker;
	}
	
}
