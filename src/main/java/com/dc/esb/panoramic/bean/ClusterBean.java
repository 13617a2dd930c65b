/*
 * Data holder for one cluster row: its name, a status text and the ClusterParam list that
 * DataManager turns into leaf nodes of the graph.
 */
package com.dc.esb.panoramic.bean;

import java.util.List;

public class ClusterBean {
	private String clustername;
	private String status;
	private List<ClusterParam> params;
	public String getClustername() {
		return clustername;
	}
	public void setClustername(String clustername) {
		this.clustername = clustername;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setParams(List<ClusterParam> params) {
		this.params = params;
	}
	public List<ClusterParam> getParams() {
		return params;
	}
}
