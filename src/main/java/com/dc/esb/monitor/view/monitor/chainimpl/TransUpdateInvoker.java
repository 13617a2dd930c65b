/*
 * Sends a journal configuration change for table ESB_TRANS_CTRL to the current inbound and
 * outbound locations held by GlobalParam. The chain link works like the other interceptors:
 * invokeRequest runs only while "executestate" is "success", and the next invoker always runs. For
 * insert or update, five columns are copied from "db_processcolumns"; for delete, three keys are
 * copied from "db_sqlconditions" and the process type becomes "delete". notify sends the body with
 * an UPDJOURNALCONFIGCOMMAND header, and a missing or unsuccessful reply from either location
 * makes the result "failed".
 */
package com.dc.esb.monitor.view.monitor.chainimpl;

import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.view.monitor.chain.Interceptor;
import com.dc.esb.monitor.view.monitor.chain.Invoker;
import com.dc.esb.monitor.view.monitor.util.TokenKeywords;
import com.dc.esb.monitor.view.monitor.util.TokenTools;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.admin.IManageComponent;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class TransUpdateInvoker implements Interceptor{
	static MyLog log = MyLogHelper.getFactory().getLog(TransUpdateInvoker.class);
	
	private Invoker next;

	public Invoker getNext() {
		return next;
	}

	public void setNext(Invoker next) {
		this.next = next;
	}

	/**
	 * data must be a Map with "executestate" set. A "failed" request result turns the state to
	 * "failure" and appends the text to "errormessage", but the next link still runs.
	 */
	public Object invoke(Object data) {
		Map map = (Map) data;
		if (map.get("executestate").equals("success")){
			String result = invokeRequest(map);
			if (!result.equals("success")){
				map.put("executestate", "failure"); 
				String errorMessage = (String) map.get("errormessage");
				if (errorMessage == null){
					map.put("errormessage", result);
				}else{
					map.put("errormessage", errorMessage + '\n' + result);
				}
			}
			if (next!=null)
			map = (Map) next.invoke(data);
			result = invokeResponse(map);
		}else{
			if (next!=null)
			map = (Map) next.invoke(data);
		}
		return map;
	}

	private String invokeRequest(Map map) {

		String result = "success";
		List<Map<String, String>> datas = null;
		StringBuilder sqlBuffer =new StringBuilder();
		String dbOperationType = (String) map.get("db_operationtype");
		Map<String, String> processColumns = (Map<String, String>) map.get("db_processcolumns");
		Map<String, String> sqlConditions = (Map<String, String>) map.get("db_sqlconditions");
		Properties prop = new Properties();
		prop.setProperty("TABLENAME", "ESB_TRANS_CTRL");
		prop.setProperty("TABLEPROTYPE", dbOperationType);
		prop.setProperty(TokenKeywords.PROCESSTYPE, TokenKeywords.PARAMETERUPDATEPRO);
		// Any other operation type sends only the table name, operation and process type.
		if (dbOperationType.equals("insert") || dbOperationType.equals("update")) {
			prop.setProperty("FlowType",processColumns.get("FlowType"));
			prop.setProperty("ChannelId",processColumns.get("ChannelId"));
			prop.setProperty("ServiceId",processColumns.get("ServiceId"));
			prop.setProperty("FlowLevel",processColumns.get("FlowLevel"));
			prop.setProperty("FlowLocation",processColumns.get("FlowLocation"));
		} else if (dbOperationType.equals("delete")) {
			// Overrides the PARAMETERUPDATEPRO value set above for deletes only.
			prop.setProperty(TokenKeywords.PROCESSTYPE, "delete");
			prop.setProperty("FlowType", sqlConditions.get("FlowType"));
			prop.setProperty("ChannelId", sqlConditions.get("ChannelId"));
			prop.setProperty("ServiceId", sqlConditions.get("ServiceId"));
		}
		
		String lcationIn = GlobalParam.getInstance().getCurInLoc();
		String lcationOut = GlobalParam.getInstance().getCurOutLoc();
		// Both locations are always notified, even if the first fails; either failure alone gives
		// "failed", and the error log names that location and its reply.
		byte[] res = notify(prop,lcationIn);
		if (res == null || !ESBNotifyHelper.isSuccess(res)) {
			log.error("流水配置通知失败！ "+lcationIn+" 返回消息: "+(res == null ? "null" : new String(res)));
			result = "failed";
		}
		res = notify(prop,lcationOut);
		if (res == null || !ESBNotifyHelper.isSuccess(res)) {
			log.error("流水配置通知失败！ "+lcationOut+" 返回消息: "+(res == null ? "null" : new String(res)));
			result = "failed";
		}
		
		return result;
	}

	private String invokeResponse(Map map) {
		return "success";
	}
	
	/**
	 * Returns the raw reply, or null if sending threw an IOException, which invokeRequest counts
	 * as a failure.
	 */
	private byte[] notify(Properties body,String location) {
		IManageComponent manager = ManagerFactory.getManager();
		byte[] ret = null;
		Properties header = new Properties();
		header.setProperty("MXSD_ADMIN_SUB_TYPE","UPDJOURNALCONFIGCOMMAND");
		header.setProperty("MXSD_MSG_TYPE","ADMIN_MESSAGE");
		header.setProperty("MXSD_DISTINCT_TO",location);
		try {
			ret = manager.process(TokenTools.unpackProps(body,"UTF-8"), header);
		} catch (IOException e) {
			e.printStackTrace();			
		}
		return ret;
	}
}
