/*
 * Form processor for the cluster protocol query: it holds the query data bean and a results table,
 * and supplies the cluster choices.
 */
package com.dc.esb.monitor.view.protocol.clusterQuery;

import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.monitor.DataBean;

import java.util.ArrayList;
import java.util.List;

import javax.faces.event.ActionEvent;
import javax.faces.model.SelectItem;

public class ClusterProtocolQueryMng implements ICommonAction {

	private ClusterProtocolQueryBean dataBean;
	private DataTable desList;
	
	public ClusterProtocolQueryBean getDataBean() {
		return dataBean;
	}


	public void setDataBean(ClusterProtocolQueryBean dataBean) {
		this.dataBean = dataBean;
	}


	public DataTable getDesList() {
		return desList;
	}


	public void setDesList(DataTable desList) {
		this.desList = desList;
	}


	/**
	 * The container must be a ClusterProtocolQueryBean; any other DataBean makes the cast throw
	 * ClassCastException.
	 */
	public ClusterProtocolQueryMng(DataBean elementContainer) {
		dataBean = (ClusterProtocolQueryBean)elementContainer;
	}
	
	/**
	 * Builds a new list on each call with two fixed entries whose value and label are the same.
	 */
	public List<SelectItem> getClusterSelectItems(){
		List<SelectItem> temp = new ArrayList<SelectItem>();
		temp.add(0,new SelectItem("cluster1", "cluster1"));
		temp.add(1,new SelectItem("cluster2", "cluster2"));
		return temp;
    }

	public void query(ActionEvent event) {
	}

	@Override
	public void delete(ActionEvent event) {
	}
}
