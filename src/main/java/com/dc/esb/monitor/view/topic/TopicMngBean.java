/*
 * JSF-style backing bean for managing topics. It keeps a list of TopicBean rows loaded through
 * TopicSvc and a filter in queryBean. Rows are picked through each bean's isCheck flag, and
 * dataBean holds the topic shown on the info page. save runs validate and then addNew or update,
 * depending on dataBean's newguy flag. Deletion takes two steps: confirmDelete collects the
 * checked rows and registers this bean with ConfirmBean, and delete then removes exactly that
 * collected list.
 */
package com.dc.esb.monitor.view.topic;

import com.dc.esb.monitor.impls.beans.TopicBean;
import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.dc.esb.monitor.impls.service.TopicSvc;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.OperateType;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.beans.ConfirmBean;
import com.dc.esb.monitor.view.monitor.DataBean;

import java.util.ArrayList;
import java.util.List;

import javax.faces.event.ActionEvent;
import javax.faces.model.SelectItem;

public class TopicMngBean implements ICommonAction {

	public static final String LIST_PAGE = "listPage";
	public static final String INFO_PAGE = "infoPage";

	/**
	 * Topic being added or edited; its newguy flag decides whether save adds or updates.
	 */
	private TopicBean dataBean;
	private List<TopicBean> dataBeanList;
	/**
	 * Snapshot of checked rows taken by confirmDelete and consumed by delete.
	 */
	private List<TopicBean> selectedDataBeanList;
	private TopicBean queryBean;
	
	private int pageSize = 10;
	private List<SelectItem> identifiers;

	public TopicMngBean() {
		init();
	}

	/**
	 * Casts the given DataBean, so any subtype other than TopicBean throws ClassCastException
	 * here.
	 */
	public TopicMngBean(DataBean dataBean) {
		this.dataBean = (TopicBean) dataBean;
		init();
	}

	public TopicBean getDataBean() {
		return dataBean;
	}
	
	public TopicBean getQueryBean() {
		if(queryBean == null)
			queryBean = new TopicBean();
		return queryBean;
	}

	public void setQueryBean(TopicBean queryBean) {
		this.queryBean = queryBean;
	}

	/**
	 * Resets selection and filter and reloads every topic, so the list matches the store after
	 * back, a successful save or a full delete.
	 */
	protected void init() {
		dataBeanList = new ArrayList<TopicBean>();
		selectedDataBeanList = new ArrayList<TopicBean>();
		queryBean = new TopicBean();
		queryAllData();
	}

	private void queryAllData() {
		dataBeanList = TopicSvc.query(null); 
	}

	@Override
	public void delete(ActionEvent event) {
		int i = 0;
		String name = "";
		for (TopicBean bean : selectedDataBeanList) {
			name = name + "," + bean.getName();
			String s = TopicSvc.delete(bean);
			if (s != null) {
				i++;
				Util.showOperMessage(bean.getName(), "主题管理",OperateType.DELETEFAIL, s);
				return;
			}
		}
		selectedDataBeanList.clear();
		init();
		Util.showOperMessage(name.substring(1), "主题管理",OperateType.DELETESUCCESS, "");
	}


	public List<TopicBean> getDataBeanList() {
		return dataBeanList;
	}

	/**
	 * Starts a blank topic flagged as new, so save routes it to addNew.
	 */
	public String toAddPage() {
		dataBean = new TopicBean();
		dataBean.SetEditType("add");
		dataBean.setNewguy(true);
		dataBean.setNewguy(true);
		return INFO_PAGE;
	}

	public String toEditPage() {
		// The returned bean is the same object held in dataBeanList, so form edits change that row
		// directly. A null outcome is returned when not exactly one row is checked.
		dataBean = getSelectedBean();
		if (dataBean != null) {
			dataBean.SetEditType("edit");
			dataBean.setNewguy(false);
			return INFO_PAGE;
		} else
			return null;
	}

	public String back() {

		init();
		return LIST_PAGE;
	}

	public int getPageSize() {
		return pageSize;
	}

	/**
	 * A validation message returns "" without saving. Exceptions are logged, shown and treated as
	 * failure. Only success reloads the list and navigates to LIST_PAGE.
	 */
	public String save() {

		boolean success = false;

		try {
			if (validate() != null) {
				return "";
			}
			if (dataBean.isNewguy()) {
				success = addNew();
			} else {
				success = update();
			}
		} catch (Exception e) {
			Util.logAndshowUiErrMessage(e);
		}

		if (success) {
			init();
			return LIST_PAGE;
		} else
			return "";
	}

	/**
	 * Returns the bean's own validation message, or for a new topic a duplicate-name message that
	 * replaces it. Names are compared ignoring case, so "orders" clashes with an existing
	 * "Orders".
	 */
	public String validate() {
		String s = dataBean.validate();
		if (s != null) {
			Util.showMsg(s);
		}
		if (dataBean.isNewguy())
			for (TopicBean bean : dataBeanList) {
				if (bean.getName().equalsIgnoreCase(dataBean.getName())) {
					s = "名称为：" + dataBean.getName() + "的主题已存在！";
					Util.showMsg(s);
				}
			}
		return s;
	}

	public boolean addNew() {
		// check returning false means the service already has a topic, so the add is refused
		// before calling the service.
		if(!TopicSvc.check(dataBean.getService())){
			Util.showUiMessage("已经存在服务【"+dataBean.getService()+"】对应的主题，同一个服务不能同时配置多个主题！");
			return false;
		}
		// A null result from the service means success; otherwise the text is the failure reason.
		String s = TopicSvc.add(dataBean);
		if (s == null) {
			Util.showOperMessage(dataBean.getName(), "主题管理",OperateType.ADDSUCCESS, "");
			return true;
		} else {
			Util.showOperMessage(dataBean.getName(), "主题管理",OperateType.ADDFAIL, s);
			return false;
		}
	}

	public boolean update() {
		String s = TopicSvc.update(dataBean);
		
		if (s == null) {
			Util.showOperMessage(dataBean.getName(), "主题管理",OperateType.UPDATESUCCESS, "");
			return true;
		} else {
			Util.showOperMessage(dataBean.getName(), "主题管理",OperateType.UPDATEFAIL, s);
			return false;
		}
	}

	/**
	 * Counts the checked rows and returns the row only when exactly one is checked. Two or more
	 * show the one-at-a-time message, zero shows the select-one message, and both return null.
	 */
	public TopicBean getSelectedBean() {
		int i = 0;
		TopicBean selectbean = null;
		for (TopicBean bean : dataBeanList) {
			if (bean.isCheck()) {
				i++;
				selectbean = bean;
			}
		}
		if (i == 1)
			return selectbean;
		if (i > 0)
			Util.showMsg("一次只能编辑一条记录！");
		else
			Util.showMsg("请选择一条记录！");
		return null;
	}

	public boolean isEditDisabled() {
		return true;
	}

	public void confirmDelete(ActionEvent ev) {
		selectedDataBeanList.clear();
		for (TopicBean bean : dataBeanList) {
			if (bean.isCheck()) {
				selectedDataBeanList.add(bean);
			}
		}
		// Registers with ConfirmBean only when something is checked.
		if (selectedDataBeanList.size() > 0){
			ConfirmBean.setExecutor(this);
		}else
			Util.showMsg("请选中要删除的记录");
	}

	public void query(ActionEvent e){
		// Replaces the list with the filtered result; the next init restores the unfiltered list.
		dataBeanList = TopicSvc.query(queryBean);
	}

	public void setIdentifiers(List<SelectItem> identifiers) {
		this.identifiers = identifiers;
	}

	public List<SelectItem> getIdentifiers() {
		// Built once from the base services and cached until setIdentifiers replaces it.
		if (identifiers == null) {
			List<SelectItem> temp = new ArrayList<SelectItem>();
			List<String> svcs = ServiceUtil.getBaseServices();
			for (String s : svcs) {
				temp.add(new SelectItem(s));
			}
			identifiers = temp;
		}
		return identifiers;
	}
}
