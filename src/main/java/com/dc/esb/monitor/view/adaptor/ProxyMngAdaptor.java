/*
 * Lists proxy services at the current out location, then at the current in location. Each one is
 * tagged with its location and its status from ServiceStatusMng.
 */
package com.dc.esb.monitor.view.adaptor;

import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.ServiceStatusMng;
import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.dc.esb.monitor.view.serviceMng.Service;

import java.util.List;

public class ProxyMngAdaptor {


	public List<Service> getSvcList() {

		String location = GlobalParam.getInstance().getCurOutLoc();
		List<Service> list = Service
				.importServiceNameList(ServiceUtil.getProxyServices(location),
						"PROXY");
		ServiceStatusMng mng = ServiceStatusMng.getInstance();
		for (Service s : list) {
			s.setLocation(location);
			s.setStatus(mng.getStatus(s.getName(), location));
		}

		String in = GlobalParam.getInstance().getCurInLoc();
		List<Service> temp = Service.importServiceNameList(
				ServiceUtil.getProxyServices(in), "PROXY");
		for (Service s : temp) {
			s.setLocation(in);
			s.setStatus(mng.getStatus(s.getName(), in));
		}
		// Out-location entries come first, followed by in-location ones; a service at both appears
		// twice.
		list.addAll(temp);
		return list;
	}
}
