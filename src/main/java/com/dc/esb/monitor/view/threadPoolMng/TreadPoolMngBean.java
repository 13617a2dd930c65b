/*
 * Backs the thread pool list and edit pages with a lazily loaded table, the pool being edited and
 * a name filter, and its actions return navigation outcomes. Save and delete go through
 * ThreadPoolSvc and then null the table, so the next getDataList call reloads it from the
 * database.
 */
package com.dc.esb.monitor.view.threadPoolMng;

import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.beans.ConfirmBean;
import com.dc.esb.monitor.view.util.FacesUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.event.ActionEvent;

public class TreadPoolMngBean implements ICommonAction {
	public DataTable dataList;
	public DataObject curObject;
	public ThreadPoolBean queryObj;
	public ThreadPoolSvc svc = new ThreadPoolSvc();

	public DataTable getDataList() {
		if (dataList == null) {
			// Fetches all pools on the first getData call and keeps them until setData replaces
			// them or the table is discarded.
			dataList = new DataTable() {

				@Override
				public List getData() {
					if (data == null)
						data = svc.getAllData();
					return data;
				}
			};
		}
		return dataList;
	}

	public void setDataList(DataTable dataList) {
		this.dataList = dataList;
	}

	public DataObject getCurObject() {
		if (curObject == null) {
			curObject = newObject();
		}
		return curObject;
	}

	public DataObject newObject() {
		ThreadPoolBean bean = new ThreadPoolBean();
		return bean;
	}

	public void setCurObject(DataObject curObject) {
		this.curObject = curObject;
	}

	public ThreadPoolBean getQueryObj() {
		if (queryObj == null) {
			queryObj = new ThreadPoolBean();
		}
		return queryObj;
	}

	public void setQueryObj(ThreadPoolBean queryObj) {
		this.queryObj = queryObj;
	}

	/**
	 * An empty filter name shows every pool, otherwise Util.like keeps the matching names.
	 * queryObj is read directly, so getQueryObj must have run first.
	 */
	public void query() {
		List list = getAllData();
		List result = new ArrayList();
		String name = queryObj.getName();
		if (Util.isNull(name)) {
			getDataList().setData(list);
			return;
		}

		if (Util.isNull(name))
			name = "";

		for (Iterator iterator = list.iterator(); iterator.hasNext();) {
			ThreadPoolBean bean = (ThreadPoolBean) iterator.next();
			if (Util.like(bean.getName(), name))
				result.add(bean);
		}
		getDataList().setData(result);
	}

	protected List getAllData() {
		return svc.getAllData();
	}

	/**
	 * Without an objectId request parameter a new pool marked newguy is created. Otherwise the row
	 * with that name is taken from the current table for editing.
	 */
	public String toAddPage() {
		String objId = FacesUtils.getRequestParameter("objectId");
		if (Util.isNull(objId)) {
			curObject = newObject();
			curObject.setNewguy(true);
		} else {
			curObject = dataList.getObjectByName(objId);
			curObject.setNewguy(false);
		}
		return "infoPage";
	}

	/**
	 * Validation and service errors are shown as UI messages and return an empty outcome. Only a
	 * successful save leads to listPage.
	 */
	public String save() {
		String msg = null;
		msg = curObject.validate();
		if (msg != null) {
			Util.showUiMessage(msg, FacesMessage.SEVERITY_ERROR, null);
			return "";
		}
		msg = svc.addData((ThreadPoolBean) curObject);
		dataList = null;
		if (msg == null) {
			return "listPage";
		} else {
			Util.showUiMessage(msg, FacesMessage.SEVERITY_ERROR, null);
			return "";
		}

	}

	/**
	 * Registers this bean as ConfirmBean's executor only when the table has selected rows.
	 */
	public void confirmDelete(ActionEvent ev) {
		if (this.dataList.getSelectedItem().size() > 0)
			ConfirmBean.setExecutor(this);
		else
			Util.showMsg("请选中要删除的记录");
	}

	/**
	 * Deletes the rows whose check flag is set, shows the service message or a success note, and
	 * drops the table so it reloads.
	 */
	public void delete(ActionEvent event) {
		List<ThreadPoolBean> list = dataList.getData();
		List<ThreadPoolBean> removeList = new ArrayList<ThreadPoolBean>();
		for (ThreadPoolBean bean : list) {
			if (bean.isCheck()) {
				removeList.add(bean);
			}
		}
		String msg = svc.deletaData(removeList);
		dataList = null;
		if (msg == null) {
			Util.showUiMessage("删除成功",FacesMessage.SEVERITY_INFO,null);
		} else {
			Util.showUiMessage(msg, FacesMessage.SEVERITY_ERROR, null);
		}
	}

	public String back() {
		return "listPage";
	}
}
