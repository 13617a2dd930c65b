package com.dc.esb.monitor.view;

import com.dc.esb.monitor.view.serviceMng.Service;

import java.util.ArrayList;
import java.util.List;

public class ObjectAdaptor {
	
	/**
	 * Returns a new Service carrying the name of the given admin-config Service.
	 */
	public static Service b2fService(
			com.renribex.impls.esb.admin.config.beans.Service s) {
		Service ns = new Service();
		ns.setName(s.getName());
		return ns;
	}

	/**
	 * Every element must be an admin-config Service or the cast fails.
	 */
	public static List b2fServiceList(List serviceList) {
		List list = new ArrayList();
		for (int i = 0; i < serviceList.size(); i++) {
			list.add(b2fService((com.renribex.impls.esb.admin.config.beans.Service) serviceList
					.get(i)));
		}
		return list;
	}
}
