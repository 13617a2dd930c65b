/*
 * Test UDDI adaptor that serves in-memory departments, deploy units and web services, each list
 * built lazily with 21 entries. Add and delete calls change the cached lists directly, so the
 * getter for a list must run before the matching add or delete. Updates do not change any list.
 */
package com.dc.esb.monitor.view.test.adaptor;

import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.adaptor.UddiAdaptor;
import com.dc.esb.monitor.view.uddi.department.Department;
import com.dc.esb.monitor.view.uddi.webservice.DeployUnit;
import com.dc.esb.monitor.view.uddi.webservice.Webservice;

import java.util.ArrayList;
import java.util.List;

public class TestUddiAdaptor extends UddiAdaptor {
	/**
	 * Number of generated entries in each list; indexes run from 0 to 20.
	 */
	private static final int LEN = 21 ;

	private List<Department> list;
	private List<Webservice> websvclist;

	private List<DeployUnit> deployunits;

	/**
	 * Each department uses the same string for its name and its ID, for example "Department_0".
	 */
	public List<Department> getDepartmentList() {
		if (list == null) {
			list = new ArrayList<Department>(LEN);
			for (int i = 0; i < LEN; i++) {
				String name = "Department_" + i;
				Department dept = new Department(name);
				dept.setID(name);
				list.add(dept);
			}
		}
		return list;
	}

	public List<DeployUnit> getDeployUnits() {
		if (deployunits == null) {
			deployunits = new ArrayList<DeployUnit>(LEN);
			for (int i = 0; i < LEN; i++) {
				// The first argument is the index as text and the second is "unit" plus the index,
				// for example ("3", "unit3").
				deployunits.add(new DeployUnit("" + i, "unit" + i));
			}
		}
		return deployunits;
	}

	/**
	 * Inserts at the front so the new department appears first. This depends on getDepartmentList
	 * having created the list.
	 */
	public String addDepartment(Department d) {
		list.add(0, d);
		return null;
	}

	public String deleteDepartment(Department d) {
		list.remove(d);
		return null;
	}

	public String updateDepartment(Department d) {
		// Only logs an SQL-like description of the update; the stored department is left as it is.
		Util.logger.debug("update Department set description=" + d.getDescription() + " where name=" + d.getName());
		return null;
	}

	public List<Webservice> getServiceList() {
		if (websvclist == null) {
			websvclist = new ArrayList<Webservice>(LEN);
			for (int i = 0; i < LEN; i++) {
				String name = "webservice" + i;
				Webservice ws = new Webservice(name);
				// Web service IDs are the bare index ("0" to "20"), while names carry the
				// "webservice" prefix.
				ws.setID("" + i);
				websvclist.add(ws);
			}
		}
		return websvclist;
	}

	/**
	 * Inserts at the front of the list built by getServiceList, which must have run first.
	 */
	public String addService(Webservice d) {
		websvclist.add(0, d);
		return null;
	}

	public String deleteService(Webservice d) {
		websvclist.remove(d);
		return null;
	}

	public String updateService(Webservice d) {
		return null;
	}

}
