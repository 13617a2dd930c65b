/*
 * A chain interceptor that tells the containers about a change to a fault-isolation row, using the
 * row's operation, columns and conditions from the shared map. invoke runs invokeRequest only
 * while executestate is "success", then passes the map to the next invoker if one is set.
 * invokeRequest picks the service keys by fault type and sends one admin command per key through
 * updateContainer. A failed container reply becomes a warning in the map, not a chain failure.
 * notifContainer separately reads channel-system fault rows from the database and sends them to a
 * given location.
 */
package com.dc.esb.monitor.view.monitor.chainimpl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.globalnodeMng.GlobalNodeSvc;
import com.dc.esb.monitor.view.monitor.beans.flowserver.impl.TokenDBProImp;
import com.dc.esb.monitor.view.monitor.chain.Interceptor;
import com.dc.esb.monitor.view.monitor.chain.Invoker;
import com.dc.esb.monitor.view.monitor.util.TokenKeywords;
import com.dc.esb.monitor.view.monitor.util.TokenTools;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.monitor.view.servicesystem.ServiceSys;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.admin.IManageComponent;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

public class FaultUpdateInvoker implements Interceptor {
	static MyLog logger = MyLogHelper.getFactory().getLog(FaultUpdateInvoker.class);
	/**
	 * Following invoker in the chain; null makes this the last link.
	 */
	private Invoker next;

	@Override
	public Invoker getNext() {
		return next;
	}

	@Override
	public void setNext(Invoker next) {
		this.next = next;
	}

	@Override
	public Object invoke(Object data) {
		// data must be a Map with a non-null executestate, or the cast or the equals call throws.
		Map map = (Map) data;
		// Only a chain still in the success state does the container work; a failed state passes
		// straight through, so later links still see it.
		if (map.get("executestate").equals("success")) {
			String result = invokeRequest(map);
			// invokeRequest returns either the plain word "success" or a container reply, JSON with
			// a "status" field.
			String status = status(result);
			if (!status.equalsIgnoreCase("success")) {
				// Failure is recorded by flipping executestate and appending the text on a new
				// line, e.g. an existing errormessage "a" and result "b" give "a\nb".
				map.put("executestate", "failure");
				String errorMessage = (String) map.get("errormessage");
				if (errorMessage == null) {
					map.put("errormessage", result);
				} else {
					map.put("errormessage", errorMessage + "\n" + result);
				}
			}
			if (next != null) {
				// next receives the original data object; its returned map replaces the local one
				// and is what this invoker returns.
				map = (Map) next.invoke(data);
			}
			result = invokeResponse(map);
		} else {
			if (next != null) {
				map = (Map) next.invoke(data);
			}
		}
		return map;
	}
	
	/**
	 * Builds the admin header addressed to the current location and, per fault type, a property
	 * set naming table ESB_FAULT_PROV, the operation and a service key of prefix plus id. Every
	 * path returns "success": early returns come before anything is sent, and a failed reply is
	 * turned into a warning at the end.
	 */
	private String invokeRequest(Map map) {
		String result = "success";
		List<Map<String, String>> datas = null;
		String faultLocation = "";
		String serviceId = "";
		String faultServiceId = "";
		String faultFlag = "1";
		String faultType = "";
		GlobalNodeSvc svc = new GlobalNodeSvc();
		StringBuilder description = new StringBuilder();

		//获取当前地域的信息
		faultLocation = GlobalParam.getInstance().getCurInLoc();
		// Without a current location there is nothing to address, so nothing is sent and the step
		// counts as succeeded.
		if (faultLocation == null || "".equals(faultLocation)) {
			return result;
		}

		// db_operationtype must be present, since a null here throws at the comparison below.
		String dbOperationType = (String) map.get("db_operationtype");//操作类型
		Map<String, String> processColumns = (Map<String, String>) map.get("db_processcolumns");
		Map<String, String> sqlConditions = (Map<String, String>) map.get("db_sqlconditions");

		Properties header = new Properties();
		header.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		header.setProperty("MXSD_ADMIN_SUB_TYPE", "UPDATE_FAULTSERVICE_COMMAND");
		header.setProperty("MXSD_DISTINCT_TO", faultLocation);
		// Insert reads the new column values and delete reads the WHERE conditions. Any other
		// operation leaves faultType empty, so no branch matches and nothing is sent. A missing
		// FaultType in the chosen map throws at the next check.
		if (dbOperationType.equals("insert")) {
			serviceId = processColumns.get("ServiceId");
			faultFlag = processColumns.get("FaultFlag");
			faultType = processColumns.get("FaultType");
		} else if (dbOperationType.equals("delete")) {
			serviceId = sqlConditions.get("ServiceId");
			faultFlag = sqlConditions.get("FaultFlag");
			faultType = sqlConditions.get("FaultType");
		}

		// Fault type 1 addresses a single service, keyed "1:" plus its id.
		if (faultType.equals("1")) {
				TokenDBProImp tokenDBPro = new TokenDBProImp();
				//如果服务在被服务系统调用则不通知容器
				if (dbOperationType.equals("delete")) {
					// When the isolation is removed, a service still found by lookup type 2 leaves
					// the containers untold and the step succeeds.
					if(tokenDBPro.containServiceInServiceSystem(serviceId, 2))
						return result;
				}
				faultServiceId = "1:" + serviceId;
				 Properties prop = new Properties();
				 prop.setProperty("TABLENAME", "ESB_FAULT_PROV");
				 prop.setProperty("TABLEPROTYPE", dbOperationType);
				 prop.setProperty(TokenKeywords.PROCESSTYPE, TokenKeywords.PARAMETERUPDATEPRO);
				 prop.setProperty(TokenKeywords.SERVICEID, faultServiceId);
				 prop.setProperty(TokenKeywords.FAULT_FLAG, faultFlag);
				 // getAllCenterLoopId gives the loops that receive the command; the reply text
				 // becomes result.
				 result = this.updateContainer(svc.getAllCenterLoopId(), header, prop);

		} else if (faultType.equals("2")) {
			//服务系统隔离
			TokenDBProImp tokenDBPro = new TokenDBProImp();
			//获取隔离服务系统下的外部服务
			List<Map<String, String>> list = tokenDBPro.getFaultServicesFromServiceSystem(serviceId, 1);
			// An empty or null list stores an error text in result, which becomes a warning below.
			if (list == null || list.size() <= 0) {
				result = "故障维护中，服务和服务系统数据不一致！";
			} else {
				// Each service under the system gets its own command keyed "1:" plus its id. The
				// loop stops at the first reply whose status is not success and keeps that reply
				// in result, e.g. with three services and the second failing, the third is never
				// sent.
				for (int i = 0; i < list.size(); i++) {
					//往容器重新发送外部服务不可用的消息
					faultServiceId = "1:" + list.get(i).get("ServiceId");
					 header = new Properties();
					 header.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
					 header.setProperty("MXSD_ADMIN_SUB_TYPE", "UPDATE_FAULTSERVICE_COMMAND");
					 header.setProperty("MXSD_DISTINCT_TO", faultLocation);
					 Properties prop = new Properties();
					 prop.setProperty("TABLENAME", "ESB_FAULT_PROV");
					 prop.setProperty("TABLEPROTYPE", dbOperationType);
					 prop.setProperty(TokenKeywords.PROCESSTYPE, TokenKeywords.PARAMETERUPDATEPRO);
					 prop.setProperty(TokenKeywords.SERVICEID, faultServiceId);
					 prop.setProperty(TokenKeywords.FAULT_FLAG, faultFlag);
					 result = this.updateContainer(svc.getAllCenterLoopId(), header, prop);
					 String status = status(result);
					if (!status.equalsIgnoreCase("success")) {
						break;
					}
				}
			}			
		} else if (faultType.equals("3")) {
			//渠道系统隔离
			TokenDBProImp tokenDBPro = new TokenDBProImp();
			// Type 3 does the same for a channel system, using lookup type 4 and keying each entry
			// "4:" plus its id.
			List<Map<String, String>> list = tokenDBPro.getFaultServicesFromServiceSystem(serviceId,4);
			if (list == null || list.size() <= 0) {
				result = "故障维护中，渠道和渠道系统数据不一致！";
			} else {
				for (int i = 0; i < list.size(); i++) {
					//往容器重新发送外部服务不可用的消息
					faultServiceId = "4:" + list.get(i).get("ServiceId");
					Properties header1 = new Properties();
					header1.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
					header1.setProperty("MXSD_ADMIN_SUB_TYPE", "UPDATE_FAULTSERVICE_COMMAND");
					header1.setProperty("MXSD_DISTINCT_TO", faultLocation);
					 Properties prop = new Properties();
					 prop.setProperty("TABLENAME", "ESB_FAULT_PROV");
					 prop.setProperty("TABLEPROTYPE", dbOperationType);
					 prop.setProperty(TokenKeywords.PROCESSTYPE, TokenKeywords.PARAMETERUPDATEPRO);
					 prop.setProperty(TokenKeywords.SERVICEID, faultServiceId);
					 prop.setProperty(TokenKeywords.FAULT_FLAG, faultFlag);
					 result = this.updateContainer(svc.getAllCenterLoopId(), header, prop);
					 String status = status(result);
					if (!status.equalsIgnoreCase("success")) {
						break;
					}
					
				}
			}
		} else if (faultType.equals("4")) {
			//服务隔离
			TokenDBProImp tokenDBPro = new TokenDBProImp();
			//如果服务在被渠道系统调用则不通知容器
			if (dbOperationType.equals("delete")) {
				// For type 4, a removal sends nothing while the service is still found by lookup
				// type 3.
				if(tokenDBPro.containServiceInServiceSystem(serviceId, 3))
					return result;
			}
			faultServiceId = "4:" + serviceId;
			Properties prop = new Properties();
			 prop.setProperty("TABLENAME", "ESB_FAULT_PROV");
			 prop.setProperty("TABLEPROTYPE", dbOperationType);
			 prop.setProperty(TokenKeywords.PROCESSTYPE, TokenKeywords.PARAMETERUPDATEPRO);
			 prop.setProperty(TokenKeywords.SERVICEID, faultServiceId);
			 prop.setProperty(TokenKeywords.FAULT_FLAG, faultFlag);
			 result = this.updateContainer(svc.getAllCenterLoopId(), header, prop);
		} 
		// A failed container update is only recorded as a warning and the result is reset to
		// "success", so fault maintenance never fails the chain; a plain error text (no container
		// answered, the service systems' data) counts as a failed update.
		String status = status(result);
		if (!status.equalsIgnoreCase("success")) {
			String warnMessage = (String) map.get("warnmessage");
			if (warnMessage == null) {
				map.put("warnmessage", result);
			} else {
				map.put("warnmessage", warnMessage + "\n" + result);
			}
			result = "success";
		}
		return result;
	}

	/** The "status" of a container's JSON reply, or the text itself where it is no JSON. */
	private static String status(String result) {
		try {
			// A non-JSON text such as the plain word "success" makes fromObject throw
			// JSONException, and the text is returned unchanged. A JSON reply without status also
			// yields the whole text.
			Object status = JSONObject.fromObject(result).get("status");
			return status == null ? result : status.toString();
		} catch (JSONException e) {
			return result;
		}
	}

	private String invokeResponse(Map map) {
		return "success";
	}
	
	/**
	 * Sends to a single destination through the local manage component. An IOException is only
	 * printed and leaves ret null, so the no-response text is returned.
	 */
	private String updateContainer(Properties header, Properties prop) {
		String result = "success";
		GlobalNodeSvc globalSvc = new GlobalNodeSvc();
		IManageComponent manager = ManagerFactory.getManager();
		byte[] ret = null;
		try {
			ret = manager.process(TokenTools.unpackProps(prop,
					"UTF-8"), header);
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			if (ret != null) {
				// The raw reply is returned as UTF-8 text for the caller to inspect.
				result = new String(ret,"utf-8");
			} else {
				result = "注册的容器无响应";
			}
		} catch (Exception ex) {
			result = ex.getMessage();
			ex.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Same reply handling as the two-argument form, but sends through the cluster client to every
	 * loop in loops.
	 */
	private String updateContainer(List<String> loops, Properties header, Properties prop) {
		String result = "success";
		GlobalNodeSvc globalSvc = new GlobalNodeSvc();
		IManageComponent manager = ManagerFactory.getManager();
		byte[] ret = null;
		try {
			ret = ClusterNotifyClient.instance().send(loops, TokenTools.unpackProps(prop,
					"UTF-8"), header, 20000L);
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			if (ret != null) {
				result = new String(ret,"utf-8");
			} else {
				result = "注册的容器无响应";
			}
		} catch (Exception ex) {
			result = ex.getMessage();
			ex.printStackTrace();
		}
		
		return result;
	}
	
	private boolean serviceIsExist(String type, String serviceName) {
		return false;
	}
	
	//根据渠道通知渠道系统
	public void notifContainer(String channelId, String faultLocation) {
		// Looks up fault rows whose serviceid is the system name mapped to channelId. Each row is
		// resent as an insert keyed "3:" plus that serviceid to faultLocation.
		String msg = "";
		// 单引号转义，防止SQL注入
		String sql = "select locationid,faulttype,serviceid,faultflag from esb2_fault_prov p where p.serviceid=(select t.name from servicesystemmap t where t.serviceid='" + String.valueOf(channelId).replace("'", "''") + "')";
    	List<Map<String, String>> list = null;
		try {
			// A query failure is logged and leaves list null, so nothing is sent.
			list = DBProcessHelper.query(sql);
		} catch (DBException e) {
			logger.error("查询渠道对应的渠道系统故障隔离出错！"+e);
		}
		if (list != null) {
			for (Map<String, String> item : list) {
				Properties header = new Properties();
				header.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
				header.setProperty("MXSD_ADMIN_SUB_TYPE", "UPDATE_FAULTSERVICE_COMMAND");
				header.setProperty("MXSD_DISTINCT_TO", faultLocation);
				 Properties prop_new = new Properties();
				 prop_new.setProperty("TABLENAME", "ESB_FAULT_PROV");
				 prop_new.setProperty("TABLEPROTYPE", "insert");
				 prop_new.setProperty(TokenKeywords.PROCESSTYPE, TokenKeywords.PARAMETERUPDATEPRO);
				 prop_new.setProperty(TokenKeywords.SERVICEID, "3:"  + item.get("serviceid"));
				 prop_new.setProperty(TokenKeywords.FAULT_FLAG, item.get("faultflag"));
				 // Sent through the local manager rather than the cluster loops; the reply is
				 // logged at debug level and not checked.
				 msg = this.updateContainer(header,prop_new);
				 logger.debug("重新下发渠道" + channelId + "对应的渠道系统" + item.get("serviceid") + msg);
			}
			
		}
		
	}
	
	/**
	 * Maps each service system name to the set of its services' names. The set drops duplicate
	 * names, and a system name seen twice merges into one set. It also stores the fetched service
	 * list on each ServiceSys bean.
	 */
	private Map<String, Set<String>> getAllRealChannel(){//得到所有系统下的服务名称
		Map<String, Set<String>> map = new HashMap<String, Set<String>>();
		Set<String> channelSet = null;
		List<ServiceSys> list = Util.getCommonDataAdpt().getServiceSystemList(true);//得到所有 服务系统类型
		List<Service> services = null;
		String sysId = null;
		for(ServiceSys bean : list){
			sysId = bean.getName();
			services = Util.getCommonDataAdpt().getSysService(sysId);  //得到 渠道系统下的所有渠道
			bean.setServices(services);
			channelSet = map.get(sysId);			
			if(channelSet == null){
				channelSet = new HashSet<String>();
				map.put(sysId, channelSet);
			}
			for(Service channelBean : services){
				channelSet.add(channelBean.getName());
			}
		}
		return map;

	}
}
