package com.dc.esb.monitor.view.monitor.flowControl.faultmaintenance;

import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.ServiceSystemSvc;
import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.beans.ConfirmBean;
import com.dc.esb.monitor.view.monitor.DataBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.event.ActionEvent;

/**
 * The form processor of the fault maintenance page: the rows of esb2_fault_prov of the current in
 * location, queried, added and deleted through FaultMaintenanceChainProvider's chains as the
 * serviceFault resource runs them (a save and a delete then tell the in container through the
 * centre loops, FaultUpdateInvoker); it works on the page's data bean and clears it on reset.
 */
public class FaultMaintenanceManageBean implements ICommonAction {
	public static final String LIST_PAGE = "listPage";
	public static final String INFO_PAGE = "infoPage";
	private FaultMaintenanceDataBean dataBean;
	private FaultMaintenanceDataBean queryBean = new FaultMaintenanceDataBean();
	private List<FaultMaintenanceDataBean> dataBeans;

	/** Building the bean already queries the table, as TokenAssignManageBean does. */
	public FaultMaintenanceManageBean(DataBean dataBean) {
		// The bean must be a FaultMaintenanceDataBean. Any other DataBean fails this cast with a
		// ClassCastException.
		this.dataBean = (FaultMaintenanceDataBean) dataBean;
		query(null);
	}

	public void reset() {
		dataBean.SetEditType("");
		dataBean.SetCanSaved(false);
		dataBean.setFaultType("");
		dataBean.setServiceId("");
		dataBean.setFaultFlag("");
		dataBean.setDescription("");
		dataBean.setLocationId("");
	}

	/** The rows of the current in location whose service starts with the query's. */
	public void query(ActionEvent ev) {
		// The query bean's service id narrows the rows. With none given, every row of the location
		// is read.
		dataBeans = queryData(queryBean.getServiceId());
	}

	private List<FaultMaintenanceDataBean> queryData(String serviceId) {
		Map map = new HashMap();
		// The chain starts in the success state, and its outcome is read back from this same key.
		map.put("executestate", "success");
		map.put("db_mapclassname", FaultMaintenanceDataBean.class.getName());
		map.put("db_operationtype", "select");
		map.put("db_tablename", "esb2_fault_prov");
		Map<String, String> processColumns = new HashMap<String, String>();
		// The values are null because these keys name the columns to read, not values to match.
		processColumns.put("FaultType", null);
		processColumns.put("ServiceId", null);
		processColumns.put("FaultFlag", null);
		processColumns.put("Description", null);
		map.put("db_processcolumns", processColumns);
		map.put("db_sqlorderby", "ServiceId");
		Map<String, String> sqlConditions = new HashMap<String, String>();
		if (!Util.isNull(serviceId)) {
			sqlConditions.put("ServiceId", serviceId);
		}
		// Rows are always limited to the current in location.
		sqlConditions.put("LOCATIONID", GlobalParam.getInstance().getCurInLoc());
		map.put("db_sqlconditions", sqlConditions);
		map = DataBean.query(FaultMaintenanceChainProvider.createFaultMaintenanceQueryChain(), map);
		// The rows come back under the bean's simple class name. When they are missing the list is
		// empty, never null.
		List<FaultMaintenanceDataBean> rows = (List<FaultMaintenanceDataBean>) map.get("FaultMaintenanceDataBean");
		return rows == null ? new ArrayList<FaultMaintenanceDataBean>() : rows;
	}

	public List<FaultMaintenanceDataBean> getFaults() {
		return dataBeans;
	}

	public FaultMaintenanceDataBean getQueryBean() {
		return queryBean;
	}

	public String toAddPage() {
		reset();
		dataBean.SetEditType("add");
		// A new entry starts as type 1, a service.
		dataBean.setFaultType("1");
		return INFO_PAGE;
	}

	public String back() {
		query(null);
		return LIST_PAGE;
	}

	/**
	 * The service, service system (2), channel system (3, or "all") or channel (4) must exist, and
	 * the entry must be new, as the serviceFault resource checks; the row is then stored as a
	 * fault (flag 1) of the current in location.
	 */
	public String save() {
		String type = dataBean.getFaultType();
		String value = dataBean.getServiceId();
		String msg = null;
		if ("2".equals(type)) {
			if (!new ServiceSystemSvc().hasExsitsServiceSys(false, value))
				msg = "服务系统<" + value + ">不存在";
			else if (ServiceUtil.getServiceByID(value) != null)
				msg = "服务系统名称不能服务名称重名";
		} else if ("3".equals(type)) {
			if (!"all".equalsIgnoreCase(value) && !new ServiceSystemSvc().hasExsitsServiceSys(true, value))
				msg = "渠道系统<" + value + ">不存在";
		} else if ("4".equals(type)) {
			if (!new ServiceSystemSvc().hasExsitsChannel(value))
				msg = "渠道<" + value + ">不存在";
		} else if (value.equals("") || ServiceUtil.getServiceByID(value) == null) {
			msg = "服务<" + value + ">不存在";
		}
		// This runs even when a check above failed, and a duplicate's message then replaces that
		// one. queryData leaves the listed rows alone, and its match is narrowed here to the exact
		// id and type.
		for (FaultMaintenanceDataBean row : queryData(value)) {
			if (row.getServiceId().equals(value) && row.getFaultType().equals(type))
				msg = "记录已存在，不能添加";
		}
		if (msg != null) {
			Util.showMsg(msg);
			// The empty outcome keeps the form on screen with what was typed.
			return "";
		}
		String location = GlobalParam.getInstance().getCurInLoc();
		Map map = new HashMap();
		map.put("executestate", "success");
		map.put("db_tablename", "ESB2_FAULT_PROV");
		map.put("db_operationtype", "insert");
		Map<String, String> processColumns = new HashMap<String, String>();
		processColumns.put("FaultType", type);
		processColumns.put("ServiceId", value);
		processColumns.put("FaultFlag", "1");
		processColumns.put("Description", dataBean.getDescription());
		processColumns.put("LocationId", location);
		map.put("db_processcolumns", processColumns);
		Map<String, String> sqlConditions = new HashMap<String, String>();
		// Type, service and location together identify the row.
		sqlConditions.put("FaultType", type);
		sqlConditions.put("ServiceId", value);
		sqlConditions.put("LocationId", location);
		map.put("db_sqlconditions", sqlConditions);
		map = DataBean.save(FaultMaintenanceChainProvider.createFaultMaintenanceSaveChain(), map);
		if (!"success".equals(map.get("executestate"))) {
			Util.showMsg("保存失败，错误原因：\n" + map.get("errormessage"));
			return "";
		}
		Util.showInfoMsg("保存成功!" + (map.get("warnmessage") == null ? "" : "警告：\n" + map.get("warnmessage")));
		// The form is cleared before the list is read again, ready for the next add.
		reset();
		query(null);
		return LIST_PAGE;
	}

	public void confirmDelete(ActionEvent ev) {
		for (FaultMaintenanceDataBean row : dataBeans) {
			if (row.getSelected()) {
				// Only the confirmation is set up here; delete runs once the user confirms.
				ConfirmBean.setExecutor(this);
				return;
			}
		}
		Util.showMsg("请选中要删除的记录");
	}

	/** Each ticked row is deleted on its own (its fault is lifted in the in container), and the list read again. */
	public void delete(ActionEvent ev) {
		for (FaultMaintenanceDataBean row : dataBeans) {
			if (!row.getSelected())
				continue;
			Map map = new HashMap();
			map.put("executestate", "success");
			map.put("db_operationtype", "delete");
			map.put("db_tablename", "ESB2_FAULT_PROV");
			Map<String, String> sqlConditions = new HashMap<String, String>();
			sqlConditions.put("FaultType", row.getFaultType());
			sqlConditions.put("ServiceId", row.getServiceId());
			// Only rows with flag 1 are removed, which is the flag that save stores.
			sqlConditions.put("FaultFlag", "1");
			sqlConditions.put("LocationId", GlobalParam.getInstance().getCurInLoc());
			map.put("db_sqlconditions", sqlConditions);
			// Each row gets its own chain call, so one failing row does not stop the rest, and
			// each row gets its own message.
			map = DataBean.delete(FaultMaintenanceChainProvider.createFaultMaintenanceDeleteChain(), map);
			if ("success".equals(map.get("executestate"))) {
				Util.showInfoMsg("删除成功：" + row.getFaultTypeName() + "=" + row.getServiceId() + "故障配置！"
						+ (map.get("warnmessage") == null ? "" : "警告：\n" + map.get("warnmessage")));
			} else {
				Util.showMsg("删除失败：" + row.getFaultTypeName() + "=" + row.getServiceId() + "故障配置，错误原因：\n" + map.get("errormessage"));
			}
		}
		query(null);
	}
}
