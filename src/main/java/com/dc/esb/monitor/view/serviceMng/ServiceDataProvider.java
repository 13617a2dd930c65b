/*
 * Loads the business services for the current out location through CommonDao when constructed,
 * appends one extra named Service entry, and returns that same list from getAll.
 */
package com.dc.esb.monitor.view.serviceMng;

import com.dc.esb.monitor.dao.services.CommonDao;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.view.DataService;

import java.util.ArrayList;
import java.util.List;

public class ServiceDataProvider extends DataService {
	private List data;
	

	public ServiceDataProvider() {
		init();
	}

	public void init() {
		data = new ArrayList();		
		data = new CommonDao().getBussServiceList(GlobalParam
				.getInstance().getCurOutLoc());
		data.add(new Service("服务4"));
	}

	@Override
	public List getAll() {
		return data;
	}
}
