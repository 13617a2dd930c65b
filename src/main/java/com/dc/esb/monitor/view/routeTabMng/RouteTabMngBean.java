/*
 * Backs a route-record table. getDataList lazily creates a DataTable whose init loads all route
 * records through CommonDao. query replaces that data with the records for the current kernel
 * location, filtered by service name when one is given.
 */
package com.dc.esb.monitor.view.routeTabMng;

import com.dc.esb.monitor.components.IbatisPaginatorList;
import com.dc.esb.monitor.components.PaginatorList;
import com.dc.esb.monitor.dao.services.CommonDao;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.serviceMng.WMyPAddress;

import javax.faces.event.ActionEvent;

public class RouteTabMngBean {
	public static final String BEANID = "routeTabMngBean";

	public static final String NODEID = "routeTab";
	
	private WMyPAddress queryObj = new WMyPAddress();
	protected DataTable dataList;
	public void query(ActionEvent e) {
		PaginatorList r = new PaginatorList();
		if (Util.isNull(queryObj.getSvcName())) {
			r = new CommonDao().getRouteRecords(GlobalParam.getInstance()
					.getCurKernelLoc());
		} else {
			queryObj.getSvcName().trim();
			// The name is trimmed before filtering. The filtered result is handled as an
			// IbatisPaginatorList: its init flag is cleared and getResultSize is called before the
			// list is shown.
			r = new CommonDao().getRouteRecords(GlobalParam.getInstance()
					.getCurKernelLoc(), queryObj.getSvcName().trim());
			((IbatisPaginatorList) r).setHasInit(false);
			((IbatisPaginatorList) r).getResultSize();
		}

		this.getDataList().setData(r);

	}
	public DataTable getDataList(){
		if(dataList==null){
			dataList=new DataTable(){
				protected void init(){
					super.init();
					data=new CommonDao().getRouteRecords();
				}
			};
		}
		return dataList;
	}

	public WMyPAddress getQueryObj() {
		return queryObj;
	}

	public void setQueryObj(WMyPAddress queryObj) {
		this.queryObj = queryObj;
	}


}
