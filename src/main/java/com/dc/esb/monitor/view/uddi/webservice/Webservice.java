package com.dc.esb.monitor.view.uddi.webservice;

import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.uddi.Processor.databean.BusinessBean;
import com.dc.esb.monitor.view.uddi.Processor.databean.ServiceBean;
import com.dc.esb.monitor.view.uddi.department.Department;

import java.util.ArrayList;
import java.util.List;

/**
 * A web service of the console: a service of the UDDI registry (its key is the ID) or a row of the
 * webservices table (unit, department name and method).
 */
public class Webservice extends DataObject {
	private String unitid;
	private String deptname;
	private String method;
	private String url;
	private String urlType;
	private Department department;

	public Webservice(String name) {
		this.name = name;
	}

	public Webservice(String ID, String name, String unitid, String deptname, String method) {
		this.ID = ID;
		this.name = name;
		this.unitid = unitid;
		this.deptname = deptname;
		this.method = method;
	}

	public static List<Webservice> importServiceBeanList(List<ServiceBean> beans) {
		List<Webservice> list = new ArrayList<Webservice>();
		// A null list gives an empty list, never null.
		if (beans == null)
			return list;
		for (ServiceBean bean : beans) {
			Webservice ws = new Webservice(bean.getName());
			ws.setID(bean.getKey());
			ws.setDescription(bean.getDescription());
			ws.url = bean.getURL();
			ws.urlType = bean.getURLType();
			BusinessBean business = bean.getBusinessInfo();
			// Without a business, the department and the department name stay null.
			if (business != null) {
				ws.department = new Department(business.getName());
				ws.department.setID(business.getKey());
				ws.deptname = business.getName();
			}
			list.add(ws);
		}
		return list;
	}

	public ServiceBean toServiceBean() {
		// Only ID, name, URL, URL type and description go back; the department, unit, department
		// name and method are left out.
		return new ServiceBean(ID, name, url, urlType, description);
	}

	public Department getDepartment() {
		return department;
	}

	public String getUnitid() {
		return unitid;
	}

	public String getDeptname() {
		return deptname;
	}

	public String getMethod() {
		return method;
	}

}
