package com.dc.esb.monitor.view;

import com.dc.esb.monitor.view.serviceMng.Service;

import java.util.ArrayList;
import java.util.List;

public class ObjectAdaptor {
	
	/**
	 * Always returns null; the Service built here is thrown away.
	 */
	public static Service b2fService(
			com.renribex.impls.esb.admin.config.beans.Service s) {
		Service ns = new Service();
		ns.setName(s.getName());
		return null;
	}

	/**
	 * Every element must be an admin-config Service or the cast fails, and because of b2fService
	 * every entry in the result is null.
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
