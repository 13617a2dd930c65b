package com.dc.esb.monitor.view.serviceperiod;

import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.ServicePeriodSvc;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.beans.ConfirmBean;
import com.dc.esb.monitor.view.monitor.DataBean;
import com.dc.esb.monitor.view.util.FacesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.event.ActionEvent;

/**
 * The form processor of the service period page: the periods of the current in location and the
 * page's node (table ServicePeriod, one row a period type), read through ServicePeriodChainProvider's
 * query chain; a save and a delete go through ServicePeriodSvc, which writes the rows and tells the
 * location (SERVICEPERIOD_UPDATE_COMMAND), as the service-limit import saves them. It works on the
 * page's data bean, clears it on reset, and after each invoke-application phase
 * (ServicePeriodPhaseSync) takes the ticked rows as the selection.
 */
public class ServicePeriodManageBean implements ICommonAction {
	public static final String LIST_PAGE = "listPage";
	public static final String INFO_PAGE = "infoPage";
	private ServicePeriodDataBean dataBean;
	private List<ServicePeriodDataBean> dataBeans;
	private List<ServicePeriodDataBean> selectedDataBeans = new ArrayList<ServicePeriodDataBean>();

	/** Building the bean already queries the table, as TokenAssignManageBean does. */
	public ServicePeriodManageBean(DataBean dataBean) {
		// The bean handed in must be a ServicePeriodDataBean, or this cast throws.
		this.dataBean = (ServicePeriodDataBean) dataBean;
		queryAllData();
	}

	public void reset() {
		// Only the form is cleared here; the listed entries and the selection stay as they are.
		dataBean.SetEditType("");
		dataBean.SetCanSaved(false);
		dataBean.setLocationId("");
		dataBean.setServiceType("");
		dataBean.setServiceId("");
		dataBean.setChannelId("");
		dataBean.getSubDataBean().clear();
	}

	public void CommonUpdate() {
		// The selection is rebuilt from the ticks on each call, so it follows what the last
		// request sent.
		selectedDataBeans.clear();
		for (ServicePeriodDataBean item : dataBeans) {
			if (item.getSelected()) {
				selectedDataBeans.add(item);
			}
		}
	}

	/**
	 * The periods' keys and their types and expressions are read by two queries of the same rows in
	 * the same order (the chain maps each row onto one class); consecutive rows of one key make one
	 * entry with its periods.
	 */
	private void queryAllData() {
		// Both queries must use this same order, so that row i of each list is the same table row.
		// If one order changes without the other, periods get paired with the wrong keys.
		String order = "ServiceType, ServiceId, ChannelId, PeriodType";
		List<ServicePeriodDataBean> keys = query(ServicePeriodDataBean.class, order, "LocationId", "ServiceType", "ServiceId", "ChannelId");
		List<SubDataBean> periods = query(SubDataBean.class, order, "PeriodType", "IsEnabled", "Expression");
		dataBeans = new ArrayList<ServicePeriodDataBean>();
		ServicePeriodDataBean last = null;
		// Pairing stops at the shorter list, and any extra rows of the longer one are ignored.
		for (int i = 0; i < keys.size() && i < periods.size(); i++) {
			ServicePeriodDataBean key = keys.get(i);
			// Rows are grouped on type, id and channel joined with newlines, and a null part joins
			// as the text null. For example, the rows (T,S1,C1,1), (T,S1,C1,2) and (T,S2,C1,1)
			// give two entries, with 2 and 1 periods.
			if (last == null || !(last.getServiceType() + "\n" + last.getServiceId() + "\n" + last.getChannelId())
					.equals(key.getServiceType() + "\n" + key.getServiceId() + "\n" + key.getChannelId())) {
				last = key;
				dataBeans.add(key);
			}
			// The first key row of a group holds all of its periods; the group's other key rows
			// are dropped.
			last.getSubDataBean().add(periods.get(i));
		}
		// The old selection points at beans that are no longer listed.
		selectedDataBeans.clear();
	}

	private <T> List<T> query(Class<T> type, String order, String... columns) {
		Map map = new HashMap();
		map.put("executestate", "success");
		map.put("db_mapclassname", type.getName());
		map.put("db_operationtype", "select");
		map.put("db_tablename", "ServicePeriod");
		Map<String, String> processColumns = new HashMap<String, String>();
		// Only the column names are given; each value is null.
		for (String column : columns)
			processColumns.put(column, null);
		map.put("db_processcolumns", processColumns);
		Map<String, String> sqlConditions = new HashMap<String, String>();
		// Rows of the current in location and the page's node only. A null location or node is
		// passed on as null.
		sqlConditions.put("LOCATIONID", GlobalParam.getInstance().getCurInLoc());
		sqlConditions.put("nodeid", FacesUtils.getCurrentNode());
		map.put("db_sqlconditions", sqlConditions);
		map.put("db_sqlorderby", order);
		map = DataBean.query(ServicePeriodChainProvider.createFaultMaintenanceQueryChain(), map);
		// The chain returns the rows under the simple name of the mapped class. When that key is
		// absent, the result is an empty list.
		List<T> rows = (List<T>) map.get(type.getSimpleName());
		return rows == null ? new ArrayList<T>() : rows;
	}

	public List<ServicePeriodDataBean> getPeriods() {
		return dataBeans;
	}

	/** A new entry of a service of the current in location, with its five periods (interval, day, week, month, year). */
	public String toAddPage() {
		reset();
		dataBean.SetEditType("add");
		dataBean.setServiceType(ServicePeriodDataBean.PERIOD_SERVICE);
		// Period types "1" to "5", as strings, each with an empty period.
		for (int type = 1; type <= 5; type++) {
			SubDataBean sub = new SubDataBean();
			sub.setPeriodType(String.valueOf(type));
			dataBean.getSubDataBean().add(sub);
		}
		return INFO_PAGE;
	}

	/** The one ticked entry, edited on the page's data bean. */
	public String toEditPage() {
		CommonUpdate();
		// Both no ticks and several ticks refuse the edit.
		if (selectedDataBeans.size() != 1) {
			Util.showMsg("请选择一条记录");
			return "";
		}
		selectedDataBeans.get(0).valueCopy(dataBean);
		dataBean.SetEditType("edit");
		return INFO_PAGE;
	}

	public String back() {
		// Re-reading the table also clears the selection.
		queryAllData();
		return LIST_PAGE;
	}

	public String save() {
		if (Util.isNull(dataBean.getServiceId())) {
			Util.showMsg("服务不能为空");
			return "";
		}
		String msg;
		try {
			// An added entry gets the current in location; an edited one keeps the location it was
			// read with.
			if (!dataBean.getIsEdit()) {
				dataBean.setLocationId(GlobalParam.getInstance().getCurInLoc());
			}
			msg = store(dataBean, dataBean.getIsEdit());
		} catch (RuntimeException e) {
			// an expression out of its period's form (day 9:00-17:00, week 1-5, ...)
			Util.logAndshowUiErrMessage(e);
			return "";
		}
		// Any other answer, null included, keeps the form open with its values.
		if ("success".equals(msg)) {
			Util.showInfoMsg("保存成功");
		} else if (msg != null && msg.startsWith("warning")) {
			// "warning:no reply" is shown as "no reply".
			Util.showMsg("保存成功,有效期配置！\n警告：\n" + msg.replaceFirst("^warning:?", ""));
		} else {
			Util.showMsg("保存失败:" + msg);
			return "";
		}
		// The form is cleared and the list re-read only after a success or a warning.
		reset();
		queryAllData();
		return LIST_PAGE;
	}

	/**
	 * The bean's periods (type, enabled flag, expression) added through ServicePeriodSvc, or
	 * replacing the stored ones on an edit; ServicePeriodSvc's answer ("success", "warning:..." when
	 * the location was not told, or the error).
	 */
	public static String store(ServicePeriodDataBean bean, boolean isEdit) {
		List<Map<String, String>> periods = new ArrayList<Map<String, String>>();
		// Each period becomes a map with the lower-case keys periodtype, isenabled and expression;
		// null values are passed on as they are.
		for (SubDataBean sub : bean.getSubDataBean()) {
			Map<String, String> item = new HashMap<String, String>();
			item.put("periodtype", sub.getPeriodType());
			item.put("isenabled", sub.getIsEnabled());
			item.put("expression", sub.getExpression());
			periods.add(item);
		}
		ServicePeriodSvc svc = new ServicePeriodSvc();
		// An edit is identified by location, service type and service id; an add hands over the
		// whole bean.
		return isEdit ? svc.updateServicePeriod(bean.getLocationId(), bean.getServiceType(), bean.getServiceId(), periods)
				: svc.addServicePeriod(bean, periods);
	}

	public void confirmDelete(ActionEvent ev) {
		CommonUpdate();
		// The selection taken here is the one delete works on, since delete does not re-read the
		// ticks.
		if (selectedDataBeans.size() == 0) {
			Util.showMsg("请选中要删除的记录");
			return;
		}
		ConfirmBean.setExecutor(this);
	}

	public void delete(ActionEvent ev) {
		ServicePeriodSvc svc = new ServicePeriodSvc();
		// Each entry is removed on its own, so one failure is reported and the rest are still
		// removed.
		for (ServicePeriodDataBean item : selectedDataBeans) {
			String msg = svc.removeServicePeriod(item);
			if ("success".equals(msg)) {
				Util.showInfoMsg("删除成功：" + item.getServiceTypeLabel() + "=" + item.getServiceId() + "有效期配置！");
			} else {
				Util.showMsg("删除：" + item.getServiceTypeLabel() + "=" + item.getServiceId() + "有效期配置，" + msg);
			}
		}
		// The table is re-read once, after all removals, which also clears the selection.
		queryAllData();
	}
}
