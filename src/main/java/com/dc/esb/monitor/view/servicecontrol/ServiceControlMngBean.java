/*
 * Backs the service-control pages: a lazily built DataTable lists every ServiceControl as a
 * ServiceControlBean, toAddPage picks the entry for the detail page, and save validates and adds
 * curObject before reloading the list. Two dropdown selectors, built from the services at the
 * current out location and from the channel systems, write their choice straight into curObject.
 * Save and back clear both selectors so they are rebuilt next time. Deletion starts at
 * confirmDelete, which registers this bean with ConfirmBean, and delete then removes the selected
 * rows one by one.
 */
package com.dc.esb.monitor.view.servicecontrol;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.ServiceControl;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.ServiceControlSvc;
import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.beans.ConfirmBean;
import com.dc.esb.monitor.view.groupMng.DataSelect;
import com.dc.esb.monitor.view.util.FacesUtils;

import java.util.ArrayList;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;

/**
 * 服务控制 管理
 */
public class ServiceControlMngBean implements ICommonAction {

	private final static MyLog logger = MyLogHelper.getFactory().getLog(ServiceControlMngBean.class);
	public static final String BEANID = "serviceControlMngBean";
	public static final String NODEID = "serviceControlNode";
	public static final String LIST_PAGE = "listPage";
	public static final String INFO_PAGE = "infoPage";

	protected DataTable dataList;
	
	private DataSelect serviceItems;
	
	private DataSelect channelItems;

	/**
	 * Filter used by query; getQueryObj creates it on first use.
	 */
	private ServiceControlBean queryObj;

	private ServiceControlSvc controlService = new ServiceControlSvc();

	private DataObject curObject;

	public void query(ActionEvent ev) {
		// Expects queryObj to exist already, through getQueryObj or setQueryObj; the results
		// replace the table data.
		List<ServiceControl> list = controlService.getAllServiceControl(this.queryObj.toServiceControl());
		List<ServiceControlBean> temp = new ArrayList<ServiceControlBean>();
		for (ServiceControl template : list) {
			temp.add(template.toServiceControlBean());
		}
		getDataList().setData(temp);
	}

	public DataObject newObject() {
		ServiceControlBean g = new ServiceControlBean();
		g.setNewguy(true);
		return g;
	}

	public DataObject getCurObject() {
		if (this.curObject == null) {
			this.curObject = newObject();
		}
		return curObject;
	}

	@Override
	public void delete(ActionEvent ev) {
		// Uses the dataList field directly, so getDataList must have run first.
		List svcs = dataList.getSelectedItem();

		boolean result = true;
		try {
			// Stops at the first failed deletion and reports its 1-based position, for example 3
			// when the third row fails; rows deleted before it stay deleted.
			for (int i = 0; i < svcs.size(); i++) {
				ServiceControlBean g = (ServiceControlBean) svcs.get(i);
				if (!controlService.deleteServiceControl(g.toServiceControl())) {
					Util.logAndshowUiErrMessage("第" + (i + 1) + "个,删除失败");
					result = false;
					break;
				}
			}
			if (result) {
				Util.showUiMessage("删除成功", FacesMessage.SEVERITY_INFO, null);
			}

		} catch (Exception e) {
			logger.error("删除服务控制配置:", e);
			Util.showUiMessage(e.getMessage());
		}
		// The list is reloaded whether deletion succeeded, failed or threw.
		dataList.setData(getAll());
	}

	public String save() {
		boolean success = false;
		try {
			// A validation message keeps the user on the same page by returning an empty outcome.
			if (this.validate() != null) {
				return "";
			}
			success = this.update();
		} catch (Exception e) {
			Util.logAndshowUiErrMessage(e);
		}
		if (success) {
			dataList.setData(getAll());
			// Clearing the cached selectors makes their getters rebuild them from current data on
			// the next call.
			this.channelItems = null;
			this.serviceItems = null;
			return LIST_PAGE;
		}
		return "";
	}

	public String toAddPage() {
		// No objectId means a new entry; otherwise the row is looked up by name in the current
		// table.
		String objId = FacesUtils.getRequestParameter("objectId");
		if (Util.isNull(objId)) {
			// add
			curObject = newObject();
		} else {
			// modify
			curObject = dataList.getObjectByName(objId);
		}
		return INFO_PAGE;
	}

	public String back() {
		this.channelItems = null;
		this.serviceItems = null;
		return LIST_PAGE;
	}

	public String validate() {
		String s = this.curObject.validate();
		List<ServiceControl> list = controlService.getAllServiceControl(new ServiceControl());
		for(ServiceControl template : list){
			// Any stored entry with the same service ID replaces the object's own message, so the
			// duplicate warning wins even when other fields are also invalid.
			if(template.getServiceId().equals(this.curObject.getName())) {
				s = "请勿重复提交！";
			}
		}
		if (s != null) {
			Util.showUiMessage(s);
		}
		return s;
	}

	public void confirmDelete(ActionEvent ev) {
		if (this.dataList.getSelectedItem().size() > 0) {
			// Only registers this bean as the executor; nothing is deleted here.
			ConfirmBean.setExecutor(this);
		} else
			Util.showMsg("请选中要删除的记录");
	}

	public List getAll() {
		// An empty ServiceControl is passed as the filter to get the full list.
		List<ServiceControl> list = controlService.getAllServiceControl(new ServiceControl());
		List<ServiceControlBean> temp = new ArrayList<ServiceControlBean>();
		for(ServiceControl template : list){
			temp.add(template.toServiceControlBean());
		}
		return temp;
	}

	public boolean update() {
		try {
			ServiceControlBean g = (ServiceControlBean) this.curObject;
			// New and edited entries are both saved through addServiceControl; a false result or
			// an exception gives false, and an exception is only logged.
			boolean result = controlService.addServiceControl(g.toServiceControl());
			if (result) {
				Util.showUiMessage("保存成功", FacesMessage.SEVERITY_INFO, null);
				return true;
			} else {
				Util.showUiMessage("保存失败", FacesMessage.SEVERITY_INFO, null);
			}
		} catch (Exception e) {
			logger.error("Update Service Control:", e);
		}
		return false;
	}

	public DataTable getDataList() {
		if (this.dataList == null) {
			// The overridden init fills the table from getAll, so the first call loads every
			// entry.
			dataList = new DataTable() {
				@Override
				protected void init() {
					super.init();
					this.data = ServiceControlMngBean.this.getAll();
				}
			};
		}
		return dataList;
	}

	public DataSelect getServiceItems() {
		if (this.serviceItems == null) {
			List<DataObject> result = new ArrayList<DataObject>();
			List<String> svcList = ServiceUtil.getSvcListByLocation(GlobalParam
					.getInstance().getCurOutLoc());
			for (String s : svcList) {
				// Each service name serves as both the ID and the name of its option.
				DataObject d = new DataObject();
				d.setID(s);
				d.setName(s);
				result.add(d);
			}
			this.serviceItems = new ServiceSelect(result);
		}
		return serviceItems;
	}

	public class ServiceSelect extends DataSelect {
		public ServiceSelect(List<DataObject> dataList) {
			super(dataList);
		}

		@Override
		public void selectInputValueChanged(ValueChangeEvent event) {
			super.selectInputValueChanged(event);
			// Copies the chosen ID into curObject's name; curObject must be a ServiceControlBean
			// or the cast fails.
			if (selectedObject != null) {
				((ServiceControlBean) ServiceControlMngBean.this.curObject).setName(selectedObject.getID());
			}
		}
	}

	public DataSelect getChannelItems() {
		if (this.channelItems == null) {
			List<DataObject> result = new ArrayList<DataObject>();
			List<String> svcList = ServiceUtil.getChannelSystemList();
			for (String s : svcList) {
				DataObject d = new DataObject();
				d.setID(s);
				d.setName(s);
				result.add(d);
			}
			this.channelItems = new ChannelSelect(result);
		}
		return channelItems;

	}

	public class ChannelSelect extends DataSelect {
		public ChannelSelect(List<DataObject> dataList) {
			super(dataList);
		}

		@Override
		public void selectInputValueChanged(ValueChangeEvent event) {
			super.selectInputValueChanged(event);
			// Works like the service selector but writes the chosen ID into the channel ID.
			if (selectedObject != null) {
				((ServiceControlBean) ServiceControlMngBean.this.curObject).setChannelId(selectedObject.getID());
			}
		}
	}

	public ServiceControlBean getQueryObj() {
		if (this.queryObj == null) {
			this.queryObj = new ServiceControlBean();
		}
		return queryObj;
	}

	public void setQueryObj(ServiceControlBean queryObj) {
		this.queryObj = queryObj;
	}

}
