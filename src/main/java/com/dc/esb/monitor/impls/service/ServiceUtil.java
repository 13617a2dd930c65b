/*
 * Static lookups for the monitor console that read services, channels, addresses and service
 * systems through named statements run by DBProcessHelper, turning each result row into a column
 * value, a String array or a bean. Most lookups take the current in or out location from
 * GlobalParam and the current node from FacesUtils. Most of them catch DBException, log it and
 * return an empty list, null or false. The status methods also send a GET_SVC_LIST admin message
 * through ManagerFactory to each container location. They unpack the reply into CompositeData and
 * map component names to display states, and services listed by getPrepareSvcList always end up
 * marked 未完成配置.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.BaseServiceBean;
import com.dc.esb.monitor.impls.beans.ServiceMappingBean;
import com.dc.esb.monitor.impls.util.LocationUtil;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.servicesystem.ServiceSys;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.config.beans.Channel;
import com.renribex.impls.esb.admin.config.beans.PAddress;
import com.renribex.impls.esb.admin.config.beans.Service;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.AdminServiceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ServiceUtil {
	/**
	 * One logger shared by every static method; each call site checks the level before building
	 * its message.
	 */
	private static final MyLog log = MyLogHelper.getFactory().getLog(ServiceUtil.class);
	/**
	 * Static and shared by every caller: both getUngroupedSvcs overloads replace it with a new
	 * buffer on each call and append to it only when no location can be found.
	 */
	private static StringBuffer msg;
	/**
	 * Public and not final; getSvcByAddress compares a type against this value ignoring case and
	 * treats any other value as outbound.
	 */
	public static String ADDRESS_TYPE_IN = "IN";
	public static String ADDRESS_TYPE_OUT = "OUT";
	/**
	 *得到所有业务服务
	 * @return
	 */
	public static List<Service> getSvcList(){
		// Holds one entry per service id in query order, including placeholders for ids that have
		// no configured Service, unlike getSvcList2.
		List<Service> svcList = new ArrayList<Service>();
		
		try {

			String sql = "getSvcIDbyLocation3";
			Map<String,Object> params = new HashMap<String, Object>();
			// Both the id query and the later per-id lookup use the current out location, so ids
			// and Service objects come from the same container.
			params.put("location", GlobalParam.getInstance().getCurOutLoc());
			List<Map<String,String>> it = DBProcessHelper.execute(new DBGhost(sql, params));
			List<String> svcNameList = new ArrayList<String>();
			for(Map<String,String> map : it){
				svcNameList.add(map.get("serviceid"));
			}
			// The list was just created, so only an empty query result takes the else branch.
			if(svcNameList!=null&&svcNameList.size()>0){
				for(String name : svcNameList){
					// getServiceByID returns null when no row is found or the query fails, so that
					// case gets a placeholder here.
					Service svc = getServiceByID(name,GlobalParam.getInstance().getCurOutLoc());
					if(svc!=null)
						svcList.add(svc);
					else{
						// Placeholder with a null address and session count 0, so the id still
						// shows up for callers that list every service.
						svc = new Service(name, null, 0, null, null, null);
						if(log.isInfoEnabled()) log.info("服务未配置:"+name);
						svcList.add(svc);
					}
				}
			}else{
				if(log.isDebugEnabled()) log.debug("Service 查询结果为空");
			}
		} catch (DBException e) {
			// A failure in the first query returns an empty list; getServiceByID catches its own
			// failures, so the loop always finishes.
			if(log.isErrorEnabled()) log.error(e,e);
		}
		if(log.isDebugEnabled()) log.debug("Service (当前已注册业务类服务)共:"+svcList.size());
		return svcList;
	}
	
	public static List<String[]> getSvcByInAddress(String addrId){
		return getSvcByAddress(addrId,ADDRESS_TYPE_IN);
	}
	
	public static List<String[]> getSvcByOutAddress(String addrId){
		return getSvcByAddress(addrId,ADDRESS_TYPE_OUT);
	}
	
	private static List<String[]> getSvcByAddress(String addrId,String addressType){
		List<String[]> svcList = new ArrayList<String[]>();
		
		String sql = "";
		// Choosing the statement by address type: "in" or "IN" gives the inbound query, and every
		// other value gives the outbound one.
		if(addressType.equalsIgnoreCase(ADDRESS_TYPE_IN)){
			sql = "getSvcsByInAddress";
		}else{
			sql = "getSvcsByOutAddress";
		}
		
		try {
			
			Map<String,Object> params = new HashMap<String, Object>();
			params.put("address", addrId);
			List<Map<String,String>> it = DBProcessHelper.execute(new DBGhost(sql, params));
			for(Map<String,String> map : it){
				// Each row becomes a fixed four-slot array read by position: [0] name, [1]
				// location, [2] type, [3] paramvalue. A missing column leaves its slot null.
				String[] serviceInfo = new String[4];
				serviceInfo[0] = map.get("name");
				serviceInfo[1] = map.get("location");
				serviceInfo[2] = map.get("type");
				serviceInfo[3] = map.get("paramvalue");
				svcList.add(serviceInfo);
			}

		} catch (DBException e) {
			// A failed query returns the list as it stands, which is empty when execute throws.
			if(log.isErrorEnabled()) log.error(e,e);
		}
		return svcList;
	}
	
	/**
	 * 得到当前容器的Service
	 * @return
	 */
	public static List<Service> getSvcList2(){
		// Same flow as getSvcList but with statement getSvcIDbyLocation2, and ids with no Service
		// are logged and dropped. The result can therefore be shorter than the id query.
		List<Service> svcList = new ArrayList<Service>();
		
		try {

			String sql = "getSvcIDbyLocation2";
			Map<String,Object> params = new HashMap<String, Object>();
			params.put("location", GlobalParam.getInstance().getCurOutLoc());
			List<Map<String,String>> it = DBProcessHelper.execute(new DBGhost(sql, params));
			List<String> svcNameList = new ArrayList<String>();
			for(Map<String,String> map : it){
				svcNameList.add(map.get("serviceid"));
			}
			if(svcNameList!=null&&svcNameList.size()>0){
				for(String name : svcNameList){
					Service svc = getServiceByID(name,GlobalParam.getInstance().getCurOutLoc());
					if(svc!=null)
						svcList.add(svc);
					else
						if(log.isInfoEnabled()) log.info("无法获取服务对象:"+name);
				}
			}else{
				if(log.isDebugEnabled()) log.debug("Service 查询结果为空");
			}
		} catch (DBException e) {
			if(log.isErrorEnabled()) log.error(e,e);
		}
		if(log.isDebugEnabled()) log.debug("Service (当前已注册业务类服务)共:"+svcList.size());
		return svcList;
	}
	
	/**
	 * 得到当前容器的 所有Service 名称
	 * @param location
	 * @return
	 */
	public static List<String> getSvcListByLocation(String location){
		List<String> svcList = new ArrayList<String>();
		try {

			String sql ="getSvcIDbyLocation2";
			Map<String,Object> params = new HashMap<String, Object>();
			params.put("location", location);
			// Same named statement as getSvcList2, but this call also passes the current node id.
			params.put("nodeid", FacesUtils.getCurrentNode());
			List<Map<String,String>> it = DBProcessHelper.execute(new DBGhost(sql, params));
			for(Map<String,String> map : it){
				// Ids are kept in row order; a row without a serviceid column adds null.
				svcList.add(map.get("serviceid"));
			}
			if(log.isDebugEnabled()) log.debug(location + " (业务类服务)共:"+svcList.size());
			
		} catch (DBException e) {
			if(log.isErrorEnabled()) log.error(e,e);
		}
		
		return svcList;
	}
	/**
	 * 得到当前容器的 所有的Channel List
	 * @param location
	 * @return
	 */
	public static List<String> getAllChannelList(String location){
		List<String> svcList = new ArrayList<String>();
		try {

			String sql ="getAllChannelList";
			Map<String,Object> params = new HashMap<String, Object>();
			params.put("location", location);
			params.put("nodeid", FacesUtils.getCurrentNode());
			List<Map<String,String>> it = DBProcessHelper.execute(new DBGhost(sql, params));
			for(Map<String,String> map : it){
				// Channel ids are read from the serviceid column of each row.
				svcList.add(map.get("serviceid"));
			}
			
			
		} catch (DBException e) {
			if(log.isErrorEnabled()) log.error(e,e);
		}
		
		return svcList;
	}
	
	/**
	 * 得到当前容器的 所有的ServiceSystemList
	 * @param isChannel
	 * @return
	 */
	public static List<String> getAllServiceSystem(boolean isChannel){
		List<String> svcList = new ArrayList<String>();
		try {

			String sql ="getAllServiceSystem";
			Map<String,Object> params = new HashMap<String, Object>();
			// The flag goes into the parameter map as a Boolean object, not as a string.
			params.put("realchannel", isChannel);
			params.put("nodeid", FacesUtils.getCurrentNode());
			List<Map<String,String>> it = DBProcessHelper.execute(new DBGhost(sql, params));
			for(Map<String,String> map : it){
				// Service system names come from the name column, unlike the id lookups above.
				svcList.add(map.get("name"));
			}
			
			
		} catch (DBException e) {
			if(log.isErrorEnabled()) log.error(e,e);
		}
		
		return svcList;
	}
	
	/**
	 * 得到当前容器的所有 Service
	 * @param location
	 * @return
	 */
	public static List<String> getAllSvcByLocation(String location){
		// Joins, in this order: business services, inner base services, extension services, then
		// the getOtherSvcs rows. Duplicates across the four sources are kept.
		List<String> svcList = new ArrayList<String>();
		try {
			
			// The three helpers catch their own DBException. Only the getOtherSvcs query can reach
			// the catch below, and what was already added is still returned.
			List<String> businessServices = getSvcListByLocation(location);
			for(String svc : businessServices){
				svcList.add(svc);
			}
			List<String> innerBase = getInnerBaseServices();
			for(String svc : innerBase){
				svcList.add(svc);
			}
			List<String> extBase = getExtServices(location);
			for(String svc : extBase){
				svcList.add(svc);
			}
			
			String  sql = "getOtherSvcs";
			Map<String,Object> param = new HashMap<String, Object>();
			param.put("location", location);
			List<Map<String,String>> otherServices = DBProcessHelper.execute(new DBGhost(sql, param));
			for(Map<String,String> map : otherServices){
				svcList.add(map.get("serviceid"));
			}
			// This count covers only the getOtherSvcs rows, not the whole combined list.
			if(log.isDebugEnabled()) log.debug(location + " (Proxy+Channel)共:"+otherServices.size());
			
		} catch (DBException e) {
			if(log.isErrorEnabled()) log.error(e,e);
		}
		
		
		return svcList;
	}
	
	/**
	 * 得到目标容器中Service的状态
	 * @param location
	 * @return
	 * @throws AdminServiceException 
	 */
	public static Map<String,String> getSvcStatus(String location) throws AdminServiceException{
		// The DB list is read before the ignore-status check and does not filter the result. The
		// map holds every component the container reports.
		List<String> list = getSvcListByLocation(location);
		Map<String,String> retList = new LinkedHashMap<String, String>();
		
		// In ignore-status mode this overload returns an empty map and sends no admin message.
		if(GlobalParam.getInstance().isIgnoreStatus()){
			if(log.isInfoEnabled()) log.info("当前设置忽略状态");
			return retList;
		}
		
		if(list==null&&list.size()<1)
			return null;
		
		// The admin message is routed by these properties. Both MXSD_DISTINCT_TO and
		// MXSD_ESB_LOCATION name the target location, and cluster notification is turned off.
		Properties prop = new Properties();
		prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		prop.setProperty("MXSD_ADMIN_SUB_TYPE", "GET_SVC_LIST");
		prop.setProperty("MXSD_ADMIN_CLUSTER_NOTIFY", "false");
		prop.setProperty("MXSD_DISTINCT_TO", location);
		prop.setProperty("MXSD_ESB_LOCATION", location);
		
		// The request body is the location string encoded in the platform default charset. A null
		// reply leads to the exception at the end.
		byte[] ret = ManagerFactory.getManager().process(location.getBytes(), prop);
		if(ret!=null){
			NewConvertUtil util = new NewConvertUtil();
			// The reply unpacks to a components array. Each struct has name and started fields,
			// and here the raw started text is stored as the status.
			CompositeData cd = util.unpack(ret);
			Array comps = cd.getArray("components");
			if(comps!=null){
				if(log.isDebugEnabled()) log.debug("服务状态信息:"+comps);
				int size = comps.size();
				for(int i =0; i < size ; i++){
					CompositeData comp = comps.getStruct(i);
					String compName = comp.getField("name").strValue();
					String status = comp.getField("started").strValue();
					retList.put(compName,status);
				}
			}else{
				// This overload throws when the reply has no components. The list-based overloads
				// only log in the same case.
				throw new AdminServiceException("服务容器不含任何服务信息");
			}
		}else{
			throw new AdminServiceException("无法获取服务容器信息");
		}
		
		return retList;
		
	}
	/**
	 * Scans every deployment row of the service and returns the current out location as soon as a
	 * row matches it. Otherwise the result is the last row's location, which may be the in
	 * location or null. No rows gives "". Examples: rows [A, OUT] give OUT, rows [A, B] give B,
	 * and no rows gives "".
	 */
	private static String getLocationBySvc(String id){
		String sql = "getSvcLocbySvcID";
		String location = "";
		Map<String,Object> param = new HashMap<String, Object>();
		param.put("serviceid", id);
		try {
			List<Map<String,String>> list = DBProcessHelper.execute(new DBGhost(sql, param));
			for(Map<String,String> item : list){
				location  =item.get("location");
				if(location!=null&&location.equals(GlobalParam.getInstance().getCurOutLoc())){
					return GlobalParam.getInstance().getCurOutLoc();
				}else{
					if(location!=null&&location.equals(GlobalParam.getInstance().getCurInLoc()))
						continue;
				}
			}
		} catch (DBException e) {
			if(log.isErrorEnabled()) log.error(e,e);
		}
		return location;
	}
	
	public static List<String> getPrepareSvcList(String location){
		// The ids read here are the ones the status methods force to 未完成配置.
		String sql = "getSvcIDbyLocation4";
		Map<String,Object> params = new HashMap<String, Object>();
		List<String> list = new ArrayList<String>();
		params.put("location", location);
		 try {
			List<Map<String,String>> rest = DBProcessHelper.execute(new DBGhost(sql, params));
			for(Map<String,String> item : rest){
				list.add(item.get("serviceid"));
			}
		} catch (DBException e) {
			if(log.isErrorEnabled()) log.error(e,e);
		}
		return list;
	}
	
	/**
	 * 从管理接口获取服务运行状态
	 * @param list 组件列表
	 * @return
	 * @throws AdminServiceException
	 */
	public static Map<String,String> getSvcStatus(List<String> list) throws AdminServiceException{
		// Working map filled in stages. Later puts overwrite earlier ones, and the order of the
		// steps below sets which state wins.
		Map<String,String> retList = new LinkedHashMap<String, String>();
		
		if(log.isDebugEnabled()) log.debug("开始获取服务运行状态:"+System.currentTimeMillis());
		
		// A null or empty list skips all work and returns null, not an empty map.
		if(list!=null&&list.size()>=1){
			
			// In ignore-status mode each requested id gets the ignore text, unless it is a prepare
			// id of the current out location, which gets 未完成配置. This branch returns the
			// LinkedHashMap in request order. Example: list [a, b] with prepare ids [b] gives {a:
			// ignore text, b: 未完成配置}.
			if(GlobalParam.getInstance().isIgnoreStatus()){
				if(log.isInfoEnabled()) log.info("当前设置将忽略状态");
				
				List<String> origList = getPrepareSvcList(GlobalParam.getInstance().getCurOutLoc());
				for(String svc : list){
					retList.put(svc, "当前设置将忽略状态");
					for(String svc1 : origList){
						if(svc1.equals(svc)){
							retList.put(svc, "未完成配置");
							break;
						}
					}
				}
				return retList;
			}
			
			// Groups the services by location so that each distinct location gets one admin
			// request, however many of the requested services live there.
			List<String> locationList = new ArrayList<String>();
			for(String svc : list){
				String location = getLocationBySvc(svc);
				// A null or ESB_PUBLIC_SVC (any case) location marks the service ---- and sends no
				// request for it. getLocationBySvc returns "" when there are no rows, and "" is
				// not null, so it is added as a location.
				if(location!=null&&!"ESB_PUBLIC_SVC".equalsIgnoreCase(location)){
					if(!locationList.contains(location))
						locationList.add(location);
				}else{
					retList.put(svc, "----");
				}
			}
			
			for(String location : locationList){
				Properties prop = new Properties();
				prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
				prop.setProperty("MXSD_ADMIN_SUB_TYPE", "GET_SVC_LIST");
				prop.setProperty("MXSD_ADMIN_CLUSTER_NOTIFY", "false");
				prop.setProperty("MXSD_DISTINCT_TO", location);
				prop.setProperty("MXSD_ESB_LOCATION", location);
				
				// One admin round trip per distinct location, built the same way as in
				// getSvcStatus(String).
				byte[] ret = ManagerFactory.getManager().process(location.getBytes(), prop);
				if(ret!=null){
					NewConvertUtil util = new NewConvertUtil();
					CompositeData cd = util.unpack(ret);
					Array comps = cd.getArray("components");
					if(comps!=null){
						if(log.isDebugEnabled()) log.debug("服务状态信息:"+comps);
						int size = comps.size();
						for(int i =0; i < size ; i++){
							CompositeData comp = comps.getStruct(i);
							String compName = comp.getField("name").strValue();
							
							// 如果不在所需列表中，跳过
							if(!list.contains(compName)) continue;
							
							// A started value of "true" in any case gives 运行中. Any other value,
							// including null from strValue, gives 已停止.
							String status = comp.getField("started").strValue();
							//前台状态
							if("true".equalsIgnoreCase(status))
								retList.put(compName, "运行中");
							else
								retList.put(compName, "已停止");
						}
					}else{
						// A missing components array or a null reply is only logged. The services
						// of that location keep an earlier entry or have none.
						if(log.isInfoEnabled()) log.info("服务容器不含任何服务信息");
					}
				}else{
					if(log.isInfoEnabled()) log.info("无法获取指定服务容器["+location+"]的状态");
				}
				
				// This runs after the container status, so prepare ids overwrite 运行中 or 已停止 with
				// 未完成配置. Prepare ids that were not requested are added here but never copied out
				// below.
				List<String> origList = getPrepareSvcList(location);
				for(String svc: origList){
					retList.put(svc, "未完成配置");
				}
			} // next location
			
			// Builds the returned map with one key per requested id; an id with no entry maps to
			// null. If an id appears twice in the list, the second remove returns null and that id
			// ends up null. The HashMap drops request order.
			Map<String,String> retMap = new HashMap<String, String>();
			for(String svc : list){
				retMap.put(svc, retList.remove(svc));
			}
			
			if(log.isDebugEnabled()) log.debug("完成获取服务运行状态:"+System.currentTimeMillis());
			return retMap;
		} // end check list is empty
		
		if(log.isDebugEnabled()) log.debug("完成获取服务运行状态:"+System.currentTimeMillis());
		return null;
	}
	
	/**
	 * Like getSvcStatus(List) but every id is checked against the one given location, so there is
	 * no per-service location lookup and exactly one admin request.
	 */
	public static Map<String,String> getSvcStatus(List<String> list, String location) throws AdminServiceException{
		Map<String,String> retList = new LinkedHashMap<String, String>();
		
		if(log.isDebugEnabled()) log.debug("开始获取服务运行状态:"+System.currentTimeMillis());
		
		if(list!=null&&list.size()>=1){
			
			if(GlobalParam.getInstance().isIgnoreStatus()){
				if(log.isInfoEnabled()) log.info("当前设置将忽略状态");
				
				List<String> origList = getPrepareSvcList(GlobalParam.getInstance().getCurOutLoc());
				for(String svc : list){
					retList.put(svc, "当前设置将忽略状态");
					for(String svc1 : origList){
						if(svc1.equals(svc)){
							retList.put(svc, "未完成配置");
							break;
						}
					}
				}
				return retList;
			}
			
			
			// A null or ESB_PUBLIC_SVC location marks every id ----. The request below is still
			// sent to that location, and any requested component in its reply replaces ----.
			for(String svc : list){
				if(location!=null&&!"ESB_PUBLIC_SVC".equalsIgnoreCase(location)){
					
				}else{
					retList.put(svc, "----");
				}
			}
			
				Properties prop = new Properties();
				prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
				prop.setProperty("MXSD_ADMIN_SUB_TYPE", "GET_SVC_LIST");
				prop.setProperty("MXSD_ADMIN_CLUSTER_NOTIFY", "false");
				prop.setProperty("MXSD_DISTINCT_TO", location);
				prop.setProperty("MXSD_ESB_LOCATION", location);
				
				// The single admin round trip for the given location. Its reply is filtered to the
				// requested ids, as in the multi-location overload.
				byte[] ret = ManagerFactory.getManager().process(location.getBytes(), prop);
				if(ret!=null){
					NewConvertUtil util = new NewConvertUtil();
					CompositeData cd = util.unpack(ret);
					Array comps = cd.getArray("components");
					if(comps!=null){
						if(log.isDebugEnabled()) log.debug("服务状态信息:"+comps);
						int size = comps.size();
						for(int i =0; i < size ; i++){
							CompositeData comp = comps.getStruct(i);
							String compName = comp.getField("name").strValue();
							
							// 如果不在所需列表中，跳过
							if(!list.contains(compName)) continue;
							
							String status = comp.getField("started").strValue();
							//前台状态
							if("true".equalsIgnoreCase(status))
								retList.put(compName, "运行中");
							else
								retList.put(compName, "已停止");
						}
					}else{
						if(log.isInfoEnabled()) log.info("服务容器不含任何服务信息");
					}
				}else{
					if(log.isInfoEnabled()) log.info("无法获取指定服务容器["+location+"]的状态");
				}
				
				// The prepare ids of this location override the container status, as at the
				// matching step in getSvcStatus(List).
				List<String> origList = getPrepareSvcList(location);
				for(String svc: origList){
					retList.put(svc, "未完成配置");
				}
			
			
			// Same copy-out as the multi-location overload: missing ids map to null, and a
			// duplicate id ends up null.
			Map<String,String> retMap = new HashMap<String, String>();
			for(String svc : list){
				retMap.put(svc, retList.remove(svc));
			}
			
			if(log.isDebugEnabled()) log.debug("完成获取服务运行状态:"+System.currentTimeMillis());
			return retMap;
		} // end check list is empty
		
		if(log.isDebugEnabled()) log.debug("完成获取服务运行状态:"+System.currentTimeMillis());
		return null;
	}
	
	/**
	 * 得到所有PAddress
	 * @return
	 */
	public static List<PAddress> getAddressList(){
		// The no-argument form asks for logical addresses only, passing true as the logicaddress
		// parameter.
		return getAddressList(true);
	}
	
	/**
	 * 得到所有PAddress
	 * @return
	 */
	public static List<PAddress> getAddressList(boolean logic){
		List<PAddress> paddressList = new ArrayList<PAddress>();
		Map<String,Object> param = new HashMap<String, Object>();
		param.put("logicaddress", logic);
		String sql = "getAllPaddress";
		
		try {
			List<Map<String,String>> result = DBProcessHelper.execute(new DBGhost(sql, param));
			if(result!=null&&result.size()>0){
				for(Iterator<Map<String,String>> it = result.iterator();it.hasNext();){
					Map<String,String> map = it.next();
					// Queue name, url and locationdepend go to the constructor; the id and title
					// are set afterwards.
					PAddress address = new PAddress(map.get("queuename"),map.get("url"),map.get("locationdepend"));
					address.setID(map.get("addressid"));
					// A missing title becomes "", so getTitle does not return null for rows built
					// here.
					String title = map.get("title") == null ? "" : map.get("title");
					address.setTitle(title);
					// Each flag is true only when the column is exactly "true"; "TRUE", "false" or
					// null all give false. The same rule applies to batchmessage below.
					if(map.get("logicaddress")!=null&&"true".equals(map.get("logicaddress"))){
						address.setLogic(true);
					}else{
						address.setLogic(false);
					}
					if(map.get("batchmessage")!=null&&"true".equals(map.get("batchmessage"))){
						address.setBatchMessage(true);
					}else{
						address.setBatchMessage(false);
					}
					
					paddressList.add(address);
				}

				if(log.isDebugEnabled()) log.debug("Paddress 共:"+paddressList.size());
			}else{
				if(log.isDebugEnabled()) log.debug("Service 查询结果为空");
			}
		} catch (DBException e) {
			if(log.isErrorEnabled()) log.error(e,e);
		}
		
		return paddressList;
	}
	
	/**
	 * 得到基础服务
	 * @return
	 */
	public static List<String> getBaseServices(){
		List<String> paddressList = new ArrayList<String>();
		try {
			// If queryAllBases throws, the assignment never happens and the empty list made above
			// is returned.
			paddressList = queryAllBases();
		} catch (DBException e) {
			if(log.isErrorEnabled()) log.error(e,e);
		}

		if(log.isDebugEnabled()) log.debug("基础服务数量:"+paddressList.size());
		return paddressList;
	}
	
	private static List<String> queryAllBases() throws DBException{
		List<String> svcs = new ArrayList<String>();
		String sql = "getInnerSvc";
		
		Map<String,Object> param = new HashMap<String, Object>();
		// A null in or out location is sent as "", so the statement always gets string values for
		// both keys.
		param.put("inlocation", GlobalParam.getInstance().getCurInLoc() == null?"":GlobalParam.getInstance().getCurInLoc());
		param.put("outlocation", GlobalParam.getInstance().getCurOutLoc() == null?"":GlobalParam.getInstance().getCurOutLoc());
		List<Map<String,String>> commons = DBProcessHelper.execute(new DBGhost(sql, param));
		for(Map<String,String> item : commons){
			svcs.add(item.get("serviceid"));
		}
		
		return svcs;
		
	}
	
	/**
	 * 得到代理服务
	 * @return
	 */
	public static List<String> getProxyServices(){
		// Defaults to the current out location; the overload below also filters by the current
		// node.
		return getProxyServices(GlobalParam.getInstance().getCurOutLoc());
	}
	
	public static List<String> getProxyServices(String location){
		List<String> paddressList = new ArrayList<String>();
		try {
			String sql = "getProxySvcID";
			Map<String,Object> param = new HashMap<String, Object>();
			param.put("location", location);
			param.put("nodeid", FacesUtils.getCurrentNode());
			List<Map<String,String>> rest = DBProcessHelper.execute(new DBGhost(sql, param));
			for(Map<String,String> item : rest){
				paddressList.add(item.get("serviceid"));
			}
			
		} catch (DBException e) {
			if(log.isErrorEnabled()) log.error(e,e);
		}

		

		
		return paddressList;
	}
	

	public static List<String> queryAll(String columnName,String tableName) throws DBException{
		
		List<String> services = new ArrayList<String>();
		
		// A null column or table name returns an empty list without querying.
		if(columnName==null||tableName==null)
			return services;
		
		// 列名和表名直接拼入SQL，只接受合法标识符
		String identifier = "[A-Za-z_][A-Za-z0-9_.]*";
		// The names are checked against the pattern before they go into the SQL text. For example
		// service_id and esb.t_svc pass, while "a b" or "x;y" return an empty list without
		// querying.
		if(!columnName.matches(identifier)||!tableName.matches(identifier))
			return services;
		
		String sql = "select distinct("+columnName+") from "+tableName+" order by "+columnName+" asc";
		
		// Unlike the other lookups, this runs the built SQL text directly with null parameters,
		// and DBException reaches the caller.
		List<Map<String,String>> result = DBProcessHelper.doQuery(sql, null);
		
		if(result!=null&&result.size()>0){

			for(Iterator<Map<String,String>> it = result.iterator();it.hasNext();){
				Map<String,String> map = it.next();
				// Values are read under the lowercased column name, so columnName SERVICEID reads
				// key serviceid.
				services.add(map.get(columnName.toLowerCase()));
			}
			
			if(log.isDebugEnabled()) log.debug(tableName+"中包含["+columnName+"] 共:"+services.size());

		}else{
			if(log.isDebugEnabled()) log.debug(tableName+"中包含["+columnName+"]查询结果为空");
		}
		
		return services;
	}
	
	/**
	 * 根据名称查询基本服务,使用当前容器
	 * @param id
	 * @return
	 */
	public static Service getServiceByID(String id){
		// Uses the current out location and the current node filter; getServiceByIDForConsole
		// below skips the node filter.
		return getServiceByID(id,GlobalParam.getInstance().getCurOutLoc());
	}
	
	public static Service getServiceByIDForConsole(String id){
		return getServiceByIDForConsole(id,GlobalParam.getInstance().getCurOutLoc());
	}
	
	/**
	 * 根据名称查询基本服务
	 * @param id
	 * @return
	 */
	public static Service getServiceByID(String id, String location){

		// Reads the service row for this id, location and current node.
		String sql = "getSvcByID";
		
		Map<String,Object> param = new HashMap<String, Object>();
		param.put("id", id);
		param.put("location", location);
		param.put("nodeid", FacesUtils.getCurrentNode());
		
		try {
			List<Map<String,String>> result = DBProcessHelper.execute(new DBGhost(sql, param));
			if(result!=null&&result.size()>0){
				// Only the first row is used. sessioncount falls back to "1" when it is null,
				// "null" in any case or empty: "" gives 1 and "8" gives 8. A non-numeric value
				// throws NumberFormatException, which the DBException catch does not handle. The
				// address comes from a separate DBProcessHelper.getAddrBySvcID lookup.
				Service svc = new Service(id,DBProcessHelper.getAddrBySvcID(id,location),Integer.parseInt(result.get(0).get("sessioncount")!=null&&!"null".equalsIgnoreCase(result.get(0).get("sessioncount"))&&!"".equals(result.get(0).get("sessioncount"))?result.get(0).get("sessioncount"):"1"),result.get(0).get("deliverymode"),result.get(0).get("nodeid"),result.get(0).get("project"));
				//设置location
				svc.setLocation(location);
				return svc;
			}
		} catch (DBException e) {
			if(log.isErrorEnabled()) log.error(e,e);
		}
		// Returns null both when no row matches and when the query fails, so callers cannot tell
		// the two apart.
		return null;

	}
	
	public static Service getServiceByIDForConsole(String id, String location){

		// Same as getServiceByID but without the nodeid parameter, so rows are not narrowed to the
		// current node.
		String sql = "getSvcByID";
		
		Map<String,Object> param = new HashMap<String, Object>();
		param.put("id", id);
		param.put("location", location);
		try {
			List<Map<String,String>> result = DBProcessHelper.execute(new DBGhost(sql, param));
			if(result!=null&&result.size()>0){
				// Same session count fallback and first-row rule as getServiceByID.
				Service svc = new Service(id,DBProcessHelper.getAddrBySvcID(id,location),Integer.parseInt(result.get(0).get("sessioncount")!=null&&!"null".equalsIgnoreCase(result.get(0).get("sessioncount"))&&!"".equals(result.get(0).get("sessioncount"))?result.get(0).get("sessioncount"):"1"),result.get(0).get("deliverymode"),result.get(0).get("nodeid"),result.get(0).get("project"));
				//设置location
				svc.setLocation(location);
				return svc;
			}
		} catch (DBException e) {
			if(log.isErrorEnabled()) log.error(e,e);
		}
		return null;

	}
	
	public static boolean isExistProxyService(String serviceid){
		String sql ="getProxyConfig";
		Map<String,Object> param = new HashMap<String, Object>();
		param.put("serviceid", serviceid);
		param.put("nodeid", FacesUtils.getCurrentNode());
		// Stays false when the query fails, so a failed lookup reads the same as no proxy
		// configuration.
		boolean flage = false;
		try {
			List<Map<String,String>> rest = DBProcessHelper.execute(new DBGhost(sql, param));
			if(rest!=null&&rest.size()>0){
				//有代理服务
				flage = true;
			}else
				//无代理服务
				flage = false;
		} catch (DBException e) {
			if(log.isErrorEnabled()) log.error(e,e);
		}
		return flage;
	}
	
	public static boolean isExistProxyServiceForConsole(String serviceid){
		// Same check as isExistProxyService but without the current node parameter.
		String sql ="getProxyConfig";
		Map<String,Object> param = new HashMap<String, Object>();
		param.put("serviceid", serviceid);
		boolean flage = false;
		try {
			List<Map<String,String>> rest = DBProcessHelper.execute(new DBGhost(sql, param));
			if(rest!=null&&rest.size()>0){
				//有代理服务
				flage = true;
			}else
				//无代理服务
				flage = false;
		} catch (DBException e) {
			if(log.isErrorEnabled()) log.error(e,e);
		}
		return flage;
	}
	
	/**
	 * 得到目标容器的未分组服务
	 * @param location
	 * @return
	 */
	public static List<String> getUngroupedSvcs(String location) {
		// The shared msg buffer is reset on every call. A null location sets the message and
		// returns null, while a failed query returns an empty list instead.
		msg = new StringBuffer();
		List<String> svcList = new ArrayList<String>();
		if(location==null){
			msg.append("无法确定目标容器的Location");
			return null;
		}
		
		String sql = "getUGSvc";
		Map<String,Object> param = new HashMap<String, Object>();
		// The location goes in under the key cb, together with the current node.
		param.put("cb", location);
		param.put("nodeid", FacesUtils.getCurrentNode());
		DBGhost ghost = new DBGhost(sql, param);
		List<Map<String,String>> result = null;
		try {
			result = DBProcessHelper.execute(ghost);
		} catch (DBException e) {
			if(log.isErrorEnabled()) log.error(e,e);
		}
		if(result!=null&&result.size()>0){

			for(Iterator<Map<String,String>> it = result.iterator();it.hasNext();){
				Map<String,String> map = it.next();
				svcList.add(map.get("serviceid"));
			}
			
			if(log.isDebugEnabled()) log.debug(location + "未分组服务共:"+svcList.size());
	
		}else{
			if(log.isDebugEnabled()) log.debug(location + "未分组服务查询结果为空");
		}
		
		return svcList;
	}
	
	/**
	 * 得到目标容器的未分组服务,暂仅是出容器的服务
	 * @return
	 */
	public static List<String> getUngroupedSvcs() {
		// Same as getUngroupedSvcs(String) but uses the current out location, so a missing out
		// location returns null with the message set.
		msg = new StringBuffer();
		List<String> svcList = new ArrayList<String>();
		String location = GlobalParam.getInstance().getCurOutLoc();
		if(location==null){
			msg.append("无法确定目标容器的Location");
			return null;
		}
		
		String sql = "getUGSvc";
		Map<String,Object> param = new HashMap<String, Object>();
		param.put("cb", location);
		param.put("nodeid", FacesUtils.getCurrentNode());
		DBGhost ghost = new DBGhost(sql, param);
		List<Map<String,String>> result = null;
		try {
			result = DBProcessHelper.execute(ghost);
		} catch (DBException e) {
			if(log.isErrorEnabled()) log.error(e,e);
		}
		if(result!=null&&result.size()>0){

			for(Iterator<Map<String,String>> it = result.iterator();it.hasNext();){
				Map<String,String> map = it.next();
				svcList.add(map.get("serviceid"));
			}
			
			if(log.isDebugEnabled()) log.debug(location + "未分组服务共:"+svcList.size());
	
		}else{
			if(log.isDebugEnabled()) log.debug(location + "未分组服务查询结果为空");
		}
		
		return svcList;
	}
	
	/**
	 * 获取目标容器的Channel List
	 * @return
	 */
	public static List<String> getChannelList(String location){
		ArrayList<String> list = new ArrayList<String>();
		String sql = "getChannelByLoc";
		Map<String,Object> param = new HashMap<String, Object>();
		param.put("location", location);
		// The current node is passed along with the location, so the channel ids are narrowed to
		// this node.
		param.put("nodeid", FacesUtils.getCurrentNode());
		try {
			List<Map<String,String>> rest = DBProcessHelper.execute(new DBGhost(sql, param));
			for(Map<String,String> item : rest){
				list.add(item.get("serviceid"));
			}
		} catch (DBException e) {
			if(log.isErrorEnabled()) log.error(e,e);
		}
		return list;
	}
	
	/**
	 * Builds a Channel from the first row only, and returns null when there are no rows or the
	 * query fails.
	 */
	public static Channel getChannelByID(String chID,String location){
		String sql = "getChannelInfo";
		Map<String,Object> param = new HashMap<String, Object>();
		param.put("name", chID);
		param.put("location", location);
		try {
			List<Map<String,String>> rest = DBProcessHelper.execute(new DBGhost(sql, param));
			for(Map<String,String> item : rest){
				String name = item.get("servicename");
				String addressIn = item.get("inaddressid");
				String addressOut = item.get("outaddressid");
				// The check for "null" here is case-sensitive and an empty value is not replaced,
				// unlike getServiceByID. So "NULL" or "" reaches parseInt and throws
				// NumberFormatException.
				int sessioncount = Integer.parseInt(item.get("sessioncount")!=null&&!"null".equals(item.get("sessioncount"))?item.get("sessioncount"):"1");
				String mode = item.get("deliverymode");
				
				// The in and out address ids are resolved to address objects, and the location id
				// to a location object, before the Channel is built.
				Channel channel = new Channel(name,DBProcessHelper.getAddrByID(addressIn),DBProcessHelper.getAddrByID(addressOut),LocationUtil.getLocationByID(location),sessioncount,mode);
				return channel;
			}
		} catch (DBException e) {
			if(log.isErrorEnabled()) log.error(e,e);
		}
		return null;
	}
	
	/**
	 * 从构件库中获取新定时器中的需要的服务
	 * @return
	 */
	public static List<String> getExtServices(String location){
		// Extension service ids for one location; the count is logged even after a failed query,
		// when it is 0.
		String sql = "getExtSvcs";
		Map<String,Object> param = new HashMap<String, Object>();
		param.put("location", location);
		List<String> svcs = new ArrayList<String>();
		try {
			List<Map<String,String>> timers = DBProcessHelper.execute(new DBGhost(sql, param));
			for(Map<String,String> item : timers){
				svcs.add(item.get("serviceid"));
			}
		} catch (DBException e) {
			if(log.isErrorEnabled()) log.error(e,e);
		}
		if(log.isDebugEnabled()) log.debug(location + " (扩展基础类服务)共:"+svcs.size());
		return svcs;
	}
	
	/**
	 * 从构件库中获取需要的服务
	 * @return
	 */
	public static List<String> getInnerBaseServices(){
		// Sends an empty parameter map, so the statement gets no location or node filter.
		String sql = "getInnerBaseSvcs";
		Map<String,Object> param = new HashMap<String, Object>();
		List<String> svcs = new ArrayList<String>();
		try {
			List<Map<String,String>> timers = DBProcessHelper.execute(new DBGhost(sql, param));
			for(Map<String,String> item : timers){
				svcs.add(item.get("serviceid"));
			}
			if(log.isDebugEnabled()) log.debug(" (内置基础类服务)共:"+svcs.size());
		} catch (DBException e) {
			if(log.isErrorEnabled()) log.error(e,e);
		}
		return svcs;
	}
	
	/**
	 * 从构件库中获取需要的服务
	 * @return
	 */
	public static List<String> getCommBaseServices(){
		// Also unfiltered, and unlike getInnerBaseServices it logs no count.
		String sql = "getCommBaseSvcs";
		Map<String,Object> param = new HashMap<String, Object>();
		List<String> svcs = new ArrayList<String>();
		try {
			List<Map<String,String>> timers = DBProcessHelper.execute(new DBGhost(sql, param));
			for(Map<String,String> item : timers){
				svcs.add(item.get("serviceid"));
			}
		} catch (DBException e) {
			if(log.isErrorEnabled()) log.error(e,e);
		}
		return svcs;
	}
	
	
	
	public static void updateStatus(String svcName,boolean isPrepard){
		// Defaults to the current out location before delegating.
		String location = GlobalParam.getInstance().getCurOutLoc();
		updateStatus(svcName,isPrepard,location);
	}
	
	public static void updateStatus(String svcName,boolean isPrepard,String location){

		String sql = "updateBussSvcState";
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("serviceid", svcName);
		// The flag is stored as the string "true" or "false", not as a Boolean.
		params.put("flag", String.valueOf(isPrepard));
		params.put("location", location);
		
		try {
			DBProcessHelper.execute(new DBGhost(sql, params));
		} catch (DBException e) {
			// A failed update is only logged, so callers cannot tell whether the state changed.
			if(log.isErrorEnabled()) log.error(e,e);
		} 

	}
	public static String getNodeID(String svcName){
		String sql = "getSvcNodeid";
		Map<String,Object> param = new HashMap<String, Object>();
		param.put("name", svcName);
		
		try {
			List<Map<String,String>> rest = DBProcessHelper.execute(new DBGhost(sql, param));
			// Returns the first non-null nodeid among the rows, and "" when there is none or the
			// query fails.
			for(Map<String,String> item : rest){
				String nodeid = item.get("nodeid");
				if(nodeid !=null)
					return nodeid;
			}
		} catch (DBException e) {
			if(log.isErrorEnabled()) log.error(e,e);
		}
		return "";
	}
	
	/**
	 * 根据服务贡献者获取服务列表
	 * @param name
	 * @return
	 */
	public static List<String> getSvcsByCtr(String name){
		List<String> svcs = new ArrayList<String>();
		String sql = "getSvcIDbyContribution";
		Map<String,Object> param = new HashMap<String, Object>();
		// Looks up service ids by contribution name.
		param.put("name", name);
		
		try {
			List<Map<String,String>> rest = DBProcessHelper.execute(new DBGhost(sql, param));
			for(Map<String,String> item : rest){
				svcs.add(item.get("serviceid"));
			}
		} catch (DBException e) {
			if(log.isErrorEnabled()) log.error(e,e);
		}
		
		return svcs;
	}
	
	public static boolean hasExists(String svcid,String location){
		String sql = "getSvcInfo";
		Map<String,Object> param = new HashMap<String, Object>();
		param.put("serviceid", svcid);
		param.put("location", location);
		param.put("nodeid", FacesUtils.getCurrentNode());
		
		
		try {
			List<Map<String,String>> rest = DBProcessHelper.execute(new DBGhost(sql, param));
			// Only the first row decides: true if it has a serviceid. No rows or a failed query
			// gives false.
			for(Map<String,String> item : rest){
				return  (item.get("serviceid")!=null);
			}
		} catch (DBException e) {
			if(log.isErrorEnabled()) log.error(e,e);
		}
		return false;
	}
	
	public static boolean hasExists(String svcid,String location, String nodeid){
		String sql = "getSvcInfo";
		Map<String,Object> param = new HashMap<String, Object>();
		param.put("serviceid", svcid);
		param.put("location", location);
		// Same check as hasExists(String, String) but with an explicit node id instead of the
		// current node.
		param.put("nodeid", nodeid);
		
		
		try {
			List<Map<String,String>> rest = DBProcessHelper.execute(new DBGhost(sql, param));
			for(Map<String,String> item : rest){
				return  (item.get("serviceid")!=null);
			}
		} catch (DBException e) {
			if(log.isErrorEnabled()) log.error(e,e);
		}
		return false;
	}
	
	public static boolean hasBaseServiceExists(String svcid,String location){
		String sql = "getSvcInfo";
		Map<String,Object> param = new HashMap<String, Object>();
		// Same statement with no nodeid parameter, so base services are found whatever the current
		// node.
		param.put("serviceid", svcid);
		param.put("location", location);
		
		try {
			List<Map<String,String>> rest = DBProcessHelper.execute(new DBGhost(sql, param));
			for(Map<String,String> item : rest){
				return  (item.get("serviceid")!=null);
			}
		} catch (DBException e) {
			if(log.isErrorEnabled()) log.error(e,e);
		}
		return false;
	}
	
	/**
	 * Reuses the getSvcByID statement, and the first row decides through its name column rather
	 * than serviceid.
	 */
	public static boolean hasSvcRouteExists(String name,String location){
		String sql = "getSvcByID";
		Map<String,Object> param = new HashMap<String, Object>();
		param.put("id", name);
		param.put("location", location);
		param.put("nodeid", FacesUtils.getCurrentNode());
		
		try {
			List<Map<String,String>> rest = DBProcessHelper.execute(new DBGhost(sql, param));
			for(Map<String,String> item : rest){
				return( item.get("name")!=null);
			}
		} catch (DBException e) {
			if(log.isErrorEnabled()) log.error(e,e);
		}
		
		return false;
	}
	
	public static List<BaseServiceBean> getBaseServiceList(){
		List<BaseServiceBean> baseSvcList = new ArrayList<BaseServiceBean>();
		String sql = "getAllBaseService";
		Map<String,Object> param = new HashMap<String, Object>();
		// Both the current in and out locations are passed, so base services of both containers
		// are listed.
		param.put("locationin", GlobalParam.getInstance().getCurInLoc());
		param.put("locationout", GlobalParam.getInstance().getCurOutLoc());
		
		try {
			List<Map<String,String>> rest = DBProcessHelper.execute(new DBGhost(sql, param));
			for(Map<String,String> item : rest){
				// Each row becomes a bean keyed by serviceid, carrying its location, description,
				// parent id and adapter type.
				BaseServiceBean bean = new BaseServiceBean( item.get("serviceid"));
				bean.setLocation(item.get("location"));
				bean.setDescription(item.get("description"));
				bean.setParent(item.get("parentid"));
				bean.setAdapterType(item.get("adaptertype"));
				baseSvcList.add(bean);
			}
		} catch (DBException e) {
			if(log.isErrorEnabled()) log.error(e,e);
		}
		
		return baseSvcList;
	}
	
	/**
	 * Takes the view-layer Service type, written out in full because the config Service is already
	 * imported. Its name, type and description go to the update.
	 */
	public static void updateDes(com.dc.esb.monitor.view.serviceMng.Service sv){
		String sql = "updateSvcDes";
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("serviceid", sv.getName());
		params.put("servicetype", sv.getType());
		params.put("description", sv.getDescription());
		try {
			DBProcessHelper.execute(new DBGhost(sql, params));
		} catch (DBException e) {
			if(log.isErrorEnabled()) log.error(e,e);
		}
	}
	
	/**
	 * 查询某服务ID的所有部署容器Id
	 * @return
	 */
	public static List<String> getServiceLocations(String serviceId){
		List<String> list = new ArrayList<String>();
		String sql= "getServiceLocations";
		Map<String,Object> params = new HashMap<String, Object>();
		try {
			// Collects every location row for the service id in query order; duplicates are not
			// removed.
			params.put("serviceid", serviceId);
			List<Map<String,String>> rest = DBProcessHelper.execute(new DBGhost(sql, params));
			for(Map<String,String > item : rest){
				list.add(item.get("location"));
			}
		} catch (DBException e) {
			if(log.isErrorEnabled()) log.error(e,e);
		}
		
		return list;
	}
	
	public static boolean hasReady(ServiceMappingBean bean){
		
		// A bean counts as ready only when its mapped service is set.
		if(bean.getService()==null)
			return false;
		
		return true;
	}
	
	public static List<String> getChannelSystemList(){
		List<String> lists = new ArrayList<String>();
		// Asks the common data adapter for channel service systems (flag true). A null reply gives
		// an empty list.
		List<ServiceSys> listServiceSyss = Util.getCommonDataAdpt().getServiceSystemList(true);
		if(listServiceSyss!=null){
			int size = listServiceSyss.size();
			for(int i = 0 ;i < size; i ++){
				lists.add(listServiceSyss.get(i).getName());
			}
		}
		return lists;
	}
	
	/**
	 * 得到目标容器中Service,服务管控接口的视图
	 * @param location
	 * @return
	 */
	public static List<String> getSvc4ServiceControl(String location) {
		//从基础数据库中获取
		List<String> svcList = new ArrayList<String>();
		try {

			// Reads the service ids for the service control view by location only, without a node
			// filter.
			String sql = "getSvc4ServiceControl";
			Map<String,Object> params = new HashMap<String, Object>();
			params.put("location", location);
			List<Map<String,String>> it = DBProcessHelper.execute(new DBGhost(sql, params));
			for(Map<String,String> map : it){
				svcList.add(map.get("serviceid"));
			}
			
			if(log.isDebugEnabled()) log.debug(location + " (业务类服务)共:"+svcList.size());
			
		} catch (DBException e) {
			if(log.isErrorEnabled()) log.error(e,e);
		}
		
		return svcList;

	}
}
