/*
 * Backing bean for the client security list and edit pages; every read and write goes through a
 * ClientSecrService. The table is filled lazily from getAll and refilled by query, delete and a
 * successful save. toAddPage picks curObject from the objectId request parameter. save validates
 * it, then calls addNew or update depending on the newguy flag. Action methods return LIST_PAGE or
 * INFO_PAGE to navigate, or "" to stay on the current page.
 */
package com.dc.esb.monitor.view.clientSecrMng;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.service.ClientSecrSvc;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.beans.ConfirmBean;
import com.dc.esb.monitor.view.util.FacesUtils;

import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.event.ActionEvent;

public class ClientSecrBeanMng implements ICommonAction {
	private static final MyLog logger = MyLogHelper.getFactory().getLog(ClientSecrBeanMng.class);

	public final static String BEANID = "clientSecrMngBean";

	public final static String NODEID = "clientSecrNode";

	public final static String LIST_PAGE = "listPage";

	public final static String INFO_PAGE = "infoPage";

	protected DataTable dataList;

	protected DataObject curObject;

	private ClientSecrBean queryObj;

	private ClientSecrSvc clitService;
	
	/**
	 * One service per manager; its getMessage supplies the failure texts shown after add, update
	 * or remove.
	 */
	public ClientSecrBeanMng(){
		clitService = new ClientSecrSvc();
	}

	/**
	 * Replaces the table rows with the service's result for the queryObj criteria.
	 */
	public void query(ActionEvent ev) {
		List<ClientSecrBean> temp = clitService
				.queryByCondition(queryObj);
		getDataList().setData(temp);
	}

	public DataObject newObject() {
		ClientSecrBean g = new ClientSecrBean();
		g.setNewguy(true);
		return g;
	}

	public DataObject getCurObject() {
		if (curObject == null) {
			curObject = newObject();
		}
		return curObject;
	}

	/**
	 * Deletes in selection order and stops at the first failure, reporting its 1-based position.
	 * For example, if the third fails, the message says 第3个, the first two stay deleted and the
	 * table is not refreshed. An exception is shown and logged, and then the table is refreshed.
	 */
	public void delete(ActionEvent ev) {
		List svcs = dataList.getSelectedItem();
		try {
			for (int i = 0; i < svcs.size(); i++) {
				ClientSecrBean g = (ClientSecrBean) svcs.get(i);
				if (!clitService.remove(g)) {
					Util.logAndshowUiErrMessage("第"
							+ (i + 1) + "个,删除失败："
							+ clitService.getMessage());
					return;
				}
			}
		} catch (Exception e) {
			Util.showUiMessage(e.getMessage());
			logger.error("remove Local Flow Control:", e);
		}
		dataList.setData(getAll());
	}

	/**
	 * A validation error or a failed add or update returns "", so the page stays open; exceptions
	 * are reported and leave success false.
	 */
	public String save() {
		boolean success = false;
		try {
			if (this.validate() != null) {
				return "";
			}
			if (curObject.isNewguy()) {
				success = addNew();
			} else
				success = update();
		} catch (Exception e) {
			Util.logAndshowUiErrMessage(e);
		}
		if (success) {
			dataList.setData(getAll());
			return LIST_PAGE;
		}
		return "";
	}

	/**
	 * With no objectId a fresh new object is edited; otherwise the row with that name is taken
	 * from the table.
	 */
	public String toAddPage() {
		String objId = FacesUtils
				.getRequestParameter("objectId");
		if (Util.isNull(objId)) {
			curObject = newObject();
		} else {
			curObject = dataList.getObjectByName(objId);
		}
		return INFO_PAGE;
	}

	public String back() {
		return LIST_PAGE;
	}

	public String validate() {
		String s = curObject.validate();
		if (s != null)
			 Util.showUiMessage(s);
		return s;
	}

	/**
	 * Hands this bean to ConfirmBean only when at least one row is selected.
	 */
	public void confirmDelete(ActionEvent ev) {
		if (dataList.getSelectedItem().size() > 0)
			ConfirmBean.setExecutor(this);
		else
			Util.showMsg("请选中要删除的记录");
	}

	/**
	 * Returns true only when the service accepts the add; otherwise shows the service message or
	 * the exception text.
	 */
	public boolean addNew() {
		try {
			ClientSecrBean g = (ClientSecrBean) curObject;
			if (clitService.add(g)){
				Util.showUiMessage("保存成功",
						FacesMessage.SEVERITY_INFO, null);
				return true;
			}
			Util.showUiMessage(clitService.getMessage());
		} catch (Exception e) {
			Util.showUiMessage(e.getMessage());
			logger.error("Add Local Flow Control:", e);
		}
		
		return false;
	}

	/**
	 * Queries with a fresh ClientSecrBean, all of whose fields are unset, as the condition.
	 */
	public List getAll() {
		return clitService.queryByCondition(new ClientSecrBean());
	}

	/**
	 * Same flow as addNew, but calls the service's update.
	 */
	public boolean update() {
		try {
			ClientSecrBean g = (ClientSecrBean) curObject;
			if (clitService.update(g)){
				Util.showUiMessage("保存成功",
						FacesMessage.SEVERITY_INFO, null);
				return true;
			}
			Util.showUiMessage(clitService.getMessage());
		} catch (Exception e) {
			Util.showUiMessage(e.getMessage());
			logger.error("Update Local Flow Control:", e);
		}
		
		return false;
	}

	/**
	 * The anonymous subclass loads its rows from getAll after the base init.
	 */
	public DataTable getDataList() {
		if (dataList == null) {
			dataList = new DataTable() {
				protected void init() {
					super.init();
					data = ClientSecrBeanMng.this.getAll();
				}
			};
		}
		return dataList;
	}

	/**
	 * Created on first access so the query form always has a target bean.
	 */
	public ClientSecrBean getQueryObj() {
		if (queryObj == null)
			queryObj = new ClientSecrBean();
		return queryObj;
	}

	public void setQueryObj(ClientSecrBean queryObj) {
		this.queryObj = queryObj;
	}

}
