/*
 * Serves REST endpoints that read and change one log configuration row per location in table
 * esb2_log_log4jconfig. getNodeLogConfig fetches every row through getData and matches the rows
 * against the locations that LocationUtil reports. addconfig checks the location and config type,
 * then uses getData to decide whether save inserts a row or updates one. save calls LogConfigSvc
 * and runs a DataBean save or update through a chain that holds a LogConfigUpdateInvoker. The
 * reply is built from the executestate the chain returns.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.monitor.impls.service.LogConfigSvc;
import com.dc.esb.monitor.impls.util.LocationUtil;
import com.dc.esb.monitor.view.monitor.DataBean;
import com.dc.esb.monitor.view.monitor.chain.DefaultInvocationChainImpl;
import com.dc.esb.monitor.view.monitor.chain.InvocationChain;
import com.dc.esb.monitor.view.monitor.chainimpl.LogConfigUpdateInvoker;
import com.dc.esb.monitor.view.monitor.log.logConfig.LogConfigChainProvider;
import com.dc.esb.monitor.view.monitor.log.logConfig.LogConfigDataBean;
import com.dc.esb.rest.util.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("nodeLogConfig")
public class NodeLogConfig {
	@GET
	@Path("getAllConfig")
	@Produces({MediaType.TEXT_PLAIN})
	public String getNodeLogConfig() {
		// All rows are read once here, and the loop below matches them by location.
		List<LogConfigDataBean> list = this.getData();

		List<LogConfigDataBean> beans = new ArrayList<LogConfigDataBean>();
		
		LocationUtil lu = new LocationUtil();
		Map<String, String> locations = lu.getLocationList();
		
		// The reply has one entry for each key in the location map. Rows for unknown locations are
		// dropped, and when two rows share a location only the first one counts. For example,
		// locations A and B with rows for A and C give A's row plus a new B entry with empty
		// configInfo and no config type.
		for(String item : locations.keySet()) {
			boolean beAdd = false;
			for(LogConfigDataBean bean : list) {
				if(bean.getLocationId().equals(item)) {
					beans.add(bean);
					beAdd = true;
					break;
				}
			}
			if(!beAdd) {
				LogConfigDataBean b = new LogConfigDataBean();
				b.setLocationId(item);
				b.setConfigInfo("");
				beans.add(b);
			}
		}
		
		return Message.buildSuccessMessage(beans);
	}

	@SuppressWarnings("unchecked")
	private List<LogConfigDataBean> getData() {
		// The map describes the query to DataBean: a select on the table, a column set with null
		// values, and the class to map rows into. The resulting list is read back under the key
		// "LogConfigDataBean".
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("executestate", "success");
		map.put("db_mapclassname",
				"com.dc.esb.monitor.view.monitor.log.logConfig.LogConfigDataBean");
		map.put("db_operationtype", "select");
		map.put("db_tablename", "esb2_log_log4jconfig");
		Map<String, String> processColumns = new HashMap<String, String>();
		processColumns.put("LocationId", null);
		processColumns.put("ConfigType", null);
		processColumns.put("ConfigInfo", null);
		map.put("db_processcolumns", processColumns);
		map = DataBean.query(
				LogConfigChainProvider.createTokenAssignQueryChain(), map);
		return (List<LogConfigDataBean>) map.get("LogConfigDataBean");
	}

	@POST
	@Path("modifyConfig")
	@Produces({MediaType.TEXT_PLAIN})
	public String addconfig(@NotNull(message = "[locationId] param can not be null")
	                        @FormParam("locationId") String locationId,
	                        @NotNull(message = "[configType] param can not be null")
                    		@FormParam("configType") String configType,
                    		@NotNull(message = "[configInfo] param can not be null")
                    		@FormParam("configInfo") String configInfo) {
		
		LocationUtil lu = new LocationUtil();
		Map<String, String> locations = lu.getLocationList();
		
		if(!locations.containsKey(locationId)) {
			return Message.buildFieldMessage("locationId [" + locationId + "]不是一个合法的节点名称");
		}
		
		// matches needs the whole string to match, so only exactly "database" or "local" gets
		// through.
		if(!configType.matches("(database|local)")) {
			return Message.buildFieldMessage("configType [" + configType + "]不是一个合法的配置生效类型");
		}
		
		// For "local", any submitted configInfo is replaced by "", so only database-type rows
		// store config text.
		if(!configType.equals("database")) {
			configInfo = "";
		}
		
		// If a row already exists for this location the call updates it; otherwise it inserts a
		// new one.
		List<LogConfigDataBean> list = this.getData();
		for(LogConfigDataBean bean : list) {
			if(bean.getLocationId().equals(locationId)) {
				return save(locationId, configType, configInfo, false);
			}
		}
		return save(locationId, configType, configInfo, true);
	}

	private String save(String locationId, String configType, String configInfo, boolean isAdd) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("executestate", "success");
		map.put("db_tablename", "esb2_log_log4jconfig");
		Map<String, String> processColumns = new HashMap<String, String>();
		processColumns.put("LocationId", locationId);
		processColumns.put("ConfigType", configType);
		processColumns.put("ConfigInfo", configInfo);
		map.put("db_processcolumns", processColumns);
		// The condition limits an update to the row whose LocationId equals the request's
		// location.
		Map<String, String> sqlConditions = new HashMap<String, String>();
		sqlConditions.put("LocationId", locationId);
		map.put("db_sqlconditions", sqlConditions);
		// The insert branch calls LogConfigSvc.addLogConfig before DataBean.save, and both get the
		// same column map. isAdd picks exactly one of the two blocks.
		if (isAdd) {
			map.put("db_operationtype", "insert");
			LogConfigSvc svc = new LogConfigSvc();
			svc.addLogConfig(processColumns);
			
			InvocationChain chain = new DefaultInvocationChainImpl();
			chain.addInterceptor(new LogConfigUpdateInvoker());
			map = DataBean.save(chain, map);
		} 
		// The update branch calls LogConfigSvc.updateLogConfig before DataBean.update, again with
		// the same column map.
		if (!isAdd) {
			LogConfigSvc svc = new LogConfigSvc();
			svc.updateLogConfig(processColumns);
			
			map.put("db_operationtype", "update");
			InvocationChain chain = new DefaultInvocationChainImpl();
			chain.addInterceptor(new LogConfigUpdateInvoker());
			map = DataBean.update(chain, map);
		}
		// executestate starts as "success" and is read from the map the chain returns; on failure
		// the chain's errormessage is added to the reply.
		if (map.get("executestate").toString().equals("success"))
			return Message.buildSuccessMessage("保存成功");
		else
			return Message.buildFieldMessage("保存失败，错误原因：\n"
					+ map.get("errormessage").toString());

	}
}
