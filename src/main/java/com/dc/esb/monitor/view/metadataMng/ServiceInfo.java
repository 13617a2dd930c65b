/*
 * Holds one service ID from the service query along with its export entries, whose list starts
 * empty rather than null so callers can add to it directly.
 */
package com.dc.esb.monitor.view.metadataMng;

import com.dc.esb.monitor.view.DataObject;

import java.util.ArrayList;
import java.util.List;

public class ServiceInfo extends DataObject {

	private String serviceID;

	public List<ExportInfo> getExportList() {
		return exportList;
	}

	public void setExportList(List<ExportInfo> exportList) {
		this.exportList = exportList;
	}

	private List<ExportInfo> exportList = new ArrayList<ExportInfo>();;
	
	public String getServiceID() {
		return serviceID;
	}

	public void setServiceID(String serviceID) {
		this.serviceID = serviceID;
	}
}
