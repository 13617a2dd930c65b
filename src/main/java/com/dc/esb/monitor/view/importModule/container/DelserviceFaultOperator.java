/*
 * Deletes the selected fault-maintenance entries one by one through a delete chain, appending a
 * line per entry to a report and counting successes and failures. Each entry becomes a request map
 * naming the operation, the table and the SQL conditions. The map the chain returns carries the
 * execution state plus optional warning or error text. The two counts then decide whether the
 * report is sent as a success, a warning or a failure.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.monitor.view.monitor.DataBean;
import com.dc.esb.monitor.view.monitor.flowControl.faultmaintenance.FaultMaintenanceChainProvider;
import com.dc.esb.monitor.view.monitor.flowControl.faultmaintenance.FaultMaintenanceDataBean;
import com.dc.esb.rest.util.Message;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DelserviceFaultOperator implements IOperator {

	public String operate(Object bean) {
		List<FaultMaintenanceDataBean> selectedDataBeans = (List<FaultMaintenanceDataBean>) bean;
		FaultMaintenanceDataBean deletedDataBean = null;
		Map map = null;
		String showMessage = "";
		String warnMessage = null;
		int warning = 0;
		int success = 0;
		for (int i = 0; i < selectedDataBeans.size(); i++) {
			deletedDataBean = selectedDataBeans
					.get(i);
			// FaultFlag is forced to "1" before it is copied into the conditions, so the delete
			// condition always carries that flag whatever the incoming bean held.
			deletedDataBean.setFaultFlag("1");
			map = new HashMap();
			// This "success" is only the initial request value; the map returned by the chain
			// replaces it and is the one whose executestate is checked below.
			map.put("executestate", "success");
			map.put("db_operationtype", "delete");
			map.put("db_tablename", "ESB2_FAULT_PROV");
			Map<String, String> sqlConditions = new HashMap<String, String>();
			sqlConditions.put("FaultType", deletedDataBean.getFaultType());
			sqlConditions.put("ServiceId", deletedDataBean.getServiceId());
			sqlConditions.put("FaultFlag", deletedDataBean.getFaultFlag());
			// LocationId comes from the current inbound location held by GlobalParam, not from the
			// selected bean.
			sqlConditions.put("LocationId", GlobalParam.getInstance()
					.getCurInLoc());
			map.put("db_sqlconditions", sqlConditions);
			map = DataBean.delete(FaultMaintenanceChainProvider
					.createFaultMaintenanceDeleteChain(), map);
			warnMessage = (String) map.get("warnmessage");
			String type = "";
			// Fault type codes "1" to "4" map to report labels; any other code leaves the label
			// empty in the message line.
			if (deletedDataBean.getFaultType().equals("3")) {
				type = "渠道系统";
			}
			if (deletedDataBean.getFaultType().equals("4")) {
				type = "渠道";
			}
			if (deletedDataBean.getFaultType().equals("1")) {
				type = "服务";
			}
			if (deletedDataBean.getFaultType().equals("2")) {
				type = "服务系统";
			}
			if (map.get("executestate").toString().equals("success")) {
				showMessage += "删除成功：" + type + "="
						+ deletedDataBean.getServiceId() + "故障配置！\n";
				if (warnMessage != null) {
					showMessage += "警告：\n" + warnMessage;
				}
				success++;
			} else {
				showMessage += "删除失败：" + type + "="
						+ deletedDataBean.getServiceId() + "故障配置，错误原因：\n"
						+ map.get("errormessage").toString() + "\n";
				warning++;
			}
		}
		// Example: 2 successes and 1 failure give a warning with the full report; 0 and 3 give a
		// failure; 3 and 0 give a success; an empty selection reaches the last branch and reports
		// a plain completion.
		if (warning > 0 && success > 0) {
			return Message.buildWarnMessage(showMessage
					);
		} else if (warning > 0 && success == 0) {
			return Message.buildFieldMessage(showMessage
					);
		} else if (warning == 0 && success > 0) {
			return Message.buildSuccessMessage(showMessage
					);
		} else {
			return Message.buildSuccessMessage("删除完成！");
		}
	}
}
