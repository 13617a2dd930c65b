package com.dc.esb.monitor.view.uddi.webservice;

import com.dc.esb.monitor.view.DataObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A deploy unit of web services: a row of the deployunits table (name, the container it is
 * deployed in as location, file path, department, deploy date) with the services it holds.
 */
public class DeployUnit extends DataObject {
	private String filepath;
	private String dept;
	private String deploydate;
	/**
	 * No constructor or method shown here sets this field.
	 */
	private String fromId;
	/**
	 * Starts empty and is handed out as is, so callers fill this very list.
	 */
	private List<Webservice> serviceList = new ArrayList<Webservice>();

	public DeployUnit(String ID, String name) {
		this.ID = ID;
		this.name = name;
	}

	public DeployUnit(String ID, String name, String location, String filepath, String dept,
			String deploydate) {
		// The two-argument constructor leaves location, file path, department and deploy date
		// null.
		this(ID, name);
		this.location = location;
		this.filepath = filepath;
		this.dept = dept;
		this.deploydate = deploydate;
	}

	public String getFilepath() {
		return filepath;
	}

	public String getDept() {
		return dept;
	}

	public String getDeploydate() {
		return deploydate;
	}

	public String getFromId() {
		return fromId;
	}

	public List<Webservice> getServiceList() {
		return serviceList;
	}

}
