package com.dc.esb.monitor.view.uddi.department;

import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.uddi.Processor.databean.BusinessBean;

import java.util.ArrayList;
import java.util.List;

/**
 * A department of the console: a business of the UDDI registry (its key is the ID).
 */
public class Department extends DataObject {

	public Department() {
	}

	public Department(String name) {
		this.name = name;
	}

	public static List<Department> importBusinessBeanList(List<BusinessBean> beans) {
		List<Department> list = new ArrayList<Department>();
		// A null list gives an empty list, never null.
		if (beans == null)
			return list;
		for (BusinessBean bean : beans) {
			Department dept = new Department(bean.getName());
			dept.setID(bean.getKey());
			dept.setDescription(bean.getDescription());
			list.add(dept);
		}
		return list;
	}

	public BusinessBean toBusinessBean() {
		// The ID goes back as the business key; the business's services are not carried.
		return new BusinessBean(ID, name, description);
	}
}
