/*
 * Wraps a list of ServiceAddressModel entries in one bean; the list stays null until set.
 */
package com.dc.esb.monitor.model;

import java.util.List;

public class ServiceAddressListModel {
	private List<ServiceAddressModel> modelList;

	public List<ServiceAddressModel> getModelList() {
		return modelList;
	}

	public void setModelList(List<ServiceAddressModel> modelList) {
		this.modelList = modelList;
	}

}
